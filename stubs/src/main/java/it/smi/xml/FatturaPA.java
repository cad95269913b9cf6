// Stand-in for the maker's XML library (it.smi.xml): reads FatturaPA invoices and received-invoice metadata with JAXB into the classes generated from resources/*.xsd.
package it.smi.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import received.invoices.without.xc.metadata.xsd.MetadatiFatturaType;

public class FatturaPA {

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new HashMap<>();

	/** Reads the root whatever its namespace: a simplified invoice comes back with a null versione. */
	public static FatturaElettronicaType getFatturaElettronica(InputStream is) throws JAXBException {
		return unmarshal(is, FatturaElettronicaType.class);
	}

	public static it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType getFatturaElettronicaSemplificata(InputStream is) throws JAXBException {
		return unmarshal(is, it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType.class);
	}

	public static MetadatiFatturaType getReceivedInvoicesWithoutXCMetadata(InputStream is) throws JAXBException {
		return unmarshal(is, MetadatiFatturaType.class);
	}

	private static <T> T unmarshal(InputStream is, Class<T> type) throws JAXBException {
		JAXBContext context;
		synchronized (CONTEXTS) {
			context = CONTEXTS.get(type);
			if (context == null)
				CONTEXTS.put(type, context = JAXBContext.newInstance(type));
		}
		return context.createUnmarshaller().unmarshal(new StreamSource(is), type).getValue();
	}
}
