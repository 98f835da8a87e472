/*
 * Test services with their commands and payloads; ServiceScanner keys each service by its simple
 * name, such as Echo. Echo copies EchoCmd into a Person and returns it once, or as a list when
 * copies is set. Boom always throws, and Upload reports what was bound from a multipart request.
 */
package com.telberio.service.framework;

import com.telberio.service.framework.basic.Service;
import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.ResultContent;
import com.telberio.service.framework.idata.ResultContentList;
import com.telberio.service.framework.idata.StatusCode;
import com.telberio.service.framework.utils.annotation.Mapping;
import com.telberio.service.framework.utils.annotation.Match;
import com.telberio.service.framework.utils.annotation.NotNull;
import com.telberio.service.framework.utils.annotation.NullNone;
import com.telberio.service.framework.utils.annotation.Transfer;

import java.io.File;
import java.nio.file.Files;

/**
 * 测试用的服务
 */
public class Services {

	public static class EchoCmd extends Cmd {
		@NotNull
		String name;
		/**
		 * Stays 0 when no age parameter is sent.
		 */
		int age;
		String[] tags;
		@Mapping(name = "mail")
		@Match(type = "email")
		String email;
		/**
		 * No query parameter matches this name, yet the tests expect it to hold the client address
		 * taken from X-Forwarded-For.
		 */
		String requestHost;
		/**
		 * 0, the value when the parameter is absent, returns a single Person; a positive count
		 * returns that many.
		 */
		int copies;
	}

	@Transfer(name = "person")
	public static class Person extends ResultContent {
		private static final long serialVersionUID = 1L;
		String name;
		int age;
		/**
		 * An int count here, unlike the String[] tags in EchoCmd.
		 */
		int tags;
		String mail;
		String host;
		@NullNone
		String none;
	}

	public static class Echo extends Service<EchoCmd> {
		@Override
		protected Result verify(EchoCmd cmd) {
			return null;
		}

		@Override
		protected Result execute(EchoCmd cmd) {
			Person p = new Person();
			p.name = cmd.name;
			p.age = cmd.age;
			// When no tags are sent the array stays null, which counts as 0.
			p.tags = cmd.tags == null ? 0 : cmd.tags.length;
			p.mail = cmd.email;
			p.host = cmd.requestHost;
			Result r = StatusCode.SUCCESS();
			if (cmd.copies == 0) {
				r.setContent(p);
			}
			else {
				ResultContentList list = new ResultContentList();
				for (int i = 0; i < cmd.copies; i++) {
					// The same Person instance is added on every pass, so all copies are
					// identical.
					list.addContent(p);
				}
				r.setContent(list);
			}
			return r;
		}
	}

	public static class Boom extends Service<Cmd> {
		@Override
		protected Result verify(Cmd cmd) {
			return null;
		}

		@Override
		protected Result execute(Cmd cmd) {
			// Always throws, so the tests can see how a failing service is answered.
			throw new IllegalStateException("boom");
		}
	}

	public static class UploadCmd extends Cmd {
		String title;
		File file;
		/**
		 * A String field; the upload test expects it to hold the path of an existing stored file.
		 */
		String path;
	}

	public static class Upload extends Service<UploadCmd> {
		@Override
		protected Result verify(UploadCmd cmd) {
			return null;
		}

		@Override
		protected Result execute(UploadCmd cmd) {
			try {
				String text = new String(Files.readAllBytes(cmd.file.toPath()), "UTF-8");
				// Reports the title, the file text, the stored file's folder and whether path
				// names an existing file, joined by |.
				return StatusCode.SUCCESS().setMessage(cmd.title + "|" + text + "|" + cmd.file.getParent() + "|" + new File(cmd.path).exists());
			}
			catch (Exception e) {
				// Wrapping lets the checked IOException leave execute, whose signature declares
				// none.
				throw new RuntimeException(e);
			}
		}
	}

}
