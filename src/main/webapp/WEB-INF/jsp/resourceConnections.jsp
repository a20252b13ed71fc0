<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Resource Connections</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Resource Connections</h1>
</body>
</html>
