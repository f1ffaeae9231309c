<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><title>Log configuration</title></head>
<body>
<h1>Log configuration saved</h1>
<pre><spring:escapeBody htmlEscape="true">Log file location:      ${logger.logFileLocation}
Log level:              ${logger.rootLogLevel}
Maximum file size (MB): ${logger.maxFileSize}
Number of backup files: ${logger.fileBackups}</spring:escapeBody></pre>
<p><a href="logconfig.htm">Log configuration</a> | <a href="logview.htm">View log</a></p>
</body>
</html>
