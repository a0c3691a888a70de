<%@ page import="java.io.IOException, java.util.Enumeration, java.util.Hashtable, javazoom.upload.*" %>
<%
	// The form's own fields are known only after parsing, so the parser is chosen in the query string.
	boolean struts = "struts".equals(request.getParameter("parser"));
	String parser = struts ? MultipartFormDataRequest.STRUTSPARSER : MultipartFormDataRequest.COSPARSER;
%>
<html>
<head><title>Upload</title></head>
<body>
<h1>Upload (<%= struts ? "Struts" : "COS" %> parser)</h1>
<form method="post" action="index.jsp<%= struts ? "?parser=struts" : "" %>" enctype="multipart/form-data">
	Title: <input type="text" name="title"><br>
	Comment: <input type="text" name="comment"><br>
	File 1: <input type="file" name="file1"><br>
	File 2: <input type="file" name="file2"><br>
	<input type="submit" value="Upload">
</form>
<p><a href="index.jsp">COS parser</a> | <a href="index.jsp?parser=struts">Struts parser</a></p>
<%
	if (MultipartFormDataRequest.isMultipartFormData(request))
	{
		try
		{
			MultipartFormDataRequest mrequest = new MultipartFormDataRequest(request, null, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED, parser);
			out.println("<h2>Parameters</h2><ul>");
			for (Enumeration names = mrequest.getParameterNames(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				out.println("<li>" + name + " = " + java.util.Arrays.asList(mrequest.getParameterValues(name)) + "</li>");
			}
			out.println("</ul><h2>Files</h2><ul>");
			Hashtable files = mrequest.getFiles();
			for (Enumeration fields = files.keys(); fields.hasMoreElements();)
			{
				String field = (String) fields.nextElement();
				UploadFile file = (UploadFile) files.get(field);
				out.println("<li>" + field + ": " + file.getFileName() + ", " + file.getContentType() + ", " + file.getFileSize() + " bytes</li>");
				file.reset();
			}
			out.println("</ul>");
		}
		catch (UploadException e)
		{
			out.println("<p>Upload error: " + e.getMessage() + "</p>");
		}
		catch (IOException e)
		{
			out.println("<p>Upload error: " + e.getMessage() + "</p>");
		}
	}
%>
</body>
</html>
