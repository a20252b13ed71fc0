<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="ui" uri="/webui-tags" %>
<!DOCTYPE html>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<% if (request.getAttribute("status") != null) { %>
<p class="error">${status}</p>
<% } %>
<form method="post" action="${pageContext.request.contextPath}/login">
  <label>Username <input type="text" name="username"></label>
  <label>Password <input type="password" name="password"></label>
  <ui:element tagname="input" type="hidden" name="serverAppName" value="${empty serverAppName ? '' : serverAppName}" emptyAttrs="false"/>
  <ui:element tagname="input" type="hidden" name="gallery" value="${empty gallery ? '' : gallery}" emptyAttrs="false"/>
  <input type="submit" value="Log in">
</form>
</body>
</html>
