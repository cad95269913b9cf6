/**
 * Puts every element of this package's SII classes in the SuministroLR namespace, qualified and
 * written with the siiLR prefix.
 */
@XmlSchema(namespace = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd",
		elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "siiLR",
		namespaceURI = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd"))
package it.smi.adex.immediatesendingvatdata.xml;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
