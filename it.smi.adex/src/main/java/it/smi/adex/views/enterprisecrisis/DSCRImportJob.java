/*
 * Runs as an Eclipse background job that rebuilds the DSCR rows of one analysis in CRDIT00F.
 * runJob first deletes the analysis's existing rows. It then copies every CRDIRT0F item into
 * CRDITRecord objects and appends opening balance, final balance, DSCR, numerator and denominator
 * rows. When an analysis and a schema name are configured and RBIRP00F returns amounts, addAmounts
 * fills up to twelve period slots per row, carrying running totals and balances from one period to
 * the next; otherwise the rows are written without computed amounts. The rows are inserted as one
 * batch, and DscrUtils.updateCRDIA00F runs only after that batch succeeds.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisNumDemEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.Pair;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 *
 * This class defines all the methods required to manage DSCR data importing
 *
 */
public class DSCRImportJob extends Job implements ISchedulingRule
{
	private static final Logger log = Logger.getLogger(DSCRImportJob.class);
	private final AbstractInstaller.SmiVersion galileoVersion;
	/**
	 * Value matched against PROGANL by the delete, passed to the synonym sums and written as
	 * PROGANL in every inserted row.
	 */
	private final BigDecimal analisysProg;
	/**
	 * Periods passed to the constructor, in slot order: entry k feeds amount slot k+1 and label
	 * k+1. prepareAllInsert reads the first twelve, so the list needs at least twelve entries.
	 */
	private ArrayList<BigDecimal> periods = new ArrayList<BigDecimal>();
	/**
	 * Periods read for the configured analysis and schema; stays empty unless both names are set.
	 * addAmounts pairs them with periods by position, so RBIRperiods.get(k) supplies the amounts
	 * stored under periods.get(k).
	 */
	private ArrayList<BigDecimal> RBIRperiods = new ArrayList<BigDecimal>();

	public DSCRImportJob(String name, AbstractInstaller.SmiVersion galileoVersion, BigDecimal analisysProg, ArrayList<BigDecimal> date)
	{
		super(name);
		// The job is its own scheduling rule, so together with isConflicting no two DSCRImportJob
		// instances run at the same time.
		setRule(this);
		this.galileoVersion = galileoVersion;
		this.analisysProg = analisysProg;
		// The caller's list is copied into the field, so later changes to that list don't reach
		// the job.
		this.periods.addAll(date);
	}

	/**
	 * The rule contains only itself and never nests another rule.
	 */
	public boolean contains(ISchedulingRule rule)
	{
		if (rule == this)
			return true;
		return false;
	}

	/**
	 * Any DSCRImportJob rule conflicts, this one included, so a second import waits until the
	 * running one has finished.
	 */
	public boolean isConflicting(ISchedulingRule rule)
	{
		return rule instanceof DSCRImportJob;
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		return runJob(monitor);
	}

	/**
	 * Method to start DSCR data import
	 * in table CRDIT00F
	 *
	 * @param monitor
	 * @return
	 */
	private IStatus runJob(IProgressMonitor monitor)
	{
		// A null schema from DscrSchemaEnum.fromCode makes prepareRecords skip reading amounts, so
		// the rows are then inserted without them.
		DscrSchemaEnum dscrSchema = DscrSchemaEnum.fromCode(SettingsUtils.getInstance().getSchemaCalcoloDscr().trim());
		String analisiDscr = SettingsUtils.getInstance().getAnalisiDscr().trim();
		String nomeSchema = SettingsUtils.getInstance().getNomeSchema().trim();

		// RBIRperiods is loaded only when both the analysis and the schema name are set; otherwise
		// it stays empty and no amounts are read from RBIRP00F.
		if(!analisiDscr.trim().isEmpty() && !nomeSchema.trim().isEmpty())
		{
			this.RBIRperiods = DscrUtils.retrivePeriods(analisiDscr, nomeSchema);
		}

		try
		{
			// Existing rows of the analysis are removed before anything is rebuilt, so a rerun
			// doesn't duplicate them; a later failure doesn't restore them.
			deleteDSCROfAnalisys();
		} catch (SQLException e)
		{
			log.error(e.getMessage());
			// A failed delete cancels the job before any row is read or written.
			monitor.setCanceled(true);
		}

		if (monitor.isCanceled())
		{
			return Status.CANCEL_STATUS;
		}

		List<CRDITRecord> list = retriveFinancialRec();

		// Null means CRDIRT0F had no rows or could not be read; either case cancels the job after
		// the old rows were already deleted.
		if(list == null || list.isEmpty())
		{
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;
		}
		else
		{
			monitor.worked(1);
		}

		boolean hasWriteDSCR = false;

		monitor.beginTask(Messages.proceduraimportazionedscr, 2);

		// A false result covers read, calculation and batch errors alike; the cause is only in the
		// log.
		hasWriteDSCR = writeDSCR(monitor, dscrSchema, nomeSchema, analisiDscr, list);//updates table CRDIT00F

		if(!hasWriteDSCR)
		{
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;
		}
		else
		{
			monitor.worked(1);
		}

		try
		{
			// Runs only after the rows were written; if it fails, the job reports cancel although
			// CRDIT00F already holds the new rows.
			DscrUtils.updateCRDIA00F(analisysProg, "S", null);
		} catch (SQLException e)
		{
			log.error(e.getMessage());
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;

	}

	/**
	 * Method to delete DSCR rows of a particular analysis
	 *
	 * @throws SQLException
	 */
	private void deleteDSCROfAnalisys() throws SQLException
	{
		// Deletes by PROGANL alone, so every row of this analysis goes, whatever its schema.
		String deleteDSCRSql = new StringBuilder().append("DELETE FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
			.append(" WHERE PROGANL = ? ").toString();

		int paramIndex = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteDSCRSql))
		{
			ps.setBigDecimal(++paramIndex, analisysProg);

			ps.executeUpdate();
		} catch (SQLException e)
		{
			// The new exception carries the original error text, the analysis value and the SQL in
			// its message; the original is not chained as its cause.
			throw new SQLException(new StringBuilder().append("Errore in cancellazione dscr ").append(e).append(", per analisi con progressivo riga ")
				.append(analisysProg).append(", causato da ").append(deleteDSCRSql).toString());
		}
	}

	/**
	 *
	 * Method to retrieve financial records
	 *
	 * @return
	 */
	private List<CRDITRecord> retriveFinancialRec()
	{
		List<CRDITRecord> list = null;

		// Reads every CRDIRT0F row with no filter; each becomes a template row for this analysis.
		String selectCRDIRT = new StringBuilder().append("SELECT * FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("CRDIRT0F")).toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectCRDIRT))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				String tpschema = "";
				String rcschema = "";
				String anlschema = "";

				while (rs.next())
				{
					BigDecimal voce = rs.getBigDecimal("CODVOCE");
					tpschema = rs.getString("TPSCHEMA");
					// Schema and analysis names come from the settings untrimmed, unlike in
					// runJob, and are the same for every row.
					rcschema = SettingsUtils.getInstance().getNomeSchema();
					anlschema = SettingsUtils.getInstance().getAnalisiDscr();
					// VOCECOLL holds comma-separated item codes, e.g. "101, 205" becomes {"101", "
					// 205"}, trimmed later before parsing; a blank value leaves the array null.
					String vocecoll = rs.getString("VOCECOLL");

					String[] avocecoll = null;

					if(!vocecoll.trim().isEmpty())
					{
						avocecoll = vocecoll.split(",");
					}

					CRDITRecord row = new CRDITRecord(rs.getBigDecimal("PROGRIGA"), rs.getString("TPSCHEMA"), rcschema, anlschema, voce, rs.getString("DESCVOCE"), rs.getString("TPRIGA"), rs.getString("TNUMDEN"), rs.getBigDecimal("TOTVOCE"), avocecoll);

					if (list == null)
					{
						list = new ArrayList<CRDITRecord>();
					}

					list.add(row);
				}

				// No rows means no synthetic rows either; runJob cancels on null.
				if (list == null)
				{
					return null;
				}

				// The five synthetic rows follow all template rows in this fixed order, which
				// addAmounts depends on: opening balance before final balance, and the index rows
				// after all totals. They take the TPSCHEMA of the last row read.
				CRDITRecord rowSI = new CRDITRecord(DscrUtils.OPENING_BALANCE, tpschema, rcschema, anlschema, DscrUtils.OPENING_BALANCE, Messages.saldoiniziale, EnterpriseCrisisRowTypeEnum.SI.getValue(), "", BigDecimal.ZERO, "");
				list.add(rowSI);

				CRDITRecord rowSF = new CRDITRecord(DscrUtils.FINAL_BALANCE, tpschema, rcschema, anlschema, DscrUtils.FINAL_BALANCE, Messages.saldofinale, EnterpriseCrisisRowTypeEnum.SF.getValue(), "", BigDecimal.ZERO, "");
				list.add(rowSF);

				CRDITRecord dscr = new CRDITRecord(DscrUtils.DSCR, tpschema, rcschema, anlschema, DscrUtils.DSCR, Messages.sigladscr, EnterpriseCrisisRowTypeEnum.I.getValue(), "", BigDecimal.ZERO, "");
				list.add(dscr);

				CRDITRecord dscrIdxNum = new CRDITRecord(DscrUtils.TOTNUM_IDX, tpschema, rcschema, anlschema, DscrUtils.TOTNUM_IDX, Messages.numeratoreindiceDSCR, EnterpriseCrisisRowTypeEnum.ND.getValue(), "", BigDecimal.ZERO, "");
				list.add(dscrIdxNum);

				CRDITRecord dscrIdxDen = new CRDITRecord(DscrUtils.TOTDEN_IDX, tpschema, rcschema, anlschema, DscrUtils.TOTDEN_IDX, Messages.denominatoreindiceDSCR, EnterpriseCrisisRowTypeEnum.ND.getValue(), "", BigDecimal.ZERO, "");
				list.add(dscrIdxDen);
			}
		} catch (SQLException e)
		{
			log.error(new StringBuilder().append("Problema nella copia preventiva di tutte le voci presenti nel riclassificato finanziario di riferimento ").append(e).append(", per progressivo analisi ")
				.append(analisysProg).append(", causato da ").append(selectCRDIRT).toString());
			// A read error discards any rows already built and returns null, which cancels the
			// job.
			list = null;
		}

		return list;
	}

	/**
	 *
	 * Method that writes DSCR in table CRDIT00F
	 *
	 * @param monitor
	 * @param dscrSchema
	 * @param nomeSchema
	 * @param analisiDscr
	 * @param list
	 * @return
	 */
	private boolean writeDSCR(IProgressMonitor monitor, DscrSchemaEnum dscrSchema, String nomeSchema, String analisiDscr, List<CRDITRecord> list)
	{
		boolean res = false;

		try
		{
			// Null means no analysis name, no schema, or no RBIRP00F row for any period; the
			// template rows are then inserted as read, without addAmounts.
			HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> hm = this.prepareRecords(dscrSchema, nomeSchema, analisiDscr); // read RBIRP00F table

			if(hm == null)
			{
				try (Statement stInsert = StatementFactory.newStatement())
				{
					this.prepareAllInsert(stInsert, list); // insert in table CRDIT00F
					int[] resultQueryDb = stInsert.executeBatch();
					if (IntStream.of(resultQueryDb).allMatch(x -> x >= 0))
					{// 0 or greater indicates that the command was processed
						// successfully.
						return true;
					}
					else
					{
						log.error(new StringBuilder().append("Errore in aggiornamento file a DB - CRDIT00F, in quanto almeno una voce di dettaglio non è stata aggiornata, per progressivo analisi ")
							.append(analisysProg).toString());
						return false;
					}
				}catch (SQLException e)
				{
					log.error(new StringBuilder().append("Errore in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql - per righe di dettaglio, causata da ")
							.append(e).toString());
					return false;
				}

			}

			// An empty map writes no rows yet returns true.
			if (hm.isEmpty())
			{
				res = true;
			}
			else
			{
				// hm is keyed by period, so this tests for a period equal to DscrUtils.EXPIRED; a
				// match appends an expired row after the synthetic rows, before amounts are
				// computed.
				if(hm.containsKey(DscrUtils.EXPIRED))
				{
					CRDITRecord expired = new CRDITRecord(DscrUtils.EXPIRED, dscrSchema.toString(), nomeSchema, analisiDscr, DscrUtils.EXPIRED, Messages.scaduto, EnterpriseCrisisRowTypeEnum.EX.getValue(), "", BigDecimal.ZERO, "");
					list.add(expired);
				}

				// addAmounts fills the rows in place and returns the same list; a calculation
				// error arrives as a RuntimeException and ends in the outer catch as false.
				list = this.addAmounts(list, hm, dscrSchema, nomeSchema, analisiDscr);

				try (Statement stInsert = StatementFactory.newStatement())
				{
					this.prepareAllInsert(stInsert, list); // insert in table CRDIT00F
					int[] resultQueryDb = stInsert.executeBatch();
					if (IntStream.of(resultQueryDb).allMatch(x -> x >= 0))
					{// 0 or greater indicates that the command was processed
						// successfully.
						res = true;
					} else
					{
						log.error(new StringBuilder().append("Errore in aggiornamento file a DB - CRDIT00F, in quanto almeno una voce di dettaglio non è stata aggiornata, per progressivo analisi ")
							.append(analisysProg).toString());
					}
				} catch (SQLException e)
				{
					log.error(new StringBuilder().append("Errore in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql - per righe di dettaglio, causata da ")
						.append(e).toString());
					res = false;
				}

			}
		}catch(Exception e)
		{
			// Anything thrown while reading, calculating or preparing, such as a period missing
			// from hm or fewer than twelve periods, returns false and leaves CRDIT00F without rows
			// for the analysis.
			log.error(new StringBuilder().append("Problema in reperimento informazioni per scrittura dscr, file CRDIT00F - righe dettaglio, causato da ").append(e).toString());
			res = false;
		}

		return res;
	}

	/**
	 * Method to retrieve all amounts of a DSCR record in Galileo
	 *
	 * @param dscrSchema
	 * @param nomeSchema
	 * @param analisiDscr
	 * @return
	 */
	private HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> readDSCRFromGalileo(DscrSchemaEnum dscrSchema, String nomeSchema, String analisiDscr)
	{
		// amounts keyed by period, then by item code
		HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> hm = null;
		// One query per RBIR period; a failed query is logged and its period left out of the map,
		// while the other periods are still read.
		for(BigDecimal period : RBIRperiods)
		{
			final String select = new StringBuilder().append("SELECT * FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("RBIRP00F")).append(" WHERE CDRCRW = ?")
				.append(" AND NOMERW = ?").append(" AND PERIRW = ?").append(" ORDER BY CNRCRW").toString();

			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select))
			{
				// Schema name matches CDRCRW, analysis name NOMERW and the period PERIRW.
				ps.setString(1, nomeSchema);
				ps.setString(2, analisiDscr);
				ps.setBigDecimal(3, period);

				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						// The map is created on the first row found, so no rows for any period
						// returns null rather than an empty map.
						if (hm == null)
						{
							hm = new HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>>();
						}

						// CNRCRW is the item code key and IMPORW its amount; a repeated code
						// within one period keeps the last row read in CNRCRW order.
						RBIRRecord row = new RBIRRecord(rs.getBigDecimal("CNRCRW"), rs.getBigDecimal("IMPORW"));

						if (hm.containsKey(period))
						{
							hm.get(period).put(row.getItem(), row);
						}
						else
						{
							HashMap<BigDecimal, RBIRRecord> hmr = new HashMap<BigDecimal, RBIRRecord>();
							hmr.put(row.getItem(), row);
							hm.put(period, hmr);
						}

					}
				}
			}catch(SQLException e)
			{
				log.error(new StringBuilder().append("Problema in reperimento informazioni per scrittura dscr, file CRDIT00F - righe dettaglio ").append(e).append(", causato da ").append(select).toString());
			}

		}

		return hm;
	}

	/**
	 *
	 * Method management to add all amounts, period by period, to the DSCR rows
	 *
	 * @param list
	 * @param hm
	 * @param dscrSchema
	 * @param nomeSchema
	 * @param analisiDscr
	 * @return
	 */
	private List<CRDITRecord> addAmounts(List<CRDITRecord> list, HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> hm, DscrSchemaEnum dscrSchema, String nomeSchema, String analisiDscr)
	{
		try
		{
			// periodIndex ties each entry of periods to the same position in RBIRperiods and to
			// the amount slot.
			int periodIndex = 0;

			// Balances and the ToAnlDate totals carry across periods and are never reset, so later
			// periods build on earlier ones; totNum and totDen restart each period.
			BigDecimal openingBalance = BigDecimal.ZERO;
			BigDecimal finalBalance = BigDecimal.ZERO;
			// Opening balance of the first period only; it stays the fixed base of the DSCR and
			// numerator index in every period.
			BigDecimal finalBalanceOpeningBalance = BigDecimal.ZERO;
			BigDecimal totNumToAnlDate = BigDecimal.ZERO;
			BigDecimal totDenToAnlDate = BigDecimal.ZERO;

			for(BigDecimal period : periods)
			{
				BigDecimal totNum = BigDecimal.ZERO;
				BigDecimal totDen = BigDecimal.ZERO;

				// Rows are processed in list order, so results depend on it: a total row sees only
				// the detail amounts met before it, and the synthetic rows at the end see the full
				// period totals.
				for(CRDITRecord crditRow : list)//per voce
				{
					BigDecimal amount = BigDecimal.ZERO;

					String[] vocecoll = crditRow.getVocecoll();

					// Here the row's own code is looked up in the period's amounts; the other
					// branch sums the amounts of the codes listed in vocecoll.
					if(dscrSchema == DscrSchemaEnum.T1 || (dscrSchema == DscrSchemaEnum.T2 && nomeSchema.trim().isEmpty() && analisiDscr.trim().isEmpty()))
					{
						BigDecimal voce = crditRow.getCodvoce();
						// hm.get returns null when no amounts were read for this position, and the
						// resulting exception aborts the whole calculation.
						RBIRRecord rec = hm.get(RBIRperiods.get(periodIndex)).get(voce);//identify class of data (voce dscr - codice conto)

						if (rec != null)
						{
							if(dscrSchema == DscrSchemaEnum.T1)
							{
								// Under T1 a row with blank TNUMDEN keeps zero, so only rows
								// marked as numerator or denominator carry amounts from RBIRP00F.
								if(!crditRow.getTnumden().trim().isEmpty())//exclude row with an empty num or den type
								{
									amount = rec.getAmount();
								}
							}
							else
							{
								amount = rec.getAmount();
							}

						}

						if(dscrSchema == DscrSchemaEnum.T1)
						{
							// allSumCRDITM0F returns one value per period slot; periodIndex picks
							// this period, and a null entry leaves the amount unchanged.
							BigDecimal[] modify = DscrUtils.allSumCRDITM0F(analisysProg, DscrSchemaEnum.fromCode(crditRow.getTpschema()), crditRow.getCodvoce(), "");//sum of all synonyms values

							if(modify[periodIndex] != null)
							{
								amount = amount.add(modify[periodIndex]);
							}

							// Example: rows N 40, N 10 and D -30 give totNum 50 and totDen -30 for
							// the period, and each amount is also added to the running totals.
							if (crditRow.getTnumden().equals(EnterpriseCrisisNumDemEnum.N.getValue()))
							{
								totNum = totNum.add(amount);
								totNumToAnlDate = totNumToAnlDate.add(amount);
							}
							else if (crditRow.getTnumden().equals(EnterpriseCrisisNumDemEnum.D.getValue()))
							{
								totDen = totDen.add(amount);
								totDenToAnlDate = totDenToAnlDate.add(amount);
							}
						}
					}
					else
					{
						if(vocecoll != null)
						{
							//somma gli ammontare che hanno il codice del conto (di dettaglio) contenuto in vocecoll al periodo rispettivo
							for (String voce : vocecoll)// addiziona tutti gli importi trovati per le vocecoll
							{
								if(voce != null && !voce.trim().isEmpty())
								{
									// Each code is trimmed and parsed as a BigDecimal, so a
									// non-numeric code throws and aborts the calculation; codes
									// without an amount in this period add nothing.
									RBIRRecord rec = hm.get(RBIRperiods.get(periodIndex)).get(new BigDecimal(voce.trim()));
									if (rec != null)
									{
										amount = amount.add(rec.getAmount());
									}
								}
							}
						}
						else
						{
							amount = BigDecimal.ZERO;
						}

						BigDecimal[] modify = DscrUtils.allSumCRDITM0F(analisysProg, DscrSchemaEnum.fromCode(crditRow.getTpschema()), crditRow.getCodvoce(), "");//sum of all synonyms values

						if(modify[periodIndex] != null)
						{
							amount = amount.add(modify[periodIndex]);
						}


						// Only detail rows whose TOTVOCE equals GALILEO_TOTNUM or GALILEO_TOTDEN
						// feed the period totals.
						if (crditRow.getTotVoce().equals(DscrUtils.GALILEO_TOTNUM))
						{
							totNum = totNum.add(amount);
						}
						else if (crditRow.getTotVoce().equals(DscrUtils.GALILEO_TOTDEN))
						{
							totDen = totDen.add(amount);
						}

						BigDecimal voce = crditRow.getCodvoce();
						// The total row is replaced by the period total so far and only then added
						// to the running total, so each period adds once per total row.
						if(voce.equals(DscrUtils.GALILEO_TOTNUM))
						{
							amount = totNum;
							totNumToAnlDate = totNumToAnlDate.add(totNum);
						}
						else if(voce.equals(DscrUtils.GALILEO_TOTDEN))
						{
							amount = totDen;
							totDenToAnlDate = totDenToAnlDate.add(totDen);
						}
					}

					// Example: opening 100, totNum 50 and totDen -30 give a final balance of 120,
					// which becomes the next period's opening balance.
					if(crditRow.getCodvoce().equals(DscrUtils.FINAL_BALANCE))
					{
						amount = openingBalance.add(totNum).add(totDen);
						finalBalance = amount;
					}
					else if(crditRow.getCodvoce().equals(DscrUtils.OPENING_BALANCE))
					{
						// Only the first period reads an opening balance from RBIRP00F, staying
						// zero if absent; later periods reuse the previous final balance, still
						// held because the opening row precedes the final row.
						if(periodIndex == 0)
						{
							RBIRRecord rec = hm.get(RBIRperiods.get(periodIndex)).get(crditRow.getCodvoce());

							if(rec != null)
							{
								amount = rec.getAmount();
								openingBalance = amount;
								finalBalanceOpeningBalance = openingBalance;
							}
						}
						else
						{
							amount = finalBalance;
							openingBalance = amount;
						}
					}

					if(crditRow.getCodvoce().equals(DscrUtils.DSCR))
					{
						if(totDenToAnlDate.compareTo(BigDecimal.ZERO) != 0)
						{
							// ROUND_HALF_UP is a rounding mode, not a scale, so the quotient
							// keeps the dividend's scale: 150.00 / |-30| gives 5.00. The numerator
							// is the first period's opening balance plus all numerator amounts up
							// to this period, and a zero denominator leaves the amount at zero.
							amount = finalBalanceOpeningBalance.add(totNumToAnlDate).divide(totDenToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
						}
					}

					if(crditRow.getCodvoce().equals(DscrUtils.TOTNUM_IDX))
					{
						// Example: base 100 plus a running numerator of 50 gives 150, the same
						// dividend the DSCR row uses.
						amount = totNumToAnlDate.add(finalBalanceOpeningBalance);
					}

					if(crditRow.getCodvoce().equals(DscrUtils.TOTDEN_IDX))
					{
						// The absolute value matches the DSCR divisor, e.g. a running denominator
						// of -30 shows as 30.
						amount = totDenToAnlDate.abs();
					}

					// Slots run from 0 to 11; with more than twelve periods the extra amounts are
					// computed but not stored.
					switch (periodIndex)
					{
						case 0:
							crditRow.setImpo1(new Pair<>(period.toString(), amount));
							break;

						case 1:
							crditRow.setImpo2(new Pair<>(period.toString(), amount));
							break;

						case 2:
							crditRow.setImpo3(new Pair<>(period.toString(), amount));
							break;

						case 3:
							crditRow.setImpo4(new Pair<>(period.toString(), amount));
							break;

						case 4:
							crditRow.setImpo5(new Pair<>(period.toString(), amount));
							break;

						case 5:
							crditRow.setImpo6(new Pair<>(period.toString(), amount));
							break;

						case 6:
							crditRow.setImpo7(new Pair<>(period.toString(), amount));
							break;

						case 7:
							crditRow.setImpo8(new Pair<>(period.toString(), amount));
							break;

						case 8:
							crditRow.setImpo9(new Pair<>(period.toString(), amount));
							break;

						case 9:
							crditRow.setImp10(new Pair<>(period.toString(), amount));
							break;

						case 10:
							crditRow.setImp11(new Pair<>(period.toString(), amount));
							break;

						case 11:
							crditRow.setImp12(new Pair<>(period.toString(), amount));
							break;
					}

				}
				periodIndex++;
			}

		}catch(Exception e)
		{
			log.error("Errore in fase di calcolo importi per il dscr", e);
			throw new RuntimeException(e);
		}

		return list;
	}

	/**
	 * Reads the Galileo amounts when an analysis and a schema are set.
	 *
	 * @param dscrSchema
	 * @param nomeSchema
	 * @param analisiDscr
	 * @return
	 */
	public HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> prepareRecords(DscrSchemaEnum dscrSchema, String nomeSchema, String analisiDscr)
	{
		HashMap<BigDecimal, HashMap<BigDecimal, RBIRRecord>> hm = null;

		if (analisiDscr != null && !analisiDscr.trim().isEmpty())
		{

			if (dscrSchema != null)
			{
				hm = this.readDSCRFromGalileo(dscrSchema, nomeSchema, analisiDscr); // read RBIRP00F table
			}
		}

		return hm;
	}

	/**
	 * Method management to prepare table insert query rows
	 *
	 * @param stInsert
	 * @param list
	 * @throws SQLException
	 */
	private void prepareAllInsert(Statement stInsert, List<CRDITRecord> list) throws SQLException
	{

		// Every row gets the same twelve labels from periods, so fewer than twelve periods make
		// get throw, and the exception reaches the outer catch in writeDSCR.
		for(CRDITRecord crditRecord : list)
		{
			crditRecord.setLblImpo1(String.valueOf(periods.get(0)));
			crditRecord.setLblImpo2(String.valueOf(periods.get(1)));
			crditRecord.setLblImpo3(String.valueOf(periods.get(2)));
			crditRecord.setLblImpo4(String.valueOf(periods.get(3)));
			crditRecord.setLblImpo5(String.valueOf(periods.get(4)));
			crditRecord.setLblImpo6(String.valueOf(periods.get(5)));
			crditRecord.setLblImpo7(String.valueOf(periods.get(6)));
			crditRecord.setLblImpo8(String.valueOf(periods.get(7)));
			crditRecord.setLblImpo9(String.valueOf(periods.get(8)));
			crditRecord.setLblImp10(String.valueOf(periods.get(9)));
			crditRecord.setLblImp11(String.valueOf(periods.get(10)));
			crditRecord.setLblImp12(String.valueOf(periods.get(11)));

			// Values are inlined as literals: the schema name, analysis name and description have
			// single quotes doubled, while the other text fields and the amounts are appended
			// unchanged.
			final String insertSql = new StringBuilder().append("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" (PROGANL, PROGRICL, TPSCHEMA, RCDSCR, ANLDSCR, CODVOCE, DESCVOCE, TPRIGA, TNUMDEN, IMPO1, IMPO2, IMPO3, IMPO4, IMPO5, IMPO6,").append(" IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12,")
				.append(" LBLIMPO1, LBLIMPO2, LBLIMPO3, LBLIMPO4, LBLIMPO5, LBLIMPO6,").append(" LBLIMPO7, LBLIMPO8, LBLIMPO9, LBLIMP10, LBLIMP11, LBLIMP12)").append(" VALUES(").append(analisysProg)
				.append(", ").append(crditRecord.getProgrricl()).append(", '").append(crditRecord.getTpschema()).append("' ,'").append(crditRecord.getRcschema().replace("'", "''")).append("' ,'").append(crditRecord.getAnlschema().replace("'", "''"))
				.append("' ,").append(crditRecord.getCodvoce()).append(", '").append(crditRecord.getDescvoce().replace("'", "''")).append("', '").append(crditRecord.getTpriga()).append("', '")
				.append(crditRecord.getTnumden()).append("', ").append(crditRecord.getImpo1()).append(", ").append(crditRecord.getImpo2()).append(", ").append(crditRecord.getImpo3()).append(", ")
				.append(crditRecord.getImpo4()).append(", ").append(crditRecord.getImpo5()).append(", ").append(crditRecord.getImpo6()).append(", ").append(crditRecord.getImpo7()).append(", ")
				.append(crditRecord.getImpo8()).append(", ").append(crditRecord.getImpo9()).append(", ").append(crditRecord.getImp10()).append(", ").append(crditRecord.getImp11()).append(", ")
				.append(crditRecord.getImp12()).append(", '").append(crditRecord.getLblImpo1()).append("', '").append(crditRecord.getLblImpo2()).append("', '").append(crditRecord.getLblImpo3())
				.append("', '").append(crditRecord.getLblImpo4()).append("', '").append(crditRecord.getLblImpo5()).append("', '").append(crditRecord.getLblImpo6()).append("', '")
				.append(crditRecord.getLblImpo7()).append("', '").append(crditRecord.getLblImpo8()).append("', '").append(crditRecord.getLblImpo9()).append("', '").append(crditRecord.getLblImp10())
				.append("', '").append(crditRecord.getLblImp11()).append("', '").append(crditRecord.getLblImp12()).append("')").toString();

			try
			{
				// A row whose statement can't be added is logged and skipped, while the other rows
				// are still batched.
				stInsert.addBatch(insertSql);
			} catch (Exception e)
			{
				log.error(new StringBuilder().append("Problema in fase di preparazione stringhe di inserimento righe per tabella CRDIT00F ").append(e).append(", causato da ")
					.append(insertSql).toString());
			}
		}
	}
}
