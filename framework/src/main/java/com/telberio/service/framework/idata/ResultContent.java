/*
 * Base for reply payloads: subclasses declare fields, and toJson and getXml walk them in
 * ClassHelper's mapped-name order. Nested ResultContent values and collections recurse, so a tree
 * of contents renders as nested JSON objects or nested XML elements. A null field becomes an empty
 * string unless it is marked @NullNone, in which case it is left out.
 */
package com.telberio.service.framework.idata;

import com.telberio.service.framework.utils.annotation.NullNone;
import com.telberio.service.framework.utils.annotation.Transfer;
import com.telberio.service.framework.utils.binding.ClassHelper;
import com.telberio.tools.utils.XUtils;

import java.io.Serializable;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回内容: 字段按映射名输出为 JSON 或 XML, 标签名取类上的 @Transfer
 */
public class ResultContent implements Serializable {

	private static final long serialVersionUID = 4127004651781004522L;

	public String getTagName() {
		Transfer t = getClass().getAnnotation(Transfer.class);
		return t == null ? null : t.name();
	}

	/**
	 * Declared to return Object, so an override may return a JSON value other than a JSONObject.
	 */
	public Object toJson() throws JSONException {
		JSONObject json = new JSONObject();
		ClassHelper.MetaClass mc = ClassHelper.getMetaClass(this);
		for (String name : mc.getNames()) {
			ClassHelper.FGS fgs = mc.getMapppingField(name);
			Object value = fgs.getValue(this);
			if (value != null) {
				json.put(name, toJsonValue(value));
			}
			else if (!fgs.getField().isAnnotationPresent(NullNone.class)) {
				json.put(name, "");
			}
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws JSONException {
		if (value instanceof ResultContent) {
			return ((ResultContent) value).toJson();
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object o : (Collection<?>) value) {
				array.put(toJsonValue(o));
			}
			return array;
		}
		// Numbers and booleans stay JSON literals; anything else goes through String.valueOf, so a
		// char 'x' becomes the string "x".
		return value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
	}

	public String getXml() {
		String tag = getTagName() == null ? "content" : getTagName();
		StringBuilder sb = new StringBuilder("<").append(tag);
		// Scalar fields become attributes of the opening tag, while nested contents are gathered
		// here and appended afterwards as child elements, because all attributes must come before
		// the closing >.
		StringBuilder children = new StringBuilder();
		ClassHelper.MetaClass mc = ClassHelper.getMetaClass(this);
		for (String name : mc.getNames()) {
			ClassHelper.FGS fgs = mc.getMapppingField(name);
			Object value = fgs.getValue(this);
			if (value instanceof ResultContent) {
				children.append(((ResultContent) value).getXml());
			}
			else if (value instanceof Collection) {
				for (Object o : (Collection<?>) value) {
					// Collection items that are not ResultContent are dropped from the XML,
					// although toJson keeps them.
					if (o instanceof ResultContent) {
						children.append(((ResultContent) o).getXml());
					}
				}
			}
			else if (value != null || !fgs.getField().isAnnotationPresent(NullNone.class)) {
				// A null field without @NullNone becomes an empty attribute: getAttribute yields
				// null, and escapeXml turns that into "".
				sb.append(" ").append(name).append("=\"").append(XUtils.escapeXml(ClassHelper.getAttribute(this, fgs))).append("\"");
			}
		}
		return sb.append(">").append(children).append("</").append(tag).append(">").toString();
	}

}
