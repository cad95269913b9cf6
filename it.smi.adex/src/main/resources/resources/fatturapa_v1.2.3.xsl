<?xml version="1.0" encoding="UTF-8"?>
<!-- FatturaPA 1.2.3: rendered as 1.2. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="fatturapa_v1.2.xsl"/>
</xsl:stylesheet>
