#!/bin/sh
# The Java that runs Tomcat; the installer writes its path.
JRE_HOME=
export JRE_HOME
# Options the JAX-WS runtime of C4WS needs on Java 9 and later (Java 8 ignores this variable).
JDK_JAVA_OPTIONS="$JDK_JAVA_OPTIONS --add-opens=java.base/java.lang=ALL-UNNAMED --add-exports=java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED"
export JDK_JAVA_OPTIONS
