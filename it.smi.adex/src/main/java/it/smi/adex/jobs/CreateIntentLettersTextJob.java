/*
 * Writes a fixed-width text file of letters of intent from three tables: a type A header, type B
 * detail rows and a type Z trailer. `prepare` works out the next supply number and stores it in
 * CGI15I0F. It stamps each selected record in CGI15B0F with that number and today's date,
 * refreshing the grid asynchronously, and then calls CGIVI15Wrapper with "P". When that call
 * succeeds, `prepare` builds the three WHERE clauses. `doInsertion` then selects A, B and Z rows
 * with those clauses and writes them in that order. Subclasses change the B layout by overriding
 * `getBType`.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.wrapper.CGIVI15Wrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;

public class CreateIntentLettersTextJob extends CreateTextFileJob {
	
	/**
	 * Filled by prepare only after the external call succeeds; while they are still empty, the
	 * insert methods select every row of their table.
	 */
	private String whereB = "";
	private String whereA = "";
	private String whereZ = "";
	
	/**
	 * Each constant pairs a field width with the Java type used for its value. The widths add up
	 * to 1898, the same total as BType and ZType, so a width changed here has to be offset
	 * elsewhere to keep the record length.
	 */
	enum AType implements CreateTextFileJob.TableField{
		TIREAA(1, String.class),
		FI01AA(14, String.class),
		CDFOAA(5, String.class),
		TPFOAA(2, BigDecimal.class),
		CDFIAA(16, String.class),
		FI02AA(483, String.class),
		FI03AA(4, String.class),
		FI04AA(4, String.class),
		UTENAA(100, String.class),
		FI05AA(1068, String.class),
		SPSTAA(200, String.class),
		FI06AA(1, String.class);
		
		private final int length;
		private final Class<?> type;
		
		private AType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	}
	
	/**
	 * The 73 widths here also add up to 1898.
	 */
	enum BType implements CreateTextFileJob.TableField{
		TIREBB(1, String.class),
		CDFIBB(16, String.class),
		PRMOBB(8, BigDecimal.class),
		SPUTBB(3, String.class),
		FI01BB(25, String.class),
		SPU2BB(20, String.class),
		PRSWBB(16, String.class),
		DIINBB(1, String.class),
		PRT1BB(17, BigDecimal.class),
		PRT2BB(6, BigDecimal.class),
		COGNBB(24, String.class),
		NOMEBB(20, String.class),
		DENOBB(60, String.class),
		PIVABB(11, String.class),
		COMNBB(40, String.class),
		PRONBB(2, String.class),
		DTNABB(8, Date.class),
		SESSBB(1, String.class),
		CDFRBB(16, String.class),
		CDFDBB(11, String.class),
		CDCRBB(2, BigDecimal.class),
		COGRBB(24, String.class),
		NOMRBB(20, String.class),
		SESRBB(1, String.class),
		DTNRBB(8, Date.class),
		CONRBB(40, String.class),
		PRNRBB(2, String.class),
		TELRBB(12, String.class),
		EMAIBB(100, String.class),
		CACQBB(1, String.class),
		CIMPBB(1, String.class),
		ANNRBB(4, BigDecimal.class),
		IM01BB(16, BigDecimal.class),
		IMFIBB(16, BigDecimal.class),
		DTINBB(8, Date.class),
		DTFIBB(8, Date.class),
		DSARBB(100, String.class),
		NONPBB(16, String.class),
		AAESBB(4, BigDecimal.class),
		FLDOBB(1, String.class),
		CDCFBB(16, String.class),
		PIVFBB(11, String.class),
		CODFBB(24, String.class),
		NOMFBB(20, String.class),
		DENFBB(60, String.class),
		SESFBB(1, String.class),
		FIRMBB(1, String.class),
		PLAFBB(1, BigDecimal.class),
		CADIBB(1, String.class),
		ESPOBB(1, String.class),
		CEINBB(1, String.class),
		CESMBB(1, String.class),
		OPASBB(1, String.class),
		OPSTBB(1, String.class),
		FI02BB(30, String.class),
		FI03BB(30, String.class),
		INTEBB(16, String.class),
		DTIMBB(8, Date.class),
		FIRIBB(1, String.class),
		FI04BB(3, String.class),
		FI05BB(925, String.class),
		SRSTBB(20, String.class),
		FI06BB(7, String.class),
		FI07BB(3, String.class),
		FI08BB(5, String.class),
		FI09BB(1, String.class),
		FI10BB(1, String.class),
		FI11BB(1, String.class),
		FI12BB(1, String.class),
		FI13BB(1, String.class),
		FI14BB(1, String.class),
		FI15BB(13, String.class),
		FI16BB(1, String.class);
		
		private final int length;
		private final Class<?> type;
		
		private BType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	}
	
	/**
	 * 1 + 14 + 9 + 9 + 1864 + 1 = 1898, matching the A and B layouts.
	 */
	enum ZType implements CreateTextFileJob.TableField {
		TIREZZ(1, String.class),
		FI01ZZ(14, String.class),
		NRRBZZ(9, BigDecimal.class),
		FI02ZZ(9, String.class),
		FI03ZZ(1864, String.class),
		FI04ZZ(1, String.class),
		;
		
		private final int length;
		private final Class<?> type;
		
		private ZType(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	}
	
	/**
	 * Flags for the six CGI15B0F columns written by updateCGI15B0F; each of the six keys is read
	 * and unboxed there, so every one must be present.
	 */
	private final HashMap<String, Boolean> otherField;
	/**
	 * Raised on the UI thread when the CGIVI15Wrapper call fails, carrying that call's error
	 * message.
	 */
	private final Event<Annotations.DILExtractionErrorEvent> evento = new Event<Annotations.DILExtractionErrorEvent>(Annotations.DILExtractionError.class);
	
	public CreateIntentLettersTextJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> cp, HashMap<String, Boolean> map) {
		super("L", name, viewer, cp);
		// Replaces whatever prefix the superclass constructor set; subclasses overwrite it again
		// after this constructor returns.
		filePrefix = "LI_2015_";
		this.otherField = map;
	}
	
	private boolean insertTypeZ(OutputStream os) {
		// %1$s becomes the library-qualified CGI15Z0F name, and the WHERE clause built in prepare
		// follows it.
		String sql = String.format(new StringBuilder("select * from %1$s ").append(whereZ).toString(), 
				SqlLibrary.getInstance().getFileLibraryName("CGI15Z0F"));
		return insertType(sql, ZType.class, os);
	}
	
	private boolean insertTypeA(OutputStream os) {
		String sql = String.format(new StringBuilder("select * from %1$s ").append(whereA).toString(), 
				SqlLibrary.getInstance().getFileLibraryName("CGI15A0F"));
		return insertType(sql, AType.class, os);
	}
	
	private boolean insertTypeB(OutputStream os) {
		String sql = String.format(new StringBuilder("select * from %1$s ").append(whereB).toString(), 
				SqlLibrary.getInstance().getFileLibraryName("CGI15B0F"));
		return insertType(sql, getBType(), os);
	}
	
	// tracciato dei record di tipo B, ridefinito dalle versioni successive
	protected Class getBType() {
		return BType.class;
	}
	
	@Override
	protected IStatus prepare(IProgressMonitor monitor) {
		final CGIVI15Wrapper cgi15;
        // The stored number plus one, e.g. 41 becomes 42; it is written to CGI15I0F before any
        // record is touched, and a failure there cancels the job.
        BigDecimal numfo = getNumfo().add(new BigDecimal(1));
        BigDecimal datefo = SettingsUtils.getBDToday();

        try {
            updateCGI15I0F(numfo);
        } catch (RuntimeException e) {
            return Status.CANCEL_STATUS;
        }
        
        for (final SimpleRecord record : selection) {
        	if(monitor.isCanceled()) return Status.CANCEL_STATUS;
        	// Only records that have an NPROBB are stamped, because that value is part of the
        	// UPDATE key.
        	if(record.get("NPROBB") != null) {
        		updateCGI15B0F(record, numfo, datefo);
        		// When the viewer is gone, the database row is still updated and only the grid
        		// refresh is skipped.
        		if(wrapper.getViewer().getControl().isDisposed()) continue;
        		// Grid updates must run on the display thread. If the viewer's input has changed
        		// since the job started, the equal record in the new content gets the STATBB value
        		// copied over and is refreshed in its place.
        		wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						ColumnViewer vv = wrapper.getViewer();
						if(vv.getControl().isDisposed()) {
							return;
						}
						if(vv.getInput() == input)
							vv.update(record, null);
						else {
							GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
							SimpleRecord newElem = gcp.findEqualRecord(record);
							if(newElem != null) {
								newElem.set("STATBB", record.get("STATBB"));
								vv.update(newElem, null);
							}
						}
						GridWrapper.get(wrapper.getViewer()).reload();
					}
				});
        	}
		}
        
        cgi15 = new CGIVI15Wrapper();
        
        // Runs after all records are stamped with numfo and datefo; on failure the error is shown
        // asynchronously and the WHERE clauses stay unset.
        if (!cgi15.invoke("P", new BigDecimal(0), new BigDecimal(0), "", numfo, datefo)) {
            Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
		            Annotations.DILExtractionErrorEvent extractError = new Annotations.DILExtractionErrorEvent(cgi15.getErrorMessage());
		            evento.fire(extractError);
				}
			});
            return Status.CANCEL_STATUS;
		} 
        
        // With numfo 42 this gives "WHERE NUFOBB =  42 AND DTESBB = " followed by today's value,
        // so only rows stamped by this run are exported.
        whereB = new StringBuilder("WHERE NUFOBB =  ").append(numfo).append(" AND DTESBB = ").append(datefo).toString();
        whereA = new StringBuilder("WHERE NUFOAA =  ").append(numfo).append(" AND DTESAA = ").append(datefo).toString();
        whereZ = new StringBuilder("WHERE NUFOZZ =  ").append(numfo).append(" AND DTESZZ = ").append(datefo).toString();
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Sets STATBB to 'I', stores each flag from otherField as 1 or 0 along with the supply number
	 * and date, and matches on LTRTBB and NPROBB. Errors are printed and swallowed, so prepare
	 * goes on with the next record.
	 */
	private void updateCGI15B0F(final SimpleRecord record, BigDecimal numfo, BigDecimal datfo) {
        PreparedStatement st = null;
        try {
            String sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")).append(" set STATBB = '").append("I")
                    .append("', CADIBB = ?")
                    .append(", ESPOBB = ?")
                    .append(", CEINBB = ?")
                    .append(", CESMBB = ?")
                    .append(", OPASBB = ?")
                    .append(", OPSTBB = ?")
                    .append(", NUFOBB = ?")
                    .append(", DTESBB = ?")
                    .append(" WHERE LTRTBB = ? and NPROBB = ?").toString();
            st = StatementFactory.newPreparedStatement(sql);
            st.setBigDecimal(1, otherField.get("CADIBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(2, otherField.get("ESPOBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(3, otherField.get("CEINBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(4, otherField.get("CESMBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(5, otherField.get("OPASBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(6, otherField.get("OPSTBB") ? new BigDecimal(1) : new BigDecimal(0));
            st.setBigDecimal(7, numfo);
            st.setBigDecimal(8, datfo);
            st.setString(9, String.valueOf(record.get("LTRTBB")));
            st.setBigDecimal(10, new BigDecimal(String.valueOf(record.get("NPROBB"))));
            st.execute();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            StatementFactory.close(st);
        }
    }
	
	/**
	 * The UPDATE has no WHERE, so NUFOII is set on every row. Errors are rethrown as
	 * RuntimeException so that prepare can cancel before any record is stamped.
	 */
	private void updateCGI15I0F(BigDecimal numfo) {
        PreparedStatement st = null;
        try {
            String sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGI15I0F")).append(" set NUFOII = ").append(numfo).toString();
            st = StatementFactory.newPreparedStatement(sql);
            st.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            StatementFactory.close(st);
        }
    }

	@Override
	protected boolean doInsertion(boolean allOk, OutputStream fos) {
		// && short-circuits, so a false allOk or a failed A write means B and Z are not written;
		// likewise a failed B stops Z.
		allOk = allOk && insertTypeA(fos);
		allOk = allOk && insertTypeB(fos);
		allOk = allOk && insertTypeZ(fos);
		return allOk;
	}
	
}
