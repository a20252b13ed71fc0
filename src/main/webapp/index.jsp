<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>${serverAppName}</title></head>
<body>
<h1>${serverAppName}</h1>
<% if (request.getAttribute("serverAppGalleryName") != null) { %>
<p>${serverAppGalleryName}</p>
<% } %>
</body>
</html>
