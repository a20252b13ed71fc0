<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Results</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Results</h1>
<p>The service answered:</p>
<pre><%= esc(request.getAttribute("serviceResult")) %></pre>
<p><a href="${pageContext.request.contextPath}/jobmanagement">Jobs</a></p>
</body>
</html>
