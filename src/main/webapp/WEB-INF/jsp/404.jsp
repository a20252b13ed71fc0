<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Not found</title></head>
<body><h1>Not found</h1></body>
</html>
