<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Download</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Download</h1>
</body>
</html>
