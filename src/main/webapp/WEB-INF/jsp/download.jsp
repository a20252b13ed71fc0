<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Download</title></head>
<body>
<h1>Download</h1>
</body>
</html>
