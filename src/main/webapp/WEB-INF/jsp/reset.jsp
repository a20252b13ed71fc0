<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="ui" uri="/webui-tags" %>
<!DOCTYPE html>
<html>
<head><title>Change password</title></head>
<body>
<h1>Change password</h1>
<form id="reset" method="post">
  <ui:element tagname="input" type="hidden" name="token" value="${empty token ? '' : token}" emptyAttrs="false"/>
  <ui:element tagname="input" type="hidden" name="username" value="${empty username ? '' : username}" emptyAttrs="false"/>
  <ui:element tagname="input" type="hidden" name="currentPassword" value="${empty password ? '' : password}" emptyAttrs="false"/>
  <label>New password <input type="password" name="password"></label>
  <label>Confirm password <input type="password" name="passwordConfirm"></label>
  <% if (request.getAttribute("token") != null) { %>
  <input type="submit" value="Change password">
  <% } %>
</form>
</body>
</html>
