<%@ page contentType="text/html;charset=UTF-8" %>
<% response.setStatus(HttpServletResponse.SC_NOT_FOUND); %>
<!DOCTYPE html>
<html>
<head><title>Not found</title></head>
<body><h1>Not found</h1></body>
</html>
