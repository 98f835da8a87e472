/*
 * Binds incoming data onto command objects through ClassHelper's field mappings, and turns JSON
 * response text back into Result objects. fromRequest copies ordinary parameters, then multipart
 * form fields and saved upload files, and last the client IP into a field mapped as requestHost.
 * fromJSONObject does the same for the keys of one JSON object. The two result parsers use it to
 * fill ResultContent instances, choosing the class by key from those registered beforehand with
 * registJSONParseClass. Upload directories are created once at class load, and upload file names
 * come from a synchronized per-second counter.
 */
package com.telberio.service.framework.utils.binding;

import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.ResultContent;
import com.telberio.service.framework.idata.ResultContentList;
import com.telberio.service.framework.idata.StatusCode;
import com.telberio.tools.cfg.CfgPath;
import com.telberio.tools.log.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDataBinding {

	static Logger logger = new Logger(RequestDataBinding.class);
	// 临时存放上传控件值的目录
	public static String uploadRepositoryPath = CfgPath.getLogPathRoot()
			+ "/upload/tmp";
	/**
	 * Uploaded files are kept here under generated names, while the temporary directory above
	 * buffers large items during parsing.
	 */
	public static String uploadFilePath = CfgPath.getLogPathRoot()
			+ "/upload/files";
	/**
	 * Items up to this many bytes (262144) stay in memory while parsing; larger ones are buffered
	 * on disk in the temporary directory.
	 */
	public static int uploadSizeThreshold = 256 * 1024; // 256K
	public static String uploadEncoding = "utf-8";
	/**
	 * Upper bound for the whole multipart request, 10485760 bytes; a larger request makes parsing
	 * throw, which fromMutiFileRequest only logs.
	 */
	public static int uploadMaxSize = 10 * 1024 * 1024; // 10M

	static {
		// Runs once at class load so both directories exist before the first upload; a failure is
		// logged and does not stop the class from loading.
		try {
			File[] fs = { new File(uploadRepositoryPath),
					new File(uploadFilePath) };
			for (File f : fs) {
				if (!f.exists()) {
					logger.info("Create upload dir: " + f.getAbsolutePath());
					f.mkdirs();
				} else {
					logger.info("Exist upload dir: " + f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			logger.error("Init upload dir exception: " + e, e);
		}
	}

	/**
	 * Shared by newUploadFileId: FILE_SEQ counts the names issued within the second recorded in
	 * CURRENT_TIME, and both are only changed inside that synchronized method.
	 */
	private static long FILE_SEQ = 1;
	private static long CURRENT_TIME = System.currentTimeMillis();

	/**
	 * 给定一个POJO对象 根据POJO对象的值注解Mapping自动将请求匹配上去
	 * 
	 * @param request
	 * @param cmd
	 */
	@SuppressWarnings("unchecked")
	public static void fromRequest(HttpServletRequest request,
			Object cmd) {
		// Ordinary parameters are bound first and multipart fields second, so a multipart value
		// overwrites a parameter bound to the same field.
		fromNormalRequest(request, cmd);
		if (ServletFileUpload.isMultipartContent(request)) {
			fromMutiFileRequest(request, cmd);
		}
		
		// 特殊设定IP的值
		ClassHelper.MetaClass	mc = ClassHelper.getMetaClass(cmd);
		// Set last, so the detected client address replaces any value a request parameter put into
		// a field mapped as requestHost; objects without that mapping are left alone.
		ClassHelper.FGS	fgs = mc.getMapppingField("requestHost");
		if	(fgs != null)	{
			String	host = getRequestRealIp(request);
			ClassHelper.setAttribute(cmd, fgs, host);
		}
	}
	
	/**
	 * Returns the first address found in the forwarding headers, checked in array order, and
	 * otherwise the socket's remote address. For a header value "unknown, A, B" the result is A,
	 * the first listed entry that is not unknown.
	 */
	private static String getRequestRealIp(HttpServletRequest request) {
		String	ip = null;
		String[]	ip_headers = {
				"x-forwarded-for",
				"X-Forwarded-For",
				"HTTP_X_FORWARDED_FOR", 
				"Proxy-Client-IP",
				"WL-Proxy-Client-IP",
				"HTTP_CLIENT_IP",
		};
		for	(String	ih : ip_headers)	{
			String	ips = request.getHeader(ih);
			// Missing, empty or wholly unknown headers are skipped, so the next header name is
			// tried.
			if (ips == null || ips.length() <= 0 || "unknown".equalsIgnoreCase(ips)) {  
		            continue;  
		    } 
			String[]	vs = ips.split(",");  
			for	(String	v : vs)	{
				v = v.trim();
				if (!"unknown".equalsIgnoreCase(v)) {  
		            ip = v;  
		            break;  
		        } 
			}
			// Stops at the first header that yielded an address; later headers are not consulted.
			if	(ip != null)	break;
		}
		if	(ip == null)	{
			ip = request.getRemoteAddr();
		}
		return	ip;
	}

	/**
	 * 普通请求的处理
	 * 
	 * @param request
	 * @param cmd
	 */
	private static void fromNormalRequest(HttpServletRequest request,
			Object cmd) {
		ClassHelper.MetaClass mc = ClassHelper.getMetaClass(cmd);
		Enumeration<String> names = request.getParameterNames();
		String name = null;
		String[] values = null;
		while (names.hasMoreElements()) {
			name = names.nextElement();
			values = request.getParameterValues(name);
			// Parameters with no mapped field are ignored.
			ClassHelper.FGS fgs = mc.getMapppingField(name);
			if (fgs != null) {
				// Array fields take every submitted value; other fields take only the first, or
				// null when the parameter has no values.
				if (fgs.getField().getType().isArray()) {
					ClassHelper.setObject(cmd, fgs, values);
				} else
					// 非数组
					ClassHelper
							.setAttribute(
									cmd,
									fgs,
									values == null || values.length < 1 ? null
											: values[0]);
			}
		}
	}

	private static void fromMutiFileRequest(HttpServletRequest request,
			Object cmd) {
		// 配置上传控件的临时文件存放目录
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(uploadSizeThreshold);
		factory.setRepository(new File(uploadRepositoryPath));
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding(uploadEncoding);
		upload.setSizeMax(uploadMaxSize);
		ClassHelper.MetaClass mc = ClassHelper.getMetaClass(cmd);
		try {
			@SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(request);// 得到所有的表单域，他们目前是作为一个个FileItem存在
			for (FileItem item : items) {
				// Text fields are decoded with the same encoding as the headers and bound like
				// single-valued parameters.
				if (item.isFormField()) {// 如果是普通文本上传
					String name = item.getFieldName();
					String value = item.getString(uploadEncoding);
					ClassHelper.FGS fgs = mc.getMapppingField(name);
					if (fgs != null) {
						ClassHelper.setAttribute(cmd, fgs, value);
					}
				} else { // 如果是文件上传
					String name = item.getFieldName();
					// Every file part is saved under a fresh generated name before the field
					// lookup, so the file stays on disk even when no field maps its name.
					File f = new File(uploadFilePath + "/" + newUploadFileId());
					item.write(f);
					ClassHelper.FGS fgs = mc.getMapppingField(name);
					if (fgs != null) {
						// String fields receive the saved file's absolute path; any other field
						// type receives the File object itself.
						if (fgs.getField().getType() == String.class)
							ClassHelper.setAttribute(cmd, fgs,
									f.getAbsolutePath());
						else
							ClassHelper.setAttribute(cmd, fgs, f);
					}
				}
			}
		} catch (Exception e) {
			// Parse or write failures are only logged, and fields bound before the failure keep
			// their values.
			logger.error("" + e, e);
		}
	}

	/**
	 * Builds names of the form YYYYMMDDHH_mm_ss.N, where N restarts at 1 whenever the current
	 * second differs from the recorded one. Two uploads in the same later second therefore get .1
	 * and .2. The method is synchronized so concurrent uploads cannot share a sequence number.
	 */
	private synchronized static String newUploadFileId() {
		StringBuilder sb = new StringBuilder();
		Calendar ca = Calendar.getInstance();

		if (CURRENT_TIME / 1000 == System.currentTimeMillis() / 1000)
			FILE_SEQ += 1;
		else {
			FILE_SEQ = 1;
			CURRENT_TIME = System.currentTimeMillis();
		}

		int m = ca.get(Calendar.MINUTE);
		int s = ca.get(Calendar.SECOND);

		sb.append(String.format("%1$tY%1$tm%1$td%1$tH_", ca));
		// Minute and second are zero-padded to two digits, so minute 5 becomes 05.
		if (m < 10)
			sb.append("0");
		sb.append(m);
		sb.append("_");
		if (s < 10)
			sb.append("0");
		sb.append(s);
		sb.append(".").append(FILE_SEQ);

		return sb.toString();
	}

	/**
	 * Copies each top-level key of the JSON object into the field mapped to that name, always as
	 * the value's string form, so numbers and nested objects arrive as text. A null json leaves
	 * cmd untouched.
	 */
	public static void fromJSONObject(JSONObject json, Object cmd) {
		ClassHelper.MetaClass mc = ClassHelper.getMetaClass(cmd);

		if (json != null) {
			JSONArray names = json.names();
			if (names != null) {
				String name = null;
				Object value = null;
				try {
					for (int i = 0; i < names.length(); i++) {
						name = names.getString(i);
						value = json.opt(name);
						if (value != null) {
							ClassHelper.FGS fgs = mc.getMapppingField(name);
							if (fgs != null) {
								ClassHelper.setAttribute(cmd, fgs,
										value.toString());
							}
						}
					}
				} catch (JSONException je) {
					// A failure reading a key name ends the loop, and keys bound before it keep
					// their values.
					logger.error(je);
				}
			}
		}
	}

	/**
	 * 以下代码解析json返回{status, type, message, substatus, 内容数组或对象}
	 * example: {"status":0,"type":"SUCC", "message":"",
	 * "category_list":[{"cid":1, "cname":"短信"},{"cid":2, "cname":"电话"}]}
	 */

	private static Map<String, Class<? extends ResultContent>> hContentClasses = new ConcurrentHashMap<String, Class<? extends ResultContent>>();

	/**
	 * Associates a top-level JSON key with the ResultContent class the parsers instantiate for it;
	 * registering the same key again replaces the class. Keys must be registered before parsing,
	 * or they are logged as invalid and dropped.
	 */
	public static void registJSONParseClass(String name,
			Class<? extends ResultContent> clazz) {
		hContentClasses.put(name, clazz);
	}

	/**
	 * status and message are required, and a missing one makes the parse fail; type and substatus
	 * fall back to an empty string and 0. Any other key whose value is an array or object with a
	 * registered class becomes the content, and when several qualify, the one visited last
	 * replaces the others.
	 */
	public static Result parseResultFromJSONString(String jsonString) {
		try {
			Result r = new Result();
			JSONObject json = new JSONObject(jsonString);
			r.setStatus(json.getInt(Result.TAG_STATUS));
			r.setMessage(json.getString(Result.TAG_MESSAGE));
			r.setType(json.optString(Result.TAG_TYPE));
			r.setSubStatus(json.optInt(Result.TAG_SUBSTATUS));
			JSONArray names = json.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				Object o = json.opt(name);
				if (o instanceof JSONArray) {
					JSONArray array = (JSONArray) o;
					Class<? extends ResultContent> clazz = hContentClasses
							.get(name);
					if (clazz != null) {
						ResultContentList content_list = new ResultContentList();
						for (int k = 0; k < array.length(); k++) {
							// Each array element must be a JSON object; anything else throws, and
							// the whole parse returns the error result.
							JSONObject jobj = (JSONObject) array.get(k);
							// Requires an accessible no-argument constructor on the registered
							// class, or the parse returns the error result.
							ResultContent rc = clazz
									.newInstance();
							RequestDataBinding.fromJSONObject(jobj, rc);
							content_list.addContent(rc);
						}
						r.setContent(content_list);
					} else {
						logger.error("Invalid json array name: " + name);
					}
				} else if (o instanceof JSONObject) {
					JSONObject jobj = (JSONObject) o;
					Class<? extends ResultContent> clazz = hContentClasses
							.get(name);
					if (clazz != null) {
						ResultContent rc = clazz.newInstance();
						RequestDataBinding.fromJSONObject(jobj, rc);
						r.setContent(rc);
					} else {
						logger.error("Invalid json object name: " + name);
					}
				}
			}
			return r;
		} catch (Exception e) {
			logger.error(e);
			return StatusCode.ERR_SYSTEM().newResult(
					"JSONParseException: " + e.getMessage());
		}
	}
	
	/**
	 * Same procedure as parseResultFromJSONString, but with the literal keys status, message, type
	 * and substatus instead of the Result constants. Its failure path returns the error result
	 * without logging.
	 */
	public static Result parseOldResultFromJSONString(String jsonString) {
		try {
			Result r = new Result();
			JSONObject json = new JSONObject(jsonString);
			r.setStatus(json.getInt("status"));
			r.setMessage(json.getString("message"));
			r.setType(json.optString("type"));
			r.setSubStatus(json.optInt("substatus"));
			JSONArray names = json.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				Object o = json.opt(name);
				if (o instanceof JSONArray) {
					JSONArray array = (JSONArray) o;
					Class<? extends ResultContent> clazz = hContentClasses
							.get(name);
					if (clazz != null) {
						ResultContentList content_list = new ResultContentList();
						for (int k = 0; k < array.length(); k++) {
							JSONObject jobj = (JSONObject) array.get(k);
							ResultContent rc = clazz
									.newInstance();
							RequestDataBinding.fromJSONObject(jobj, rc);
							content_list.addContent(rc);
						}
						r.setContent(content_list);
					} else {
						logger.error("Invalid json array name: " + name);
					}
				} else if (o instanceof JSONObject) {
					JSONObject jobj = (JSONObject) o;
					Class<? extends ResultContent> clazz = hContentClasses
							.get(name);
					if (clazz != null) {
						ResultContent rc = clazz.newInstance();
						RequestDataBinding.fromJSONObject(jobj, rc);
						r.setContent(rc);
					} else {
						logger.error("Invalid json object name: " + name);
					}
				}
			}
			return r;
		} catch (Exception e) {
			return StatusCode.ERR_SYSTEM().newResult(
					"JSONParseException: " + e.getMessage());
		}
	}

}
