/*
 * Hands out web-suite connectors and service managers for the configured invoice service provider,
 * caching one connector per provider family in static fields. A DISCOVERY_XChange type gets the XC
 * connector and any other type gets the IX connector. Each connector is built on first request
 * from the current iSeries JDBC connection, user and stored credentials. Later requests reuse it
 * until logout clears both caches.
 */
package it.smi.adex.jobs;

import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.FatturaServiceProviderType;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.ix.GestoreWSC;
import it.smi.ix.IXSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.sql.Connection;

public class WSCSelector {
	/**
	 * Shared across all callers; the cached instances keep the connection and user from the first
	 * call until logout.
	 */
	private static IXSuiteConnector wscIX = null;
	private static XCSuiteConnector wscXC = null;
	
	/**
	 * Maps the configured string to the enum type, then delegates.
	 */
	public static WebSuiteConnector getWSC(String fatturaServiceProviderType) throws Exception  {
		 FatturaServiceProviderType fst = FatturaServiceProviderType.fromValue(fatturaServiceProviderType);
		 return getWSC(fst);
	}
	public static WebSuiteConnector getWSC(FatturaServiceProviderType fst) throws Exception  {
		Connection con = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		String currentUser = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
		// Only DISCOVERY_XChange selects the XC connector; every other provider type, whatever its
		// value, falls to IX.
		if(fst.equals(FatturaServiceProviderType.DISCOVERY_XChange)){
			if(wscXC==null) {
				wscXC = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(),
						con,currentUser,
						CompanyFiscalData.getPartitaIvaFornitore(), CompanyFiscalData.getCodiceFiscaleFornitore());
			}
			
			return wscXC;
		} else  {
			if(wscIX==null) {
				wscIX = new IXSuiteConnector(SettingsUtils.getInstance().getUserIX(), SettingsUtils.getInstance().getPasswordIX(),
						con,currentUser);
			}
			return wscIX;
			 
		}
	}
	
	/**
	 * priv selects the PR provider setting instead of the standard one.
	 */
	public static GestoreWS getWS(boolean priv) throws Exception{
		if(priv)
			return getWS(SettingsUtils.getInstance().getFatturaServiceProviderPR());
		else
			return getWS(SettingsUtils.getInstance().getFatturaServiceProvider());
	}
	/**
	 * A new GestoreWSC is built on each call, but it wraps the cached connector.
	 */
	public static GestoreWS getWS(FatturaServiceProviderType fst) throws Exception{
		WebSuiteConnector wsc = getWSC(fst);
		Connection con = ((IConnectionISeries)ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		return new GestoreWSC(con, wsc);
	}
	
	public static WebSuiteConnector getWSC(boolean priv) throws Exception {
		if(priv)
			return getWSC(SettingsUtils.getInstance().getFatturaServiceProviderPR());
		else
			return getWSC(SettingsUtils.getInstance().getFatturaServiceProvider());
	}
	
	/**
	 * Each logout failure is printed and ignored, so both connectors are tried and both fields are
	 * always cleared, forcing the next getWSC to build fresh ones.
	 */
	public static void logout() {
		if(wscIX!=null)
			try {
				wscIX.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if(wscXC!=null)
			try {
				wscXC.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		wscIX = null;
		wscXC = null;
	}
}
