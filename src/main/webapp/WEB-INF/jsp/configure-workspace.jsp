<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Configure Workspace</title></head>
<body>
<%@ include file="nav.jspf" %>
<h1>Configure Workspace</h1>
<p>Files for this workspace are uploaded to
  <ui:element tagname="a" href="${dataUploadUrl}">${dataUploadUrl}</ui:element>.</p>
</body>
</html>
