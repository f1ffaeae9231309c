<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the first xsd:schema out of a WSDL's types into a document of its own. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  <xsl:template match="/">
    <xsl:copy-of select="/wsdl:definitions/wsdl:types/xsd:schema[1]"/>
  </xsl:template>
</xsl:stylesheet>
