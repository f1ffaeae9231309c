<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><title>Log</title></head>
<body>
<h1>Log</h1>
<p><a href="logview.htm">Refresh</a> | <a href="logconfig.htm">Log configuration</a></p>
<pre><spring:escapeBody htmlEscape="true">${logger.logText}</spring:escapeBody></pre>
</body>
</html>
