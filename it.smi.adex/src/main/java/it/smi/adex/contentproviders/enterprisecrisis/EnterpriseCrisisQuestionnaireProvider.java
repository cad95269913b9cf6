/*
 * Lists the questionnaire rows of table CRDIQ00F for one analysis number and writes edited answers
 * back to that table. The constructor registers the table, three flag columns decoded to 1 or 0,
 * and the PROGGRP, PROGRIGA order. getProviderQuery keeps only rows whose PROGANL equals the
 * number given. setValue queues each changed record once in the inherited modified collection.
 * persist later turns every queued record into one UPDATE built by getUpdateQuery, stamping the
 * current user and time.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jooq.Comparator;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class EnterpriseCrisisQuestionnaireProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(EnterpriseCrisisQuestionnaireProvider.class);

	/**
	 * formatter gives the 14-digit yyyyMMddHHmmss text stored in DTORARSP; df is used only by
	 * persist, which formats and parses the current time with it before applying formatter.
	 */
	private final  DateFormat formatter = new  SimpleDateFormat("yyyyMMddHHmmss");
	private final  DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");

	private final Table<Record> CRDIQ;
	private final String tableName00F = "CRDIQ00F";


	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord>();

	private BigDecimal analisysProg;


	public EnterpriseCrisisQuestionnaireProvider(BigDecimal analisysProg) {
		super(new Metadata());
		final SqlLibrary lib = SqlLibrary.getInstance();
		this.analisysProg = analisysProg;
		CRDIQ = Factory.table(lib.getFileLibraryName(tableName00F)).as(tableName00F);

		tables.put(tableName00F, CRDIQ);

		calculated = new HashMap<>();
		// Each flag column becomes 1 when its stored value is exactly "S" and 0 for any other
		// value, blank included.
		calculated.put("CRDIQ00F.FLAGRGTI",
				Factory.decode()
				.when(F(CRDIQ, "FLAGRGTI", String.class).equal("S"), Factory.val(1))
				.otherwise(Factory.val(0)));

		calculated.put("CRDIQ00F.FLAGDMNF",
				Factory.decode()
				.when(F(CRDIQ, "FLAGDMNF", String.class).equal("S"), Factory.val(1))
				.otherwise(Factory.val(0)));

		calculated.put("CRDIQ00F.FLAGNNAPL",
				Factory.decode()
				.when(F(CRDIQ, "FLAGNNAPL", String.class).equal("S"), Factory.val(1))
				.otherwise(Factory.val(0)));


		defaultOrder = new String[] { tableName00F + ".PROGGRP", tableName00F + ".PROGRIGA" };
	}


	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep selectSelectStep) {
		return selectSelectStep.from(CRDIQ)
				.where(F(CRDIQ, "PROGANL", BigDecimal.class).compare(Comparator.EQUALS, this.analisysProg));
	}


	/**
	 * persist binds the eight placeholders in this exact order: the five SET values, then the key
	 * columns PROGANL, PROGGRP and PROGRIGA.
	 */
	protected String getUpdateQuery() {
		return  String.format(
				"UPDATE %1$s SET RSPDMN = ?, UTENRSP = ?, DTORARSP = ?, FLAGNNAPL = ?, NOTA = ? WHERE PROGANL = ? AND PROGGRP = ? AND PROGRIGA = ?", 
				SqlLibrary.getInstance().getFileLibraryName(tableName00F));
	}


	/**
	 * Always true, so setValue queues every edited record in modified.
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return true;
	}


	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An equal non-null value is a no-op; a null new value always goes through, even when the
		// field is already null.
		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// The contains check keeps each record in modified only once, so persist updates it once
		// however many fields changed.
		if (alreadyExists(me) && !modified.contains(me)) {
			modified.add(me);		
		}
		me.set(val, newValue);
	}



	@Override
	@SneakyThrows
	public void persist() {
		if (!isDirty())
			return;
		// Any failure, including the rethrown one, is logged and passed to the caller.
		try {
			if (!modified.isEmpty()) {
				try(PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
					for (SimpleRecord item : modified) {
						int i = 0;

						// A null RSPDMN, NOTA or FLAGNNAPL value fails with a NullPointerException
						// here or below, which the catch wraps with the CRDIQ00F message.
						String responseDmn = ((String)item.get("CRDIQ00F" + "." + "RSPDMN")).trim();
						ps.setString(++i, responseDmn);

						String currentUser = ConnectionFactory.getInstance()
								.getDefaultConnection().getCurrentUser().toUpperCase();
						ps.setString(++i, currentUser);

						// Turns the df text of now into a yyyyMMddHHmmss number; if that text
						// does not match df, the row gets zero.
						BigDecimal dateTimeCurrent = BigDecimal.ZERO;
						try { 
							dateTimeCurrent =
									new  BigDecimal( 
											formatter.format( df.parse (df.format(new Date())) ));
						} catch (ParseException pe) {
							log.error("Problema in reperimento data-ora corrente: " + pe);
						}
						ps.setBigDecimal(++i, dateTimeCurrent);

						Boolean flag = (Boolean)item.get("CRDIQ00F" + "." + "FLAGNNAPL");
						// true is stored as "S" and false as an empty string, the same "S" the
						// constructor's decode tests for.
						ps.setString(++i, flag ? "S" : "");

						String nota = ((String)item.get("CRDIQ00F" + "." + "NOTA")).trim();
						ps.setString(++i, nota);

						ps.setBigDecimal(++i, analisysProg);

						BigDecimal proggrp = (BigDecimal)item.get("CRDIQ00F" + "." + "PROGGRP");
						ps.setBigDecimal(++i, proggrp);

						BigDecimal progriga = (BigDecimal)item.get("CRDIQ00F" + "." + "PROGRIGA");
						ps.setBigDecimal(++i, progriga);

						ps.executeUpdate();						
					}
					// Cleared only after every row is updated; if one UPDATE fails, all queued
					// records, including rows already written, stay in modified.
					modified.clear();
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file CRDIQ00F - questionario " + e);
				}
			}
		} catch (Exception e) {
			log.error("Errore nel salvataggio dei dati: " + e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		} 
	}

	/**
	 * Salvo il caso di una pagina parziale (più di un record e meno di pageSize),
	 * legge tutti i record restanti e li espone insieme in data.
	 */
	@Override
	public boolean fetchPageRecords() {
		boolean ret= super.fetchPageRecords();
		
		// With a pageSize of 50, a page of 0, 1 or 50 records, or a false result, goes to the
		// fetch loop until isEof; a page of 20 records is only copied.
		if(data.size()<=1 || data.size()>=pageSize || !ret) {
			allRecordsList.addAll(data);
			while(!isEof()) {
				fetch();
			}
		}else {
			allRecordsList.addAll(data);	
		}
		// data is replaced by the list of this instance; removeAll then empties
		// that list, since data holds all its elements.
		data.clear();
		data.addAll(allRecordsList);
		allRecordsList.removeAll(data);
		return ret;
	}




}
