<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Web UI</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Web UI</h1>
<p>The web UI of the server for data-transformation jobs.</p>
<ul>
  <li><a href="${pageContext.request.contextPath}/jobmanagement">Jobs</a>: the queued, running and completed jobs; each job's page
    runs or configures its workspace again.</li>
</ul>
</body>
</html>
