<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="ui" uri="/webui-tags" %>
<!DOCTYPE html>
<html>
<head><title>Configure Workspace</title></head>
<body>
<h1>Configure Workspace</h1>
<p><ui:element tagname="a" href="${dataUploadUrl}">Data upload</ui:element></p>
</body>
</html>
