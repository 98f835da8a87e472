/*
 * Holds a service's reply (status, substatus, type, message and an optional ResultContent) and
 * renders it as JSON or as an XML document. Both renderings write the four header values first and
 * then the content, under the content's @Transfer name or under content. setMessage turns null
 * into "", so the message is never null and the renderers need no check for it.
 */
package com.telberio.service.framework.idata;

import com.telberio.tools.utils.XUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务的返回: {status, type, message, substatus, 内容的标签: 内容}
 */
public class Result implements Serializable {

	private static final long serialVersionUID = -2526378462416000318L;

	public static final String TAG_STATUS = "status";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_TYPE = "type";
	public static final String TAG_SUBSTATUS = "substatus";

	private int status;
	private int subStatus;
	private String type;
	private String message = "";
	private int timeService;
	private ResultContent content;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public Result setMessage(String message) {
		this.message = message == null ? "" : message;
		return this;
	}

	public void setTimeService(int timeService) {
		this.timeService = timeService;
	}

	public ResultContent getContent() {
		return content;
	}

	public void setContent(ResultContent content) {
		this.content = content;
	}

	/**
	 * 状态相同, 消息不同的新 Result
	 */
	public Result newResult(String message) {
		Result r = new Result();
		r.setStatus(status);
		return r.setMessage(message);
	}

	private String getContentTag() {
		String tag = content.getTagName();
		return tag == null ? "content" : tag;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(TAG_STATUS, status);
		// A missing type is written as an empty string, so the type key is present in every JSON
		// reply.
		json.put(TAG_TYPE, type == null ? "" : type);
		json.put(TAG_MESSAGE, message);
		json.put(TAG_SUBSTATUS, subStatus);
		if (content != null) {
			json.put(getContentTag(), content.toJson());
		}
		return json;
	}

	public String getXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<result");
		sb.append(" ").append(TAG_STATUS).append("=\"").append(status).append("\"");
		// escapeXml turns a null type into an empty attribute and escapes any quote that would
		// otherwise close the attribute.
		sb.append(" ").append(TAG_TYPE).append("=\"").append(XUtils.escapeXml(type)).append("\"");
		sb.append(" ").append(TAG_MESSAGE).append("=\"").append(XUtils.escapeXml(message)).append("\"");
		sb.append(" ").append(TAG_SUBSTATUS).append("=\"").append(subStatus).append("\">");
		if (content != null) {
			sb.append("\r\n").append(content.getXml());
		}
		return sb.append("\r\n</result>").toString();
	}

}
