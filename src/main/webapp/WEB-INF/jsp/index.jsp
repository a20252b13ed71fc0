<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Web UI</title></head>
<body>
<h1>Web UI</h1>
</body>
</html>
