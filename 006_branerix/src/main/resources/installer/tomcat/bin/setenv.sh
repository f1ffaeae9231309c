#!/bin/sh
# The Java that runs Tomcat; the installer writes its path.
JRE_HOME=
export JRE_HOME
