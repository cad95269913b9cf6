/**
 * Binds every element of the package to the ivp namespace as qualified and declares the iv prefix
 * for it.
 */
@XmlSchema(namespace = "urn:www.agenziaentrate.gov.it:specificheTecniche:sco:ivp", elementFormDefault = XmlNsForm.QUALIFIED,
		xmlns = @XmlNs(prefix = "iv", namespaceURI = "urn:www.agenziaentrate.gov.it:specificheTecniche:sco:ivp"))
package it.smi.adex.itvatdeclaration.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
