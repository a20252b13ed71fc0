<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Job</title></head>
<body>
<h1>Job</h1>
<p>Job ${jobId}</p>
<pre><%= COM.elrolix.web.util.MetaChars.escapeHTMLEnt(String.valueOf(request.getAttribute("job"))) %></pre>
</body>
</html>
