<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p><spring:escapeBody htmlEscape="true">${model.error}</spring:escapeBody></p>
<p><a href="logconfig.htm">Log configuration</a> | <a href="logview.htm">View log</a></p>
</body>
</html>
