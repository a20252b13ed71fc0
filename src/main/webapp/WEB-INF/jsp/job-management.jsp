<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Jobs</title></head>
<body>
<h1>Jobs</h1>
</body>
</html>
