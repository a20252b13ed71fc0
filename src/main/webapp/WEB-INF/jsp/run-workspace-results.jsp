<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Results</title></head>
<body>
<h1>Results</h1>
${serviceResult}
</body>
</html>
