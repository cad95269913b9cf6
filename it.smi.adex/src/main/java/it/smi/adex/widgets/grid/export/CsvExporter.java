/*
 * Writes grid records to a delimited text file and keeps its separator and encoding choices in
 * preferences. readWriteData with reading set must run before init and createOptions, because both
 * use the encoding, separator and tab flag it loads. Writing back takes those values from the
 * option widgets. init opens the output stream, writeFirstRow emits the header line, writeRecord
 * writes one line per record, and end closes the stream. Every field passes through mangleCsvText,
 * which quotes according to the separator in force.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.Preferences;

public class CsvExporter implements Exporter {

	private static final String CSV_SEPARATOR = "csvSeparator";
	private static final String CSV_USE_TAB = "csvUseTab";
	private static final String CSV_ENCODING = "csvEncoding";

	private ColumnExportData[] colDatas;
	private SimpleDateFormat csvDateFormat;
	private DecimalFormatSymbols csvFormatSymbols;
	private GridWrapper grid;
	private int[] columnIndices;
	private BufferedWriter writer;

	private String csvEncoding;

	private char csvSeparator;

	public boolean csvUseTab;
	private Button btnCsvTab;
	private Button btnCsvChar;
	private Text txtCsvSeparator;
	private Label lblCodificaCaratteri;
	private Combo cboEncoding;

	/**
	 * Sorted in the constructor with the same case-insensitive order that the binary search in
	 * readWriteData relies on.
	 */
	private final String[] csvEncodings = Charset.availableCharsets().keySet()
			.toArray(new String[0]);
	/**
	 * The separator actually written: a tab when the tab option is on, otherwise csvSeparator.
	 * csvSeparator keeps the last chosen character even while tabs are in use.
	 */
	private char tempSeparator;

	public CsvExporter() {
		Arrays.sort(csvEncodings, String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public void init(String xlsFile, ColumnExportData[] colDatas,
			int[] columnIndices, Locale locale, GridWrapper grid)
					throws Exception {
		this.colDatas = colDatas;
		this.columnIndices = columnIndices;
		this.grid = grid;
		// csvEncoding must already hold a charset name loaded by readWriteData, since
		// OutputStreamWriter rejects a null name.
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
				xlsFile), csvEncoding));
		csvFormatSymbols = new DecimalFormatSymbols(locale);
		csvDateFormat = (SimpleDateFormat) java.text.DateFormat
				.getDateInstance(java.text.DateFormat.SHORT, locale);
	}

	@Override
	public org.eclipse.swt.widgets.Composite createOptions(
			org.eclipse.swt.widgets.Composite parent, FormToolkit formToolkit) {

		Composite grpCsvOptions = formToolkit.createComposite(parent);
		GridLayout gl_grpCsvOptions = new GridLayout(3, false);
		gl_grpCsvOptions.marginHeight = 0;
		gl_grpCsvOptions.marginWidth = 0;

		grpCsvOptions.setLayout(gl_grpCsvOptions);

		Label lblSeparatore = formToolkit.createLabel(grpCsvOptions,
				Messages.carattereseparatore);
		// The label spans the two rows that hold the tab radio and the character radio with its
		// text box, in a three-column layout.
		lblSeparatore.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 2));

		btnCsvTab = formToolkit.createButton(grpCsvOptions,
				Messages.tabulazione, SWT.RADIO);
		btnCsvTab.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 2, 1));

		btnCsvChar = formToolkit
				.createButton(grpCsvOptions, Messages.carattere, SWT.RADIO);

		txtCsvSeparator = formToolkit.createText(grpCsvOptions, ",", SWT.BORDER
				| SWT.CENTER);
		txtCsvSeparator.setTextLimit(1);
		GridData gd_txtCsvSeparator = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_txtCsvSeparator.widthHint = 30;
		txtCsvSeparator.setLayoutData(gd_txtCsvSeparator);

		lblCodificaCaratteri = formToolkit.createLabel(grpCsvOptions,
				Messages.codifica);
		lblCodificaCaratteri.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, false, false, 1, 1));

		cboEncoding = new Combo(grpCsvOptions, SWT.READ_ONLY);
		cboEncoding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 2, 1));
		cboEncoding.setItems(csvEncodings);
		cboEncoding.select(Arrays.asList(csvEncodings).indexOf(csvEncoding));

		btnCsvChar.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				txtCsvSeparator.setEnabled(btnCsvChar.getSelection());
			}
		});

		// Widget states come from the loaded preferences, and the text box is enabled only while a
		// custom character is selected.
		btnCsvTab.setSelection(csvUseTab);
		btnCsvChar.setSelection(!csvUseTab);
		txtCsvSeparator.setText(csvSeparator + "");
		txtCsvSeparator.setEnabled(btnCsvChar.getSelection());
		return grpCsvOptions;
	}

	@Override
	public void end() throws Exception {
		if (writer != null)
			writer.close();
	}

	/**
	 * Trims the text and collapses each whitespace run, line breaks and tabs included, to one
	 * space. Quoting starts only when the separator or a double quote appears, and each inner
	 * quote is doubled. With a comma separator, a,"b" becomes "a,""b""": the builder opens with a
	 * quote, copies the pieces between special characters and closes with a quote. Text with
	 * neither character is returned unchanged.
	 */
	private String mangleCsvText(String text) {
		text = text.trim().replaceAll("\\s+", " ");
		StringBuilder sb = null;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == tempSeparator || c == '\"') {
				if (sb == null)
					sb = new StringBuilder("\"");
				sb.append(text.substring(start, i));
				if (c != '\"') {
					sb.append(c);
				} else {
					sb.append("\"\"");
				}
				start = i + 1;
			}
		}
		return sb == null ? text : sb.append(text.substring(start)).append('\"').toString();
	}

	@Override
	public void writeFirstRow() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (ColumnExportData ced : colDatas) {
			if (ced.gridColumnGroup != null) {
				sb.append(mangleCsvText(ced.gridColumnGroup.getText()+" - "+ced.text)).append(tempSeparator);
			} 
			else {
				sb.append(mangleCsvText(ced.text)).append(tempSeparator);
			}
		}
		// Drops the trailing separator after the last column; an empty column list leaves just the
		// line break.
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		sb.append("\r\n");
		writer.write(sb.toString());
	}

	@Override
	public void writeRecord(SimpleRecord record, int globalCount) throws Exception {
		Metadata metadata = grid.getProvider().getMetadata();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colDatas.length; i++) {

			ColumnExportData ced = colDatas[i];

			String textToWrite = "";
			boolean reperitoValore = false;

			/* copio le label (come scritte nella grid) se richiesto (ced.pureData=false), altrimenti il valore raw*/
			if(!ced.pureData) {
				// Finds the grid item whose data is this very record instance and copies its
				// displayed text from the grid column at columnIndices[i]. Any exception is
				// printed, and the raw value is used instead.
				try {
					for (int j = 0; j < grid.getViewer().getGrid().getItems().length; j++) {
						final GridItem gi = grid.getViewer().getGrid().getItems()[j];
						if (( (SimpleRecord) gi.getData()) == record){
							textToWrite = gi.getText(columnIndices[i]);
							reperitoValore = true;
							break;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Raw values are used for pure-data columns and for records not found among the grid
			// items; a null value stays an empty string.
			if(!reperitoValore) {
				String fullFieldName = ced.column;
				ColumnMetadata field = metadata.getMetadata(fullFieldName);
				Class<?> fieldType = field.getDataClass(); 
				Object fieldValue = record.get(fullFieldName);
				if (fieldValue != null) {
					if (fieldType == BigDecimal.class) {
						// Written without grouping and with the locale's decimal separator. For
						// example, 1234.50 under a comma-decimal locale gives 1234,50, which
						// mangleCsvText then quotes if the separator is also a comma.
						textToWrite = ((BigDecimal) fieldValue).toPlainString();
						if (csvFormatSymbols.getDecimalSeparator() != '.')
							textToWrite = textToWrite.replace('.',
									csvFormatSymbols.getDecimalSeparator());
					} else if (fieldType == String.class) {
						textToWrite = fieldValue.toString();
					} else if (fieldType == Date.class) {
						// Dates use the locale's short date pattern set in init.
						textToWrite = csvDateFormat.format((Date) fieldValue);
					} else {
						textToWrite = fieldValue.toString();
					}
				}
			}
			sb.append(mangleCsvText(textToWrite))
			.append(tempSeparator);
		}
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		sb.append("\r\n");
		writer.write(sb.toString());
	}

	@Override
	public void readWriteData(Preferences parentNode, boolean reading) {
		Preferences prefs = parentNode.node("csv");
		if (reading) {
			String csvEncoding;
			// The default charset is windows-1252 on Windows and utf-8 elsewhere. A stored name
			// missing from the sorted list is replaced by the entry at its insertion point, the
			// one that would follow it.
			int enc = Arrays.binarySearch(csvEncodings,
					prefs.get(CSV_ENCODING, "win32".equals(Platform.getOS()) ? "windows-1252"
							: "utf-8"), String.CASE_INSENSITIVE_ORDER);
			if (enc < 0)
				enc = -(enc) - 1;
			csvEncoding = csvEncodings[enc];
			this.csvEncoding = csvEncoding;
			csvUseTab = prefs.getBoolean(CSV_USE_TAB, true);
			csvSeparator = prefs.get(CSV_SEPARATOR, ",").charAt(0);
			tempSeparator = csvUseTab ? '\t' : csvSeparator;
		} else {
			final char sep;
			// With tabs chosen, csvSeparator is left as it was so the custom character is
			// remembered; an empty text box falls back to a comma.
			if (btnCsvTab.getSelection())
				sep = '\t';
			else {
				final String s = txtCsvSeparator.getText();
				sep = s.isEmpty() ? ',' : s.charAt(0);
				csvSeparator = sep;
			}
			tempSeparator = sep;
			csvUseTab = btnCsvTab.getSelection();
			// The combo items are csvEncodings in the same order, so the selection index maps
			// directly onto the array.
			csvEncoding = csvEncodings[cboEncoding.getSelectionIndex()];

			prefs.put(CSV_ENCODING, csvEncoding);
			prefs.putBoolean(CSV_USE_TAB, csvUseTab);
			prefs.put(CSV_SEPARATOR, csvSeparator + "");
		}
	}

}
