<?xml version="1.0" encoding="UTF-8"?>
<!-- Conversion of SOAP messages in other namespaces than the BDE's, for services without their
     own <service>.xsl in this folder. The elements of a request lose their namespace (as in a BDE
     request); those of a response (root <method>Response) take the namespace of its root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <xsl:variable name="root" select="local-name(*)"/>
    <xsl:variable name="namespace">
      <xsl:if test="substring($root, string-length($root) - 7) = 'Response'"><xsl:value-of select="namespace-uri(*)"/></xsl:if>
    </xsl:variable>
    <xsl:apply-templates select="*">
      <xsl:with-param name="namespace" select="$namespace"/>
    </xsl:apply-templates>
  </xsl:template>
  <xsl:template match="*">
    <xsl:param name="namespace"/>
    <xsl:element name="{local-name()}" namespace="{$namespace}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates>
        <xsl:with-param name="namespace" select="$namespace"/>
      </xsl:apply-templates>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
