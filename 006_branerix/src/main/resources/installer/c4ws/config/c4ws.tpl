<?xml version="1.0" encoding="UTF-8"?>
<!-- Tomcat context of C4WS; the installer sets docBase, the two locations and the data folder. -->
<Context docBase="" reloadable="false">
    <Parameter name="configLocation" value="" override="false"/>
    <Parameter name="log4jConfigLocation" value="" override="false"/>
    <Parameter name="dataFolder" value="" override="false"/>
</Context>
