<?xml version="1.0" encoding="UTF-8"?>
<!-- Tomcat context of C4WS; the installer sets docBase and the two locations. -->
<Context docBase="" reloadable="false">
    <Parameter name="configLocation" value="" override="false"/>
    <Parameter name="log4jConfigLocation" value="" override="false"/>
</Context>
