<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<!DOCTYPE html>
<html>
<head><title>Log configuration</title></head>
<body>
<h1>Log configuration</h1>
<form:form modelAttribute="logger" action="logconfig.htm" method="post">
  <table>
    <tr>
      <td><label for="logFileLocation">Log file location</label></td>
      <td><form:input path="logFileLocation" size="80"/></td>
      <td><form:errors path="logFileLocation"/></td>
    </tr>
    <tr>
      <td><label for="rootLogLevel">Log level</label></td>
      <td><form:select path="rootLogLevel">
        <form:option value="ERROR"/>
        <form:option value="INFO"/>
        <form:option value="DEBUG"/>
      </form:select></td>
      <td><form:errors path="rootLogLevel"/></td>
    </tr>
    <tr>
      <td><label for="maxFileSize">Maximum file size (MB)</label></td>
      <td><form:input path="maxFileSize" size="6"/></td>
      <td><form:errors path="maxFileSize"/></td>
    </tr>
    <tr>
      <td><label for="fileBackups">Number of backup files</label></td>
      <td><form:input path="fileBackups" size="6"/></td>
      <td><form:errors path="fileBackups"/></td>
    </tr>
  </table>
  <input type="submit" value="Save"/>
</form:form>
<p><a href="logview.htm">View log</a></p>
</body>
</html>
