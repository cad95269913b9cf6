package it.smi.adex.utils;

import java.nio.file.Path;

/**
 * Fattura da trasmettere: progressivo della fattura (PROGID di FTPAI55F), file XML generato e
 * progressivo di invio scritto nel file.
 */
public interface FatturaPAInt {

	Integer getProgID();

	Path getFatturaPAXML();

	String getProgInvio();
}
