/*
 * Holds one call's servlet request and response, plus the Result a service produces, and writes
 * that Result back to the client. getCmd(C) fills a command object from the request parameters.
 * The result and the page settings must be set before buildResponse runs, because buildResponse
 * either forwards to a page or writes the body itself.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.utils.binding.RequestDataBinding;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次服务调用的上下文: 请求, 应答, 结果, 以及输出方式 (jsp, xml 或 json)
 */
public class ServiceContext {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private Result result;
	private boolean outputJsp = false;
	private String jsp;

	public ServiceContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getCmd() {
		// The service name is the raw cmd parameter, or null when the request has none.
		return request.getParameter("cmd");
	}

	/**
	 * 把请求绑定到 cmd 上
	 */
	public <C extends Cmd> C getCmd(C cmd) {
		// Binding fills the given instance in place, and the same object comes back typed as the
		// caller's command class.
		RequestDataBinding.fromRequest(request, cmd);
		return cmd;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public boolean isOutputJsp() {
		return outputJsp;
	}

	public void setOutputJsp(boolean outputJsp) {
		this.outputJsp = outputJsp;
	}

	public void setJsp(String jsp) {
		this.jsp = jsp;
	}

	/**
	 * 输出 jsp 时结果放在请求属性 result 中转发; 否则 format=xml 输出 xml, 其余输出 json
	 */
	public void buildResponse() throws ServletException, IOException {
		// Setting outputJsp alone does not forward; a jsp path must also be set, otherwise the
		// result is written as text below.
		if (outputJsp && jsp != null) {
			request.setAttribute("result", result);
			// A page name without a leading slash, such as page.jsp, becomes /page.jsp, so it is
			// taken from the context root rather than relative to the current request path.
			request.getRequestDispatcher(jsp.startsWith("/") ? jsp : "/" + jsp).forward(request, response);
			return;
		}
		// Only format=xml selects XML; any other value, or no format at all, gives JSON. The
		// result must be non-null by this point.
		boolean xml = "xml".equals(request.getParameter("format"));
		response.setContentType(xml ? "text/xml;charset=UTF-8" : "application/json;charset=UTF-8");
		response.getWriter().write(xml ? result.getXml() : result.toJson().toString());
	}

}
