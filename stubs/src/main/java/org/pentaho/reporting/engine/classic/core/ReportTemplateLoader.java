// Stand-in for Pentaho classic reporting: reads a report template (.prpt) kept as plain XML:
//   <report name="Title" [query="q"] [paper="A4"] [orientation="landscape"]>
//     <query name="q">SELECT A, B FROM FILE WHERE C = ${PARAM}</query>
//     <subreport name="Title" [query="q"]> ...same content, nesting allowed... </subreport>
//   </report>
// Each <query> goes into the (sub)report's SQLReportDataFactory (wrapped in a CompoundDataFactory) with no
// connection; the jobs hand a connection. ${NAME} is the report parameter NAME, bound as a ? parameter.
// A (sub)report lists the rows of its "query" (default: its factory's first query); its sub-reports follow
// in order, using the master's parameters and, without queries of their own, the parent's data factory.
// SQL holding '<' or '&' goes in CDATA.
package org.pentaho.reporting.engine.classic.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;
import org.pentaho.reporting.libraries.resourceloader.ResourceException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class ReportTemplateLoader {
	private ReportTemplateLoader() {
	}

	public static MasterReport load(byte[] data, ResourceManager manager) throws ResourceException {
		if (!ClassicEngineBoot.getInstance().isStarted())
			throw new ResourceException("The reporting engine has not been started");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
			if (!"report".equals(root.getTagName()))
				throw new ResourceException("Not a report template: <" + root.getTagName() + ">");
			MasterReport report = new MasterReport();
			report.setResourceManager(manager);
			for (String key : new String[] { "paper", "orientation" })
				if (root.hasAttribute(key))
					report.getConfiguration().setProperty(key, root.getAttribute(key));
			read(root, report);
			return report;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ResourceException("Unreadable report template: " + e.getMessage(), e);
		}
	}

	private static void read(org.w3c.dom.Element node, AbstractReportDefinition report) {
		report.setName(node.getAttribute("name"));
		if (node.hasAttribute("query"))
			report.setQuery(node.getAttribute("query"));
		SQLReportDataFactory queries = null;
		Band band = new Band();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof org.w3c.dom.Element))
				continue;
			org.w3c.dom.Element e = (org.w3c.dom.Element) n;
			if ("query".equals(e.getTagName())) {
				if (queries == null)
					queries = new SQLReportDataFactory((Connection) null);
				queries.setQuery(e.getAttribute("name"), e.getTextContent().trim());
			} else if ("subreport".equals(e.getTagName())) {
				SubReport subReport = new SubReport();
				read(e, subReport);
				band.addElement(subReport);
			}
		}
		if (queries != null) {
			CompoundDataFactory factory = new CompoundDataFactory();
			factory.add(queries);
			report.setDataFactory(factory);
		}
		report.addElement(band);
	}
}
