/*
 * Resolves schemas, stylesheets, WSDL files and spreadsheets packaged in the OSGi bundle that
 * holds this class, returning them as bundle entry URLs, and picks a REST base URL from flags.
 * Most getters build a path from boolean flags or a format code, then call Bundle.getEntry, which
 * gives null when no such entry exists. When the CSV flag is set, the test folder is used;
 * otherwise the production folder is used. Only the XSL lookup retries with a case-insensitive
 * scan of the resources directory. No state is kept between calls.
 */
package it.smi.adex.ixconfiguration;

import it.smi.adex.utils.Articolo55Version;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ReadResources {

	private static final String TRASMISSIONE_DDT_PEPPOL_WSDL = "TrasmissioneDocumenti.wsdl";

    private static final String FATTURA_XC_WSDL = "fattura_XC.wsdl";
    private static final String FATTURA_XC_DEMO_WSDL = "fattura_XCDemo.wsdl";
    private static final String NOTIFICHE_XC_WSDL = "discovery-xc-notifiche.wsdl";

	/**
	 * Both folder prefixes end with a slash, so file names are appended directly.
	 */
	private static final String RESOURCES_WSDL = "resources/wsdl/"; 
    private static final String RESOURCES_WSDL_TEST = "resources/wsdl_test/";

	public static URL getAuthWSDL(boolean isCSV) {
	    // A true isCSV gives resources/wsdl_test/auth.wsdl, and a false one gives
	    // resources/wsdl/auth.wsdl.
	    String resPath = (isCSV) ? RESOURCES_WSDL_TEST : RESOURCES_WSDL;
		return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath + "auth.wsdl");
	}
	
	public static URL getTrasmissioneWSDL(boolean isCSV) {
	    String resPath = (isCSV) ? RESOURCES_WSDL_TEST : RESOURCES_WSDL;
		return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath + "trasmissione.wsdl");
	}	
	
    public static URL getTrasmissioneXCWSDL(boolean isCsv, boolean isDemo) {
        String resPath;
        // With the CSV flag set, the demo flag chooses between the demo and the regular XC WSDL in
        // the test folder; without it, the demo flag is ignored and the production XC WSDL is
        // returned.
        if (isCsv)
            resPath = (isDemo) ? RESOURCES_WSDL_TEST + FATTURA_XC_DEMO_WSDL : RESOURCES_WSDL_TEST + FATTURA_XC_WSDL;
        else
            resPath = RESOURCES_WSDL + FATTURA_XC_WSDL;

        return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath);
    }	

	public static URL getXMLXSD(final String formato) {
		// "SDI11" selects the 1.1 schema, and any other code, unknown ones included, gets 1.2.3 or
		// 1.2 depending on Articolo55Version; a null formato throws NullPointerException.
		if (formato.equals("SDI11"))
			return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/fatturapa_v1.1.xsd");
		else 
			if (Articolo55Version.isVersionV121())
				return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/fatturapa_v1.2.3.xsd");
			else
				return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/fatturapa_v1.2.xsd");
	}
	
	
	public static URL getXMLXSL(final String formato) {
		// The name comes from getXMLXSLName, so for a given format the stylesheet follows the same
		// version choice as getXMLXSD.
		String filename = getXMLXSLName(formato);
		Bundle bundle = FrameworkUtil.getBundle(ReadResources.class);
		URL resource = bundle.getEntry("resources/" + filename);
		// An exact match is returned at once, and the slower directory scan runs only when
		// getEntry finds nothing.
		if (resource != null) {
			return resource;
		}
		//fallback: ricerca del file senza distinzione tra maiuscole e minuscole
		return findResourceCaseInsensitive(bundle, "resources/", filename);
	}

	/**
	 * Walks the direct entries of directory and returns the first whose name equals filename
	 * ignoring case; returns null for a null filename, when the directory yields no entries, or
	 * when nothing matches.
	 */
	private static URL findResourceCaseInsensitive(Bundle bundle, String directory, String filename) {
		if (filename == null) {
			return null;
		}
		Enumeration<String> entries = bundle.getEntryPaths(directory);
		// getEntryPaths gives null rather than an empty enumeration when the directory has no
		// entries.
		if (entries == null) {
			return null;
		}
		String filenameLower = filename.toLowerCase();
		while (entries.hasMoreElements()) {
			String entry = entries.nextElement();
			// Entry paths start with the directory prefix, so cutting its length leaves the bare
			// name, e.g. "resources/FatturaPA_v1.2.xsl" becomes "FatturaPA_v1.2.xsl"; subfolder
			// entries keep a trailing slash and cannot equal a plain file name.
			String entryName = entry.substring(directory.length());
			if (entryName.toLowerCase().equals(filenameLower)) {
				return bundle.getEntry(entry);
			}
		}
		return null;
	}

	/**
	 * Cuts at the last dot, so "a.b.xsl" becomes "a.b", while a name with no dot or only a leading
	 * dot, such as ".xsl", is returned unchanged.
	 */
	private static String stripExtension(String filename) {
		int i = filename.lastIndexOf('.');
		return i > 0 ? filename.substring(0, i) : filename;
	}

	public static String getXMLXSLName(final String formato) {
		if (formato.equals("SDI11"))
			return "fatturapa_v1.1.xsl";
		else 
			if (Articolo55Version.isVersionV121())
				return "fatturapa_v1.2.3.xsl";
			else
				return "fatturapa_v1.2.xsl";
	}
	
    public static URL getTrasmissioneDocumentiWSDL(boolean isCSV) {
        String resPath = (isCSV) ? RESOURCES_WSDL_TEST : RESOURCES_WSDL;
        return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath + TRASMISSIONE_DDT_PEPPOL_WSDL);
    }
	
	public static URL getDatiFatturaWSDL() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry(RESOURCES_WSDL + "datiFattura.wsdl");
	}

	public static URL getDatiFatturaTestWSDL() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry(RESOURCES_WSDL_TEST + "datiFatturaTest.wsdl");
	}	
	
	public static URL getDatiFatturaDemoWSDL() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry(RESOURCES_WSDL_TEST + "datiFatturaDemo.wsdl");
	}	

	/*
	 * Peppol
	 * */
	public static URL getPeppolXMLXSD() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/Peppol/maindoc/UBL-DespatchAdvice-2.1.xsd");
	}
	
	public static URL getPeppolXMLXSL() {
        // On Linux the folder is spelled "Peppol" with a capital letter, as in getPeppolXMLXSD,
        // and on other systems it is spelled "peppol".
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isLinux = osName.contains("linux");
        if (isLinux) {
            return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/Peppol/peppolDDT.xsl");
        }            
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/peppol/peppolDDT.xsl");
	}	
	
	/*
	 * Datifattura 2.1
	 * */
	public static URL getDatiFatturaXMLXSD() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/datiFattura_v2.1.xsd");
	}

	  /*
     * Datifattura 2.1.1
     * */
    public static URL getDatiFatturaXMLXSD211() {
        return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/datiFattura_v2.1.1.xsd");
    }    
	
	
	/*
	 * Datifattura ES
	 * */
	public static URL getDatiFatturaSpainXMLXSD() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/SuministroLR_2021.xsd");
	}

	/*
	 * UK VAT DECLARATION 
	 * */
	public static URL getVatDeclarationGbXMLXSD() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/Liquidazione_UK.xsd");
	}
	/*
	 * IT VAT DECLARATION 
	 * */
	public static URL getVatDeclarationITfornituraXSD() {
		return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/ItVatDeclaration/fornituraIvp_2018_v1.xsd");
		
	}
	
	/**
	 * Fatturazionepassivasenzaxcmetadata
	 * */
	public static URL getReceivedInovicesWithoutXCMetadataXSD(){
		 return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/fatturazionePassivaSenzaXC_metadata.xsd");
	}	
	
	
	
    public static URL getNotifyWSDL(boolean isCsv, boolean isDemo) {
        String resPath;
        if (isCsv)
            resPath = (isDemo) ? RESOURCES_WSDL_TEST + NOTIFICHE_XC_WSDL : RESOURCES_WSDL_TEST + NOTIFICHE_XC_WSDL;
        else
            resPath = RESOURCES_WSDL + NOTIFICHE_XC_WSDL;

        return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath);
    }
	
    public static URL getPrecaricatedEnterpriseCrisis(BigDecimal version) {       
		// The file suffix is version plus one, so version 1 gives
		// schemaBilancioRiclCrisiImpresa_2.xls; BigDecimal keeps its scale, so 1.0 gives "_2.0",
		// and a null version throws NullPointerException.
		String resPath = "resources/schemaBilancioRiclCrisiImpresa_" + version.add(BigDecimal.ONE) + ".xls";
        return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath);
    }

    public static URL getPrecaricatedQuestionnaireEnterpriseCrisis() {       
    	String resPath = "resources/QuestionarioCrisiImpresa.xls";
    	return FrameworkUtil.getBundle(ReadResources.class).getEntry(resPath);
    }
    
    public static URL getPreloadSchemaCNDCECEnterpriseCrisis() {       
    	return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/SchemaCalcoloDSCR_CNDCEC.xls");
    }
    
    public static URL getProvincesPreload() {       
    	return FrameworkUtil.getBundle(ReadResources.class).getEntry("resources/provinceMod347.xls");
    }    
    
    public static String  getPeppolRestBaseUrl(boolean isCSV, boolean isDemo, boolean isArxivar) {
        // The empty starting value is replaced on every branch below.
        String endpoint = "";
        // The third flag takes priority, and within it the CSV flag picks between its two hosts
        // while the demo flag is ignored; otherwise the choice is CSV with demo, CSV alone, or
        // production.
        if (isArxivar) {
            endpoint = (isCSV) ? "https://api-demo.partner.example" : "https://api.partner.example";
        } else {
            if (isCSV)
                endpoint = (isDemo) ? "https://demo.service.example"  : "http://203.0.113.10:8080";
            else 
                endpoint = "https://www.service.example";
        }  
        return endpoint;
    }    
    
    public static boolean isIXServiceProviderPeppol(String serviceProvider) {
    	// True only when serviceProvider equals the FORNITORE_ESTERNO value; a null argument
    	// throws NullPointerException.
    	if (serviceProvider.equals(SettingsUtils.FatturaServiceProviderType.FORNITORE_ESTERNO.getValue()) )
    		return true;
    	return false;
    }
}
