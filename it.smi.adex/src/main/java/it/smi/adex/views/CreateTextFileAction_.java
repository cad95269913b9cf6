/*
 * Exports three database tables into one fixed-width US-ASCII text file and opens it with the
 * system program for .txt files. run() takes the operation flags checked in a CreateTxtDialog,
 * then writes the rows of the A table, then B, then Z, into a temporary file. Each table's
 * columns, widths and Java types come from one enum implementing TableField. insertType() turns
 * each row into a 1898-character record plus CRLF. The flags stored in selection replace any
 * column whose name matches a key. A failure in one table stops the tables after it, and the file
 * is then not opened.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class CreateTextFileAction_ extends Action {
	
	/**
	 * Column layout of the A records, in file order; the widths add up to 1 + 14 + 5 + 2 + 16 +
	 * 483 + 4 + 4 + 100 + 1068 + 200 + 1 = 1898, leaving two bytes for CRLF in the 1900-byte
	 * record.
	 */
	enum AType implements TableField {
		TIREAA( 1, String.class ),
		FI01AA( 14, String.class ),
		CDFOAA( 5, String.class ),
		TPFOAA( 2, BigDecimal.class ),
		CDFIAA( 16, String.class ),
		FI02AA( 483, String.class ),
		FI03AA( 4, BigDecimal.class ),
		FI04AA( 4, BigDecimal.class ),
		UTENAA( 100, String.class ),
		FI05AA( 1068, String.class ),
		SPSTAA( 200, String.class ),
		FI06AA( 1, String.class );
		
		private final int length;
		private final Class<?> type;
		private AType( int length, Class<?> type ) {
			this.length = length;
			this.type = type;
		}
		
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
	}
	
	
	/**
	 * Column layout of the Z records; the widths add up to 1 + 14 + 9 + 9 + 1864 + 1 = 1898, the
	 * same record length as AType and BType.
	 */
	enum ZType implements TableField {
		TIREZZ( 1, String.class ),
		FI01ZZ( 14, String.class ),
		NRRBZZ( 9, BigDecimal.class ),
		FI02ZZ( 9, String.class ),
		FI03ZZ( 1864, String.class ),
		FI04ZZ( 1, String.class );
		
		private final int length;
		private final Class<?> type;
		private ZType( int length, Class<?> type ) {
			this.length = length;
			this.type = type;
		}
		
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
	}
	
	/**
	 * Column layout of the B records, in the order they are written; the constant names must match
	 * the result-set column names exactly, and the 70 widths also add up to 1898.
	 */
	enum BType implements TableField {
		TIREBB( 1, String.class ),
		CDFIBB( 16, String.class ),
		PRMOBB( 8, BigDecimal.class ),
		SPUTBB( 3, String.class ),
		FI01BB( 25, String.class ),
		SPU2BB( 20, String.class ),
		PRSWBB( 16, String.class ),
		DIINBB( 1, String.class ),
		PRT1BB( 17, BigDecimal.class ),
		PRT2BB( 6, BigDecimal.class ),
		COGNBB( 24, String.class ),
		NOMEBB( 20, String.class ),
		DENOBB( 60, String.class ),
		PIVABB( 11, String.class ),
		COMNBB( 40, String.class ),
		PRONBB( 2, String.class ),
		DTNABB( 8, Date.class ),
		SESSBB( 1, String.class ),
		CDFRBB( 16, String.class ),
		CDFDBB( 11, String.class ),
		CDCRBB( 2, BigDecimal.class ),
		COGRBB( 24, String.class ),
		NOMRBB( 20, String.class ),
		SESRBB( 1, String.class ),
		DTNRBB( 8, Date.class ),
		CONRBB( 40, String.class ),
		PRNRBB( 2, String.class ),
		TELRBB( 12, String.class ),
		EMAIBB( 100, String.class ),
		CACQBB( 1, String.class ),
		CIMPBB( 1, String.class ),
		ANNRBB( 4, BigDecimal.class ),
		IM01BB( 16, BigDecimal.class ),
		IMFIBB( 16, BigDecimal.class ),
		DTINBB( 8, Date.class ),
		DTFIBB( 8, Date.class ),
		DSARBB( 100, String.class ),
		NONPBB( 16, String.class ),
		AAESBB( 4, BigDecimal.class ),
		FLDOBB( 1, String.class ),
		CDCFBB( 16, String.class ),
		PIVFBB( 11, String.class ),
		CODFBB( 24, String.class ),
		NOMFBB( 20, String.class ),
		DENFBB( 60, String.class ),
		SESFBB( 1, String.class ),
		FIRMBB( 1, String.class ),
		PLAFBB( 1, BigDecimal.class ),
		
		CADIBB( 1, String.class ),
		ESPOBB( 1, String.class ),
		CEINBB( 1, String.class ),
		CESMBB( 1, String.class ),
		OPASBB( 1, String.class ),
		OPSTBB( 1, String.class ),
		
		FI02BB( 30, String.class ),
		FI03BB( 30, String.class ),
		INTEBB( 16, String.class ),
		DTIMBB( 8, Date.class ),
		FIRIBB( 1, String.class ),
		FI04BB( 3, String.class ),
		FI05BB( 925, String.class ),
		SRSTBB( 20, String.class ),
		FI06BB( 7, String.class ),
		FI07BB( 3, String.class ),
		FI08BB( 5, String.class ),
		FI09BB( 1, String.class ),
		FI10BB( 1, String.class ),
		FI11BB( 1, String.class ),
		FI12BB( 1, String.class ),
		FI13BB( 1, String.class ),
		FI14BB( 1, String.class ),
		FI15BB( 13, String.class ),
		FI16BB( 1, String.class );
		
		private final int length;
		private final Class<?> type;
		private BType( int length, Class<?> type ) {
			this.length = length;
			this.type = type;
		}
		
		public int getLength() { return length; }
		public Class<?> getType() { return type; }
	}
	
	
	
	static final String ASCII = "US-ASCII"; //$NON-NLS-1$
	@SuppressWarnings( "unused" )
	static final String ISO = "ISO-8859-1"; //$NON-NLS-1$
	@SuppressWarnings( "unused" )
	static final String UTF = "UTF-8"; //$NON-NLS-1$
	
	/**
	 * These formats are shared by every run and are not thread-safe; they are used only from the
	 * UI thread inside insertType.
	 */
	static final SimpleDateFormat isoDateFormat = new SimpleDateFormat( "yyyyMMdd" ); //$NON-NLS-1$
	static final SimpleDateFormat itaDateFormat = new SimpleDateFormat( "ddMMyyyy" ); //$NON-NLS-1$
	
	/**
	 * The operations checked in the dialog, keyed by their BType column names; written as 1 or 0
	 * in place of those columns.
	 */
	private HashMap<String,Boolean> selection = new HashMap<>();
	{
		// The instance initializer gives the action its id, toolbar icon and tooltip before any
		// constructor body runs.
		setId( "createTextFile" ); //$NON-NLS-1$
		setImageDescriptor( Images.getDescriptor( "icons/table.png" ) ); //$NON-NLS-1$
		setToolTipText( "Crea file di testo" ); //$NON-NLS-1$
	}
	
	public void run() {
		
		CreateTxtDialog txtDialog = new CreateTxtDialog( Display.getCurrent().getActiveShell() );
		int ok = txtDialog.open();
		
		// Cancelling the dialog writes nothing and keeps the previous selection.
		if( ok == Window.OK ) {
			selection = txtDialog.getSelection();
			boolean allOk = true;
			File tempOut = null;
			FileOutputStream fos = null;
			try {
				tempOut = File.createTempFile( "lettere_2015_", ".txt" );
				fos = new FileOutputStream( tempOut );
			} catch( IOException e ) {
				e.printStackTrace();
			}
			
			// The && short-circuits, so after a table fails the later tables are not written; the
			// file order A, B, Z is fixed here.
			allOk = allOk && insertTypeA( fos );
			allOk = allOk && insertTypeB( fos );
			allOk = allOk && insertTypeZ( fos );
			
			// The stream is closed before launching so the viewer sees the complete file.
			if( fos != null ) {
				try {
					fos.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
			
			if( allOk ) {
				Program.launch( tempOut.getAbsolutePath() );
			}
			
		}
	}
	
	private boolean insertTypeZ( OutputStream os ) {
		String sql = String.format( "select * from %1$s", SqlLibrary.getInstance().getFileLibraryName( "CGI15Z0F" ) );
		return insertType( sql, ZType.class, os );
	}
	
	private boolean insertTypeA( OutputStream os ) {
		String sql = String.format( "select * from %1$s", SqlLibrary.getInstance().getFileLibraryName( "CGI15A0F" ) );
		return insertType( sql, AType.class, os );
	}
	
	private boolean insertTypeB( OutputStream os ) {
		String sql = String.format( "select * from %1$s", SqlLibrary.getInstance().getFileLibraryName( "CGI15B0F" ) );
		return insertType( sql, BType.class, os );
	}
	
	/**
	 * Writes every row of the query as a fixed-width record of 1900 bytes.
	 */
	@SuppressWarnings( "unchecked" )
	private <E extends Enum<E> & TableField> boolean insertType( String sql, Class<E> clazzType, OutputStream os ) {
		// The try-with-resources closes the statement on every path; a missing table or column
		// ends in the catch below.
		try( PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement( sql ); ) {
			ResultSet rs = ps.executeQuery();
			
			// getEnumConstants returns constants in ordinal order, so positions[i] belongs to the
			// constant with ordinal i, which the row loop relies on.
			E[] allValues = clazzType.getEnumConstants();
			int[] positions = new int[allValues.length];
			
			int i = 0;
			for( E field : allValues ) {
				// findColumn throws SQLException if the table lacks a column with the enum
				// constant's name, so the whole table is rejected before any row is written.
				positions[i++] = rs.findColumn( field.toString() );
			}
			// US-ASCII encodes one byte per char, replacing unmappable characters with '?', so the
			// byte count equals the character count checked below.
			Charset encoding = Charset.forName( ASCII );
			
			while( rs.next() ) {
				StringBuilder sb = new StringBuilder();
				for( E field : allValues ) {
					Object obj = rs.getObject( positions[field.ordinal()] );
					// A selected flag overrides the database value of a column with that name,
					// written as the one-character string "1" or "0".
					if( selection.containsKey( field.toString() ) ) {
						obj = selection.get( field.toString() ) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Strings are trimmed and padded on the right to the column width; a longer
					// value is not cut, so the record grows past 1900 and the assertion below
					// fails.
					if( field.getType() == String.class ) {
						String str = obj.toString().trim();
						sb.append( str );
						for( int k = 0; k < field.getLength() - str.length(); k++ ) {
							sb.append( ' ' );
						}
					} else if( field.getType() == BigDecimal.class ) {
						String str = null;
						if( obj instanceof Number ) {
							str = ( (BigDecimal)obj ).toString(); 
						} else if( obj instanceof String ) {
							str = new BigDecimal( (String)obj ).toString();
						} else {
							throw new IllegalArgumentException();
						}
						for( int k = 0; k < field.getLength() - str.length(); k++ ) {
							sb.append( ' ' );
						}
						sb.append( str );
					} else if( field.getType() == Date.class ) {
						if( obj instanceof Number || obj instanceof String ) {
							String str = obj.toString();
							// A yyyyMMdd value such as 20150131 becomes 31012015; the value 0
							// becomes empty and is then padded to 8 spaces. An unparsable string
							// throws ParseException, caught below.
							str = "0".equals( str ) ? "" : itaDateFormat.format( isoDateFormat.parse( str ) ); //$NON-NLS-1$ //$NON-NLS-2$
							sb.append( str );
							for( int k = 0; k < field.getLength() - str.length(); k++ ) {
								sb.append( ' ' );
							}
						} else {
							throw new IllegalArgumentException();
						}
					} else {
						
						throw new IllegalArgumentException();
					}
				}
				sb.append( "\r\n" );
				System.out.println( sb.toString() );
				byte[] bytes = sb.toString().getBytes( encoding );
				// Assert.isTrue throws if any column overflowed its width; the exception is caught
				// below like any other failure.
				Assert.isTrue( bytes.length == 1900 );
				
				os.write( bytes );
			}
			return true;
		} catch( Throwable t ) {
			t.printStackTrace();
			MessageDialog.openError( Display.getCurrent().getActiveShell(), "Crea file di testo", t.toString() ); //$NON-NLS-1$
			return false;
		}
	}
	
	/**
	 * Gives insertType a column's fixed width and the Java type that selects how its value is
	 * formatted and aligned.
	 */
	interface TableField {
		int getLength();
		Class<?> getType();
	}
	
	
	
}
