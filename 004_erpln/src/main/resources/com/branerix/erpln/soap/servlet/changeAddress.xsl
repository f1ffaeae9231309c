<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a WSDL and sets the address of its SOAP ports to the parameter NewAddress. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
    xmlns:soap12="http://schemas.xmlsoap.org/wsdl/soap12/">
  <xsl:param name="NewAddress"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="soap:address/@location|soap12:address/@location">
    <xsl:attribute name="location"><xsl:value-of select="$NewAddress"/></xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
