/*
 * Writes fixed-width US-ASCII text rows from SQL result sets to a temporary .txt file, copies that
 * file into a target directory and opens it with the program the platform associates with it. run
 * first calls the subclass's prepare, then picks the directory from the application code ("L", "C"
 * or getDirectoryPath()), creates the temporary file and hands its stream to the subclass's
 * doInsertion, which builds rows with insertType or insertVariableType. The stream is closed
 * before the copy and launch, which happen only if insertion succeeded. The temporary file is held
 * in a static field, so every instance and subclass shares the value returned by getFileName. In
 * simulation mode no file is created and doInsertion receives a null stream.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.program.Program;

public abstract class CreateTextFileJob extends Job {
	   final GridWrapper wrapper;
		protected final SimpleRecord[] selection;
		final Object input;
		final String application;
		protected BigDecimal year;
		protected String filePrefix; 
		protected String version;
		/**
		 * When true, run creates no directory or file, passes a null stream to doInsertion and
		 * skips the copy and launch.
		 */
		protected boolean simula = false;
		/**
		 * Static, so it is shared by all jobs of every subclass; run resets it to null at the
		 * start and sets it once the temporary file exists, so it stays null for a simulated run.
		 */
		private static File tempOut = null;
		static final String ASCII = "US-ASCII";
		static final String ISO =  "ISO-8859-1";
		static final String UTF = "UTF-8";

		public CreateTextFileJob(String application, String name,
				GridTableViewer viewer, HashSet<SimpleRecord> cp) {
				// Delegates with simulation turned off.
				this(application, name, viewer, cp, false);
		}

		public CreateTextFileJob(String application, String name,
				GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean simula) {
			super(name);
			this.application = application;
			this.wrapper = GridWrapper.get(viewer);
			// The set is copied into an array when the job is built, so later changes to the
			// caller's set do not reach the job; its length is the task's total work.
			this.selection = cp.toArray(new SimpleRecord[0]);
			this.input = viewer.getInput();
			this.simula = simula;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {


				// Only one unit of this total is reported by run itself; any further progress has
				// to come from prepare or doInsertion.
				monitor.beginTask("Creazione file .txt...", this.selection.length);
				// The comparison is by identity, so only the shared CANCEL_STATUS constant stops
				// the run; any other status, including an error, lets it go on.
				if (prepare(monitor) == Status.CANCEL_STATUS) {
					return Status.CANCEL_STATUS;
				}
				boolean allOk = true;
				CreateTextFileJob.tempOut = null;
				FileOutputStream fos = null;
				File out = null;
				try {
       			    if (simula == false) {
						 File dir = null;
			 			 // "L" and "C" take their directories from the settings; any other code
			 			 // uses getDirectoryPath(), which subclasses override.
			 			 if (application.equals("L")) {
	                            dir = new File(SettingsUtils.getInstance().getLettIntDirectoryPath());
			 			 } else if (application.equals("C")) {
                                dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
			 			 } else {
			 				  dir = new File(this.getDirectoryPath());
			 			}
						if (!dir.exists()) {
							dir.mkdirs();
						}

						// The file is created in the system temporary directory, not in dir, with
						// a name made of the prefix, a generated part and ".txt"; a prefix shorter
						// than three characters throws IllegalArgumentException, which reaches the
						// outer catch and yields an ERROR status.
						out = File.createTempFile(this.filePrefix, ".txt");
						tempOut = out;
						fos = new FileOutputStream(out);
								
					}
				} catch (final IOException e) {
					// An IOException is only printed, so the run goes on with whatever stream was
					// opened so far.
					e.printStackTrace();
				}
				// allOk is always true here; the value returned decides both the copy and the
				// final status.
				allOk = doInsertion(allOk, fos);

				// Closing before the copy ensures everything written has reached the file that
				// Files.copy reads.
				if (fos!=null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Reached in simulation too, but nothing is copied or opened unless this is a real
				// run and insertion succeeded.
				if (simula == false && allOk == true) {
					
					// The copy keeps the generated temporary name, so each run normally adds a new
					// file to the target directory; REPLACE_EXISTING only matters if the names
					// clash.
					Path sorgente = Paths.get(out.getPath());
					String s = null;
		 			 if (application.equals("L")) {
	                            s = SettingsUtils.getInstance().getLettIntDirectoryPath() + File.separator +  sorgente.getFileName();
		 			 } else if (application.equals("C")) {

	                             s = SettingsUtils.getInstance().getSingleCertDirectoryPath() + File.separator + sorgente.getFileName();
		 			 } else {
		 				s = this.getDirectoryPath() + File.separator +  sorgente.getFileName();
		 			}
					
					
					Path destinazione = Paths.get(s);
					Files.copy(sorgente, destinazione,
							StandardCopyOption.REPLACE_EXISTING);
					// The path opened is the temporary source file.
					Program.launch(sorgente.toString());
				}
				monitor.worked(1);
				// A false result from doInsertion yields an ERROR status whose message is the job
				// name, without a cause.
				if (allOk == false) {
					return new Status(IStatus.ERROR, CreateTextFileJob.class.getName(), getName());
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return new Status(IStatus.ERROR, CreateTextFileJob.class.getName(), getName(), t);
			}
			// OK is returned only when the run completed without failure.
			return Status.OK_STATUS;  
		}

		/**
		 * Used for every application code other than "L" and "C", both to create the directory and
		 * to build the copy target, so those subclasses must override it.
		 */
		protected String getDirectoryPath() {
			
			return null;
		}
		
		/**
		 * Returns the temporary file of the most recent run of any instance.
		 */
		public static File getFileName() {
			return tempOut;
		}

		/**
		 * Must write the whole content to os and return the overall success; os is null when
		 * simula is true.
		 */
		protected abstract boolean doInsertion(boolean allOk, OutputStream os);

		protected abstract IStatus prepare(IProgressMonitor monitor);

		/**
		 * Implemented by enums whose constants describe output columns: toString() must equal the
		 * result-set column name, getLength() is the fixed width and getType() selects the
		 * formatting.
		 */
		interface TableField {
			int getLength();
			Class<?> getType();
		}

		/**
		 * Marker type: a field of this type writes getLength() spaces and ignores the column's
		 * value.
		 */
		public class StringFiller {}

		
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
		 * Writes one line per result row, with the enum's fields in declaration order; each field
		 * is formatted by its getType().
		 */
		protected final <E extends Enum<E>&TableField> boolean insertType(String sql, Class<E> clazzType, OutputStream os){
			try

				(PreparedStatement ps =  StatementFactory.newReadOnlyStreamStatement(sql)) {				ResultSet rs = ps.executeQuery();
				// Constants come back in ordinal order, so positions, filled in the same order,
				// can be indexed by ordinal() below.
				E[] allValues = clazzType.getEnumConstants();
				int[] positions = new int[allValues.length];
				int i=0;
				for (E bt : allValues) {
					// A missing column makes findColumn throw, which returns false before anything
					// is written.
					positions[i++] = rs.findColumn(bt.toString());
				}
				StringBuilder sb = null;
				
				Charset encoding = Charset.forName("US-ASCII");
				while (rs.next()){
					sb = new StringBuilder();
					for (E bt : allValues) {
						Object obj = rs.getObject(positions[bt.ordinal()]);
						String str = null;
						if (bt.getType()==String.class) {
							// Trimmed, CRLF turned into a space and right-padded with spaces, e.g.
							// "AB" with length 5 gives "AB   "; longer values are not cut, so they
							// lengthen the line.
							str = obj.toString().trim().replace("\r\n", " ");
							sb.append(str);
							for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
								sb.append(' ');
							}
						} else if (bt.getType()==StringFiller.class) {
							for (int i2=0; i2<bt.getLength(); ++i2){
								sb.append(' ');
							}
						} else if (bt.getType()==BigDecimal.class) {
							// Decimal point becomes a comma and the value is left-padded with
							// zeros, e.g. 12.50 with length 8 gives "00012,50"; a blank string
							// gives a field of only zeros.
							if (obj instanceof Number) {
								str = ((BigDecimal)obj).toString();
							} else if (obj instanceof String) {
								str = (((String)obj).trim().isEmpty()) ? "" : new BigDecimal( ((String)obj).trim() ).toString();
							} else {
								throw new IllegalArgumentException();
							}
							str = str.replace(".", ",");
							for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
								sb.append('0');
							}
							sb.append(str);
						} else if (bt.getType()==Date.class) {
							if (obj instanceof Number || obj instanceof String) {
								str = obj.toString();
								// "0" gives an empty value and so a field of only zeros; otherwise
								// yyyyMMdd text becomes ddMMyyyy, right-padded with zeros.
								str = ("0".equals(str)) ? "" : toItaDate(str);
								sb.append(str);
								for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
									sb.append('0');
								}
							} else {
								throw new IllegalArgumentException();
							}
						} else {
							throw new IllegalArgumentException();
						}
					}
					// The CRLF counts toward the 1900 bytes checked below, so the fields of each
					// row must total 1898 characters.
					sb.append("\r\n");
					System.out.println(sb.toString());
					// US-ASCII replaces each character it cannot map with a single '?', so the
					// byte count equals the character count.
					byte[] bytes = sb.toString().getBytes(encoding);
					
					// A failed Assert throws, which makes the method return false; rows already
					// written stay in the stream.
					Assert.isTrue(bytes.length==1900);
					os.write(bytes);
				}
				return true;
			} catch(Throwable t) {
				t.printStackTrace();
				return false;
			}
		}

		
		/**
		 * Writes one or more lines per row: fields whose getVariableName() is null are positional
		 * and formatted like insertType, while named fields are written as the name followed by
		 * the value, and only when the value is not empty. Rows are not length-checked.
		 */
		@SuppressWarnings("unchecked")
		protected final <E extends Enum<E>&TableField&CreateSingleCertificationTextJob.VariableField&CreateSingleCertificationTextJob.FieldType> boolean insertVariableType(String sql, Class<E> clazzType, OutputStream os){
			try

				(PreparedStatement ps =  StatementFactory.newReadOnlyStreamStatement(sql)) {
				ResultSet rs = ps.executeQuery();
				E[] allValues = clazzType.getEnumConstants();
				int[] positions = new int[allValues.length];
				int i=0;
				for (E bt : allValues) {
					positions[i++] = rs.findColumn(bt.toString());
				}
				StringBuilder sb;
				int spaceToAdd;
				
				Charset encoding = Charset.forName("US-ASCII");
				while (rs.next()){
					// Set once a named field has been handled, so a positional field that follows
					// named ones first pads the line.
					boolean lastNoPositional = false;
					sb = new StringBuilder();
					for (E bt : allValues) {
						Object obj = rs.getObject(positions[bt.ordinal()]);
						String str = null;
						if (bt.getVariableName() == null) {
							
							if(lastNoPositional == true){
								// Pads the line to 1897 characters, e.g. a 1000-character line
								// gets 1889 - 1000 + 8 = 897 spaces.
								spaceToAdd = 1889-sb.toString().length() +8;
								for (int i2=0; i2<spaceToAdd; ++i2){
									sb.append(' ');
								}
							}

							if (bt.getType()==String.class) {
								addStringLeftAligned(obj, bt, sb);
							} else if (bt.getType()==BigDecimal.class) {
								addBigDecimalRightAligned(obj, bt, sb, '0');
							}  else if (bt.getType()==Date.class) {
								if (obj instanceof Number || obj instanceof String) {
									str = obj.toString();
									str = ("0".equals(str)) ? "" : toItaDate(str);
									sb.append(str);
									for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
										sb.append('0');
									}
								} else {
									throw new IllegalArgumentException();
								}

							}else {
								throw new IllegalArgumentException();
							}


						}else {
							// line is full: start a new line repeating the leading fields
							if (sb.toString().length() == 1890) {
								// A line of exactly 1890 characters before a named field starts a
								// continuation line that repeats constant 0 with its column value,
								// constant 1 as blank and constant 2 zero-padded; each is written
								// only if its type is String, String or BigDecimal respectively.
								sb.append("\r\n");
								E type = allValues[0];
								Object tmp = rs.getObject(positions[type.ordinal()]);
								if (type.getType()==String.class) {
									addStringLeftAligned(tmp, type, sb);
								}
								type = allValues[1];
								if (type.getType()==String.class) {
									addStringLeftAligned(" ", type, sb);
								}

								type = allValues[2];
								tmp = rs.getObject(positions[type.ordinal()]);
								if (type.getType()==BigDecimal.class) {
									addBigDecimalRightAligned(tmp, type, sb,  '0');
								}

							} 
							lastNoPositional = true;

							
							// A field is empty when its string is blank, its number equals zero,
							// or its date is empty or "0"; empty named fields write nothing, not
							// even the name.
							boolean fieldWithoutInformations = false;

							if (bt.getType()==String.class) {
								fieldWithoutInformations = obj.toString().trim().isEmpty();
							} else if (bt.getType()==BigDecimal.class) {
								fieldWithoutInformations = new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO)==0;
							} else if (bt.getType()==Date.class) {
								if (obj instanceof Number || obj instanceof String) {
									fieldWithoutInformations = obj.toString().isEmpty() || obj.toString().equals("0");
								}
							}

							// The name is written before the value, so every value or chunk below
							// is preceded by it.
							if (!fieldWithoutInformations) {			
								sb.append(bt.getVariableName());

								if (bt.getType()==String.class) {
									// Values over 16 characters are split: the first 16 go under
									// the name, and the rest follow in 15-character chunks, each
									// again preceded by the name and starting with "+". For
									// example, 40 characters give 16, then "+" with 15, then "+"
									// with 9.
									if (obj.toString().trim().length() > 16) {
										String data = obj.toString().trim();
										String first16 = data.substring(0, 16);

										addStringLeftAligned(first16, bt, sb);

										String capped = data.substring(16);
										String[] other15en = splitByNumber(capped, 15);
										for (String s : other15en) {

											sb.append(bt.getVariableName());
											addStringLeftAligned("+"+s, bt, sb);
										}
									} else {
										addStringLeftAligned(obj, bt, sb);
									}
								} else if (bt.getType()==BigDecimal.class) {
									// Named numbers are right-aligned with spaces instead of
									// zeros.
									addBigDecimalRightAligned(obj, bt, sb,  ' ');
								} else if (bt.getType()==Date.class) {
									if (obj instanceof Number || obj instanceof String) {
										str = obj.toString();
										str = ("0".equals(str)) ? "" : toItaDate(str);
										
										// Named dates are right-aligned with spaces, unlike
										// positional dates, which are left-aligned and
										// zero-filled.
										for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
											sb.append(' ');
										}
										
										sb.append(str);
									} else {
										throw new IllegalArgumentException();
									}
								} else {
									throw new IllegalArgumentException();
								}
							}
						}

					}
					sb.append("\r\n");
					System.out.println(sb.toString());
					// Lines are not length-checked here because continuations and named fields
					// make their length vary.
					byte[] bytes = sb.toString().getBytes(encoding);
					os.write(bytes);

				}
				return true;
			} catch(Throwable t) {
				t.printStackTrace();
				return false;
			}
		}


		/**
		 * Trims the value and right-pads it with spaces up to getLength(); longer values are
		 * appended in full.
		 */
		private <E extends Enum<E>&TableField&CreateSingleCertificationTextJob.VariableField&CreateSingleCertificationTextJob.FieldType> void addStringLeftAligned(Object obj, E bt, StringBuilder sb) {
			String str = obj.toString().trim();
			sb.append(str);
			for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
				sb.append(' ');
			}
		}

		private <E extends Enum<E>&TableField&CreateSingleCertificationTextJob.VariableField&CreateSingleCertificationTextJob.FieldType> void addBigDecimalRightAligned(Object obj, E bt, StringBuilder sb, char valueForCompletation) {
			String str;
			if (obj instanceof Number) {
				// A Number is cast to BigDecimal and given a decimal comma; if the field type is
				// "N" and exactly one digit (matches needs the whole string), it is first
				// zero-padded to that many characters, e.g. "N5" turns 3.2 into "3,2" and then
				// "003,2".
				str = ((BigDecimal)obj).toString().replace('.', ',');
				if (bt.getFieldType().toUpperCase().matches("N[\\d]")) {
					int fieldLenght = Integer.valueOf(bt.getFieldType().substring(1, bt.getFieldType().length()));
					int zeroToAdd = fieldLenght - str.length();
					for (int i2=0; i2<zeroToAdd; ++i2){
						str = "0" + str;
					}
				}
			} else if (obj instanceof String) {
				// Strings are neither trimmed nor given a comma; a blank string throws
				// NumberFormatException.
				str = (new BigDecimal((String)obj)).toString();
			} else {
				throw new IllegalArgumentException();
			}
			for (int i2=0; i2<bt.getLength()-str.length(); ++i2){
				sb.append(valueForCompletation);
			}
			sb.append(str);
		}

		/**
		 * Turns yyyyMMdd text into ddMMyyyy; SimpleDateFormat is lenient by default, so
		 * out-of-range days or months roll over instead of failing.
		 */
		protected static String toItaDate(String str) throws ParseException {
			return new SimpleDateFormat("ddMMyyyy").format(new SimpleDateFormat("yyyyMMdd").parse(str));
		}

		protected String[] splitByNumber(String s, int chunkSize)
		{
			// Ceiling division: 24 characters in chunks of 15 give 1 + 1 = 2 chunks, covering 0 to
			// 15 and 15 to 24; an empty string gives no chunks.
			int chunkCount = s.length() / chunkSize + (s.length() % chunkSize == 0 ? 0 : 1);
			String[] returnVal = new String[chunkCount];
			for (int i = 0; i < chunkCount; i++)
				returnVal[i] = s.substring(i * chunkSize, Math.min((i + 1) * chunkSize, s.length()));

			return returnVal;
		}

		/**
		 * Reads column NUFOII from the table whose library is resolved by SqlLibrary; the
		 * statement and result set are always closed in finally.
		 */
		public static BigDecimal getNumfo() {

			PreparedStatement ps = null;
			ResultSet rs = null;
			BigDecimal numfo = null;
			try {
				String sql = String.format("select %1$s from %2$s", 
						"NUFOII", 
						SqlLibrary.getInstance().getFileLibraryName("CGI15I0F"));
				ps = StatementFactory.newReadOnlyPreparedStatement(sql);

				rs = ps.executeQuery();
				// With several rows the last one wins; with no rows, or an error before any row,
				// the result is null.
				while (rs.next()) {
					numfo = rs.getBigDecimal(1);
				}

				return numfo;
			} catch (Exception e) {
				e.printStackTrace();
				return numfo;
			} finally {
				StatementFactory.close(rs, ps);
			}
		}
	
}
