<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a FatturaPA invoice (any version: the root's children are unqualified) as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<html>
			<head><title>Fattura elettronica</title></head>
			<body>
				<xsl:apply-templates select="*/FatturaElettronicaHeader"/>
				<xsl:apply-templates select="*/FatturaElettronicaBody"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="FatturaElettronicaHeader">
		<h2>Fattura elettronica <xsl:value-of select="../@versione"/></h2>
		<p>Trasmissione: <xsl:value-of select="DatiTrasmissione/IdTrasmittente/IdPaese"/><xsl:value-of select="DatiTrasmissione/IdTrasmittente/IdCodice"/>
			- progressivo <xsl:value-of select="DatiTrasmissione/ProgressivoInvio"/>
			- destinatario <xsl:value-of select="DatiTrasmissione/CodiceDestinatario"/> <xsl:value-of select="DatiTrasmissione/PECDestinatario"/></p>
		<h3>Cedente / prestatore</h3>
		<xsl:apply-templates select="CedentePrestatore/DatiAnagrafici"/>
		<xsl:apply-templates select="CedentePrestatore/Sede"/>
		<p>Regime fiscale: <xsl:value-of select="CedentePrestatore/DatiAnagrafici/RegimeFiscale"/></p>
		<h3>Cessionario / committente</h3>
		<xsl:apply-templates select="CessionarioCommittente/DatiAnagrafici"/>
		<xsl:apply-templates select="CessionarioCommittente/Sede"/>
	</xsl:template>

	<xsl:template match="DatiAnagrafici">
		<p><xsl:value-of select="Anagrafica/Denominazione"/><xsl:value-of select="Anagrafica/Nome"/><xsl:text> </xsl:text><xsl:value-of select="Anagrafica/Cognome"/>
			- P.IVA <xsl:value-of select="IdFiscaleIVA/IdPaese"/><xsl:value-of select="IdFiscaleIVA/IdCodice"/>
			- C.F. <xsl:value-of select="CodiceFiscale"/></p>
	</xsl:template>

	<xsl:template match="Sede">
		<p><xsl:value-of select="Indirizzo"/><xsl:text> </xsl:text><xsl:value-of select="NumeroCivico"/> - <xsl:value-of select="CAP"/><xsl:text> </xsl:text><xsl:value-of select="Comune"/>
			<xsl:if test="Provincia"> (<xsl:value-of select="Provincia"/>)</xsl:if> - <xsl:value-of select="Nazione"/></p>
	</xsl:template>

	<xsl:template match="FatturaElettronicaBody">
		<xsl:variable name="doc" select="DatiGenerali/DatiGeneraliDocumento"/>
		<h3>Documento <xsl:value-of select="$doc/TipoDocumento"/> n. <xsl:value-of select="$doc/Numero"/> del <xsl:value-of select="$doc/Data"/></h3>
		<p>Divisa: <xsl:value-of select="$doc/Divisa"/> - Totale documento: <xsl:value-of select="$doc/ImportoTotaleDocumento"/></p>
		<xsl:for-each select="$doc/Causale"><p><xsl:value-of select="."/></p></xsl:for-each>
		<table border="1">
			<tr><th>Linea</th><th>Descrizione</th><th>Quantità</th><th>Prezzo unitario</th><th>Prezzo totale</th><th>IVA %</th><th>Natura</th></tr>
			<xsl:for-each select="DatiBeniServizi/DettaglioLinee">
				<tr><td><xsl:value-of select="NumeroLinea"/></td><td><xsl:value-of select="Descrizione"/></td><td><xsl:value-of select="Quantita"/></td>
					<td><xsl:value-of select="PrezzoUnitario"/></td><td><xsl:value-of select="PrezzoTotale"/></td><td><xsl:value-of select="AliquotaIVA"/></td><td><xsl:value-of select="Natura"/></td></tr>
			</xsl:for-each>
		</table>
		<h4>Riepilogo IVA</h4>
		<table border="1">
			<tr><th>IVA %</th><th>Natura</th><th>Imponibile</th><th>Imposta</th><th>Esigibilità</th></tr>
			<xsl:for-each select="DatiBeniServizi/DatiRiepilogo">
				<tr><td><xsl:value-of select="AliquotaIVA"/></td><td><xsl:value-of select="Natura"/></td><td><xsl:value-of select="ImponibileImporto"/></td>
					<td><xsl:value-of select="Imposta"/></td><td><xsl:value-of select="EsigibilitaIVA"/></td></tr>
			</xsl:for-each>
		</table>
		<xsl:if test="DatiPagamento">
			<h4>Pagamento</h4>
			<table border="1">
				<tr><th>Condizioni</th><th>Modalità</th><th>Scadenza</th><th>Importo</th><th>IBAN</th></tr>
				<xsl:for-each select="DatiPagamento/DettaglioPagamento">
					<tr><td><xsl:value-of select="../CondizioniPagamento"/></td><td><xsl:value-of select="ModalitaPagamento"/></td><td><xsl:value-of select="DataScadenzaPagamento"/></td>
						<td><xsl:value-of select="ImportoPagamento"/></td><td><xsl:value-of select="IBAN"/></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
		<xsl:for-each select="Allegati"><p>Allegato: <xsl:value-of select="NomeAttachment"/><xsl:text> </xsl:text><xsl:value-of select="DescrizioneAttachment"/></p></xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
