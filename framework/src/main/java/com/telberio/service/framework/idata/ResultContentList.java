/*
 * Holds an ordered list of child ResultContent items and serializes it two ways. toJson returns
 * only the children as a JSON array and ignores this object's own fields. getXml wraps the
 * children's XML in an element named by getTagName, and its attributes come from this object's
 * scalar fields, read through ClassHelper.
 */
package com.telberio.service.framework.idata;

import com.telberio.service.framework.utils.binding.ClassHelper;
import com.telberio.tools.utils.XUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResultContentList extends ResultContent {

	private static final long serialVersionUID = -6001615828059328991L;

	private List<ResultContent> contents = new ArrayList<ResultContent>();

	public List<ResultContent> getContents() {
		return contents;
	}

	public void clear() {
		contents.clear();
	}

	public void addContent(ResultContent c) {
		contents.add(c);
	}

	@Override
	public Object toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (ResultContent c : contents) list.put(c.toJson());

		return list;
	}

	@Override
	public String getXml() {
		StringBuilder sb = new StringBuilder();

		String tag = getTagName();
		if (tag != null) {
			sb.append("<").append(tag);
			ClassHelper.MetaClass mc = ClassHelper.getMetaClass(this);
			for (String name : mc.getNames()) {
				ClassHelper.FGS fgs = mc.getMapppingField(name);
				Class<?> type = fgs.getField().getType();
				// Nested content and collections are skipped as attributes, and this includes the
				// contents list itself.
				if (ResultContent.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))
					continue;

				String value = ClassHelper.getAttribute(this, fgs);
				sb.append(" ").append(name).append("=\"").append(XUtils.escapeXml(value)).append("\"");
			}
			sb.append(">");
		}

		for (ResultContent c : contents) {
			// A CRLF goes before a child only when something is already written. With a tag, every
			// child starts on a new line, but without a tag the first child does not.
			if (sb.length() > 0) sb.append("\r\n");
			sb.append(c.getXml());
		}

		// With a null tag, the output is just the children's XML joined by line breaks.
		if (tag != null) sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	public void setContents(List<ResultContent> contents) {
		this.contents = contents;
	}
}
