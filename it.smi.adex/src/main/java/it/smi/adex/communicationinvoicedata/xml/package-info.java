/**
 * Binds every JAXB element of this package to the invoice-data v2.1 namespace, written with the
 * ns2 prefix.
 */
@XmlSchema(namespace = "http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v2.1",
		xmlns = @XmlNs(prefix = "ns2", namespaceURI = "http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v2.1"))
package it.smi.adex.communicationinvoicedata.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
