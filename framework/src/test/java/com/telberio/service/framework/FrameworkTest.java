/*
 * End-to-end tests that start an embedded Jetty server on a local port, route /api to a
 * ServletDispatcher subclass, and call it over HTTP using the services in Services. Each test
 * checks the JSON, XML or page text written back. Together they cover parameter binding,
 * validation messages, unknown and failing services, page forwarding, multipart upload, parsing a
 * reply back into a Result, and ServiceManager listeners and finders. The server starts once for
 * the whole class, and tests that change shared static configuration restore it in finally blocks.
 */
package com.telberio.service.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telberio.service.framework.Services.Echo;
import com.telberio.service.framework.Services.Person;
import com.telberio.service.framework.basic.Service;
import com.telberio.service.framework.basic.ServiceFinder;
import com.telberio.service.framework.basic.ServiceListener;
import com.telberio.service.framework.basic.ServiceManager;
import com.telberio.service.framework.cfg.Cfg;
import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.StatusCode;
import com.telberio.service.framework.servlet.ServletDispatcher;
import com.telberio.service.framework.utils.binding.RequestDataBinding;
import com.telberio.tools.cfg.CfgData;
import com.telberio.tools.cfg.EnvUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkTest {

	/**
	 * Registered by class, so Jetty creates this servlet itself for /api.
	 */
	public static class Dispatcher extends ServletDispatcher {
		private static final long serialVersionUID = 1L;
	}

	static Server server;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// DefaultServlet and forwarded pages read from src/test/webapp, relative to the working
		// directory.
		context.setResourceBase("src/test/webapp");
		context.addServlet(Dispatcher.class, "/api");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		// No port was set, so the connector took a free one; getLocalPort reads it only after
		// start.
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/api?";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String send(String query, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
		// Every request carries this proxy chain, and the echo test expects requestHost to come
		// out as 10.1.2.3.
		c.setRequestProperty("X-Forwarded-For", "unknown, 10.1.2.3");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = c.getInputStream();
		try {
			// The \A delimiter makes next() return the whole stream as a single token; an empty
			// body would throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		finally {
			in.close();
		}
	}

	static JSONObject get(String query) throws Exception {
		return new JSONObject(send(query, null, null));
	}

	@Test
	public void cmdIsBoundRunAndAnsweredAsJsonOrXml() throws Exception {
		// tags appears twice to bind a two-element array, and mail is the mapped name of
		// EchoCmd.email.
		String query = "cmd=echo&name=Ann&age=30&tags=a&tags=b&mail=ann@example.com";
		JSONObject json = get(query);
		assertEquals(0, json.getInt("status"));
		assertEquals("echo", json.getString("type"));
		JSONObject person = json.getJSONObject("person");
		assertEquals("Ann", person.getString("name"));
		assertEquals(30, person.getInt("age"));
		// Person.tags holds the array length, so 2 means both values were bound.
		assertEquals(2, person.getInt("tags"));
		assertEquals("ann@example.com", person.getString("mail"));
		assertEquals("10.1.2.3", person.getString("host"));
		// none is null and marked @NullNone, so it is left out rather than written as "".
		assertFalse(person.has("none"));

		// With copies=2, Echo returns a list, which is expected under content with two person
		// objects.
		JSONArray list = get(query + "&copies=2").getJSONArray("content");
		assertEquals(2, list.length());
		assertEquals("Ann", list.getJSONObject(1).getString("name"));

		String xml = send(query + "&format=xml", null, null);
		assertTrue(xml, xml.contains("<result status=\"0\" type=\"echo\" message=\"\" substatus=\"0\">"));
		// The attributes follow Person's mapped-field order, and none is absent because of
		// @NullNone.
		assertTrue(xml, xml.contains("<person name=\"Ann\" age=\"30\" tags=\"2\" mail=\"ann@example.com\" host=\"10.1.2.3\"></person>"));
	}

	@Test
	public void missingOrMalformedParametersAnswerErrParameter() throws Exception {
		int status = StatusCode.ERR_PARAMETER().getStatus();
		// name is @NotNull, so a request without it is expected to fail with a message naming the
		// field.
		JSONObject json = get("cmd=echo");
		assertEquals(status, json.getInt("status"));
		assertEquals("缺少参数: name", json.getString("message"));

		// A message under echo.name.null in Cfg.msg is expected to replace the default text;
		// Cfg.msg is reset to null afterwards so the other tests see the default.
		Cfg.msg = new CfgData();
		Cfg.msg.setProperty("echo.name.null", "请输入名字");
		try {
			assertEquals("请输入名字", get("cmd=echo").getString("message"));
		}
		finally {
			Cfg.msg = null;
		}

		// A mail value that fails the email rule is expected to report the Java field name email,
		// not the mapped name mail.
		json = get("cmd=echo&name=Ann&mail=not-a-mail");
		assertEquals(status, json.getInt("status"));
		assertEquals("参数格式错误: email", json.getString("message"));
	}

	@Test
	public void unknownCmdAndFailingServiceAnswerTheirStatus() throws Exception {
		// No service matches nothing, so the expected status is 404.
		JSONObject json = get("cmd=nothing");
		assertEquals(StatusCode.NON_SERVICE().getStatus(), json.getInt("status"));
		assertEquals("无效的服务名： nothing", json.getString("message"));

		// Boom throws, which is expected to become status 500.
		json = get("cmd=boom");
		assertEquals(StatusCode.ERR_SYSTEM().getStatus(), json.getInt("status"));
		assertEquals("服务出错了", json.getString("message"));
		// With msg.service.exception removed from env, a built-in fallback message is expected;
		// the old value is put back afterwards.
		String msg = (String) EnvUtil.env.remove("msg.service.exception");
		try {
			assertEquals("服务临时不可用, 请稍候再试!", get("cmd=boom").getString("message"));
		}
		finally {
			EnvUtil.env.setProperty("msg.service.exception", msg);
		}
	}

	@Test
	public void jspServiceForwardsToItsPage() throws Exception {
		// cmd=page is expected to answer with the forwarded page's text instead of JSON.
		assertEquals("page for the result\n", send("cmd=page", null, null));
	}

	@Test
	public void uploadBindsFieldsAndStoresFiles() throws Exception {
		String b = "----b";
		// A hand-built multipart body holding one plain field and two file parts, separated by the
		// boundary ----b.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n标题\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nfile text\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"path\"; filename=\"b.txt\"\r\n\r\nother\r\n"
				+ "--" + b + "--\r\n";
		// files stored at the same minute and second of an earlier hour
		List<File> earlier = new ArrayList<File>();
		// Five consecutive seconds starting now, each with sequence numbers 1 and 2, give ten
		// files named like 07_15.1 in the upload folder.
		for (long t = System.currentTimeMillis(), i = 0; i < 5000; i += 1000)
			for (int seq = 1; seq <= 2; seq++) {
				earlier.add(new File(RequestDataBinding.uploadFilePath, String.format("%1$tM_%1$tS.%2$d", t + i, seq)));
				Files.write(earlier.get(earlier.size() - 1).toPath(), "earlier".getBytes("UTF-8"));
			}
		JSONObject json = new JSONObject(send("cmd=upload", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8")));
		String uploads = new File(RequestDataBinding.uploadFilePath).getAbsolutePath();
		// The message joins the title, the file text, the folder holding the stored file, and
		// whether path names an existing file, so path is expected to receive a stored file's path
		// as text.
		assertEquals("标题|file text|" + uploads + "|true", json.getString("message"));
		// Each pre-existing file must still hold earlier, so the upload is expected not to
		// overwrite a file whose name collides.
		for (File f : earlier)
			assertEquals("earlier", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void clientParsesTheJsonBack() throws Exception {
		// Registers Person for the person key, so the parsed content comes back as a Person
		// instance.
		RequestDataBinding.registJSONParseClass("person", Person.class);
		Result r = RequestDataBinding.parseResultFromJSONString(send("cmd=echo&name=Ann&age=30", null, null));
		assertEquals(0, r.getStatus());
		assertEquals("echo", r.getType());
		Person p = (Person) r.getContent();
		assertEquals("Ann", p.name);
		assertEquals(30, p.age);
	}

	@Test
	public void listenerHearsCallsAndFinderFindsServices() throws Exception {
		final List<String> calls = new ArrayList<String>();
		ServiceManager sm = ServiceManager.getInstance();
		// The listener is removed in finally because ServiceManager is a shared singleton that the
		// other tests also use.
		sm.setServiceListener(new ServiceListener() {
			public void onBeginCall(Service<Cmd> service) {
				calls.add("begin " + service.getClass().getSimpleName());
			}

			public void onEndCall(Service<Cmd> service) {
				calls.add("end " + service.getClass().getSimpleName());
			}
		});
		try {
			get("cmd=echo&name=Ann");
		}
		finally {
			sm.setServiceListener(null);
		}
		assertEquals("[begin Echo, end Echo]", calls.toString());

		// The finder maps only Secret to Echo; findService("secret") is expected to reach it, and
		// Secret to be listed next to the scanned Echo.
		sm.registServiceFinder(new ServiceFinder() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public Class<Service<Cmd>> findServiceClass(String name) {
				return "Secret".equals(name) ? (Class) Echo.class : null;
			}
		});
		assertEquals(Echo.class, sm.findService("secret").getClass());
		assertTrue(sm.getServieNames().contains("Secret"));
		assertTrue(sm.getServieNames().contains("Echo"));
	}

}
