/*
 * Lets the user pick another data library on the same IBM i system and copy its files into the
 * current data library, replacing what is there. The constructor opens an AS400 connection with
 * the given credentials and reads the destination's values. createDialogArea builds the labels and
 * the table, then loadValues scans for candidate libraries on a worker thread and fills the table
 * back on the UI thread. OK or a double-click runs checkData, then confirm, then okPressed, which
 * runs one copy or clear command per file in a progress dialog. close disconnects the connection
 * and disposes the bold font.
 */
package it.smi.adex.views;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JDBCDriver;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.ObjectLockListEntry;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.adex.utils.ActionData;
import it.smi.adex.utils.CheckListProgressMonitorDialog;
import it.smi.adex.utils.ICheckListProgressMonitor;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.connection.iseries.connection.SystemIConnection;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class ImportDataFromAnotherSystemEnvironmentParameterDialog extends TrayDialog{

	private Table listaDAT;
	private Label from;
	private Label to;
	private Label libDat;
	private Label versJG;
	private Label versFS;
	private Label versioneGal;
	private Label versioneFis;
	private Label libreria;
	private Label partitaiva;
	private Label dataricezione;
	private Label datafattura;

	/**
	 * Destination values read by the constructor. If a step there throws, the values after it keep
	 * these defaults: an empty string, or null for the two dates.
	 */
	private String LIBDATI = "";
	private String VERSJG = "";
	private String VERSFS = "";
	private String PIVA = "";
	private BigDecimal DATARICEZIONE;
	private BigDecimal DATAFATTURA;
	/**
	 * Created when the class loads, from the workbench display, so the workbench must already be
	 * running. Nothing in this class disposes it.
	 */
	private static final Cursor WAIT_CURSOR = new Cursor(PlatformUI.getWorkbench().getDisplay(), SWT.CURSOR_WAIT);
	private Cursor normalCursor;
	/**
	 * Opened in the constructor and disconnected in close. It is shared by the loadValues thread,
	 * getDataLibraryVersion, the lock check in checkData and the CommandCall in okPressed.
	 */
	private AS400 connection = null;

	private static final String DTAARA = "DTAARA";
	/**
	 * One entry per scanned library, keyed 0, 1, 2… in scan order. The worker thread in loadValues
	 * writes it, and setValuesToWidgets reads it on the UI thread only after the scan has ended.
	 */
	private final HashMap<Integer, HashMap<COLUMNS, String>> resultset = new HashMap<>();

	private org.eclipse.swt.graphics.Font bold;
	/**
	 * Credentials passed in by the caller; only the constructor reads them, to open the
	 * connection.
	 */
	private final InstallerInterface.SystemCredential qpgmr;

	private static final Logger LOG = Logger.getLogger(ImportDataFromAnotherSystemEnvironmentParameterDialog.class);
	private Shell shell;
	
	/**
	 * index is the table column position that setText and getText use. Declaration order matches
	 * index, so the column loop in createDialogArea creates the columns in index order.
	 */
	private enum COLUMNS {
		LIBDATI(0, "Libreria dati"),
		DESC(1, "Descrizione"),
		PIVA(2, Messages.partitaiva),
		VERSGAL(3, "Versione Galileo"),
		VERSFIS(4, "Versione Fiscality");


		private final Integer index;
		private final String label;

		COLUMNS(Integer index, String label) {
			this.index = index;
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public Integer getIndex() {
			return index;
		}
	}

	/**
	 * @wbp.parser.constructor
	 */
	public ImportDataFromAnotherSystemEnvironmentParameterDialog(final Shell parentShell, final InstallerInterface.SystemCredential systemCredential) {
		// Each read may throw, and the first failure skips the reads after it. The failure is
		// logged and shown, but the dialog is still built with whatever was read so far.
		super(parentShell);
		this.qpgmr = systemCredential;
		try {
			this.connection = getConnection(this.qpgmr.getSystem(), this.qpgmr.getUser(), this.qpgmr.getPassword());
			LIBDATI = SettingsUtils.getLibreriaCorrente();
			VERSJG = AbstractInstaller.getSmiVersion().name().toString();
			// VERSFS is trimmed because checkData and setIcons compare it with trimmed table text.
			VERSFS = getDataLibraryVersion(LIBDATI, connection).trim();
			PIVA = getVatNumber(LIBDATI);
			DATARICEZIONE = DB.getLastReceivedInvoiceDate(LIBDATI);
			DATAFATTURA = DB.getLastSentInvoiceDate(LIBDATI);
		} catch (final Exception e) {
			LOG.error("Errore in lettura parametri ambiente", e);
			MessageDialog.openError(parentShell, Messages.importadatidaaltroambiente,
					"Errore in lettura parametri ambiente.\n" + e.getMessage());
		}
	}

	/**
	 * Opens a JDBC connection and closes it at once, so wrong credentials or an unreachable host
	 * fail here with SQLException rather than during the scan. "prompt" false stops a sign-on
	 * prompt from appearing. Only the AS400 object is kept and returned.
	 */
	private AS400 getConnection(final String system, final String userName, final String password) throws SQLException {
		final AS400 as400 = new AS400(system, userName, password);
		final AS400JDBCDriver driver = new AS400JDBCDriver();
		final Properties prop = new Properties();
		prop.setProperty("extended metadata", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		prop.setProperty("prompt", "false");
		driver.connect(as400, prop, null).close();

		return as400;
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed size, because isResizable returns false.
		return new Point(1200, 430);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		this.shell = getShell();
		// Saved so that loadValues can restore the cursor once the wait cursor is no longer
		// needed.
		this.normalCursor = this.shell.getCursor();
		this.shell.setText(Messages.importadatidaaltroambiente);
		this.shell.setImage(Images.get("icons/import_arrow.png"));

		final Composite tablecomp = (Composite) super.createDialogArea(parent);
		// Four grid columns. The "from" and "to" headers each span two, with the table on the left
		// half below them and the info composite on the right half.
		tablecomp.setLayout(new GridLayout(4, false));
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.horizontalSpan = 4;
		tablecomp.setLayoutData(gd);

		this.from = new Label(tablecomp, SWT.NONE);
		org.eclipse.swt.graphics.Font font = this.from.getFont();
		FontData fd = new FontData();
		fd.setStyle(SWT.BOLD);
		final FontData fontData = font.getFontData()[0];
		fd.setHeight(fontData.getHeight());
		fd.setName(fontData.getName());
		// Same name and height as the label's first FontData, with bold style. It is disposed in
		// close.
		this.bold = new org.eclipse.swt.graphics.Font(font.getDevice(), fd);
		this.from.setText("Provenienza:");
		this.from.setFont(this.bold);
		final GridData data1 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		data1.widthHint = 200;
		data1.horizontalSpan = 2;
		this.from.setLayoutData(data1);

		this.to = new Label(tablecomp, SWT.NONE);
		this.to.setText("Destinazione:");
		this.to.setFont(this.bold);
		final GridData data2 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		data2.widthHint = 200;
		data2.horizontalSpan = 2;
		this.to.setLayoutData(data2);

		this.listaDAT = new Table(tablecomp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		this.listaDAT.setLinesVisible(true);
		this.listaDAT.setHeaderVisible(true);
		final GridData data = new GridData(SWT.LEFT, SWT.TOP, true, true);
		data.heightHint = 250;
		data.widthHint = 730;
		data.horizontalSpan = 2;
		this.listaDAT.setLayoutData(data);
		for (final COLUMNS element : COLUMNS.values()) {
			final TableColumn column = new TableColumn(this.listaDAT, 4);
			column.setText(element.getLabel());
			switch (element) {
			case DESC:
				column.setWidth(300);
				break;
			default:
				column.setWidth(110);
				break;
			}
		}

		// Shows the destination values read by the constructor as label/value pairs in two
		// columns.
		final Composite infocomp = new Composite(tablecomp, SWT.NONE);
		infocomp.setLayout(new GridLayout(2, false));
		gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		gd.verticalAlignment = SWT.TOP;
		infocomp.setLayoutData(gd);

		this.libDat = new Label(infocomp, SWT.NONE);
		this.libDat.setText("Libreria dati:");
		final GridData dataL = new GridData(SWT.CENTER, SWT.TOP, false, false);
		dataL.widthHint = 200;
		dataL.horizontalSpan = 1;
		this.libDat.setLayoutData(dataL);
		this.libreria = new Label(infocomp, SWT.NONE);
		this.libreria.setText(LIBDATI);
		this.libreria.setLayoutData(dataL);

		final Label lblPIVA = new Label(infocomp, SWT.NONE);
		lblPIVA.setText(Messages.partitaiva + ":");
		lblPIVA.setLayoutData(dataL);
		this.partitaiva = new Label(infocomp, SWT.NONE);
		this.partitaiva.setText(PIVA);
		this.partitaiva.setLayoutData(dataL);

		this.versJG = new Label(infocomp, SWT.NONE);
		this.versJG.setText("Versione Galileo:");
		this.versJG.setLayoutData(dataL);
		this.versioneGal = new Label(infocomp, SWT.NONE);
		this.versioneGal.setText(VERSJG);
		this.versioneGal.setLayoutData(dataL);

		this.versFS = new Label(infocomp, SWT.NONE);
		this.versFS.setText("Versione Fiscality:");
		this.versFS.setLayoutData(dataL);
		this.versioneFis = new Label(infocomp, SWT.NONE);
		this.versioneFis.setText(VERSFS);
		this.versioneFis.setLayoutData(dataL);

		final Label lblRICE = new Label(infocomp, SWT.NONE);
		lblRICE.setText("Ultima data ricezione fattura:");
		lblRICE.setLayoutData(dataL);
		this.dataricezione = new Label(infocomp, SWT.NONE);
		this.dataricezione.setText(dateToUI(DATARICEZIONE));
		this.dataricezione.setLayoutData(dataL);

		final Label lblFATT = new Label(infocomp, SWT.NONE);
		lblFATT.setText("Ultima data fattura inviata:");
		lblFATT.setLayoutData(dataL);
		this.datafattura = new Label(infocomp, SWT.NONE);
		this.datafattura.setText(dateToUI(DATAFATTURA));
		this.datafattura.setLayoutData(dataL);

		// loadValues returns at once, so the table is still empty when this method returns; rows
		// arrive later from the worker thread.
		setListeners();
		loadValues();

		return tablecomp;
	}

	private String dateToUI(final BigDecimal data) {
		// Null or zero shows " - ". Any other value is formatted by UIUtils.
		return (data == null || data.intValue() == 0) ? " - " : UIUtils.fromBDToString(data);
	}

	private void setListeners() {
		this.listaDAT.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(final MouseEvent e) {}

			@Override
			public void mouseDown(final MouseEvent e) {}

			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				// Routed through buttonPressed, so a double-click passes the same checks and
				// confirmation as the OK button.
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
	}

	private void loadValues() {
		// Runs on the UI thread before the worker starts. Every later widget access goes through
		// syncExec, because SWT widgets may be touched only on the UI thread.
		this.listaDAT.removeAll();
		new Thread(() -> {
			this.resultset.clear();

			try {
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> this.shell.setCursor(WAIT_CURSOR));

				// Lists every library that holds a *DTAARA object named DSART55DAT. getObjects(-1,
				// 0) fetches all entries starting from the first.
				final ObjectList libFiles = new ObjectList(this.connection, "*ALL", "DSART55DAT", "*DTAARA");
				final ObjectDescription[] filterLib = libFiles.getObjects(-1, 0);
				libFiles.close();
				for (final ObjectDescription objLib : filterLib) {
					final HashMap<COLUMNS, String> row = new HashMap<>();
					final String nameLib = objLib.getLibrary();
					// Skips names shorter than four characters, the destination library itself and
					// names not ending in "DAT". The length check keeps the later substring(3) in
					// SMIV.getCorrispondingVersionByLib within range.
					if (nameLib.length() < 4 || nameLib.trim().equals(LIBDATI) || !nameLib.trim().endsWith("DAT")) {
						continue;
					}
					row.put(COLUMNS.VERSGAL, getSmiVersionByLib(nameLib));
					row.put(COLUMNS.VERSFIS, getDataLibraryVersion(nameLib, this.connection));
					row.put(COLUMNS.LIBDATI, nameLib);
					row.put(COLUMNS.DESC, getDesc(nameLib));
					row.put(COLUMNS.PIVA, getVatNumber(nameLib));

					// Using the current size as the key numbers the rows 0, 1, 2… in scan order.
					this.resultset.put(this.resultset.size(), row);
				}
			} catch (final Exception e) {
				try {
					throw new Exception("Errore valutando la libreria dati :", e);
				} catch (final Exception e1) {
					e1.printStackTrace();
				}
				PlatformUI.getWorkbench().getDisplay().syncExec(() -> MessageDialog.openWarning(this.shell, this.shell.getText(),
						"Errore valutando la libreria dati :\n" + e.getMessage()));
			}

			// Runs after success or failure: it fills the table and restores the cursor saved in
			// createDialogArea.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				setValuesToWidgets();
				this.shell.setCursor(this.normalCursor);
			});
		}).start();
	}

	/**
	 * Maps the library to an SMIV constant and asks AbstractInstaller for the version of that
	 * constant's object library, or of the name itself if nothing matches. For example, "ABC60DAT"
	 * gives V60 and queries SMI60OBJ. On an exception it falls back to the constant's name, or ""
	 * when nothing matches.
	 */
	private String getSmiVersionByLib(final String nameLib) {

		try {
			final String lib = SMIV.getCorrispondingVersionByLib(nameLib).map(SMIV::getVersionObjectLib).orElse(nameLib);
			return AbstractInstaller.getSmiVersion(lib).name().toString();
		} catch (final Exception e) {
			return SMIV.getCorrispondingVersionByLib(nameLib).map(Object::toString).orElse("");
		}
	}

	/**
	 * Version rule: "0.0.0" by default and "1.0.0" when the FTPSET55F file exists. When the
	 * DSART55DAT data area exists, its trimmed content replaces both. A read failure is rethrown,
	 * which aborts the constructor's reads or the loadValues scan.
	 */
	private String getDataLibraryVersion(final String dataLibrary, final AS400 as400) throws Exception {
		String output = "0.0.0";
		// controllo presenza master file ftp
		if (AbstractInstaller.checkObjExistence("FTPSET55F", dataLibrary, "FILE", as400)) {
			output = "1.0.0";
		}
		if (AbstractInstaller.checkObjExistence("DSART55DAT", dataLibrary, DTAARA, as400)) {

			try {
				final QSYSObjectPathName path = new QSYSObjectPathName(dataLibrary, "DSART55DAT", DTAARA);
				final CharacterDataArea dataArea = new CharacterDataArea(as400, path.getPath());
				output = dataArea.read().trim();
			} catch (final Exception e) {
				throw new Exception(e);
			}
		}
		return output;
	}

	private String getVatNumber(final String lib) {
		try {
			// Uses the default connection from ConnectionFactory, not this.connection. Any
			// exception yields "".
			return ((SystemIConnection) ConnectionFactory.getInstance().getDefaultConnection()).getVatNumbers(lib);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private String getDesc(final String libDat) {
		// Reads through StatementFactory, not this.connection, and takes the first CSTAB row whose
		// K00001 starts with '01SA01'.
		final String sql = "SELECT * FROM " + libDat + "." + "CSTAB" + " WHERE " + "K00001" + " LIKE '01SA01%'";
		String description = "";
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(sql);) {
			if (rs.next()) {
				// Keeps characters 23 to 57 of F00002. Without a matching row, or on SQLException,
				// the description stays "".
				description = rs.getString("F00002").substring(23, 58);
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}

		return description;
	}

	private void setValuesToWidgets() {
		for (final Map.Entry<Integer, HashMap<COLUMNS, String>> elementTable : this.resultset.entrySet()) {
			final HashMap<COLUMNS, String> row = elementTable.getValue();
			// Each item is inserted at index 0, so later map entries appear above earlier ones.
			// Null values are shown as "".
			final TableItem item = new TableItem(this.listaDAT, SWT.NORMAL, 0);
			for (final Map.Entry<COLUMNS, String> column : row.entrySet()) {
				item.setText(column.getKey().getIndex(), Objects.toString(column.getValue(), ""));
			}
		}
		setIcons();
	}

	private void setIcons() {
		for (final TableItem ti : this.listaDAT.getItems()) {
			final String verFis = ti.getText(COLUMNS.VERSFIS.getIndex()).trim();
			final String piva = ti.getText(COLUMNS.PIVA.getIndex()).trim();
			// A row keeps no icon only when its VERSFIS is non-empty and equal to VERSFS and its
			// VAT number matches ignoring case. The icon is only a hint; checkData repeats the
			// comparisons when OK is pressed.
			if (!verFis.isEmpty() && verFis.equals(VERSFS) && piva.trim().equalsIgnoreCase(PIVA)) {
				continue;
			} else {
				ti.setImage(0, Images.get("icons/error.png"));
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		switch (buttonId) {
		case IDialogConstants.OK_ID:
			// checkData must pass and the user must confirm. Then this class's okPressed schedules
			// the import and super.okPressed closes the dialog.
			if (checkData()) {
				if (confirm()) {
					okPressed();
					super.okPressed();
				}
			}
			break;
		case IDialogConstants.CANCEL_ID:
			super.cancelPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs its checks in order and stops at the first failure with a message. The order is: a
	 * selection exists; the version matches; the VAT number matches; both invoice dates; the
	 * source file is not locked.
	 */
	private boolean checkData() {
		final Shell activeShell = Display.getCurrent().getActiveShell();
		BigDecimal sourceRice;
		BigDecimal sourceFatt;
		if (this.listaDAT.getSelectionIndex() == -1) {
			MessageDialog.openInformation(activeShell, activeShell.getText(),
					"Selezionare almeno un elemento.");
			return false;
		}
		final TableItem selection = this.listaDAT.getSelection()[0];
		final String selectedVFis = selection.getText(COLUMNS.VERSFIS.getIndex()).trim();

		if (!selectedVFis.equalsIgnoreCase(VERSFS)) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					"La versione di Fiscality non \u00e8 compatibile.");
			return false;
		}

		if (!selection.getText(COLUMNS.PIVA.getIndex()).trim().equalsIgnoreCase(PIVA.trim())) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					"La partita IVA dell'ambiente di provenienza non corrisponde a quella di destinazione.");
			return false;
		}

		final String selectedLibDati = selection.getText(COLUMNS.LIBDATI.getIndex()).trim();
		try {
			sourceRice = DB.getLastReceivedInvoiceDate(selectedLibDati);
		} catch (final Exception e1) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					"Errore in reperimento data ricezione.\n" + e1.getMessage());
			return false;
		}
		// Null on either side counts as zero. If the destination has a date and the source has
		// none, the destination is greater, so the check fails. Equal values pass.
		if (Optional.ofNullable(DATARICEZIONE).orElse(BigDecimal.ZERO).compareTo(Optional.ofNullable(sourceRice).orElse(BigDecimal.ZERO)) > 0) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					String.format("L'ambiente di destinazione ha una data ricezione fattura pi\u00f9 recente rispetto all'ambiente di provenienza (%s).", dateToUI(sourceRice)));
			return false;
		}
		try {
			sourceFatt = DB.getLastSentInvoiceDate(selectedLibDati);
		} catch (final Exception e1) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					"Errore in reperimento data fattura inviata.\n" + e1.getMessage());
			return false;
		}
		if (Optional.ofNullable(DATAFATTURA).orElse(BigDecimal.ZERO).compareTo(Optional.ofNullable(sourceFatt).orElse(BigDecimal.ZERO)) > 0) {
			MessageDialog.openWarning(activeShell, activeShell.getText(),
					String.format("L'ambiente di destinazione ha inviato una fattura pi\u00f9 recente rispetto all'ambiente di provenienza (%s).", dateToUI(sourceFatt)));
			return false;
		}

		// A lock on FTPSET55F in the source library means some job is using it. null or an empty
		// array lets the check pass.
		final ObjectLockListEntry[] checkObjLock = AbstractInstaller.checkObjLock("FTPSET55F", selectedLibDati, "FILE", this.connection, false);
		if (checkObjLock != null && checkObjLock.length > 0) {
			// Groups the locks by user, job name and job number, so each job is listed once,
			// formatted as " -> user - job - number".
			final String listaLock = Stream.of(checkObjLock)
					.collect(Collectors.groupingBy(lock -> new ArrayList<>(Arrays.asList(lock.getJobUserName(), lock.getJobName(), lock.getJobNumber())))).keySet().stream()
					.map(key -> " -> " + key.get(0) + " - " + key.get(1) + " - " + key.get(2) + "\n")
					.reduce("", String::concat);
			MessageDialog.openWarning(activeShell, "Ambiente selezionato in uso",
					"L'ambiente selezionato risulta in uso. Rilasciare i vincoli e ripetere la richiesta. \n" + "La libreria dati: " + selectedLibDati + " risulta allocata da: \n" + listaLock);
			return false;
		}

		return true;
	}

	/**
	 * Counts the destination's received and sent invoices to show how much data will be removed. A
	 * failed count shows as 0. Returns the user's answer.
	 */
	private boolean confirm() {
		BigDecimal recieved;
		BigDecimal sent;
		try {
			recieved = DB.getCountReceivedInvoices(LIBDATI);
		} catch (final Exception e) {
			recieved = BigDecimal.ZERO;
			e.printStackTrace();
		}
		try {
			sent = DB.getCountSentInvoices(LIBDATI);
		} catch (final Exception e) {
			sent = BigDecimal.ZERO;
			e.printStackTrace();
		}
		return MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), "Attenzione",
				"Stai cercando di copiare tutti i dati di tutti i file di Fiscality dalla libreria dati: "
						+ this.listaDAT.getSelection()[0].getText(COLUMNS.LIBDATI.getIndex())
						+ ", alla libreria dati: " + LIBDATI + "."
						+ "\n Verranno eliminati tutti i dati di Fiscality presenti in " + LIBDATI
						+ "\n dove sono presenti " + recieved + " fatture ricevute e " + sent + " fatture inviate"
						+ "."

						+ "\n\n Sei sicuro di voler continuare? ");
	}

	@Override
	protected void okPressed() {
		// Read now, because super.okPressed disposes the table right after this method returns,
		// and the async block runs later.
		final String selectedLib = this.listaDAT.getSelection()[0].getText(COLUMNS.LIBDATI.getIndex());
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final CheckListProgressMonitorDialog pmd = new CheckListProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());

			try {
				pmd.setCancelable(true);
				pmd.run(true, false, monitor -> {
					LOG.info(Thread.currentThread());
					final CommandCall commandCall = new CommandCall(this.connection);
					final ICheckListProgressMonitor clMonitor = CheckListProgressMonitorDialog.getProgressMonitor(monitor);
					// Takes only the names in AbstractInstaller.fileList that end in "F"; each
					// becomes one checklist step.
					final ActionData[] list = Stream.of(AbstractInstaller.fileList)
							.filter(file -> file.endsWith("F"))
							.map(ActionData::new)
							.toArray(ActionData[]::new);
					final String title = "Importazione dati da " + selectedLib + " a " + LIBDATI;
					clMonitor.beginTask(title, list);
					LOG.info(Thread.currentThread() + "- eseguo action: " + title);
					int num = 0;
					Boolean atLeastOneError = false;
					for (final ActionData act : list) {
						clMonitor.jobStarted(act);
						final String fileName = act.toString();
						// The same file name is used in both libraries. The command chosen depends
						// on whether the source file has rows.
						final String commandToExecute = getCommandToExecute(selectedLib, fileName, LIBDATI, fileName);
						try {
							// A false result marks this file as failed with the first message from
							// the command, and the loop carries on with the next file. A failing
							// file never stops the import.
							if (commandCall.run(commandToExecute)) {
								clMonitor.jobFinished(act, null);
							} else {
								atLeastOneError = true;
								clMonitor.jobFinishedWithError(act, act.toString() + " :: " + commandCall.getMessageList()[0].toString());
							}
						} catch (final Exception e1) {
							LOG.error("Errore in esecuzione comando " + commandToExecute, e1);
							e1.printStackTrace();
							atLeastOneError = true;
							clMonitor.jobFinishedWithError(act, act.toString() + " :: " + e1.getMessage());
						}
						LOG.info("Copy file execution N.: " + ++num + " Command: " + commandToExecute + ":"
								+ AbstractInstaller.getMessageText(commandCall));
					}
					// The summary dialog is opened with syncExec, because this runnable executes
					// on the forked progress thread.
					if (atLeastOneError) {
						pmd.getShell().getDisplay().syncExec(() -> MessageDialog.openWarning(pmd.getShell(), "Importazione",
								"Importazione conclusa con errori."));
					} else {
						pmd.getShell().getDisplay().syncExec(() -> MessageDialog.openInformation(pmd.getShell(), "Importazione",
								"Importazione conclusa correttamente."));
					}
					LOG.info(Thread.currentThread() + " - R FINITO");
				});

				// When the progress shell is disposed, setForcedClose is called and the workbench
				// restarts.
				pmd.getShell().addDisposeListener(new DisposeListener() {

					@Override
					public void widgetDisposed(final DisposeEvent event) {
						SettingsUtils.setForcedClose();
						PlatformUI.getWorkbench().restart();
					}
				});
			} catch (final InvocationTargetException | InterruptedException e1) {
				e1.printStackTrace();
			}
			LOG.info(Thread.currentThread() + " - FINITO");

		});

	}

	/**
	 * If the source file has at least one row, CPYF with MBROPT(*REPLACE) overwrites the
	 * destination member. If it has none, CLRPFM empties the destination. For example, A in X with
	 * destination Y gives "CPYF FROMFILE(X/A) TOFILE(Y/A) MBROPT(*REPLACE)". On SQLException the
	 * result is "".
	 */
	private String getCommandToExecute(final String fromLib, final String fromFile, final String toLib, final String toFile) {
		final String sql = "SELECT 1 AS ONE FROM " + fromLib + "." + fromFile;
		try (Statement st = StatementFactory.newStatement();
				ResultSet rs = st.executeQuery(sql);) {
			if (rs.next()) {
				return "CPYF FROMFILE(" + fromLib + "/" + fromFile + ") TOFILE(" + toLib + "/" + toFile + ") MBROPT(*REPLACE)";
			} else {
				return "CLRPFM FILE(" + toLib + "/" + toFile + ")";
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public boolean close() {
		// The null checks cover a constructor whose connection failed and a dialog area that was
		// never created.
		if (this.connection != null) {
			this.connection.disconnectAllServices();
		}
		if (this.bold != null) {
			this.bold.dispose();
		}
		return super.close();
	}

	/**
	 * versionPrefix is matched against a library name after its first three characters, and
	 * versionObjectLib is the library used to query the version.
	 */
	public enum SMIV {
		V50("5DAT", "SMI5OBJ"),
		V60("60DAT", "SMI60OBJ"),
		V18("18DAT", "SMI18OBJ");

		private final String versionPrefix;
		private final String versionObjectLib;

		private SMIV(final String prefix, final String objLib) {
			this.versionPrefix = prefix;
			this.versionObjectLib = objLib;
		}

		public String getVersionPrefix() {
			return this.versionPrefix;
		}

		public String getVersionObjectLib() {
			return this.versionObjectLib;
		}

		public static Optional<SMIV> getCorrispondingVersionByPrefix(final String prefix) {
			return Stream.of(values())
					.filter(value -> value.getVersionPrefix().equalsIgnoreCase(prefix))
					.findFirst();
		}

		/**
		 * Compares lib.trim().substring(3) ignoring case. For example, "ABC5DAT" gives "5DAT" and
		 * so V50, while "ABCD5DAT" gives "D5DAT" and no match, an empty Optional.
		 */
		public static Optional<SMIV> getCorrispondingVersionByLib(final String lib) {
			return Stream.of(values())
					.filter(value -> value.getVersionPrefix().equalsIgnoreCase(lib.trim().substring(3)))
					.findFirst();
		}
	}
}
