/*
 * Writes a fixed-width text file from five record tables: the A section, the B section, then D and
 * H records grouped by each distinct CFPCDD and PRCEDD pair, and finally the Z section, all
 * through the inherited insertType and insertVariableType. The constructor takes the year from the
 * first selected record, and the version derived from that year picks which nested enum layout is
 * used for B, D and H. prepare must run before doInsertion, because it builds the where clauses
 * that every query shares, sets the state columns to 'I', refreshes the grid and calls
 * CGCEU15Wrapper, cancelling the job if that call fails. doInsertion then writes the sections in
 * order and stops at the first failure.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.wrapper.CGCEU15Wrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Each instance serves one selection: prepare writes the where fields and every insert method
 * reads them, so the insert methods depend on prepare having run first on the same instance.
 */
public class CreateSingleCertificationTextJob extends CreateTextFileJob {

	/**
	 * Field layout of the A records in output order; each constant gives a width and the Java type
	 * of its column. The widths add up to 1898 characters (1+14+5+2+16+483+4+4+100+1068+200+1),
	 * the same total as the B and Z layouts, so changing one width changes the record length.
	 */
	public enum AType implements TableField {

		/**
		 * TPFOAA is the only numeric column of the A layout; every other A column is read as a
		 * String.
		 */
		TIREAA(1, String.class), FI01AA(14, String.class), CDFOAA(5,
				String.class), TPFOAA(2, BigDecimal.class), CDFIAA(16,
				String.class), FI02AA(483, String.class), FI03AA(4, String.class), 
				FI04AA(4, String.class),CAUNAA(100, String.class),  FI05AA(1068,
				String.class),SPSTAA(200, String.class),
				/*
				 * FI01AA( : LIBERO DEDOTTO DA PALMAX NUFOAA: INTERNO DA PALMAX ANFOAA: INTERNO DA
				 * PALMAX
				 */
				 FI06AA(1, String.class);

		private final int length;
		private final Class<?> type;

		AType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * B record layout used only when the version is exactly CU2015 (see getBType). Its widths also
	 * add up to 1898. It differs from BType2016 only in NRDPBB, which is read here as a
	 * BigDecimal.
	 */
	public enum BType implements TableField {
		TIREBB(1, String.class), CDFIBB(16, String.class), PRMOBB(8,
				BigDecimal.class), FI01BB(1, String.class), FI02BB(8,
				String.class), FI03BB(25, String.class), SPUTBB(14,
				String.class), PRSWBB(16, String.class), FI04BB(1, String.class), FANNBB(1, String.class),FSOSBB(1, String.class),
		/*
		 * pREPRESENTANTE LEGALE (cOGNOME, NOME). PERSONA FISICA FIRMATARIA
		 */
		COGNBB(24, String.class), NOMEBB(20, String.class),
		/* fiRMATARIO. dESIGNATO DAL RAPPRESENTANTE qUESTA COMUNICAZIONE */
		DENOBB(60, String.class), EMAIBB(100, String.class), TELRBB(12,
				String.class), FI19BB(12, String.class),CDFRBB(16, String.class),CDCRBB(2, BigDecimal.class),
		/*
		 * fIRMATARIO DELLA COMUNICAZIONE
		 */
		COGRBB(24, String.class), NOMRBB(20, String.class), 

		CDFDBB(11, String.class), NRDPBB(8, BigDecimal.class), NRLABB(8, BigDecimal.class), QUCTBB(1, String.class), FIRMBB(1, String.class), INTEBB(16,
				String.class), ITTCBB(1, String.class), DTIMBB(8, Date.class),

		FIINBB(1, String.class), 
		/*
		 * fi05bb: riservato all’amministrazione - esclusi SOSTITUTI FISCALI
		 */
		FI05BB(1, String.class),

		FI06BB(1405, String.class), SRSTBB(20, String.class), FI07BB(7,
				String.class), FI08BB(3, String.class), FI09BB(
				3, String.class), FI10BB(1, String.class), FI11BB(
				1, String.class), FI12BB(1, String.class), FI13BB(
				1, String.class), FI14BB(1, String.class), FI15BB(
				1, String.class), FI16BB(15, String.class), FI17BB(
				1, String.class);
		
		/*
		 * FI06BB: nOMINATIVO DEL TRASMITTENTE (CHI EFFETTIVAMENTE INVIA IL
		 * FILE). COINCIDE CON IL FIRMATARIO SE IL PROVVEDIMENTO SCRITTO NON
		 * RIPORTA ALTRI IMPEGNI DI TRSMISSIONE.
		 * fI12bb: NATURA TRASMITTENTE
		 * fi16: riservato all’amministrazione
		 */

		private final int length;
		private final Class<?> type;

		BType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * B record layout for every version other than CU2015, with the same fields and widths as
	 * BType. Here NRDPBB is a String, which matches the CU2016 query in insertTypeB: that query
	 * selects a blank literal under this name instead of the stored column.
	 */
	public enum BType2016 implements TableField {
		TIREBB(1, String.class), CDFIBB(16, String.class), PRMOBB(8, BigDecimal.class), FI01BB(1, String.class), FI02BB(8,
				String.class), FI03BB(25, String.class), SPUTBB(14,
						String.class), PRSWBB(16, String.class), FI04BB(1, String.class),FANNBB(1, String.class),FSOSBB(1, String.class),
		/*
		 * RAPPRESENTANTE LEGALE (COGNOME,NOME).
		 * PERSONA FISICA FIRMATARIA
		 * PER IL SOGGETTO PROPRIETARIO DEL SISTEMA TELEMATICO
		 * PER MANDATO (ASSOCIAZIONI, SOCIETA' DI SERVIZI,
		 * UFFICI TRIBUTARI DI SOCIETA' DI AUDIT,
		 * INTERMEDIARI FINANZIARI
		 */
		COGNBB(24, String.class), NOMEBB(20, String.class),
		/*
		 * firmatario: dESIGNATO DAL RAPPRESENTANTE A QUESTA COMUNICAZIONE
		 */
		DENOBB(60, String.class), EMAIBB(100, String.class), TELRBB(12,
				String.class), FI19BB(12, String.class),CDFRBB(16, String.class),CDCRBB(2, BigDecimal.class),
				COGRBB(24, String.class), NOMRBB(20, String.class), 
		/* CODICE FISCALE DEL SOGGETTO CHE INOLTRA LA COMUNICAZIONE */
				CDFDBB(11, String.class), 
		NRDPBB(8, String.class), NRLABB(8, BigDecimal.class), QUCTBB(1, String.class), FIRMBB(1, String.class), INTEBB(16,
				String.class), ITTCBB(1, String.class), DTIMBB(8, Date.class),

		FIINBB(1, String.class), 
		/*
		 * fi05bb: riservato all’amministrazione - esclusi SOSTITUTI FISCALI
		 */
		FI05BB(1, String.class),

		FI06BB(1405, String.class), SRSTBB(20, String.class), FI07BB(7,
				String.class), FI08BB(3, String.class), FI09BB(
				3, String.class), FI10BB(1, String.class), FI11BB(
				1, String.class), FI12BB(1, String.class), FI13BB(
				1, String.class), FI14BB(1, String.class), FI15BB(
				1, String.class), FI16BB(15, String.class), FI17BB(
				1, String.class);
		/*
		 * FI06BB: nOMINATIVO DEL TRASMITTENTE (CHI EFFETTIVAMENTE INVIA IL
		 * FILE). fi11bb : NATURA TRASMITTENTE fi16: riservato
		 * all’amministrazione
		 */

		private final int length;
		private final Class<?> type;

		BType2016(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * Z record layout, written last by doInsertion. It has five 9-wide BigDecimal columns, NRMBZZ
	 * to NRMHZZ, and its widths total 1898, like A and B. Unlike the other layouts it is
	 * package-private and has no version variant, so insertTypeZ always uses it.
	 */
	enum ZType implements TableField {
		TIREZZ(1, String.class), 
		FI01ZZ(14, String.class),
		NRMBZZ(9, BigDecimal.class), NRMCZZ(9, BigDecimal.class), NRMDZZ(9,
				BigDecimal.class), NRMGZZ(9, BigDecimal.class), NRMHZZ(9,
				BigDecimal.class), 

		FI02ZZ(9,
				String.class), FI03ZZ(9, String.class), FI04ZZ(9, String.class),
		/*
		 * fi02zz: riservato all’amministrazione fi03ZZ: riservato
		 * all’amministrazione FI04ZZ: amministrazione nUMERO TOTALE DI RECORD
		 * DI TIPO D CONTABILIZZATI IN QUESTO FILE NUMERO TOTALE DI RECORD DI
		 * TIPO H CONTABILIZZATI IN QUESTO FILE
		 */
		/* fi05ZZ: riservato all’amministrazione */
		FI05ZZ(1810, String.class),

		FI06ZZ(1, String.class);

		private final int length;
		private final Class<?> type;

		ZType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

	}

	/**
	 * D record layout for every version other than CU2015. The first eleven constants, TIREDD to
	 * FCCODD, have a null variable name and fixed widths summing to 89. Each constant after them,
	 * up to FIRMDD, carries a DA code and a width of 16. FI02DD closes the list with width 1 and
	 * no code. Compared with DType, this layout adds NRSHDD under DA002043 and moves CDSEDD to
	 * DA002044.
	 */
	public enum DType2016 implements TableField,
	VariableField, FieldType {
		TIREDD(1, null, "AN", String.class), CDFIDD(16, null, "AN", String.class), PRMODD(8, null, "NU",
				BigDecimal.class), CFPCDD(16, null, "AN", String.class),
				PRCEDD(5, null, "NU", BigDecimal.class), PRT1DD(17, null, "NU",
						BigDecimal.class), PRT2DD(6, null, "NU", BigDecimal.class), SPUTDD(14, null, "AN",
								String.class), ANSODD(1, null, "AN", String.class), FI01DD(4, null, "AN", String.class), 
				FCCODD(1, null, "CB", String.class),
				CDFI2DD(16, "DA001001", "CF", String.class), COGSDD(16,
						"DA001002", "AN", String.class), NOMEDD(16, "DA001003",
								"AN", String.class), COMRDD(16, "DA001004", "AN",
										String.class), PRORDD(16, "DA001005", "PR",
												String.class), CAPRDD(16, "DA001006", "AN",
														String.class), INDRDD(16, "DA001007",
																"AN", String.class), TELRDD(16, "DA001008",
																		"AN", String.class), EMAIDD(16, "DA001009",
																				"AN", String.class), ATTIDD(16, "DA001010",
																						"AN", String.class), DIVIDD(16, "DA001011",
																								"AN", String.class),
																								/* 1 OBBLIGATORIO SE: FCCODD= C */
																								CFPC2DD(16, "DA002001", "CF",
																										String.class), COGPDD(16, "DA002002","AN",
																												String.class), NOMPDD(16, "DA002003","AN",
																														String.class), SESPDD(16, "DA002004","AN",
																																String.class), 
																																DTNPDD(16, "DA002005","DT",
																																		Date.class), COMPDD(16, "DA002006","AN",
																																				String.class), 
																																				PROPDD(16, "DA002007", "PN",
																																						String.class), CTPRDD(16, "DA002008", "AN",
																																								String.class), 
																																								EECCDD(16, "DA002009", "N1",
																																										BigDecimal.class), ESPCDD(16,
																																												"DA002010", "N1", BigDecimal.class),
																																												COR1DD(16, "DA002020", "AN",
																																														String.class), PRO1DD(16, "DA002021", "PR",
																																																String.class), CDC1DD(16, "DA002022", "AN",
																																																		String.class),
																																																		/* 1 OBBLIGATORIO SE: D di fccodd = X oppure C */
																																																		COR2DD(16, "DA002023", "AN",
																																																				String.class), PRO2DD(16, "DA002024", "PR",
																																																						String.class), CDC2DD(16, "DA002025", "AN",
																																																								String.class),
																																																								/* obbligatorio se cdferrdd vuoto */
																																																								CDFRDD(16, "DA002030", "CF",
																																																										String.class), CDFEDD(16,
																																																												"DA002040", "AN", String.class), LOCEDD(16,
																																																														"DA002041", "AN", String.class), INDEDD(16,
																																																																"DA002042", "AN", String.class),
																																																																NRSHDD(16, "DA002043", "CB",
																																																																		BigDecimal.class),
																																																																CDSEDD(16, "DA002044", "N3",
																																																																		BigDecimal.class), DTESDD(16,
																																																																				"DA003001", "DT", Date.class),
																																																																				/* obbligatorio se fi30dd vuoto oppure riportare ”X” */
																																																																				FIRMDD(16, "DA003002", "CB",
																																																																						BigDecimal.class), FI02DD(1, null, "AN",
																																																																								String.class);

		private final int length;
		private final Class<?> type;
		/**
		 * Code returned by getVariableName. It is null for the eleven leading fields and for the
		 * closing FI02DD, and a DA code for all the others.
		 */
		private final String variable;
		/**
		 * Short code returned by getFieldType, one of the literals given with each constant, such
		 * as AN, NU, CB, CF or DT.
		 */
		private final String logType;

		DType2016(int length, String variable, String logType,
				Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}

	}

	/**
	 * D record layout used only when the version is exactly CU2015 (see getDType). Its fixed
	 * leading fields and its width-16 coded fields match DType2016, but it has no NRSHDD and
	 * places CDSEDD under DA002043.
	 */
	public enum DType implements TableField,
	VariableField, FieldType {
		TIREDD(1, null, "AN", String.class), 
		CDFIDD(16, null, "AN", String.class), 
		PRMODD(8, null, "NU",
				BigDecimal.class), 
				CFPCDD(16, null, "AN", String.class),
				PRCEDD(5, null, "NU", BigDecimal.class), 
				PRT1DD(17, null, "NU",
						BigDecimal.class), 
						PRT2DD(6, null, "NU", BigDecimal.class), 
						SPUTDD(14, null, "AN",
								String.class), 
								ANSODD(1, null, "AN", String.class), 
								FI01DD(4, null, "AN", String.class), 
				FCCODD(1, null, "CB", String.class),
				CDFI2DD(16, "DA001001", "CF", String.class), 
				COGSDD(16,
						"DA001002", "AN", String.class), 
						NOMEDD(16, "DA001003",
								"AN", String.class), 
								COMRDD(16, "DA001004", "AN",
										String.class), 
										PRORDD(16, "DA001005", "PR",
												String.class), 
												CAPRDD(16, "DA001006", "AN",
														String.class), 
														INDRDD(16, "DA001007",
																"AN", String.class), 
																TELRDD(16, "DA001008",
																		"AN", String.class), 
																		EMAIDD(16, "DA001009",
																				"AN", String.class), 
																				ATTIDD(16, "DA001010",
																						"AN", String.class), 
																						DIVIDD(16, "DA001011",
																								"AN", String.class),
																								/* 1 OBBLIGATORIO SE: FCCODD= C */
																								CFPC2DD(16, "DA002001", "CF",
																										String.class), 
																										COGPDD(16, "DA002002","AN",
																												String.class), 
																												NOMPDD(16, "DA002003","AN",
																														String.class), 
																														SESPDD(16, "DA002004","AN",
																																String.class), 
																																DTNPDD(16, "DA002005","DT",
																																		Date.class), 
																																		COMPDD(16, "DA002006","AN",
																																				String.class), 
																																				PROPDD(16, "DA002007", "PN",
																																						String.class), 
																																						CTPRDD(16, "DA002008", "AN",
																																								String.class), 
																																								EECCDD(16, "DA002009", "N1",
																																										BigDecimal.class), 
																																										ESPCDD(16,
																																												"DA002010", "N1", BigDecimal.class),
																																												COR1DD(16, "DA002020", "AN",
																																														String.class), 
																																														PRO1DD(16, "DA002021", "PR",
																																																String.class), 
																																																CDC1DD(16, "DA002022", "AN",
																																																		String.class),
																																																		/* 1 OBBLIGATORIO SE: D di fccodd = X oppure C */
																																																		COR2DD(16, "DA002023", "AN",
																																																				String.class), 
																																																				PRO2DD(16, "DA002024", "PR",
																																																						String.class), 
																																																						CDC2DD(16, "DA002025", "AN",
																																																								String.class),
																																																								/* obbligatorio se cdferrdd vuoto */
																																																								CDFRDD(16, "DA002030", "CF",
																																																										String.class), 
																																																										CDFEDD(16,
																																																												"DA002040", "AN", String.class), 
																																																												LOCEDD(16,
																																																														"DA002041", "AN", String.class), 
																																																														INDEDD(16,
																																																																"DA002042", "AN", String.class),
																																																																CDSEDD(16, "DA002043", "N3",
																																																																		BigDecimal.class), 
																																																																		DTESDD(16,
																																																																				"DA003001", "DT", Date.class),
																																																																				/* obbligatorio se fi30dd vuoto oppure riportare ”X” */
																																																																				FIRMDD(16, "DA003002", "CB",
																																																																						BigDecimal.class), 
																																																																						FI02DD(1, null, "AN",
																																																																								String.class);

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		DType(int length, String variable, String logType,
				Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}

	}

	/**
	 * H record layout for every version other than CU2015. The first eleven constants, TIREHH to
	 * FI05HH, have no variable name and widths summing to 89, the same as the D prefix. The rest,
	 * up to R4ESHH, carry AU codes with width 16, and FI06HH ends the record with width 1 and no
	 * code. Compared with HType, SPRIHH and RIRIHH sit under AU001020 and AU001021, CPDAHH and
	 * CPLAHH move to AU001034 and AU001035 with type VN, and the groups from AU001029 onward are
	 * added.
	 */
	public enum HType2016 implements TableField,
	VariableField, FieldType {
		TIREHH(1, null, "AN", String.class), CDFIHH(16, null, "AN", String.class), PRMOHH(8, null, "NU",
				BigDecimal.class), CFPCHH(16, null, "AN", String.class),
				PRCEHH(5, null, "NU", BigDecimal.class), FI01HH(17, null, "NU",
						String.class), SPUTHH(6, null, "NU", String.class), FI02HH(14, null, "AN",
								String.class), FI03HH(1, null, "AN", String.class), FI04HH(4, null, "AN", String.class), FI05HH(1, null, "NU",
										String.class), C770HH(16,
												"AU001001", "AN", String.class), ANNOHH(16, "AU001002",
														"DA", BigDecimal.class),
														ANTIHH(16, "AU001003", "CB",
																BigDecimal.class), TOACHH(
																		16, "AU001004",
																		"VP", BigDecimal.class), SONCHH(
																				16, "AU001005",
																				"VP", BigDecimal.class), CODNHH(16, "AU001006", "NP",
																						BigDecimal.class), SONSHH(16, "AU001007", "VP",
																								BigDecimal.class), IMPOHH(16, "AU001008", "VP",
																										BigDecimal.class), IMRUHH(16, "AU001009",
																												"VP", BigDecimal.class), IMRIHH(16, "AU001010",
																														"VP", BigDecimal.class), IMRSHH(16, "AU001011",
																																"VP", BigDecimal.class), ADROHH(16, "AU001012",
																																		"VP", BigDecimal.class), ADRIHH(16, "AU001013",
																																				"VP", BigDecimal.class), ADRSHH(16, "AU001014",
																																						"VP", BigDecimal.class), ADCOHH(16, "AU001015",
																																								"VP", BigDecimal.class), ADCIHH(16, "AU001016",
																																										"VP", BigDecimal.class), ADCSHH(16, "AU001017",
																																												"VP", BigDecimal.class), IMPPHH(16, "AU001018",
																																														"VP", BigDecimal.class), IMRPHH(16, "AU001019",
																																																"VP", BigDecimal.class),SPRIHH(16, "AU001020",
																																																		"VP", BigDecimal.class), RIRIHH(16, "AU001021",
																																																				"VP", BigDecimal.class),
																																																				CFEPHH(16, "AU001029",
																																																						"CN", String.class), DNEPHH(16, "AU001030",
																																																								"AN", String.class), CDEPHH(16, "AU001031", "AN",
																																																										String.class), CAEPHH(16, "AU001032", "AN",
																																																												String.class), CTEPHH(16, "AU001033", "AN",
																																																														String.class), CPDAHH(16, "AU001034",
																																																																"VN", BigDecimal.class), CPLAHH(16, "AU001035",
																																																																		"VN", BigDecimal.class),
																																																																		ACEPHH(16, "AU001036",
																																																																				"CB", BigDecimal.class), IAEPHH(16, "AU001037",
																																																																						"VN", BigDecimal.class), DVEPHH(16, "AU001038",
																																																																								"VN", BigDecimal.class), VREPHH(16, "AU001039",
																																																																										"VN", BigDecimal.class), SDFAHH(16, "AU001041",
																																																																												"VP", BigDecimal.class), SCFAHH(16, "AU001042",
																																																																														"VP", BigDecimal.class),
																																																																																CFASHH(
																																																																																		16, "AU001052", 
																																																																																		"CF", String.class), IMASHH(
																																																																																				16, "AU001053", 
																																																																																				"VP", BigDecimal.class), RAASHH(
																																																																																						16, "AU001054", 
																																																																																						"VP", BigDecimal.class), RIASHH(
																																																																																								16, "AU001055", 
																																																																																								"VP", BigDecimal.class), RSASHH(
																																																																																										16, "AU001056", 
																																																																																										"VP", BigDecimal.class), ARASHH(
																																																																																												16, "AU001057", 
																																																																																												"VP", BigDecimal.class), IRASHH(
																																																																																														16, "AU001058", 
																																																																																														"VP", BigDecimal.class), SRASHH(
																																																																																																16, "AU001059", 
																																																																																																"VP", BigDecimal.class), ACASHH(
																																																																																																		16, "AU001060", 
																																																																																																		"VP", BigDecimal.class), ICASHH(
																																																																																																				16, "AU001061", 
																																																																																																				"VP", BigDecimal.class), SCASHH(
																																																																																																						16, "AU001062", 
																																																																																																						"VP", BigDecimal.class),
																																																																																																						LAOSHH(16, "AU001071", 
																																																																																																								"CF", String.class),
																																																																																																								PGOSHH(16, "AU001072", 
																																																																																																										"CF", String.class),
																																																																																																										ESOSHH(16, "AU001073", 
																																																																																																												"CF", String.class),
																																																																																																												CFPGHH(16, "AU001101", 
																																																																																																														"CF", String.class),
																																																																																																														SEPGHH(16, "AU001102", 
																																																																																																																"VP", BigDecimal.class),
																																																																																																																ROPGHH(16, "AU001103", 
																																																																																																																		"VP", BigDecimal.class),
																																																																																																																		RNPGHH(16, "AU001104", 
																																																																																																																				"CB", BigDecimal.class),
																																																																																																																				CDPGHH(16, "AU001105", 
																																																																																																																						"CF", String.class),
																																																																																																																						SOPGHH(16, "AU001106", 
																																																																																																																								"VP", BigDecimal.class),
																																																																																																																								RIPGHH(16, "AU001107", 
																																																																																																																										"VP", BigDecimal.class),
																																																																																																																										NNPGHH(16, "AU001108", 
																																																																																																																												"CB", BigDecimal.class),
																																																																																																																												
																																																																																																																												S1ESHH(16, "AU001131",
																																																																																																																														"VP", BigDecimal.class),
																																																																																																																														R1ESHH(16, "AU001132",
																																																																																																																																"VP", BigDecimal.class),
																																																																																																																																S2ESHH(16, "AU001133",
																																																																																																																																		"VP", BigDecimal.class),
																																																																																																																																		R2ESHH(16, "AU001134",
																																																																																																																																				"VP", BigDecimal.class),
																																																																																																																																				S3ESHH(16, "AU001135",
																																																																																																																																						"VP", BigDecimal.class),
																																																																																																																																						R3ESHH(16, "AU001136",
																																																																																																																																								"VP", BigDecimal.class),
																																																																																																																																								S4ESHH(16, "AU001137",
																																																																																																																																										"VP", BigDecimal.class),
																																																																																																																																										R4ESHH(16, "AU001138",
																																																																																																																																												"VP", BigDecimal.class),
																																																																																																																																												/**
																																																																																																																																												 * Closing field of the H record, declared like
																																																																																																																																												 * FI06HH in HType: width 1, no code, type AN.
																																																																																																																																												 */
																																																																																																																																												FI06HH(1, null, "AN", String.class);

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		HType2016(int length, String variable, String logType,
				Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}

	}

	/**
	 * H record layout used only when the version is exactly CU2015. It has the same 89-wide fixed
	 * prefix as HType2016, and its coded fields end at AU001023. Here CPDAHH and CPLAHH are VP
	 * fields under AU001020 and AU001021, and SPRIHH and RIRIHH follow under AU001022 and
	 * AU001023.
	 */
	public enum HType implements TableField,
	VariableField, FieldType {
		TIREHH(1, null, "AN", String.class), 
		CDFIHH(16, null, "AN", String.class), 
		PRMOHH(8, null, "NU",
				BigDecimal.class), 
				CFPCHH(16, null, "AN", String.class),
				PRCEHH(5, null, "NU", BigDecimal.class), 
				FI01HH(17, null, "NU",
						String.class), 
						SPUTHH(6, null, "NU", String.class), 
						FI02HH(14, null, "AN",
								String.class), 
								FI03HH(1, null, "AN", String.class), 
								FI04HH(4, null, "AN", String.class), 
								FI05HH(1, null, "NU",
										String.class), 
										C770HH(16,
												"AU001001", "AN", String.class), 
												ANNOHH(16, "AU001002",
														"DA", BigDecimal.class),
														ANTIHH(16, "AU001003", "CB",
																BigDecimal.class), TOACHH(
																		16, "AU001004",
																		"VP", BigDecimal.class), SONCHH(
																				16, "AU001005",
																				"VP", BigDecimal.class), CODNHH(16, "AU001006", "NP",
																						BigDecimal.class), SONSHH(16, "AU001007", "VP",
																								BigDecimal.class), IMPOHH(16, "AU001008", "VP",
																										BigDecimal.class), IMRUHH(16, "AU001009",
																												"VP", BigDecimal.class), IMRIHH(16, "AU001010",
																														"VP", BigDecimal.class), IMRSHH(16, "AU001011",
																																"VP", BigDecimal.class), ADROHH(16, "AU001012",
																																		"VP", BigDecimal.class), ADRIHH(16, "AU001013",
																																				"VP", BigDecimal.class), ADRSHH(16, "AU001014",
																																						"VP", BigDecimal.class), ADCOHH(16, "AU001015",
																																								"VP", BigDecimal.class), ADCIHH(16, "AU001016",
																																										"VP", BigDecimal.class), ADCSHH(16, "AU001017",
																																												"VP", BigDecimal.class), IMPPHH(16, "AU001018",
																																														"VP", BigDecimal.class), IMRPHH(16, "AU001019",
																																																"VP", BigDecimal.class), CPDAHH(16, "AU001020",
																																																		"VP", BigDecimal.class), CPLAHH(16, "AU001021",
																																																				"VP", BigDecimal.class), SPRIHH(16, "AU001022",
																																																		"VP", BigDecimal.class), RIRIHH(16, "AU001023",
																																																				"VP", BigDecimal.class), FI06HH(1, null, "AN",
																																																						String.class);
		/*
		 * fI06HH: cODICE UTILIZZO FILE
		 */

		private final int length;
		private final Class<?> type;
		private final String variable;
		private final String logType;

		HType(int length, String variable, String logType,
				Class<?> type) {
			this.length = length;
			this.type = type;
			this.variable = variable;
			this.logType = logType;
		}

		@Override
		public int getLength() {
			return length;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public String getVariableName() {
			return variable;
		}

		@Override
		public String getFieldType() {
			return logType;
		}

	}

	/**
	 * Gives the short type code that each D and H field carries. All four D and H layouts
	 * implement it.
	 */
	interface FieldType {
		String getFieldType();
	}

	/**
	 * Gives the DA or AU code of a D or H field. It returns null for the fields declared without a
	 * code.
	 */
	interface VariableField {
		String getVariableName();
	}

	/**
	 * Where clauses for each table, empty until prepare fills them. With the empty default, the A,
	 * B and Z queries would read every row of their tables, and the D and H clauses built in
	 * insertDandH would begin with AND and have no WHERE before it.
	 */
	private String whereA = "";
	private String whereB = "";
	private String whereD = "";
	private String whereH = "";
	private String whereZ = "";
	/**
	 * Fired with the CGCEU15Wrapper error message when the call in prepare fails. It is built with
	 * the SCExtractionError annotation class and fired on the display thread.
	 */
	private final Event<Annotations.SCExtractionErrorEvent> evento = new Event<Annotations.SCExtractionErrorEvent>(Annotations.SCExtractionError.class);

	/**
	 * Passes the name, viewer and record set to the superclass together with the literal C. It
	 * then derives year, version and filePrefix from the first element of the inherited selection
	 * array, so that array must be non-empty once the superclass constructor returns.
	 */
	public CreateSingleCertificationTextJob(String name,
			GridTableViewer viewer, HashSet<SimpleRecord> cp) {
		super("C", name, viewer, cp);
		// ANFOAA is converted through its string form, so either a number or a numeric string
		// works. A missing value becomes the text null, and new BigDecimal then throws
		// NumberFormatException.
		this.year = new BigDecimal(String.valueOf(selection[0].get("ANFOAA")));
		// The version string picks the B, D and H layouts and the B query. getBType, getDType and
		// getHType compare it with CU2015, while insertTypeB compares it with CU2016.
		this.version = SingleCertificationUtils.getVersion(year);
		// The prefix drops the first two characters of the version, so CU2016 gives CU_2016_.
		this.filePrefix = "CU_".concat(version.substring(2)).concat("_");

	}

	/**
	 * Selects every row that matches whereZ from the table name SqlLibrary returns for CGU15Z0F,
	 * then writes the rows with the ZType layout. The %1$s placeholder is replaced by that table
	 * name before the clause is used.
	 */
	private boolean insertTypeZ(OutputStream os) {

		String sql = String.format(new StringBuilder(
				"select * from %1$s ").append(whereZ).toString(), SqlLibrary
				.getInstance().getFileLibraryName("CGU15Z0F"));
		return insertType(sql, ZType.class, os);
	}

	/**
	 * Same pattern as insertTypeZ, here for CGU15A0F with the AType layout. The result of
	 * insertType is returned unchanged, so false here stops doInsertion before B.
	 */
	private boolean insertTypeA(OutputStream os) {
		String sql = String
				.format(new StringBuilder("select * from %1$s ").append(whereA)
						.toString(), SqlLibrary.getInstance()
						.getFileLibraryName("CGU15A0F"));
		return insertType(sql, AType.class, os);
	}

	

	/**
	 * Builds the B query by version. For CU2016 every column is listed, and NRDPBB is replaced by
	 * a blank to match its String type in BType2016. Any other version selects all columns plus a
	 * blank FI20BB column. Traced through: CU2015 gets the wider query with BType, CU2016 the
	 * explicit list with BType2016, and any other version the wider query with BType2016.
	 */
	private boolean insertTypeB(OutputStream os) {
		String sql;
		if(!version.equals("CU2016")){
			sql = String.format(new StringBuilder(
					"select B.*, ' ' AS FI20BB from %1$s AS B ").append(whereB).toString(), SqlLibrary
					.getInstance().getFileLibraryName("CGU15B0F"));
		} else {
			// The listed columns follow the BType2016 constants one by one. NRDPBB is a blank
			// literal rather than the stored column.
			sql = String.format(new StringBuilder(
					"select TIREBB, CDFIBB, PRMOBB, FI01BB, FI02BB, FI03BB, SPUTBB, PRSWBB, FI04BB, FANNBB, FSOSBB, COGNBB, NOMEBB, DENOBB, EMAIBB, TELRBB, FI19BB, CDFRBB, CDCRBB, COGRBB, NOMRBB, CDFDBB, ' ' AS NRDPBB, NRLABB, QUCTBB, FIRMBB, INTEBB, ITTCBB, DTIMBB, FIINBB, FI05BB, FI06BB, SRSTBB, FI07BB, FI08BB, FI09BB, FI10BB, FI11BB, FI12BB, FI13BB, FI14BB, FI15BB, FI16BB, FI17BB from %1$s ").append(whereB).toString(), SqlLibrary
					.getInstance().getFileLibraryName("CGU15B0F"));
		}
		return insertType(sql, getBType(), os);
	}

	/**
	 * Writes each subscriber's D records followed by that subscriber's H records. It returns false
	 * on an SQL error or on the first failed D or H record.
	 */
	private boolean insertDandH(OutputStream os) {
		Statement st = null;
		ResultSet rs = null;
		// Starts as true, so a pair query with no rows writes no D or H records and still reports
		// success.
		boolean allOk = true;
		try {
			st = StatementFactory.newReadOnlyStatement();
			// The pairs are ordered only by PRCEDD, so pairs that share a PRCEDD arrive in
			// whatever order the database returns.
			rs = st.executeQuery(String.format(new StringBuilder("select distinct CFPCDD, PRCEDD from %1$s ").append(whereD)
					.append(" order by PRCEDD").toString(), SqlLibrary.getInstance().getFileLibraryName(
							"CGU15D0F")));
			// Each distinct CFPCDD/PRCEDD pair is visited once, in PRCEDD order, and drives one D
			// query and one H query.
			// CFPCDD must be non-null, because trim() on a null value throws a
			// NullPointerException. That exception is not caught here, though the finally block
			// still closes the result set and statement.
			while (rs.next()) {
				/* sottoscrittori */
				String newdwhere = new StringBuilder(whereD)
				.append(" AND CFPCDD = '").append(escapeLiteral(rs.getString("CFPCDD").trim())).append("'").append(" AND PRCEDD =")
				.append(rs.getBigDecimal("PRCEDD")).toString();
				// For a pair with code ABC and number 3, the narrowed clause ends in AND CFPCDD =
				// 'ABC' AND PRCEDD =3, so this call writes only that pair's D rows. The code is
				// trimmed and its quotes doubled; the number is appended unquoted.
				allOk = insertTypeD(os, newdwhere);
				/* qualora sia fallita la generazione del tipo D */
				if (!allOk)
					return allOk;

				// The same code and number filter the H table through its own columns CFPCHH and
				// PRCEHH. The H rows written next therefore belong to the pair whose D rows were
				// just written.
				String newhwhere = new StringBuilder(whereH)
				.append(" AND CFPCHH = '").append(escapeLiteral(rs.getString("CFPCDD").trim())).append("'").append(" AND PRCEHH =")
				.append(rs.getBigDecimal("PRCEDD")).toString();

				/* qualora sia fallita la generazione del tipo D ? inutile
				 * inserire il tipo H */
				if (allOk)
					allOk = insertTypeH(os, newhwhere);
				// A failed H write ends the loop at once, and no later pair is written. The
				// finally block still closes the result set and the statement.
				if (!allOk)
					return allOk;
			}
		} catch (SQLException e) {
			// After the trace is printed, the false result makes doInsertion skip the Z section.
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit from the try, including the early returns inside the loop.
			StatementFactory.close(rs, st);
		}
		return allOk;
	}

	/**
	 * Filters the D table with the clause built for one pair and writes the rows with the layout
	 * from getDType. No ORDER BY is added, so the D rows follow the order the database returns.
	 */
	private boolean insertTypeD(OutputStream os, String where) {

		String sql = String.format(new StringBuilder("select * from %1$s ")
		.append(where).toString(), SqlLibrary.getInstance()
		.getFileLibraryName("CGU15D0F"));
		return insertVariableType(sql, getDType(), os);
	}

	/**
	 * Works like insertTypeD for the H table, except that the rows are ordered by PRCEHH and then
	 * PRMOHH before insertVariableType writes them with the getHType layout.
	 */
	private boolean insertTypeH(OutputStream os, String where) {

		String sql = String.format(new StringBuilder("select * from %1$s ")
		.append(where).append(" order by PRCEHH, PRMOHH").toString(), SqlLibrary.getInstance()
		.getFileLibraryName("CGU15H0F"));
		return insertVariableType(sql, getHType(), os);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.smi.adex.jobs.CreateTextFileJob#doInsertion(boolean,
	 * java.io.OutputStream)
	 */
	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {
		// The && short-circuits, so once a section returns false the later sections are neither
		// queried nor written, and false is returned. A, B, D with H, and then Z are written to
		// the same stream in this order, which is their order in the file.
		allOk = allOk && insertTypeA(fos);
		allOk = allOk && insertTypeB(fos);
		allOk = allOk && insertDandH(fos);
		allOk = allOk && insertTypeZ(fos);
		return allOk;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.smi.adex.jobs.CreateTextFileJob#prepare(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus prepare(IProgressMonitor monitor) {
		// A job cancelled before this point stops here, before any where clause is built or any
		// table is updated.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		// TPINAA and NUFOAA come from the same first selected record that supplied ANFOAA in the
		// constructor. A null TPINAA becomes the text null. A missing or non-numeric NUFOAA makes
		// new BigDecimal throw NumberFormatException.
		String type = String.valueOf(selection[0].get("TPINAA"));
		BigDecimal prog = new BigDecimal(String.valueOf(selection[0].get("NUFOAA")));

		// All five clauses share one shape, each using its own table's column suffix. For year
		// 2016, type Q and number 5, whereB is WHERE ANFOBB = 2016 AND TPINBB =  'Q' AND NUFOBB =
		// 5. Only the type is quoted and escaped; year and number are appended as BigDecimal text.
		whereB = new StringBuilder("WHERE ANFOBB = ").append(year).append(" AND TPINBB =  '")
		.append(escapeLiteral(type)).append("'").append(" AND NUFOBB = ").append(prog).toString();

		whereA = new StringBuilder("WHERE ANFOAA = ").append(year).append(" AND TPINAA =  '")
		.append(escapeLiteral(type)).append("'").append(" AND NUFOAA = ").append(prog).toString();

		whereZ = new StringBuilder("WHERE ANFOZZ = ").append(year).append(" AND TPINZZ =  '")
		.append(escapeLiteral(type)).append("'").append(" AND NUFOZZ = ").append(prog).toString();

		// D and H rows whose MANU column is X or Y are left out of both the export and the state
		// update. A row with a null MANUDD fails both comparisons under SQL null rules, so it is
		// left out as well.
		whereD = new StringBuilder("WHERE ANFODD = ").append(year).append(" AND TPINDD =  '")
		.append(escapeLiteral(type)).append("'").append(" AND NUFODD = ").append(prog).append(
		" AND MANUDD <> 'X' AND MANUDD <> 'Y'").toString();

		whereH = new StringBuilder("WHERE ANFOHH = ").append(year).append(" AND TPINHH =  '")
		.append(escapeLiteral(type)).append("'").append(" AND NUFOHH = ").append(prog).append(
		" AND MANUHH <> 'X' AND MANUHH <> 'Y'").toString();

		// set STATxx = 'I'
		updateSingleCertState();
		// update UI
		if (!wrapper.getViewer().getControl().isDisposed()) {
			// The grid refresh is scheduled on the display thread with asyncExec, so prepare goes
			// on to the CGCEU15Wrapper call without waiting for it.
			wrapper.getViewer().getControl().getDisplay().asyncExec(
					new Runnable() {

						@Override
						public void run() {
							ColumnViewer vv = wrapper.getViewer();
							// Checked again inside the runnable, because the control can be
							// disposed between scheduling and running.
							if (vv.getControl().isDisposed()) {
								return;
							}
							// When the viewer still shows the job's input, selection[0] is one of
							// its elements and is refreshed directly. Otherwise the content
							// provider is asked for the equal record, and STATAA is copied onto it
							// from selection[0] before the refresh. If no equal record is found,
							// only the reload below runs.
							if (vv.getInput() == input) {
								vv.update(selection[0], null);
							} else {
								GenericsContentProvider gcp = (GenericsContentProvider) vv
										.getContentProvider();
								SimpleRecord newElem = gcp
										.findEqualRecord(selection[0]);
								if (newElem != null) {
									newElem.set("STATAA", selection[0].get("STATAA"));
									vv.update(newElem, null);
								}
							}
							// Reloads the grid wrapper of the viewer in both branches, after the
							// row update.
							GridWrapper.get(wrapper.getViewer()).reload();
						}

					});
		}
		// Declared final so that the error runnable below can read its error message.
		final CGCEU15Wrapper cgu15 = new CGCEU15Wrapper();
		// The wrapper is called with the literal P, the type, year and number from the selection,
		// and three settings values; the last two are converted to BigDecimal. A false result
		// takes the error path.
		if(!cgu15.invoke("P", type, year, "", prog, "", BigDecimal.ZERO, SettingsUtils.getInstance().getNoticeCodeToExemptionCode(), 
				new BigDecimal(SettingsUtils.getInstance().getNoticeRowToExemptionCode()), 
				new BigDecimal( SettingsUtils.getInstance().getNoticeRowParticularCases()))){
			// The error event is fired later on the default display thread with the wrapper's
			// message, so prepare returns before the event runs.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					Annotations.SCExtractionErrorEvent extractError = new Annotations.SCExtractionErrorEvent(cgu15.getErrorMessage());
					evento.fire(extractError);
				}
			});
			return Status.CANCEL_STATUS;

		}
		return Status.OK_STATUS;
	}


	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; AB'C becomes
	 * AB''C. Null is returned as null, and StringBuilder.append then writes the text null into the
	 * clause.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void updateSingleCertState()
	{
		Statement st=null;
		try 
		{
			// %1$s is the table name from SqlLibrary and %2$s the state column. The where clause
			// is appended after formatting, which gives, for example, UPDATE <table> set STATAA =
			// 'I' WHERE ANFOAA = 2016 and the rest of whereA.
			final String sql = "UPDATE %1$s set %2$s = 'I' ";
			st = StatementFactory.newReadOnlyStatement();
			/*
			 * UPDATE A
			 */
			st.execute(new StringBuilder(String.format(sql,
					SqlLibrary.getInstance().getFileLibraryName("CGU15A0F"),"STATAA")).append(whereA).toString());
			/*
			 * UPDATE B
			 */
			st.execute(new StringBuilder(String.format(sql,
					SqlLibrary.getInstance().getFileLibraryName("CGU15B0F"),"STATBB")).append(whereB).toString());
			/*
			 * UPDATE D
			 */
			st.execute(new StringBuilder(String.format(sql,
					SqlLibrary.getInstance().getFileLibraryName("CGU15D0F"),"STATDD")).append(whereD).toString());
			/*
			 * UPDATE H
			 */
			st.execute(new StringBuilder(String.format(sql,
					SqlLibrary.getInstance().getFileLibraryName("CGU15H0F"),"STATHH")).append(whereH).toString());
		} 
		catch (Exception e) {
			// Any exception is printed and swallowed, so prepare goes on as if the updates had
			// run. An exception in one UPDATE also skips the UPDATEs after it.
			e.printStackTrace();
		}
		finally
		{
			// Closes the statement whether the updates succeed or not.
			StatementFactory.close(st);
		}
	}
	



	/**
	 * Only an exact match on CU2015 picks the older DType layout; any other version string gets
	 * DType2016. Because the method is protected, a subclass can return another layout.
	 * insertTypeD passes the raw Class straight to insertVariableType.
	 */
	protected Class getDType(){
		if(version.equals("CU2015"))
			return DType.class;
		else
			return DType2016.class;
	}
	
	/**
	 * Same rule for B: BType only for CU2015, BType2016 for every other version. insertTypeB
	 * chooses its query by a separate test on CU2016, so the query and the layout are picked by
	 * different version checks.
	 */
	protected Class getBType(){
		if(version.equals("CU2015"))
			return BType.class;
		else
			return BType2016.class;
	}
	/**
	 * Same rule for H: HType only for CU2015, HType2016 for every other version. insertTypeH
	 * passes the result to insertVariableType.
	 */
	protected Class getHType(){
		if(version.equals("CU2015"))
			return HType.class;
		else
			return HType2016.class;
	}

}
