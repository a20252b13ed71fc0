<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="ui" uri="/webui-tags" %>
<!DOCTYPE html>
<html>
<head><title>Password expired</title></head>
<body>
<h1>Password expired</h1>
<form id="resetExpired">
  <ui:element tagname="input" type="hidden" name="username" value="${empty username ? '' : username}" emptyAttrs="false"/>
  <label>Current password <input type="password" name="currentPassword"></label>
  <label>New password <input type="password" name="password"></label>
  <label>Confirm password <input type="password" name="passwordConfirm"></label>
</form>
</body>
</html>
