<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="ui" uri="/webui-tags" %>
<!DOCTYPE html>
<html>
<head><title>Run Workspace</title></head>
<body>
<h1>Run Workspace</h1>
<ui:element tagname="form" method="post" action="${jobRunUrl}${empty encodedParameters ? '' : encodedParameters}">
  <input type="submit" value="Run">
</ui:element>
</body>
</html>
