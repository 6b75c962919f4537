<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="name(*)"/></title></head>
      <body><xsl:apply-templates select="*"/></body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <dl>
      <dt><xsl:value-of select="name()"/></dt>
      <xsl:for-each select="@*">
        <dd><xsl:value-of select="name()"/>: <xsl:value-of select="."/></dd>
      </xsl:for-each>
      <dd><xsl:value-of select="text()"/><xsl:apply-templates select="*"/></dd>
    </dl>
  </xsl:template>
</xsl:stylesheet>
