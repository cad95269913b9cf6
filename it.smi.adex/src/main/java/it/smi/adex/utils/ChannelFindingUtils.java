/*
 * Finds, for each customer account of one company, the electronic-invoice delivery channel (a
 * seven-character code) and the PEC address, and writes them to the account-level FTPAE55F row
 * when they differ from the stored ones. getChannelOrPEC drives each lookup: it reads the stored
 * row, gets the channel and ISO code from getChannelAndIsoCode, adds a PEC from getPEC when
 * needed, then inserts or updates FTPAE55F and calls syncroPID to copy that row into CGPID00F.
 * Each instance prepares its statements in the constructor, reuses them for every account and
 * releases them in close. The CGPID00F statements are static and shared by all instances; they are
 * created lazily and released by closePID.
 */
package it.smi.adex.utils;

import it.smi.adex.enums.ChannelFindingWay;
import it.smi.adex.exception.AggiornaDBException;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.ChannelUpdateMode;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ChannelFindingUtils implements Closeable {
	private static final Logger log = Logger.getLogger(ChannelFindingUtils.class);
	
	/**
	 * Reads the stored row for the company and account, limited to the row whose CDCOMME and
	 * CDCANT are empty; every FTPAE55F statement below uses the same two empty-value conditions.
	 */
	private static final String queryFTPAE =
			new StringBuilder("SELECT CODIPA,PAOPRIV,MAILPEC,DTIPA,ESCLUSOFE FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" WHERE CDDITTA = ? AND CODCLI = ? AND CDCOMME = '' AND CDCANT = ''")
					.toString();
	
	/**
	 * CISOCA is taken as the ISO code, and RIN3CA or RIN4CA as the channel, depending on the
	 * configured lookup mode.
	 */
	private static final String queryCGANA =
			new StringBuilder("SELECT CISOCA, RIN3CA, RIN4CA FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGANA00F"))
					.append(" WHERE CONTCA = ?")
					.toString();
	
	/**
	 * Changes only the channel and PEC of the stored row and leaves its other columns as they
	 * were.
	 */
	private static final String updateFTPAE =
			new StringBuilder("UPDATE ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" SET CODIPA = ? ,MAILPEC = ? WHERE CDDITTA = ? AND CODCLI = ? AND CDCOMME = '' AND CDCANT = ''")
					.toString();
	
	/**
	 * The nine parameters are bound by position in getChannelOrPEC, so their order here must match
	 * the binding order there, with DTIPA last.
	 */
	private static final String insertFTPAE =
			new StringBuilder("INSERT INTO ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" (CDDITTA, CODCLI, CODIPA,MAILPEC, PAOPRIV, NOSPPA, COMTAG, COMTPDATO, DTIPA) VALUES(?,?,?,?,?,?,?,?,?)")
					.toString();
	
	/**
	 * Shared by getPEC and getChannelAndIsoCode, which bind different card and row settings; only
	 * the first column of the first row is used.
	 */
	private static final String queryCGINF =
			new StringBuilder(
					"SELECT INFOCF FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGINF00F"))
					.append(" WHERE CONTCF = ? AND CDTBCF = ? AND NRRGCF = ?")
					.toString();
	
	/**
	 * getPEC binds "05" as TPDODO; MSPDDO is then looked up in SMTAB00F, and INELDO is the address
	 * it may return.
	 */
	private static final String queryCGSDO00F =
			new StringBuilder(
					"SELECT MSPDDO, INELDO FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGSDO00F"))
					.append(" WHERE CONTDO = ? AND TPDODO = ?")
					.toString();
	
	/**
	 * SUBSTR is 1-based, so TTSPED is the 29th character of XDATTB; getPEC accepts the INELDO
	 * address only when it equals "C".
	 */
	private static final String queryTabMS =
			new StringBuilder(
					"SELECT SUBSTR(XDATTB, 29, 1) AS TTSPED FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("SMTAB00F"))
					.append(" WHERE XTIPTB = ? AND XCODTB = ?")
					.toString();

	/**
	 * Holds a lookup result; either value is null when the queried row is missing.
	 */
	public static class IsoCodeAndChannel {
		private String isoCode;
		private String channel;

		public IsoCodeAndChannel(String isoCode, String channel) {
			setIsoCode(isoCode);
			setChannel(channel);
		}

		public String getIsoCode() {
			return isoCode;
		}

		public void setIsoCode(String isoCode) {
			this.isoCode = isoCode;
		}

		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}
	}
	
	/**
	 * Defaults to channel "0000000" and an empty PEC, which isEmpty counts as empty. The
	 * two-argument constructor only trims and maps null to "", without the seven-character check
	 * that setChannel applies.
	 */
	public static class PecOrChannel {
		private String channel = "0000000";
		private String pec = "";
		
		public PecOrChannel() {
		}
		
		public PecOrChannel(String channel, String pec) {
			this.channel = channel == null? "": channel.trim();
			this.pec = pec == null? "": pec.trim();
		}
		
		public String getChannel() {
			return channel;
		}
		
		public void setChannel(String channel, String isoCode) {
			this.channel = ChannelOrDefault(channel, isoCode);
		}
		
		/**
		 * A value that is not exactly seven characters after trimming is replaced by a default
		 * chosen by ISO code: "IT" gives "0000000", "" or null gives "", and any other code gives
		 * "XXXXXXX". For example, "AB12" with "FR" becomes "XXXXXXX", while " ABC1234 " becomes
		 * "ABC1234".
		 */
		private String ChannelOrDefault(String chn, String isoCode) {
			if (StringUtils.isEmpty(chn) || chn.trim().length() != 7) {
				if (Objects.nonNull(isoCode)) {
					switch (isoCode) {
						case "IT":
							return "0000000";
						case "":
							return "";
						default:
							return "XXXXXXX";
					}
				} else
					return "";
			} else
				return chn.trim();
		}
		
		public String getPEC() {
			return pec;
		}
		
		public void setPEC(String pec) {
			if (pec != null) {
				if (pec.lastIndexOf("@") > 0)
					this.pec = pec.trim();
			}
		}
		
		public boolean isValid() {
			return !isEmpty();
		}
		
		public static boolean isEmpty(PecOrChannel poc) {
			if ((StringUtils.isEmpty(poc.getChannel()) || poc.getChannel().equals("0000000") ||
					(SettingsUtils.getInstance().isForeignInvoices() && poc.getChannel().equals("XXXXXXX")))
					&& StringUtils.isEmpty(poc.getPEC())) {
				return true;
			} else
				return false;
		}
		
		public boolean isEmpty() {
			return isEmpty(this);
		}
		
		/**
		 * Takes a PecOrChannel parameter, so it overloads rather than overrides Object.equals and
		 * is chosen only when the argument's static type is PecOrChannel; a null argument throws
		 * NullPointerException.
		 */
		public boolean equals(PecOrChannel poc) {
			if (Objects.equals(poc.getChannel(), channel) &&
					Objects.equals(poc.getPEC(), pec))
				return true;
			else
				return false;
		}
		
		public String toString() {
			return new StringBuilder("Canale: ").append(channel.toString()).append(" - PEC: ").append(pec.toString()).toString();
		}
	}

	
	/**
	 * Copies the columns of the matching FTPAE55F row into the CGPID00F row with the same four
	 * keys and stamps LASTMOD. The EXISTS clause keeps rows that have no FTPAE55F counterpart out
	 * of the update, so their columns are not set to null by an empty subquery. It returns 0 when
	 * either row is missing.
	 */
	private static final String updatePID =
			new StringBuilder("UPDATE ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGPID00F"))
					.append(" AS R")
					.append(" SET (CODIPA,DTIPA,NOSPPA,REVCHA,PEPPOL,DTIPEPPOL,PAOPRIV,MAILPEC,ESCLUSOFE, LASTMOD) = ")
					.append("(SELECT CODIPA,DTIPA,NOSPPA,REVCHA,PEPPOL,DTIPEPPOL,PAOPRIV,MAILPEC,ESCLUSOFE, NOW() FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" AS E")
					.append(" WHERE E.CDDITTA = R.CDDITTA AND E.CODCLI = R.CODCLI AND E.CDCOMME = R.CDCOMME AND E.CDCANT = R.CDCANT)")
					.append(" WHERE R.CDDITTA = ? AND R.CODCLI = ? AND R.CDCOMME = ? AND R.CDCANT = ?")
					.append(" AND EXISTS(SELECT 1 FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" AS E")
					.append(" WHERE E.CDDITTA = R.CDDITTA AND E.CODCLI = R.CODCLI AND E.CDCOMME = R.CDCOMME AND E.CDCANT = R.CDCANT)")
					.toString();
	
	/**
	 * Inserts a copy of the FTPAE55F row and inserts nothing when that row does not exist;
	 * syncroPID relies on that 0 count.
	 */
	private static final String insertPID =
			new StringBuilder("INSERT INTO ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGPID00F"))
					.append(" (CODCLI,CODIPA,CDDITTA,CDCOMME,CDCANT,DTIPA,NOSPPA,REVCHA,PEPPOL,DTIPEPPOL,PAOPRIV,MAILPEC,ESCLUSOFE) ")
					.append("SELECT CODCLI,CODIPA,CDDITTA,CDCOMME,CDCANT,DTIPA,NOSPPA,REVCHA,PEPPOL,DTIPEPPOL,PAOPRIV,MAILPEC,ESCLUSOFE FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
					.append(" AS E")
					.append(" WHERE E.CDDITTA = ? AND E.CODCLI = ? AND E.CDCOMME = ? AND E.CDCANT = ?")
					.toString();
	
	private static final String deletePID =
			new StringBuilder("DELETE FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName("CGPID00F"))
					.append(" AS R")
					.append(" WHERE R.CDDITTA = ? AND R.CODCLI = ? AND R.CDCOMME = ? AND R.CDCANT = ?")
					.toString();
	/**
	 * Synchronization runs only when this table has a configured library.
	 */
	public static final String CUSTOMER_PID="CGPID00F";
	
	/**
	 * Computed on first use and then cached for the life of the class, so later changes to the
	 * library setting are not picked up; access is not synchronized.
	 */
	private static Boolean syncronizationActive = null;
	
	public static boolean isSyncronizationActive() {
		if (syncronizationActive == null)
			syncronizationActive = !StringUtils.isEmpty(SqlLibrary.getInstance().getLibrary(CUSTOMER_PID));
		
		return syncronizationActive;
	}


	/**
	 * Bound as CDDITTA in every FTPAE55F statement; the no-argument constructor uses "".
	 */
	private String ditta;

	private PreparedStatement stmCGANA;
	private PreparedStatement stmFTPAE;
    private PreparedStatement stmCGINF;
	private PreparedStatement insertPstmt;
	private PreparedStatement updatePstmt;
	private PreparedStatement stmCGSDO;
	private PreparedStatement stmTabMSPS;
	
	/**
	 * Set after any successful insert or update and never reset, so it reports whether this
	 * instance has written at least once.
	 */
	private boolean found = false;
	private int newCount = 0;
	private int updateCount = 0;
	private int clearCount = 0;
	
	/**
	 * Read once per instance. ONLY_NEW skips accounts that already have a valid channel. GALILEO
	 * also lets an empty result overwrite an existing row, which clears it.
	 */
	private ChannelUpdateMode updMode;

	/**
	 * Shared by all instances. Because close calls closePID, closing one instance also closes
	 * these for the others, and the next syncroPID call recreates them.
	 */
	private static PreparedStatement insertPIDStm = null;
	private static PreparedStatement updatePIDStm = null;
	private static PreparedStatement deletePIDStm = null;

	public ChannelFindingUtils() throws Exception {
		this("");
	}
	
	/**
	 * A failure preparing the CGANA00F query is tolerated only in SCHEDA_NOT mode, where stmCGANA
	 * stays null and getChannelAndIsoCode uses a temporary statement; in other modes it becomes an
	 * Exception. Failures preparing any other statement propagate.
	 */
	public ChannelFindingUtils(String ditta) throws Exception {
		this.ditta = ditta;
		try {
			stmCGANA = StatementFactory.newReadOnlyStreamStatement(queryCGANA);
		} catch (Exception ex) {
			String modoRep = SettingsUtils.getInstance().getModoReperimCanaleB2B();
			ex.printStackTrace();
			if (!modoRep.equals(ChannelFindingWay.SCHEDA_NOT.getValue()))
				throw new Exception ("Reperimento canale da IdFiscale non attivo in questa versione di Galileo.\nE' necessario cambiare la modalità di reperimento dalla scheda imposazioni di estrazioni delle preferenze.");
		}
		stmFTPAE = StatementFactory.newReadOnlyStreamStatement(queryFTPAE);
		stmCGINF = StatementFactory.newReadOnlyStreamStatement(queryCGINF);
		insertPstmt = StatementFactory.newPreparedStatement(insertFTPAE);
		updatePstmt = StatementFactory.newPreparedStatement(updateFTPAE);
		stmCGSDO = StatementFactory.newReadOnlyStreamStatement(queryCGSDO00F);
		stmTabMSPS = StatementFactory.newReadOnlyStreamStatement(queryTabMS);
		found = false;
		updMode = SettingsUtils.getInstance().getChannelUpdateMode();
	}
	
	/**
	 * Returns null when the account must be skipped: its stored row has PAOPRIV other than "R",
	 * has ESCLUSOFE set, or already has a valid channel in ONLY_NEW mode, or any error other than
	 * a failed write occurs. A failed write to FTPAE55F throws AggiornaDBException. Otherwise
	 * returns the found channel/PEC, written to FTPAE55F only when it differs from the stored one.
	 */
	public PecOrChannel getChannelOrPEC(String conto) throws AggiornaDBException {
		// Both start from the default "0000000"/"" value, so when no stored row exists curChannel
		// counts as empty and a write is classified as new.
		PecOrChannel poc = new PecOrChannel();
		PecOrChannel curChannel = new PecOrChannel();
		try {
			boolean trovataEstensione = false;
			System.out.println("Reperimento canale per conto " + conto);
			stmFTPAE.setString(1, ditta);
			stmFTPAE.setString(2, conto);
			try (ResultSet resultSetE = stmFTPAE.executeQuery()) {
				// With no stored row, trovataEstensione stays false and a write takes the insert
				// path. A null PAOPRIV throws inside the try and ends in the generic catch, which
				// also returns null.
				if (resultSetE.next()) {
					if (resultSetE.getString("PAOPRIV").equals("R") ) {
						if (StringUtils.isEmpty(resultSetE.getString("ESCLUSOFE"))) {
							curChannel = new PecOrChannel(resultSetE.getString("CODIPA"),resultSetE.getString("MAILPEC"));
							if (curChannel.isValid() && updMode.equals(ChannelUpdateMode.ONLY_NEW)) {
								System.out.println("Canale già presente per conto " + conto);
								return null;
							}
							trovataEstensione = true;
						} else
							return null;
					} else
						return null;
				}
				// Lookup errors arrive as IllegalStateException and turn into a null return in the
				// outer catch.
				IsoCodeAndChannel isoChannelObject = getChannelAndIsoCode(conto);
				poc.setChannel(isoChannelObject.getChannel(), isoChannelObject.getIsoCode());
				// In ONLY_NEW mode a valid channel is enough and the PEC is not searched; for
				// example, channel "1234567" leaves the PEC "". In other modes the PEC is always
				// searched.
				if (!poc.isValid() || !updMode.equals(ChannelUpdateMode.ONLY_NEW))
					poc.setPEC(getPEC(conto));
				// Writes happen when the result is valid, or in GALILEO mode when a stored row
				// exists. For example, stored "ABCDEFG" with nothing found updates the row to
				// "0000000"/"" and counts it as cleared.
				if (poc.isValid()
						|| (trovataEstensione && updMode.equals(ChannelUpdateMode.GALILEO))) {
					// An unchanged result, or both sides empty (for example "" against "0000000"),
					// returns without writing or synchronizing.
					if (poc.equals(curChannel) || (poc.isEmpty() && curChannel.isEmpty()))
						return poc;
					String canale = poc.getChannel();
					String pec = poc.getPEC();
					if (trovataEstensione) {
						try {
							int i = 0;
							updatePstmt.setString(++i, canale);
							updatePstmt.setString(++i, pec);
							updatePstmt.setString(++i, ditta);
							updatePstmt.setString(++i, conto);
							updatePstmt.executeUpdate();
							System.out.println(String.format("Aggiornato canale %S/%S per conto " + conto, canale, pec));
							found = true;
							// Classifies the overwrite: from empty counts as new, to empty counts
							// as cleared, and anything else counts as updated.
							if (curChannel.isEmpty()) {
								newCount++;
								log.info("Nuovo canale per conto :" + conto + " " + poc.toString());
							} else if (poc.isEmpty()) {
								log.warn("Pulito canale per conto :" + conto + " " + curChannel.toString());
								clearCount++;
							} else {
								log.warn("Sovrascritto canale per conto :" + conto + " " + curChannel.toString());
								updateCount++;
							}
								
						} catch (Exception ex) {
							throw new AggiornaDBException("Errore nell'aggiornamento dati su database.\nControllare log.",
									"Errore query aggiornamento canale estensione clienti: " + ex.getLocalizedMessage());
						}
					} else {
						try {
							int i = 0;
							insertPstmt.setString(++i, ditta);
							insertPstmt.setString(++i, conto);
							insertPstmt.setString(++i, canale);
							insertPstmt.setString(++i, pec);
							insertPstmt.setString(++i, "R"); // PAOPRIV
							insertPstmt.setString(++i, "Y"); // NOSPPA
							insertPstmt.setString(++i, "S"); // COMTAG
							insertPstmt.setString(++i, "Commenti");
							// DTIPA, the ninth parameter, depends on the ISO code: "IT" uses the
							// B2B start date, "" or null uses zero, and any other code uses the
							// foreign-invoices start date.
							if (Objects.nonNull(isoChannelObject.getIsoCode()))
						        	switch (isoChannelObject.getIsoCode()) {
						        		case "IT":
						        			insertPstmt.setBigDecimal(++i, SettingsUtils.getInstance().getDataAvvioB2B());										        			
						        			break;
						        		case "":
						        			insertPstmt.setBigDecimal(++i, BigDecimal.ZERO); // DTIPA
						        			break;
						        		default:
						        			insertPstmt.setBigDecimal(++i, SettingsUtils.getInstance().getStartDateForeignInvoices());			        			
						        			break;
						        	} 
						        else {
						        	insertPstmt.setBigDecimal(++i, BigDecimal.ZERO); // DTIPA
						        }
							insertPstmt.executeUpdate();
							System.out.println(String.format("Inserito canale %S/%S per conto " + conto, canale, pec));
							log.info("Nuovo canale per conto :" + conto + " " + poc.toString());
							found = true;
							newCount++;
						} catch (Exception ex) {
							throw new AggiornaDBException("Errore nell'aggiornamento dati su database.\nControllare log.",
									"Errore query aggiornamento canale estensione clienti: " + ex.getLocalizedMessage());
						}
					}
					// Runs only after a write, with empty CDCOMME/CDCANT to match the
					// account-level row. An SQL error here arrives as IllegalStateException, which
					// the outer catch turns into a null return even though the FTPAE55F write has
					// already been executed.
					syncroPID(ditta, conto, "", "");
					return poc;
				} else
					return poc;
			}
		} catch (AggiornaDBException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Tries the update first. If no row was updated, it inserts; if the insert also adds nothing
	 * because FTPAE55F has no such row, it deletes the CGPID00F row. The outcome is a CGPID00F row
	 * mirroring FTPAE55F, or no row. SQL errors become IllegalStateException.
	 */
	public static void syncroPID(String ditta, String conto, String commessa, String cantiere) {

		if(!isSyncronizationActive())
			return;
		
		try {

			// Only insertPIDStm is tested because all three statements are created together here
			// and nulled together by closePID.
			if(insertPIDStm == null) {
				insertPIDStm = StatementFactory.newPreparedStatement(insertPID);
				updatePIDStm = StatementFactory.newPreparedStatement(updatePID);
				deletePIDStm = StatementFactory.newPreparedStatement(deletePID);
			}

			int i = 0;
			updatePIDStm.setString(++i, ditta);
			updatePIDStm.setString(++i, conto);
			updatePIDStm.setString(++i, commessa);
			updatePIDStm.setString(++i, cantiere);

			if (updatePIDStm.executeUpdate() == 0) {
				  i = 0;
				  insertPIDStm.setString(++i, ditta);
				  insertPIDStm.setString(++i, conto);
				  insertPIDStm.setString(++i, commessa);
				  insertPIDStm.setString(++i, cantiere);
				  
				  if(insertPIDStm.executeUpdate() == 0) {
					  // Corrispondenza rimossa in fatturazione elettronica va rimossa anche nella pid
					  i = 0;
					  deletePIDStm.setString(++i, ditta);
					  deletePIDStm.setString(++i, conto);
					  deletePIDStm.setString(++i, commessa);
					  deletePIDStm.setString(++i, cantiere);
					  
					  deletePIDStm.executeUpdate();
				  }
			}
		} catch (SQLException ex) {
				ex.printStackTrace();
				throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * The configured notes card is checked first; the document settings are used only if it gives
	 * no PEC. Blank results become null; an error is rethrown, so the caller skips the account.
	 */
	private String getPEC(String conto) {
		// A null INFOCF value makes trim throw, which ends as IllegalStateException like any other
		// error here.
		String pec = null;
		try {
			String scheda = SettingsUtils.getInstance().getSchedaNotPECB2B();
			if (scheda != null && !scheda.trim().isEmpty()) {
				System.out.println("Ricerco PEC da scheda notizie per conto " + conto);
				stmCGINF.setString(1, conto);
				stmCGINF.setString(2, scheda);
				stmCGINF.setInt(3, SettingsUtils.getInstance().getRigaSchedaNotPECB2B());
				try (ResultSet resultSet = stmCGINF.executeQuery()) {
					if (resultSet.next()) {
						pec = resultSet.getString(1).trim();
					}
				} catch (Exception ex) {
					throw ex;
				}
			}
			// The break makes the body run at most once, so it acts as an if that searches the
			// document settings only when the card gave no PEC.
			while (pec == null || pec.trim().isEmpty()) {
				try {
					stmCGSDO.setString(1, conto);
					stmCGSDO.setString(2, "05");
					try (ResultSet resultSet = stmCGSDO.executeQuery()) {
						if (resultSet.next()) {
							String modalitaSpedizione = resultSet.getString("MSPDDO").trim();
							String mailPEC = resultSet.getString("INELDO").trim();
							stmTabMSPS.setString(1, "01MS");
							stmTabMSPS.setString(2, modalitaSpedizione);
							try (ResultSet resultSetMS = stmTabMSPS.executeQuery()) {
								if (resultSetMS.next()) {
									String tipoSpedizione = resultSetMS.getString("TTSPED").trim();
									if (tipoSpedizione.equals("C"))
										pec = mailPEC;
								}
							}
						}
					}
				} catch (Exception ex) {
					throw ex;
				}
				break;
			}
			// Blank results become null; setPEC then leaves the default empty PEC in place.
			if (pec != null && !pec.trim().isEmpty())
				return pec;
			else
				return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * SCHEDA_NOT reads the channel from the notes card and the ISO code from CGANA00F; other modes
	 * read both from CGANA00F, taking RIN4CA for ID_FISCALE_4 and RIN3CA otherwise. Any error
	 * is rethrown, so the caller skips the account.
	 */
	private IsoCodeAndChannel getChannelAndIsoCode(String conto) {
		String canale = null;
		String isoCode = null;
		try {
			String modoRep = SettingsUtils.getInstance().getModoReperimCanaleB2B();
			if (modoRep.equals(ChannelFindingWay.SCHEDA_NOT.getValue())) {
				System.out.println("Ricerco canale da scheda notizie per conto " + conto);
				stmCGINF.setString(1, conto);
				stmCGINF.setString(2, SettingsUtils.getInstance().getSchedaNotCanaleB2B());
				stmCGINF.setInt(3, SettingsUtils.getInstance().getRigaSchedaNotCanaleB2B());
				// stmCGANA is null only when the constructor tolerated its preparation failure.
				if (stmCGANA != null) {
					stmCGANA.setString(1, conto);
					try (ResultSet resultSetCGINF = stmCGINF.executeQuery();
						 ResultSet resultSetCGANA = stmCGANA.executeQuery()) {
						if (resultSetCGINF.next())
							canale = resultSetCGINF.getString(1).trim();
						if (resultSetCGANA.next())
							isoCode = resultSetCGANA.getString("CISOCA").trim();
					} catch (Exception ex) {
						throw ex;
					}
				}
				else {
					// Statement condiviso non disponibile: se ne usa uno temporaneo per il solo codice ISO
					String selectIsoCgana = new StringBuilder("SELECT CISOCA FROM ")
							.append(SqlLibrary.getInstance().getFileLibraryName("CGANA00F"))
							.append(" WHERE CONTCA = ?")
							.toString();
					// Prepared and closed on every call, so this path costs one statement
					// preparation per account.
					try (PreparedStatement pstmCGANA = StatementFactory.newReadOnlyStreamStatement(selectIsoCgana)) {
						pstmCGANA.setString(1, conto);
						try (ResultSet resultSetCGINF = stmCGINF.executeQuery();
							 ResultSet resultSetCGANA = pstmCGANA.executeQuery()) {
							if (resultSetCGINF.next())
								canale = resultSetCGINF.getString(1).trim();
							if (resultSetCGANA.next())
								isoCode = resultSetCGANA.getString("CISOCA").trim();
						}
					}
					catch (Exception ex) {
						throw ex;
					}
				}
			}
			else {
				System.out.println("Ricerco canale da id fiscale per conto " + conto);
				// The constructor lets stmCGANA stay null only when the mode it read was
				// SCHEDA_NOT.
				stmCGANA.setString(1, conto);
				try (ResultSet resultSet = stmCGANA.executeQuery()) {
					// With no CGANA00F row, both values stay null, and ChannelOrDefault then turns
					// the channel into "".
					if (resultSet.next()) {
						isoCode = resultSet.getString("CISOCA").trim();
						if (modoRep.equals(ChannelFindingWay.ID_FISCALE_4.getValue())) {
							canale = resultSet.getString("RIN4CA").trim();
							System.out.println("Ricercato canale da id fiscale 4 per conto " + conto +
									" canale:" + canale);
						}
						else {
							canale = resultSet.getString("RIN3CA").trim();
							System.out.println("Ricercato canale da id fiscale 3 per conto " + conto +
									" canale: " + canale);
						}
					}
				} catch (Exception ex) {
					throw ex;
				}
			}
			return new IsoCodeAndChannel(isoCode, canale);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException(ex);
		}
		
		
	}

	@Override
	public void close() throws IOException {
		StatementFactory.close(new Statement[]{stmCGANA});
		StatementFactory.close(new Statement[]{stmFTPAE});
		StatementFactory.close(new Statement[]{stmCGINF});
		StatementFactory.close(new Statement[]{stmCGSDO});
		StatementFactory.close(new Statement[]{stmTabMSPS});
		StatementFactory.close(new Statement[]{insertPstmt});
		StatementFactory.close(new Statement[]{updatePstmt});
		closePID();
	}

	/**
	 * Nulling the fields makes the next syncroPID call prepare them again.
	 */
	public static void closePID() {
		StatementFactory.close(new Statement[]{insertPIDStm});
		StatementFactory.close(new Statement[]{updatePIDStm});
		StatementFactory.close(new Statement[]{deletePIDStm});
		insertPIDStm = null;
		updatePIDStm = null;
		deletePIDStm = null;
	}

	public boolean found() {
		return found;
	}
	
	/**
	 * The three counters are incremented only after successful writes to FTPAE55F and are never
	 * reset.
	 */
	public int getNewCount() {
		return newCount;
	}
	
	public int getUpdateCount() {
		return updateCount;
	}
	
	public int getClearCount() {
		return clearCount;
	}
}
