package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordM.ManagementF24RecordMEnum;
import it.smi.adex.entity.ManagementF24RecordV1;
import it.smi.adex.entity.ManagementF24RecordV1.ManagementF24RecordV1Enum;
import it.smi.adex.entity.ManagementF24RecordV1.ManagementF24RecordV1EnumFirst;
import it.smi.adex.entity.ManagementF24RecordV2;
import it.smi.adex.entity.ManagementF24RecordV2.ManagementF24RecordV2Enum;
import it.smi.adex.entity.ManagementF24RecordV3;
import it.smi.adex.entity.ManagementF24RecordV3.ManagementF24RecordV3Enum;
import it.smi.adex.entity.ManagementF24RecordV4;
import it.smi.adex.entity.ManagementF24RecordV4.ManagementF24RecordV4Enum;
import it.smi.adex.entity.ManagementF24RecordV4.ManagementF24RecordV4EnumFirst;
import it.smi.adex.entity.ManagementF24RecordV5;
import it.smi.adex.entity.ManagementF24RecordV5.ManagementF24RecordV5Enum;
import it.smi.adex.entity.ManagementF24RecordV6;
import it.smi.adex.entity.ManagementF24RecordV6.ManagementF24RecordV6Enum;
import it.smi.adex.entity.ManagementF24RecordV6.ManagementF24RecordV6EnumFirst;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSA;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSE;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSI;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSM;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSN;
import it.smi.adex.entity.ManagementF24RecordVT.ManagementF24RecordVTEnumSR;
import it.smi.adex.enums.ManagementF24StatusEnum;
import it.smi.adex.jobs.ManagementF24CreateTextJob.TableField;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

/*
 * Job per la creazione del file txt F24
 * completamente gestita a mano. (non viene utilizzato nessun tool esterno)
 */
public abstract class ManagementF24CreateTextFileJob extends Job {

	final GridWrapper		wrapper;
	/**
	 * Copied from the given set when the job is built, so later changes to the set do not reach
	 * the job; the order is the set's iteration order.
	 */
	protected final SimpleRecord[]	selection;
	final Object			input;
	final String			application;
	/**
	 * Only read here, as the key of the final status update, so it has to hold its value by the
	 * time doInsertion returns.
	 */
	protected BigDecimal	progHeader;
	protected String		codicefonitore;

	public ManagementF24CreateTextFileJob(String app, String name, GridTableViewer v, HashSet<SimpleRecord> cp) {
		super(name);
		application = app;
		wrapper = GridWrapper.get(v);
		selection = cp.toArray(new SimpleRecord[0]);
		input = v.getInput();
	}

	/**
	 * Static, and read by run for both the temp file name and the status update. A null prefix
	 * makes run cancel. createTempFile needs a prefix of at least three characters, so with the
	 * added underscore filePrefix needs at least two.
	 */
	protected static String			filePrefix;

	@Override
	protected IStatus run(IProgressMonitor monitor) {


		try {

			monitor.beginTask("Creazione file .txt...", selection.length);

			// A subclass stops the job before any file exists by returning the shared
			// CANCEL_STATUS instance; the check is by identity.
			if (prepare(monitor) == Status.CANCEL_STATUS) {
				return Status.CANCEL_STATUS;
			}

			boolean allOk = true;

			tempOut = null;
			FileOutputStream fos = null;


			try {
				// The F24 directory is created when it is missing. The two-argument createTempFile
				// below places the file in the default temporary directory.
				File f = new File(SettingsUtils.getInstance().getDirectoryPathF24());
				if (!f.exists()) {
					f.mkdirs();
				}
				tempOut = File.createTempFile(filePrefix.concat("_"), ".txt");
				fos = new FileOutputStream(tempOut, false);
			} catch (IOException iOException) {
				log.error("Errore in reperimento percorso F24 e creazione file temporaneo ", iOException);
				return Status.CANCEL_STATUS;
			}

			allOk = doInsertion(allOk, fos);

			// The stream is closed whether or not insertion succeeded; a failure while closing is
			// only printed and does not change the outcome.
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			// After a failed insertion the partly written temp file is left as it is, and no
			// status is recorded.
			if (!allOk) {
				return Status.CANCEL_STATUS;
			}

			// Records the prefix plus .txt, not the temp file's own name, which carries the random
			// part that createTempFile adds.
			ManagementF24Utils.updateStatusFileA(
					progHeader,
					getFilePrefix().concat(".txt"),
					ManagementF24StatusEnum.I.getValue()
					);

			monitor.worked(1);

		} catch (Throwable t) {
			log.error("Errore in creazione file txt per F24 ", t);
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}

	/**
	 * Static, so getFileName returns the file of whichever job ran last. run resets it to null
	 * first, and it stays null if the file could not be created.
	 */
	private static File tempOut = null;

	public static File getFileName() {
		return tempOut;
	}

	public static String getFilePrefix() {
		return filePrefix;
	}

	// abstracts
	protected abstract boolean doInsertion(boolean allOk, OutputStream fos);

	protected abstract IStatus prepare(IProgressMonitor monitor);

	/**
	 * Lines are encoded as US-ASCII, where each character is one byte, so the 1900-byte check
	 * equals a 1900-character line. Characters outside ASCII become a replacement byte instead of
	 * raising an error.
	 */
	static final String ASCII = "US-ASCII";
	static final String ISO = "ISO-8859-1";
	static final String UTF = "UTF-8";

	/**
	 * Shared static formatters. The conversions below hold the isoDateFormat lock while using any
	 * of them, because SimpleDateFormat keeps mutable state.
	 */
	static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyyMMdd");
	static final SimpleDateFormat itaDateFormat = new SimpleDateFormat("ddMMyyyy");
	static final SimpleDateFormat itaDate_Format = new SimpleDateFormat("dd-MM-yyyy");


	private static final Logger log = Logger.getLogger(ManagementF24CreateTextFileJob.class);

	/**
	 * Marker type: a field of this type is written as spaces over its whole length, whatever the
	 * column holds.
	 */
	public class StringFiller {

	}

	/**
	 * Marker type for year-month number fields. It is only compared as a class, selecting the
	 * zero-padded numeric path and the yyyyMM to MMyyyy swap; its Number methods all return zero.
	 */
	public class AnnoMese extends Number {

		@Override
		public int intValue() {
			return 0;
		}

		@Override
		public long longValue() {
			return 0;
		}

		@Override
		public float floatValue() {
			return 0;
		}

		@Override
		public double doubleValue() {
			return 0;
		}

	}

	/**
	 * Writes one line per row of sql. Column positions are looked up once, by each constant's
	 * toString, and fields follow the constants' ordinal order. Returns false on any error, such
	 * as a missing column, a null value outside a filler field, or a line that is not 1900 bytes;
	 * lines written before the error stay in the stream.
	 */
	protected final <E extends Enum<E> & TableField> boolean insertType(String sql, Class<E> eClass, OutputStream fos) {

		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(sql);) {
			ResultSet rs = ps.executeQuery();
			E[] eValues = eClass.getEnumConstants();
			int[] positions = new int[eValues.length];
			int i = 0;
			for (E key : eValues) {
				positions[i++] = rs.findColumn(key.toString());
			}

			Charset charSet = Charset.forName(ManagementF24CreateTextFileJob.ASCII);
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (E key : eValues) {

					// positions was filled in enum order, so the ordinal indexes it directly.
					Object o = rs.getObject(positions[key.ordinal()]);

					if (key.getType() == String.class) {

						// Text is trimmed and each CRLF becomes a space. A value longer than its
						// field is not cut, only left unpadded, so the 1900-byte check then fails.
						String s = o.toString().trim().replace("\r\n", " ");

						// Matches only when E is ManagementF24RecordMEnum. The total gets
						// thousands grouping and two decimals, using the default locale's
						// separators. If that is longer than 15 characters the raw text is kept
						// with dots turned into commas: 123456789012.34 formats to 18 characters,
						// so it is written as 123456789012,34.
						if (key.equals(ManagementF24RecordMEnum.TOTDEB)) {

							DecimalFormat f = new DecimalFormat("#,##0.00");
							BigDecimal bigd = new BigDecimal(s);

							if (f.format(bigd).length() <= 15) {
								s = f.format(bigd);
							} else {
								s = s.replace(".", ",");

							}


						}

						sb.append(s);
						for (int j = 0; j < key.getLength() - s.length(); j++) {
							sb.append(' ');
						}
					} else if (key.getType() == StringFiller.class) {

						for (int j = 0; j < key.getLength(); j++) {
							sb.append(' ');
						}
					} else if (key.getType() == BigDecimal.class || key.getType() == AnnoMese.class) {
						addBigDecimalRightAligned(o, key, sb, '0');
					} else if (key.getType() == Date.class) {
						if (o instanceof Number || o instanceof String) {
							String s = o.toString();


							// Source values are yyyyMMdd numbers or strings, rewritten as
							// dd-MM-yyyy for DATAVERS and ddMMyyyy otherwise. A value of 0 means
							// no date: the empty text is padded with '0' to an all-zero field.
							synchronized (isoDateFormat) {
							if (key.equals(ManagementF24RecordMEnum.DATAVERS)) {
								s = "0".equals(s) ? "" : itaDate_Format.format(isoDateFormat.parse(s));
							} else
								s = "0".equals(s) ? "" : itaDateFormat.format(isoDateFormat.parse(s));
							}

							sb.append(s);
							for (int j = 0; j < key.getLength() - s.length(); j++) {
								sb.append('0');
							}
						} else {
							throw new IllegalArgumentException();
						}
					} else {
						throw new IllegalArgumentException();
					}
				}
				// The CRLF counts toward the 1900 bytes, which leaves 1898 for the fields.
				sb.append("\r\n");
				System.out.println(sb.toString());
				byte[] bytes = sb.toString().getBytes(charSet);

				Assert.isTrue(bytes.length == 1900);

				fos.write(bytes);
			}
			return true;
		} catch (Throwable t) {
			log.error("Errore in reperimeto e scrittura file di testo: ", t);
			return false;
		}

	}

	/**
	 * Writes nRecordVT lines. Line i runs every query in mapRecordV, in the map's iteration order,
	 * and appends that query's rows for block i. V1 to V6 take as many rows per line as their
	 * getSectionNumberForTxt gives, the VT enums take one row per line, and any other class always
	 * takes its first row. The first failure stops the loop.
	 */
	protected final <E extends Enum<E> & TableField> boolean insertV(Map<String, Class> mapRecordV, OutputStream fos, int nRecordVT) {


		for (int i = 0; i < nRecordVT; i++) {
			try {
				Charset charSet = Charset.forName(ManagementF24CreateTextFileJob.ASCII);

				StringBuilder sb = new StringBuilder();

				// Each query is run again for every line, and the rows of earlier lines are
				// skipped.
				for (String sel : mapRecordV.keySet()) {
					int n_ = 1;

					if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV1Enum.class.getName())) {
						n_ = ManagementF24RecordV1.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV2Enum.class.getName())) {
						n_ = ManagementF24RecordV2.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);


					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV3Enum.class.getName())) {
						n_ = ManagementF24RecordV3.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV4Enum.class.getName())) {
						n_ = ManagementF24RecordV4.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV5Enum.class.getName())) {
						n_ = ManagementF24RecordV5.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordV6Enum.class.getName())) {
						n_ = ManagementF24RecordV6.getSectionNumberForTxt();
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, n_, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSE.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSI.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSR.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSM.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSN.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else if (mapRecordV.get(sel).getName().equals(ManagementF24RecordVTEnumSA.class.getName())) {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, i);

					} else {
						sb = getValues(sel, mapRecordV.get(sel), fos, sb, 1, 0);
					}

				}
				sb.append("\r\n");
				System.out.println(sb.toString());

				byte[] bytes = sb.toString().getBytes(charSet);

				Assert.isTrue(bytes.length == 1900);

				fos.write(bytes);

			} catch (Exception e) {

				// A failing row is printed and the method returns false.
				e.printStackTrace();
				return false;
			}



		}
		return true;
	}

	/**
	 * Enums used for the first row of each V1, V4 or V6 block; a subclass can override them to
	 * change that row's layout.
	 */
	protected Class getV1FirstType() {
		return ManagementF24RecordV1EnumFirst.class;
	};

	protected Class getV4FirstType() {
		return ManagementF24RecordV4EnumFirst.class;
	};

	protected Class getV6FirstType() {
		return ManagementF24RecordV6EnumFirst.class;
	};

	/**
	 * Appends to sb the fields of rows numberSection*secRelaction+1 through
	 * numberSection*(secRelaction+1) of refQuery and returns the same builder. For example,
	 * numberSection 3 and secRelaction 2 skip rows 1 to 6 and read rows 7, 8 and 9. A row past the
	 * end of the result is written as empty values: spaces for text and zeros for numbers. Errors
	 * propagate to the caller.
	 */
	protected <E extends Enum<E> & TableField> StringBuilder getValues(
			String refQuery,
			Class<E> eClass,
			OutputStream fos,
			StringBuilder sb, int numberSection, int secRelaction) throws Exception {

		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(refQuery);) {
			ResultSet rs = ps.executeQuery();


			if (!(secRelaction == 0)) {

				// The result of next() is ignored while skipping, so a short result just leaves
				// the cursor at its end.
				for (int i = 1; i < (1 + (numberSection * secRelaction)); i++) {
					rs.next();

				}
			}

			boolean notExsitsRecord = false;

			for (int i = (1 + (numberSection * secRelaction)); i <= (numberSection + (numberSection * secRelaction)); i++) {

				boolean nextExistsRecord = rs.next();
				if (!nextExistsRecord) {
					notExsitsRecord = true;
				} else
					notExsitsRecord = false;

				E[] eValues = eClass.getEnumConstants();


				int[] positions = new int[eValues.length];

				// Only the first row of the block switches V1, V4 and V6 to their First enums;
				// positions is then resized to that enum's constant count.
				if (i == (1 + (numberSection * secRelaction))) {


					if (eClass.getName().equals(ManagementF24RecordV1Enum.class.getName())) {
						Class<E> clazz = getV1FirstType();
						eValues = clazz.getEnumConstants();

					} else if (eClass.getName().equals(ManagementF24RecordV4Enum.class.getName())) {
						Class<E> clazz = getV4FirstType();
						eValues = clazz.getEnumConstants();
					} else if (eClass.getName().equals(ManagementF24RecordV6Enum.class.getName())) {
						Class<E> clazz = getV6FirstType();
						eValues = clazz.getEnumConstants();
					}


					positions = new int[eValues.length];
				}

				int i_ = 0;
				for (E key : eValues) {
					// Columns are looked up again for every row, even past the end of the result,
					// so every column must exist in the query.
					positions[i_++] = rs.findColumn(key.toString());
				}

				for (E key : eValues) {


					Object o = null;
					if (notExsitsRecord) {
						o = "";
					} else {
						o = rs.getObject(positions[key.ordinal()]);
					}

					if (key.getType() == String.class) {

						String s = o.toString().trim().replace("\r\n", " ");

						// Compared by name, so any enum with a RATREGPROV constant gets this:
						// non-empty text shorter than four characters is left-padded with zeros,
						// and 7 becomes 0007.
						if (key.name().equals(ManagementF24RecordV1Enum.RATREGPROV.name()) && (!StringUtils.isEmpty(s) && s.length() < 4)) {
							s = "0000".substring(0, 4 - s.length()) + s;
						}

						sb.append(s);
						for (int j = 0; j < key.getLength() - s.length(); j++) {
							sb.append(' ');
						}
					} else if (key.getType() == StringFiller.class) {

						for (int j = 0; j < key.getLength(); j++) {
							sb.append(' ');
						}
					} else if (key.getType() == BigDecimal.class || key.getType() == AnnoMese.class) {
						addBigDecimalRightAligned(o, key, sb, '0');
					} else if (key.getType() == Date.class) {
						if (o instanceof Number || o instanceof String) {
							String s = o.toString();

							synchronized (isoDateFormat) {
								// Unlike insertType, every date here is written as ddMMyyyy.
								s = "0".equals(s) ? "" : itaDateFormat.format(isoDateFormat.parse(s));
							}
							sb.append(s);
							for (int j = 0; j < key.getLength() - s.length(); j++) {
								sb.append('0');
							}
						} else {
							throw new IllegalArgumentException();
						}
					} else {
						throw new IllegalArgumentException();
					}


				}


			}

			return sb;



		}

	}

	/**
	 * Writes a number right-aligned to the field length, padded on the left with c. Number values
	 * are taken as BigDecimal, and a blank string gives a field made only of c. For AnnoMese, text
	 * longer than five characters is read as yyyyMM and rewritten as MMyyyy. Text longer than the
	 * field is not cut.
	 */
	private <E extends Enum<E> & TableField> void addBigDecimalRightAligned(Object o, E key, StringBuilder sb, char c) {
		String s;
		if (o instanceof Number) {
			s = ((BigDecimal)o).toString();
			if (key.getType() == AnnoMese.class && s.length() > 5) {
				s = s.substring(4, 6).concat(s.substring(0, 4));
			}
		} else if (o instanceof String) {
			if (((String)o).trim().isEmpty()) {
				s = "";
			} else {
				s = new BigDecimal(((String)o).trim()).toString();
			}
		} else {
			throw new IllegalArgumentException();
		}
		// Removing the point keeps the decimals as implied digits, and their count comes from the
		// value's own scale: 123.45 in a 15-wide field becomes 000000000012345, while 12.5 and
		// 12.50 give 125 and 1250.
		s = s.replace(".", "");
		for (int j = 0; j < key.getLength() - s.length(); j++) {
			sb.append(c);
		}
		sb.append(s);
	}
}
