<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Run Workspace</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Run Workspace</h1>
<table>
  <tr><th>Runs through</th><td><%= esc(request.getAttribute("jobRunUrl")) %></td></tr>
<% if (request.getAttribute("encodedParameters") != null) { %>
  <tr><th>Parameters</th><td><%= esc(java.net.URLDecoder.decode(String.valueOf(request.getAttribute("encodedParameters")).substring(1).replace("&", " "), "UTF-8")) %></td></tr>
<% } %>
</table>
<ui:element tagname="form" method="post" action="${jobRunUrl}${empty encodedParameters ? '' : encodedParameters}">
  <p><input type="submit" value="Run"></p>
</ui:element>
</body>
</html>
