package it.smi.adex.utils.communicationInvoiceData;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Binds the 55 parameters of psInsB from the current row of rsCgmovB and from datiAzienda, then
 * writes one row. All state is held in static fields shared by every call, so concurrent calls
 * would mix up rows.
 */
public class InvoicesDataExtractor {
	/**
	 * Company data, read by index 0 to 11. It must have at least 12 elements, and index 8 must
	 * hold a String because it is cast rather than converted with toString.
	 */
	private static Object[] datiAzienda = null;
	/**
	 * Must already be positioned on a row before writeCgdtb00f is called. Every column read
	 * without a null check must be non-null there.
	 */
	private static ResultSet rsCgmovB = null;
	private static PreparedStatement psInsB = null;
	/**
	 * Bound unchanged as parameter 4. This class never advances it.
	 */
	private static BigDecimal newProgressive = null;
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	/**
	 * pAnno and pPeriodo must parse as BigDecimal. Otherwise a NumberFormatException leaves the
	 * method before anything is written. A null CLFOCP also throws out of the method, because only
	 * SQLException is caught.
	 */
	private static void writeCgdtb00f(String pAnno, String pPeriodo, String pModo)
	{
		try
		{
			psInsB.setBigDecimal(1, new BigDecimal(pAnno));
			psInsB.setBigDecimal(2, new BigDecimal(pPeriodo));
			psInsB.setString(3, pModo);
			psInsB.setBigDecimal(4, newProgressive);
			psInsB.setString(5, rsCgmovB.getString("CONTCP"));
			psInsB.setString(6, rsCgmovB.getString("CLFOCP"));
			
			// Parameters 7-29 and 30-52 are two parallel party blocks. With "C" the first block is
			// the company and the second comes from the row. With "F" it is the other way round.
			// Any other value fills both blocks from the row.
			if(rsCgmovB.getString("CLFOCP").equals("C"))
			{
				//	Per il cliente i dati del cedente sono quelli dell'azienda
				if(datiAzienda[0] != null)
					psInsB.setString(7, datiAzienda[0].toString());
				else
					psInsB.setString(7, "");
				
				if(datiAzienda[1] != null)
					psInsB.setString(8, datiAzienda[1].toString());
				else
					psInsB.setString(8, "");
				
				if(datiAzienda[2] != null)
					psInsB.setString(9, datiAzienda[2].toString());
				else
					psInsB.setString(9, "");
				
				if(datiAzienda[3] != null)
					psInsB.setString(10, datiAzienda[3].toString());
				else
					psInsB.setString(10, "");
		
				if(datiAzienda[4] != null)
					psInsB.setString(11, datiAzienda[4].toString());
				else
					psInsB.setString(11, "");
				
				if(datiAzienda[5] != null)
					psInsB.setString(12, datiAzienda[5].toString());
				else
					psInsB.setString(12, "");
				
				if(datiAzienda[6] != null)
					psInsB.setString(13, datiAzienda[6].toString());
				else
					psInsB.setString(13, "");
				
				if(datiAzienda[7] != null)
					psInsB.setString(14, datiAzienda[7].toString());
				else
					psInsB.setString(14, "");
	
				if(datiAzienda[8] != null)
					psInsB.setString(15, (String)datiAzienda[8]);
				else
					psInsB.setString(15, "");
				
				if(datiAzienda[9] != null)
					psInsB.setString(16, datiAzienda[9].toString());
				else
					psInsB.setString(16, "");
				
				// If the nation is missing, parameter 18 falls back to datiAzienda[0] and the
				// province stays blank. A province is only kept when the nation is "IT".
				if(datiAzienda[11] != null)
				{	
					psInsB.setString(18, datiAzienda[11].toString());
					
					if(datiAzienda[11].toString().equals("IT"))
					{
						if(datiAzienda[10] != null)
							psInsB.setString(17, datiAzienda[10].toString());
						else
							psInsB.setString(17, "");
					}
					else
					{
						//	Provincia solo per nazione IT
						psInsB.setString(17, "");
					}
				}
				else
				{
					//	Se la nazione non è specificata, uso il primo dato azienda
					if(datiAzienda[0] != null)
						psInsB.setString(18, datiAzienda[0].toString());
					else
						psInsB.setString(18, "");

					psInsB.setString(17, "");
				}
				//	Campi vuoti
				psInsB.setString(19, "");
				psInsB.setString(20, "");
				psInsB.setString(21, "");
				psInsB.setString(22, "");
				psInsB.setString(23, "");
				psInsB.setString(24, "");
				psInsB.setString(25, "");
				psInsB.setString(26, "");
				psInsB.setString(27, "");
				psInsB.setString(28, "");
				psInsB.setString(29, "");
			}
			else
			{
				//	Gestisco il contenuto di piva facendo in modo di riconoscere se
				//	valorizzato o meno con spaces. In tal caso il valore sarà ""
				if(!rsCgmovB.getString("PIVACA").trim().equals(""))
				{	
					psInsB.setString(8, rsCgmovB.getString("PIVACA").trim());
					
					if(!rsCgmovB.getString("CISOCA").trim().equals(""))
						psInsB.setString(7, rsCgmovB.getString("CISOCA").trim());
					else
					{
						// A non-empty XDATTB must be at least 30 characters long, because
						// characters 28-29 are read as a two-letter country code. Here a shorter
						// value throws out of the method. The later lookup at 167 clears 7 and 8
						// instead.
						if(!rsCgmovB.getString("XDATTB").isEmpty())
						{
							if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
								psInsB.setString(7, rsCgmovB.getString("XDATTB").substring(28,30));
							else
							{
								psInsB.setString(7, "");
								psInsB.setString(8, "");
							}
						}
						else
						{
							psInsB.setString(7, "");
							psInsB.setString(8, "");
						}
					}
				}
				else
				{
					psInsB.setString(8, "");
					psInsB.setString(7, "");
				}
				
				// This must run after the PIVACA block above. For a non-IT CISOCA with a blank
				// PIVACA and a non-blank CDFICA, it overwrites parameters 8 and 7 with the fiscal
				// code and its country.
				if(!rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					if(rsCgmovB.getString("PIVACA").trim().equals("") && !rsCgmovB.getString("CDFICA").trim().equals(""))
					{	
						psInsB.setString(8, rsCgmovB.getString("CDFICA").trim());
						
						if(!rsCgmovB.getString("CISOCA").trim().equals(""))
							psInsB.setString(7, rsCgmovB.getString("CISOCA").trim());
						else
						{
							try
							{
								if(!rsCgmovB.getString("XDATTB").isEmpty())
								{
									if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
										psInsB.setString(7, rsCgmovB.getString("XDATTB").substring(28,30));
									else
									{
										psInsB.setString(7, "");
										psInsB.setString(8, "");
									}
								}
								else
								{
									psInsB.setString(7, "");
									psInsB.setString(8, "");
								}
							}
							catch(Exception ex)
							{
								psInsB.setString(7, "");
								psInsB.setString(8, "");
							}
						}
					}
				}
				
				if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					//	Nel caso di codice fiscale inspiegabilmente superiore ai 16 caratteri
					if(rsCgmovB.getString("CDFICA").trim().length() > 16)
						psInsB.setString(9, rsCgmovB.getString("CDFICA").trim().substring(0, 15));
					else
						psInsB.setString(9, rsCgmovB.getString("CDFICA").trim());
				}
				else 
				{
					//	Mettere una X?
					psInsB.setString(9, "");	
				}
				// PEFSCA "X" or "2" marks a natural person, whose first and last name go in 11 and
				// 12 with the denomination blank. Anything else puts DSCOCP in 10 and blanks the
				// names.
				if(rsCgmovB.getString("PEFSCA").equals("X") || rsCgmovB.getString("PEFSCA").equals("2"))
				{
					//	Se è una persona fisica
					psInsB.setString(10, "");
					if(rsCgmovB.getString("NOMSCB") != null)
						psInsB.setString(11, rsCgmovB.getString("NOMSCB").trim());
					else
						psInsB.setString(11, "");
					if(rsCgmovB.getString("COGSCB") != null)
						psInsB.setString(12, rsCgmovB.getString("COGSCB").trim());
					else 
						psInsB.setString(12, "");
				}
				else
				{
					//	Se è una persona giuridica
					psInsB.setString(10, rsCgmovB.getString("DSCOCP").trim());
					psInsB.setString(11, "");
					psInsB.setString(12, "");
				}
				psInsB.setString(13, rsCgmovB.getString("INDICA").trim());
				psInsB.setString(14, "");
				//	Consideriamo solo CAP nella forma 99999
				try
				{
					if(rsCgmovB.getString("CAPOCA").trim().length() == 5)
					{
						try
						{
							// The parse result is discarded. It only checks that the 5 characters
							// are numeric, so "20121" is kept and "8-0  " is blanked.
							new BigDecimal(rsCgmovB.getString("CAPOCA").trim());
							psInsB.setString(15, rsCgmovB.getString("CAPOCA").trim());	
						}
						catch(Exception ex)
						{
							//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
							psInsB.setString(15, "");
						}
					}
					else
					{
						//	Se il CAP è fuori standard non lo considero
						psInsB.setString(15, "");
					}
				}
				catch(Exception ex)
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(15, "");
				}
				
				psInsB.setString(16, rsCgmovB.getString("LOCACA").trim());
				//	Se l'utente riporta una nazionalità specificata
				//	non possiamo ignorarla.(-)
				if(!rsCgmovB.getString("NAZICA").trim().equals(""))
				{
					if(!rsCgmovB.getString("XDATTB").equals(""))
					{
						psInsB.setString(18, rsCgmovB.getString("XDATTB").substring(28, 30));
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
								psInsB.setString(17, "");
						}
						else
							psInsB.setString(17, "");
					}
					else
					{
						psInsB.setString(18, "");
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
								psInsB.setString(17, "");
						}
						else
							psInsB.setString(17, "");
					}
						
				}
				else
				{
					//	In mancanza di specifica nazione si mette "IT" se il codice ISO è IT
					if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
					{
						psInsB.setString(18, "IT");
						psInsB.setString(17, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
					}
					else
					{
						psInsB.setString(17, "");
						psInsB.setString(18, "");
					}
				}
				
				psInsB.setString(19, rsCgmovB.getString("INDISTAO").trim());
				psInsB.setString(20, rsCgmovB.getString("CIVISTAO").trim());
				
				//	Consideriamo solo CAP nella forma 99999
				if(rsCgmovB.getString("CAPSTAO").trim().length() == 5)
				{
					try
					{
						new BigDecimal(rsCgmovB.getString("CAPSTAO").trim());
						psInsB.setString(21, rsCgmovB.getString("CAPSTAO").trim());	
					}
					catch(Exception ex)
					{
						//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
						psInsB.setString(21, "");
					}
				}
				else
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(21, "");
				}
				
				psInsB.setString(22, rsCgmovB.getString("COMUSTAO").trim());
				psInsB.setString(23, rsCgmovB.getString("PROVSTAO").trim());
				psInsB.setString(24, rsCgmovB.getString("NAZISTAO").trim());
				psInsB.setString(25, rsCgmovB.getString("IDFISRAF").trim());
				
				//	Gestione per codice identificativo superiore agli 11 caratteri
				if(rsCgmovB.getString("IDCODRAF").trim().length() > 11)
					psInsB.setString(26, "AAAAAAAAAAA");
				else
					psInsB.setString(26, rsCgmovB.getString("IDCODRAF").trim());
				
				psInsB.setString(27, rsCgmovB.getString("DENOMRAF").trim());
				psInsB.setString(28, rsCgmovB.getString("NOMERAF").trim());
				psInsB.setString(29, rsCgmovB.getString("COGNRAF").trim());
			}
			
			// This is evaluated independently of the "C" test above. The same row therefore fills
			// one block from the company and the other from the row.
			if(rsCgmovB.getString("CLFOCP").equals("F"))
			{
				//	Per il fornitore i dati del cessionario sono quelli dell'azienda
				if(datiAzienda[0] != null)
					psInsB.setString(30, datiAzienda[0].toString());
				else
					psInsB.setString(30, "");
				
				if(datiAzienda[1] != null)
					psInsB.setString(31, datiAzienda[1].toString());
				else
					psInsB.setString(31, "");
				
				if(datiAzienda[2] != null)
					psInsB.setString(32, datiAzienda[2].toString());
				else
					psInsB.setString(32, "");
				
				if(datiAzienda[3] != null)
					psInsB.setString(33, datiAzienda[3].toString());
				else
					psInsB.setString(33, "");
		
				if(datiAzienda[4] != null)
					psInsB.setString(34, datiAzienda[4].toString());
				else
					psInsB.setString(34, "");
				
				if(datiAzienda[5] != null)
					psInsB.setString(35, datiAzienda[5].toString());
				else
					psInsB.setString(35, "");
				
				if(datiAzienda[6] != null)
					psInsB.setString(36, datiAzienda[6].toString());
				else
					psInsB.setString(36, "");
				
				if(datiAzienda[7] != null)
					psInsB.setString(37, datiAzienda[7].toString());
				else
					psInsB.setString(37, "");
	
				if(datiAzienda[8] != null)
					psInsB.setString(38, (String)datiAzienda[8]);
				else
					psInsB.setString(38, "");
					
				if(datiAzienda[9] != null)
					psInsB.setString(39, datiAzienda[9].toString());
				else
					psInsB.setString(39, "");
				
				if(datiAzienda[11] != null)
				{	
					psInsB.setString(41, datiAzienda[11].toString());
					
					if(datiAzienda[11].toString().equals("IT"))
					{
						if(datiAzienda[10] != null)
							psInsB.setString(40, datiAzienda[10].toString());
						else
							psInsB.setString(40, "");
					}
					else
					{
						//	Provincia solo per nazione IT
						psInsB.setString(40, "");
					}
				}
				else
				{
					//	Se la nazione non è specificata, uso il primo dato azienda
					if(datiAzienda[0] != null)
						psInsB.setString(41, datiAzienda[0].toString());
					else
						psInsB.setString(41, "");

					psInsB.setString(40, "");
				}
				//	Campi vuoti
				psInsB.setString(42, "");
				psInsB.setString(43, "");
				psInsB.setString(44, "");
				psInsB.setString(45, "");
				psInsB.setString(46, "");
				psInsB.setString(47, "");
				psInsB.setString(48, "");
				psInsB.setString(49, "");
				psInsB.setString(50, "");
				psInsB.setString(51, "");
				psInsB.setString(52, "");
			}
			else
			{
				//	Gestisco il contenuto di piva facendo in modo di riconoscere se
				//	valorizzato o meno con spaces. In tal caso il valore sarà ""
				if(!rsCgmovB.getString("PIVACA").trim().equals(""))
				{	
					psInsB.setString(31, rsCgmovB.getString("PIVACA").trim());
					
					if(!rsCgmovB.getString("CISOCA").trim().equals(""))
						psInsB.setString(30, rsCgmovB.getString("CISOCA").trim());
					else
					{
						if(!rsCgmovB.getString("XDATTB").isEmpty())
						{
							if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
								psInsB.setString(30, rsCgmovB.getString("XDATTB").substring(28,30));
							else
							{
								psInsB.setString(30, "");
								psInsB.setString(31, "");
							}
						}
						else
						{
							psInsB.setString(30, "");
							psInsB.setString(31, "");
						}
					}
				}
				else
				{
					psInsB.setString(31, "");
					psInsB.setString(30, "");
				}
				
				// This mirrors the PIVACA/CDFICA logic of the first block, shifted by 23
				// parameters (7→30, 8→31). It must stay after the PIVACA block for the same
				// overwrite order.
				if(!rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					if(rsCgmovB.getString("PIVACA").trim().equals("") && !rsCgmovB.getString("CDFICA").trim().equals(""))
					{	
						psInsB.setString(31, rsCgmovB.getString("CDFICA").trim());
						
						if(!rsCgmovB.getString("CISOCA").trim().equals(""))
							psInsB.setString(30, rsCgmovB.getString("CISOCA").trim());
						else
						{
							try
							{
								if(!rsCgmovB.getString("XDATTB").isEmpty())
								{
									if(!rsCgmovB.getString("XDATTB").substring(28,30).trim().isEmpty())
										psInsB.setString(30, rsCgmovB.getString("XDATTB").substring(28,30));
									else
									{
										psInsB.setString(30, "");
										psInsB.setString(31, "");
									}
								}
								else
								{
									psInsB.setString(30, "");
									psInsB.setString(31, "");
								}
							}
							catch(Exception ex)
							{
								psInsB.setString(30, "");
								psInsB.setString(31, "");
							}
						}
					}
				}
				
				if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
				{
					//	Nel caso di codice fiscale inspiegabilmente superiore ai 16 caratteri
					if(rsCgmovB.getString("CDFICA").trim().length() > 16)
						psInsB.setString(32, rsCgmovB.getString("CDFICA").trim().substring(0, 15));
					else
						psInsB.setString(32, rsCgmovB.getString("CDFICA").trim());
				}
				else 
				{
					//	Mettere una X?
					psInsB.setString(32, "");	
				}
				if(rsCgmovB.getString("PEFSCA").equals("X") || rsCgmovB.getString("PEFSCA").equals("2"))
				{
					//	Se è una persona fisica
					psInsB.setString(33, "");
					if(rsCgmovB.getString("NOMSCB") != null)
						psInsB.setString(34, rsCgmovB.getString("NOMSCB").trim());
					else
						psInsB.setString(34, "");
					if(rsCgmovB.getString("COGSCB") != null)
						psInsB.setString(35, rsCgmovB.getString("COGSCB").trim());
					else 
						psInsB.setString(35, "");
				}
				else
				{
					//	Se è una persona giuridica
					psInsB.setString(33, rsCgmovB.getString("DSCOCP").trim());
					psInsB.setString(34, "");
					psInsB.setString(35, "");
				}
				psInsB.setString(36, rsCgmovB.getString("INDICA").trim());
				psInsB.setString(37, "");
				//	Consideriamo solo CAP nella forma 99999
				try
				{
					if(rsCgmovB.getString("CAPOCA").trim().length() == 5)
					{
						try
						{
							new BigDecimal(rsCgmovB.getString("CAPOCA").trim());
							psInsB.setString(38, rsCgmovB.getString("CAPOCA").trim());	
						}
						catch(Exception ex)
						{
							//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
							psInsB.setString(38, "");
						}
					}
					else
					{
						//	Se il CAP è fuori standard non lo considero
						psInsB.setString(38, "");
					}
				}
				catch(Exception ex)
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(38, "");
				}
				
				psInsB.setString(39, rsCgmovB.getString("LOCACA").trim());
				//	Se l'utente riporta una nazionalità specificata
				//	non possiamo ignorarla.(-)
				if(!rsCgmovB.getString("NAZICA").trim().equals(""))
				{
					if(!rsCgmovB.getString("XDATTB").equals(""))
					{
						psInsB.setString(41, rsCgmovB.getString("XDATTB").substring(28, 30));
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
							{
								//	Mettere una X?
								psInsB.setString(40, "");
							}
						}
						else
						{
							//	Mettere una X?
							psInsB.setString(40, "");
						}
					}
					else
					{
						psInsB.setString(41, "");
						if(!rsCgmovB.getString("XDATTB").equals(""))
						{
							if(rsCgmovB.getString("XDATTB").substring(28, 30).equals("IT"))
								psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
							else
							{
								//	Mettere una X?
								psInsB.setString(40, "");
							}
						}
						else
						{
							//	Mettere una X?
							psInsB.setString(40, "");
						}
					}
						
				}
				else
				{
					//	In mancanza di specifica nazione si mette "IT" se il codice ISO è IT
					if(rsCgmovB.getString("CISOCA").trim().equals("IT"))
					{
						psInsB.setString(41, "IT");
						psInsB.setString(40, rsCgmovB.getString("PROVCA").substring(0, 2).trim());
					}
					else
					{
						//	Mettere una X?
						psInsB.setString(40, "");
						psInsB.setString(41, "");
					}
				}
				
				psInsB.setString(42, rsCgmovB.getString("INDISTAO").trim());
				psInsB.setString(43, rsCgmovB.getString("CIVISTAO").trim());
				
				//	Consideriamo solo CAP nella forma 99999
				if(rsCgmovB.getString("CAPSTAO").trim().length() == 5)
				{
					try
					{
						new BigDecimal(rsCgmovB.getString("CAPSTAO").trim());
						psInsB.setString(44, rsCgmovB.getString("CAPSTAO").trim());	
					}
					catch(Exception ex)
					{
						//	Non è un CAP semplice ma è del tipo 8-0 ad esempio!
						psInsB.setString(44, "");
					}
				}
				else
				{
					//	Se il CAP è fuori standard non lo considero
					psInsB.setString(44, "");
				}

				psInsB.setString(45, rsCgmovB.getString("COMUSTAO").trim());
				psInsB.setString(46, rsCgmovB.getString("PROVSTAO").trim());
				psInsB.setString(47, rsCgmovB.getString("NAZISTAO").trim());
				psInsB.setString(48, rsCgmovB.getString("IDFISRAF").trim());
				psInsB.setString(49, rsCgmovB.getString("IDCODRAF").trim());
				psInsB.setString(50, rsCgmovB.getString("DENOMRAF").trim());
				psInsB.setString(51, rsCgmovB.getString("NOMERAF").trim());
				psInsB.setString(52, rsCgmovB.getString("COGNRAF").trim());
			}
						
			// Only FLALCA "2" sets the flag to "S". Any other value, including blank, binds an
			// empty string.
			if(rsCgmovB.getString("FLALCA").trim().equals("2"))
				psInsB.setString(53, "S");
			else
				psInsB.setString(53, "");

			psInsB.setString(54, "");
			
			psInsB.setString(55, "");
			
			try
			{
				// Write failures are swallowed without logging. The caller cannot tell whether the
				// row was inserted.
				psInsB.executeUpdate();
			}
			catch(Exception ex)
			{
				//	Errori di scrittura ignorati
			}
		}
		catch(SQLException ex)
		{
			// Binding errors are only logged, not rethrown, so the row is skipped and processing
			// continues with the next call.
			log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTB00F: " + ex.toString());
		}
	}
}
