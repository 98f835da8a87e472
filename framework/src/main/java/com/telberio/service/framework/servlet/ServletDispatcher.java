/*
 * Abstract servlet that sends GET and POST through one pipeline. It logs the request, builds a
 * ServiceContext, finds and runs the matching Service, picks a JSP page for the command, and then
 * has the context build the response. The order matters because setupServicePage reads the output
 * mode and result that executeService stores in the context. Subclasses may override
 * getServiceContext to supply their own context.
 */
package com.telberio.service.framework.servlet;

import com.telberio.service.framework.basic.JspService;
import com.telberio.service.framework.basic.Service;
import com.telberio.service.framework.basic.ServiceContext;
import com.telberio.service.framework.basic.ServiceListener;
import com.telberio.service.framework.basic.ServiceManagerCenter;
import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.StatusCode;
import com.telberio.tools.cfg.EnvUtil;
import com.telberio.tools.log.Logger;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public abstract class ServletDispatcher extends HttpServlet {

	private static final long serialVersionUID = -4805739240172064516L;
	static Logger logger = new Logger(ServletDispatcher.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doService(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doService(request, response);
	}

	protected void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before any parameter is read, because the servlet API fixes the request decoding
		// once parameters are parsed.
		request.setCharacterEncoding("UTF-8");
		// Requests that match either of these two parameter values are not logged.
		if (!"xxxx".equals(request.getParameter("m")) && !"nagios".equals(request.getParameter("channel"))) 
			logger.info("" + request.getMethod() + " " + request.getRequestURL() + "?" + request.getQueryString());
		ServiceContext rc = getServiceContext(request, response);

		executeService(rc);
		setupServicePage(rc);
		rc.buildResponse();
	}

	protected ServiceContext getServiceContext(HttpServletRequest request, HttpServletResponse response) {
		return new ServiceContext(request, response);
	}

	/**
	 * 查找并执行service。 可以是jsp,json,xml文档
	 */
	private void executeService(ServiceContext rc) throws ServletException {
		ServiceManagerCenter sm = ServiceManagerCenter.getInstance();
		String servicepath = rc.getRequest().getRequestURI();
		String rootpath = rc.getRequest().getServletContext().getRealPath("/");
		
		// A null result means no service matched, and the request gets a NON_SERVICE result.
		Service<Cmd> srv = sm.findService(rc.getCmd(), servicepath, rootpath, "service");

		if (srv != null) {
			try {
				ServiceListener sl = sm.getServiceListener();
				// onEndCall is skipped when the service throws.
				if (sl != null) sl.onBeginCall(srv);
				// A JspService switches the context to JSP output with its own page, and
				// setupServicePage may replace that page later.
				if (srv instanceof JspService) {
					JspService jsp = (JspService) srv;
					rc.setOutputJsp(true);
					rc.setJsp(jsp.getJspServicePath());
				}
				srv.doService(rc);
				if (sl != null) sl.onEndCall(srv);
			} catch (Exception e) {
				// Any exception becomes an ERR_SYSTEM result that uses the msg.service.exception
				// setting, or a built-in text when that setting is blank.
				logger.error(e);
				String msg = EnvUtil.getValue("msg.service.exception");
				if (msg == null || msg.trim().length() == 0) msg = "服务临时不可用, 请稍候再试!";
				rc.setResult(StatusCode.ERR_SYSTEM().setMessage(msg));
			}
		} else {
			rc.setResult(StatusCode.NON_SERVICE());
		}
	}

	/**
	 * 自动查找 Service 对应的页面，如果找到合适的页面，自动设置jsp,result status
	 * ，如果找不到合适的页面，将所有信息保留不动，要求用户自己去处理
	 */
	private void setupServicePage(ServiceContext rc) {
		if (rc.isOutputJsp()) {
			String cmd = rc.getCmd();
			if (StringUtils.isNotEmpty(cmd)) {
				String page = getPage(cmd);
				String fpath = rc.getRequest().getServletContext().getRealPath(page);
				if (new File(fpath).exists()) {
					rc.setJsp(page);
					// A matching page alone can serve a command, so a NON_SERVICE result becomes
					// SUCCESS, while a service's own result is kept.
					if (rc.getResult().getStatus() == StatusCode.NON_SERVICE().getStatus())
						rc.setResult(StatusCode.SUCCESS());
				}
			} else
				rc.setResult(StatusCode.ERR_PARAMETER().newResult("缺少命令参数: cmd"));
		}
	}

	/**
	 * 根据cmd参数, 拼装页面路径
	 */
	private String getPage(String cmd) {
		// For example, cmd "user/list" gives "/service/user/list.jsp".
		return "/service/" + cmd + ".jsp";
	}
}
