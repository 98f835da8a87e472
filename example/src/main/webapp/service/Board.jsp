<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.telberio.example.*, com.telberio.service.dal.*, com.telberio.service.framework.idata.Result, com.telberio.tools.utils.XUtils, org.apache.ibatis.session.RowBounds" %>
<%
	Result result = (Result) request.getAttribute("result");
	String board = request.getParameter("board");
	DAL dal = DALFactory.createDAL();
	List<Note> notes;
	try {
		notes = dal.getMapper(NoteMapper.class).list(board, RowBounds.DEFAULT);
	}
	finally {
		dal.close();
	}
%>
<html>
<body>
<h1>Board <%= XUtils.escapeXml(board) %> (status <%= result.getStatus() %>)</h1>
<ul>
<% for (Note note : notes) { %>
	<li><%= note.id %>: <%= XUtils.escapeXml(note.text) %></li>
<% } %>
</ul>
</body>
</html>
