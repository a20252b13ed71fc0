<%@ page contentType="text/html;charset=UTF-8" %>
<% response.setStatus(HttpServletResponse.SC_NOT_FOUND); %>
<!DOCTYPE html>
<html>
<head><title>Not found</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Not found</h1>
<p>Nothing is at <%= esc(request.getAttribute("javax.servlet.forward.request_uri")) %>. <a href="${pageContext.request.contextPath}/">Home</a></p>
</body>
</html>
