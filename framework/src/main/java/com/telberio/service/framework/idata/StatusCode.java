/*
 * Factory for common replies: 0 success, 404 no service, 400 bad parameter and 500 system error,
 * each a fresh Result the caller may change.
 */
package com.telberio.service.framework.idata;

/**
 * 返回的状态码, 每次返回一个新的 Result
 */
public class StatusCode {

	public static Result SUCCESS() {
		return result(0, "");
	}

	public static Result NON_SERVICE() {
		return result(404, "无效的服务");
	}

	public static Result ERR_PARAMETER() {
		return result(400, "参数错误");
	}

	public static Result ERR_SYSTEM() {
		return result(500, "系统错误");
	}

	private static Result result(int status, String message) {
		Result r = new Result();
		r.setStatus(status);
		return r.setMessage(message);
	}

}
