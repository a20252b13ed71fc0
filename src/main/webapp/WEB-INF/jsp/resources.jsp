<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Resources</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Resources</h1>
</body>
</html>
