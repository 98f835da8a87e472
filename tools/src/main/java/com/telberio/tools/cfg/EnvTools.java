/*
 * Reads a text file and fills in ${key} placeholders with the env.cfg values held by EnvUtil.
 */
package com.telberio.tools.cfg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvTools {

	/**
	 * Matches ${...} containing any characters except a closing brace, so ${db.host} captures
	 * db.host.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * 读取文件内容, 把 env.cfg 中定义了的 ${key} 替换成它的值, 其余的 ${...} 保持原样
	 */
	public static String loadEnvContent(String path, String charset) throws IOException {
		String s = new String(Files.readAllBytes(new File(path).toPath()), charset);
		Matcher m = VARIABLE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = EnvUtil.getValue(m.group(1));
			// quoteReplacement keeps any $ and \ in values literal; an unknown key puts back the
			// whole ${...} match.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

}
