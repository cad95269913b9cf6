/*
 * Dialog that asks for a range of receipt dates and then checks the received electronic invoices
 * in that range against their linked accounting registrations before they are transferred. On OK,
 * check() builds the shared static document list, runs database checks that mark documents with
 * status "N" and error codes, writes those results back to C_FTXCF00F, and then either closes with
 * OK or reports the errors. The steps have a fixed order: the list is filled by
 * checkIfDocumentsWithoutRegistration before the registration checks read it, and updateFTXCF
 * collects the outcome last. Other code reads the resulting list through the static getter.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SendDataToXCDialog extends TrayDialog {

	/**
	 * Log4j logger; check failures are logged here before the error box is shown.
	 */
	private final Logger log = Logger.getLogger(SendDataToXCDialog.class);

	/**
	 * Toolkit created with the dialog and disposed by a listener on the dialog area, so it lives
	 * exactly as long as the widgets it adapts.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	
	/**
	 * Library-qualified table names resolved once per dialog instance through SqlLibrary; every
	 * query below concatenates these, so they must be valid before any check runs.
	 */
	private final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F"); //FTXCI00F_XC	
	private final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F"); //FTXCF00F_XC
	private final String C_FTXCQ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F"); //FTXCQ00F_XC
	private final String C_CGMOV00F = SqlLibrary.getInstance().getFileLibraryName("CGMOV00F"); //CGMOV00F
	private final String C_CGLEG00F = SqlLibrary.getInstance().getFileLibraryName("CGLEG00F"); //CGLEG00F
	private final String C_CGMOV01F = SqlLibrary.getInstance().getFileLibraryName("CGMOV01F"); //CGMOV01F
	private final String C_CGPCO00F = SqlLibrary.getInstance().getFileLibraryName("CGPCO00F"); //CGPCO00F
	private final String C_SMTAB00F = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F"); //SMTAB00F
	
	/**
	 * Fixed eight-digit date pattern; dates formatted with it compare correctly as plain strings
	 * and are inserted into SQL as bare numeric literals.
	 */
	private final String PATTERN = "yyyyMMdd";

	/**
	 * Value of the previous-liquidation flag that, on the V50 version only, lets checkForSend skip
	 * the IVA flag checks.
	 */
	private final String FLAG_LIQ_PREC_V5 = "P";

	/**
	 * Event fired only on the error path of check(), after FTXCF has been updated, so listeners
	 * can refresh their views of the flagged documents.
	 */
	private final Event<Annotations.SendDataToXCDialogOkPressedEvent> event = new Event<Annotations.SendDataToXCDialogOkPressedEvent>(
			Annotations.SendDataToXCDialogOkPressed.class);

	/**
	 * Error text built up across one OK press; okPressed resets it to the heading, and check()
	 * appends one line per kind of error code.
	 */
	private String messages = "";

	private final String DIALOGUE_HEADER = "Trasferimento estremi contabili a Discovery XChange";

	/**
	 * Formatter used by getDate for both date fields.
	 */
	private SimpleDateFormat iso8DateFormat = new SimpleDateFormat(PATTERN);

	/**
	 * Receipt-date range pickers; both values must be set for check() to run any query.
	 */
	private DateChooserCombo fromDate;
	private DateChooserCombo toDate;

	/**
	 * Static list shared by every check in one run; it is replaced on each OK press and stays
	 * readable through getListOfDocumentsFromSend after the dialog closes.
	 */
	private static List<AbstractSuiteConnector.InvoiceInformations> listOfDocumentsFromSend;

	/**
	 * Creates the dialog on the given shell; the widgets are built later by createDialogArea.
	 */
	public SendDataToXCDialog(Shell parentShell) {
		super(parentShell);

		// Adds SWT.RESIZE to the default shell style so the user can enlarge the 400x200 initial
		// size.
		this.setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Builds a two-column grid of labels and date pickers, formats the dates with the connection
	 * profile's date format and locale, and fills in a default range.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Layout

		Composite container = (Composite) super.createDialogArea(parent);
		// Disposing the toolkit together with the container releases its resources when the dialog
		// closes.
		container.addDisposeListener(e -> formToolkit.dispose());

		formToolkit.adapt(container);

		// Two equal-width columns: each label sits left of its picker.
		container.setLayout(new GridLayout(2, true));

		this.getShell().setText(DIALOGUE_HEADER);

		// File Date from formatter
		DateFormatter fromDateFormatterAD = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		// Uses the same two-digit-year pivot as the rest of the UI, so a typed short year is read
		// the same way everywhere.
		fromDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

		// File Date to formatter
		DateFormatter toDateFormatterAD = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		toDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

		// fromDate
		Label labelFromDate = formToolkit.createLabel(container, "Da data ricezione: ");
		labelFromDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Anonymous subclass only to supply the calendar icon for the drop-down button.
		fromDate = new DateChooserCombo(container, SWT.BORDER | 0x8000, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		fromDate.setFormatter(fromDateFormatterAD);

		// toDate
		Label labelToDate = formToolkit.createLabel(container, "A data ricezione: ");
		labelToDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toDate = new DateChooserCombo(container, SWT.BORDER | 0x8000, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		toDate.setFormatter(toDateFormatterAD);

		// Initialize fromDate and toDate
		Calendar startDate = Calendar
				.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		Calendar endDate = Calendar
				.getInstance(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

		// In January the default range falls back to the previous year, so the first month's run
		// still covers the whole closed year.
		if (startDate.get(Calendar.MONTH) == Calendar.JANUARY) {
			startDate.add(Calendar.YEAR, -1); // Gennaio: anno precedente
		}
		// Jumps to 1 January of the chosen year; for example, in May the start becomes 1 January
		// of the current year, in January it becomes 1 January of the previous year.
		startDate.set(Calendar.DAY_OF_YEAR, 1); // Primo giorno dell'anno
		fromDate.setValue(startDate.getTime());

		// The end date defaults to the previous month; in January that rolls back to December of
		// the previous year.
		endDate.add(Calendar.MONTH, -1); // Mese precedente
		// Moves to the month's last day using its actual length, so February and 30-day months end
		// on the right day.
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH)); // Ultimo giorno del mese
		toDate.setValue(endDate.getTime());

		return container;
	}

	/**
	 * Replaces the default buttons with OK and Cancel labelled in Italian; OK is the default
	 * button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}

	/**
	 * Entry point of the checks; check() decides whether the dialog closes, while any exception
	 * raised inside it is logged, shown, and closes the dialog through cancelPressed.
	 */
	@Override
	protected void okPressed() {
		try {
			// A fresh list per press keeps documents from an earlier attempt out of this run.
			listOfDocumentsFromSend = new ArrayList<>();

			// Resets the accumulated message to its heading so error lines from a previous press
			// are not repeated.
			messages = "Si sono verificati i seguenti errori in fase di trasferimento estremi contabili:";

			check();
		} catch (Exception e) {
			log.error("Errori nei controlli pre-trasferimento estremi contabili a Discovery XChange, causata da " + e);
			MessageDialog.openError(this.getShell(), this.getShell().getText(),
					"Si è verificato un errore durante il trasferimento estremi contabili a Discovery XChange.\n" + e.getMessage());

			// After an unexpected failure the dialog closes with Cancel rather than staying open
			// in a partial state.
			cancelPressed();
		}
	}

	/**
	 * Validates the date range and runs the document checks in a fixed sequence; returning early
	 * leaves the dialog open, cancelPressed closes it with Cancel, and super.okPressed closes it
	 * with OK only when no document was flagged.
	 */
	private void check() throws Exception {

		Annotations.SendDataToXCDialogOkPressedEvent okPressedEvent = null;
		String errorsCode = "";

		// With a missing date the else branch shows a message and the dialog stays open for
		// correction.
		if (fromDate.getValue() != null && toDate.getValue() != null) {
			
			String fromDateFormatted = getDate(fromDate);
			String toDateFormatted = getDate(toDate);
			
			// Both strings are eight digits, so string order equals date order: for example,
			// "20240131" compared with "20240201" is negative and the range is accepted.
			if (fromDateFormatted.compareTo(toDateFormatted) > 0) {
				MessageDialog.openError(this.getShell(), this.getShell().getText(), "Data errata.");
				return;
			} else {
		
				// Verifica che non ci siano documenti in anomalia nel periodo dichiarato

				int checkForAnomalyDocuments = checkForAnomalyDocuments(fromDateFormatted, toDateFormatted);

				// Any anomalous document in the period blocks the whole transfer and closes the
				// dialog.
				if (checkForAnomalyDocuments > 0) {
					MessageDialog.openError(this.getShell(), this.getShell().getText(),
							"Funzione non eseguibile.\r" + "Nel periodo scelto almeno un documento è in anomalia in Fiscality oppure "
									+ "è conservato o non conservabile in Discovery XChange.");
					// Closing here means no document status has been changed yet, because the
					// FTXCF reset comes later.
					cancelPressed();

					return;
				}

				// Verifica che non ci siano documenti del periodo precedente che non sono stati
				// trasferito

				int checkIfDocumentsSendToXC = checkIfDocumentsSendToXC(fromDateFormatted);

				// Documents received before the start date that are still not in status F must be
				// handled first; the count covers every earlier date, not only the previous
				// period.
				if (checkIfDocumentsSendToXC > 0) {
					MessageDialog.openError(this.getShell(), this.getShell().getText(),
							"Almeno un documento del periodo precedente non è stato trasferito.\n"
									+ "Verificare i documenti con stato diverso da Trasferito a Discovery XChange.");
					cancelPressed();

					return;
				}
				
				// Fills listOfDocumentsFromSend with the period's documents not yet in status F,
				// marking each one F or giving it error M106.
				checkIfDocumentsWithoutRegistration(fromDateFormatted, toDateFormatted);
				
				// An empty list ends the run with an information box and leaves the dialog open,
				// before any database update.
				if (listOfDocumentsFromSend.isEmpty()) {
					MessageDialog.openInformation(this.getShell(), this.getShell().getText(),
							"Non ci sono documenti da trasferire nel periodo scelto.");
					return;
				}

				// Ripristino stato ed errori nel file FTXCF per i documenti del periodo scelto

				documentStatusUpdate(fromDateFormatted, toDateFormatted);

				// Controlli sulla registrazione non appartenente ad altri documenti
				
				if(!listOfDocumentsFromSend.stream().filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0 ).collect(Collectors.toList()).isEmpty()) {
					// Both registration checks are guarded by the same filter so they only run
					// when at least one document is in status F with an operation number above
					// zero, which keeps the IN lists they build from being empty.
					checkIfRegistrationIsUsedFromOtherDocument();
				}

				//Controlli coerenza dati tra documento e registrazione

				if(!listOfDocumentsFromSend.stream().filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0 ).collect(Collectors.toList()).isEmpty()) {
					// Runs after the duplicate-registration check, so documents already set to N
					// by M107 are excluded here by the status filter.
					checkRegistrationWithCGMOV();
				}
				
				//Aggiornamento del file FTXCF per i documenti che presentano errori in fase di invio a Discovery XChange.

				errorsCode = updateFTXCF();

				//Se non ci sono errori si prosegue con l'invio a Discovery XChange
				
				if (!errorsCode.equals("")) {
					// Codes are stored as "M101;M102;" style strings; splitting on ";" and
					// collecting into a set removes repeats, so for example "M101;M101;M105;"
					// yields one M101 and one M105.
					Set<String> removeDuplicatesSet = new HashSet<>(Arrays.asList(errorsCode.split(";")));
					int countMessage = 0;
					int countFlagMessage = 0;
					// HashSet order is unspecified, so the order of the appended lines can vary
					// between runs.
					for(String error: removeDuplicatesSet) {
						switch(error) {
						case "M101":
						case "M102":
						case "M103":
						case "M104":
							// M101 to M104 share one message; the counter ensures it is appended
							// once even if several of these codes are present.
							if(countMessage < 1) {
							messages = messages.trim() + "\n- almeno un documento non è coerente con la registrazione contabile collegata.";
							countMessage++;
							}
							break;
						case "M105":
							messages = messages.trim() + "\n- almeno un documento è collegato con una registrazione senza i flag bollato IVA e liquidato IVA.";
							break;
						case "M106":
							messages = messages.trim() + "\n- almeno un documento non ha riferimenti contabili o attributo documento.";
							break;
						case "M107":
							messages = messages.trim() + "\n- almeno una registrazione contabile è stata collegata a più documenti.";
							break;
						case "M108":
						case "M109":
							// M108 and M109 likewise share one message guarded by their own
							// counter.
							if(countFlagMessage < 1) {
							messages = messages.trim() + "\n- almeno un documento è collegato con una registrazione senza i flag bollato IVA o liquidato IVA, visualizzare il tooltip per il dettaglio.";
							countFlagMessage++;
							}
							break;
						}
					}	
		
					MessageDialog.openError(this.getShell(), this.getShell().getText(), messages.trim() + "\n\n" + 
							"Verificare per il periodo scelto i documenti in stato Non trasferibile o senza riferimenti contabili.");

					// Fire the OkPressed Event
					okPressedEvent = new Annotations.SendDataToXCDialogOkPressedEvent();
					// Listeners are notified only after the FTXCF rows hold the new statuses and
					// errors, so a refresh shows the flagged documents.
					event.fire(okPressedEvent);

					// With errors the dialog closes with Cancel even though the status updates
					// have already been written.
					cancelPressed();

					return;
				}

				// Reached only when no document left status F, so the dialog closes with OK and
				// the caller can read the list.
				super.okPressed();
				
			}
		} else {
			// Shown when either picker is empty; the dialog stays open.
			MessageDialog.openError(this.getShell(), this.getShell().getText(), "Inserire l'intervallo di date.");
			return;
		}
	}

	/**
	 * Counts documents received in the range that are anomalous: empty DOWNLOAD, status A, or
	 * status N with an E_032 error. The LEFT JOIN keeps documents that have no C_FTXCF00F row, so
	 * an empty DOWNLOAD is counted for them too. Returns 0 when the query yields no row.
	 */
	private int checkForAnomalyDocuments(String fromDateFormatted, String toDateFormatted) throws Exception {

		int cont = 0;

		final String selectAnomalyDocuments = "SELECT COUNT(*) AS CONT FROM " + C_FTXCI00F + " FI"
				+ " LEFT JOIN " + C_FTXCF00F+ " FF ON FI.PROGID = FF.PROGID"
				+ " WHERE FI.DATARICE BETWEEN " + fromDateFormatted + " AND " + toDateFormatted
				+ " AND ((FI.DOWNLOAD = '' OR FF.STATOF = 'A') OR" + "(FF.STATOF='N' AND FF.ERRORI LIKE '%E_032%'))";
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(selectAnomalyDocuments)) {
			// COUNT(*) always returns one row; the if only guards the read.
			if (rs.next()) {
				cont = rs.getInt("CONT");
			}
		} catch (Exception e) {
			throw new Exception("Problema nel controllo che verifica se almeno un documento del periodo scelto è in anomalia "
					+ e + ", causata da " + selectAnomalyDocuments);

		}
		return cont;

	}

	/**
	 * Counts C_FTXCF00F rows not in status F whose receipt date is before the start of the range;
	 * any count above zero makes check() stop.
	 */
	private int checkIfDocumentsSendToXC(String fromDateFormatted) throws Exception {

		int cont = 0;

		final String selectNotSendedDocumentsToXC = "SELECT COUNT(*) AS CONT FROM " + C_FTXCF00F+ " FF"
				+ " LEFT JOIN " + C_FTXCI00F+ " FI ON FF.PROGID = FI.PROGID"
				+ " WHERE FF.STATOF <> 'F' AND FI.DATARICE < " + fromDateFormatted;
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(selectNotSendedDocumentsToXC)) {
			if (rs.next()) {
				cont = rs.getInt("CONT");
			}
		} catch (Exception e) {
			throw new Exception("Problema nel controllo che verifica se almeno un documento del periodo precedente "
					+ "non è stato trasferito a Discovery XChange " + e + ", causata da " + selectNotSendedDocumentsToXC);

		}

		return cont;

	}

	/**
	 * Clears the errors on the period's rows that are in status N or are blank with errors,
	 * setting the status to C when NONPFF is non-zero and to blank otherwise. It runs before
	 * updateFTXCF, so only errors found in this run remain on those rows.
	 */
	private void documentStatusUpdate(String fromDateFormatted, String toDateFormatted) throws Exception {

		// The CASE keeps documents that already carry an operation number apart from those that do
		// not, for example NONPFF 0 becomes blank status and NONPFF 123 becomes C.
		final String statusUpdate = "UPDATE " + C_FTXCF00F+ " FF SET FF.ERRORI = '', FF.STATOF = CASE WHEN FF.NONPFF <> 0 THEN 'C' ELSE '' END"
				+ " WHERE (FF.STATOF = 'N' OR (FF.STATOF = '' AND FF.ERRORI <> '')) AND EXISTS"
				+ " (SELECT 1 FROM " + C_FTXCI00F + " FI WHERE FI.PROGID = FF.PROGID"
				+ " AND FI.DATARICE BETWEEN " + fromDateFormatted + " AND " + toDateFormatted + ")";

		try (Statement statusUpdatePs = StatementFactory.newStatement()) {
			statusUpdatePs.executeUpdate(statusUpdate);
		} catch (Exception e) {
			throw new Exception(
					"Errore nel ripristinare stato ed errori dei documenti del periodo scelto " + e + ", causata da " + statusUpdate);
		}
	}
	
	/**
	 * Loads every not-yet-transferred document received in the range into listOfDocumentsFromSend,
	 * with its registration keys and two subquery counts, and sets each one's initial status or
	 * M106 error.
	 */
	private void checkIfDocumentsWithoutRegistration(String fromDateFormatted, String toDateFormatted) throws Exception {

		String selectDocumentsOfPeriod = "SELECT FI.EXTID AS IDSDI, FF.PROGID, FF.PROGFATT, FF.ATTRIDOC AS ATTRIDOC"
				+ ", FF.DTRGFF AS DTRGFF, FF.NPROFF AS NPROFF, FF.TPGIFF AS TPGIFF, FF.NONPFF AS NONPFF"
				+ ", FF.AAPRFF AS AAPRFF, FF.NUMEFATT AS NUMEFATT, CHAR(FF.NUMFATNUM) AS NUMFATNUM"
				+ ", FF.DATAFATT AS DATAFATT, FI.CONTO AS CONTO, FF.STORFM";
		// Counts the document's summary lines whose NATURATOT is N6; the value is passed to
		// InvoiceInformations as countN6Documents.
		final String countN6Documents = ", (SELECT COUNT(FQ.PROGID) FROM " + C_FTXCQ00F + " FQ"
				+ " WHERE FQ.PROGID = FF.PROGID AND FQ.PROGFATT = FF.PROGFATT AND FQ.NATURATOT = 'N6') AS NATURAN6";
		// Counts the summary lines with any NATURATOT when the invoice's IDPAECED is SM; it is
		// zero for all other senders.
		final String countSMDocuments = ", (SELECT COUNT(FQ.PROGID) FROM " + C_FTXCQ00F + " FQ"
				+ " WHERE FQ.PROGID = FF.PROGID AND FQ.PROGFATT = FF.PROGFATT AND FQ.NATURATOT <> ''"
				+ " AND FI.IDPAECED ='SM' ) AS SM ";
				
			// The three column fragments are joined before FROM; each is trimmed, and every
			// fragment after the first begins with its own comma.
			selectDocumentsOfPeriod = selectDocumentsOfPeriod.trim() + countN6Documents.trim() + countSMDocuments.trim() 
						+ " FROM " + C_FTXCF00F + " FF"
						+ " LEFT JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID"
						+ " WHERE FF.STATOF <> 'F' AND FI.DATARICE BETWEEN " + fromDateFormatted + " AND " + toDateFormatted;

		// Read-only statement and result set are closed by try-with-resources even when building a
		// document fails.
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(selectDocumentsOfPeriod);) {
			while (rs.next()) {
				AbstractSuiteConnector.InvoiceInformations invoiceInformations = new AbstractSuiteConnector.InvoiceInformations(
						rs.getLong("IDSDI"), // Long id
						rs.getBigDecimal("PROGID"), // BigDecimal progressiveId
						rs.getBigDecimal("PROGFATT"), // BigDecimal invoiceId
						rs.getString("ATTRIDOC").trim(), // String attrDoc
						rs.getBigDecimal("DTRGFF").toString(), // String registrationDate
						rs.getBigDecimal("NPROFF"), // BigDecimal protocolNumber
						rs.getString("TPGIFF").trim(), // String vatRegistry
						rs.getBigDecimal("NONPFF"), // BigDecimal operationNumber
						rs.getString("AAPRFF").trim(), // String operationYear
						rs.getString("NUMEFATT"), // String invoiceNumber
						rs.getString("NUMFATNUM").trim(), // String invoiceNumericNumber
						rs.getBigDecimal("DATAFATT").toString(), // String invoiceDate
						rs.getString("CONTO").trim(), // String account
						rs.getInt("NATURAN6"), // int countN6Documents
						"", // String
						"", // String
						rs.getString("STORFM"), // String retriveInvoiceSM
						rs.getInt("SM")); // int countSMDocuments
				
				// Reduces to: attribute AN, DN or PM, or any other attribute with operation number
				// above zero, gives status F. For example attribute "X" with NONPFF 0 falls to the
				// else branch and gets M106.
				if ((invoiceInformations.getAttrDoc().equals("AN") || invoiceInformations.getAttrDoc().equals("DN")
						|| invoiceInformations.getAttrDoc().equals("PM"))
						|| (!(invoiceInformations.getAttrDoc().equals("AN") || invoiceInformations.getAttrDoc().equals("DN") // attributo diverso da 'AN', 'DN' o 'PM' con numero operazione maggiore di zero
								|| invoiceInformations.getAttrDoc().equals("PM"))
								&& invoiceInformations.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)) {
					invoiceInformations.setStatus("F");
				} else {// FF.ERRORI in anomalia
					// Documents given M106 stay out of every registration check because those
					// checks filter on status F.
					invoiceInformations.setErrors("M106;");
				} 
				
				// Every row is added, flagged or not, so updateFTXCF later writes the M106
				// documents back as well.
				listOfDocumentsFromSend.add(invoiceInformations);
				}
		} catch (Exception e) {
			throw new Exception("Problema nel controllo che verifica se almeno un documento del periodo scelto non ha i riferimenti "
					+ "contabili o attributo documento " + e + ", causata da " + selectDocumentsOfPeriod);
			}
	}
	
	/**
	 * Finds registration keys (NONPFF, TPGIFF, AAPRFF) shared by more than one C_FTXCF00F row and
	 * marks every listed document using such a key with M107 and status N. The three IN lists are
	 * built independently, so the query also matches key combinations mixing values from different
	 * documents; the later exact comparison limits marking to documents with that full key.
	 */
	private void checkIfRegistrationIsUsedFromOtherDocument() throws Exception {
		
		final String selectDocumentsWithSameReg = "SELECT NONPFF, TPGIFF, AAPRFF FROM " + C_FTXCF00F
				+ " WHERE NONPFF IN (" + listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> e.getOperationNumber().toString()).distinct()
				.collect(Collectors.joining(", ")) + ")" + " AND TPGIFF IN ("
				+ listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> "'" + e.getVatRegistry() + "'").distinct().collect(Collectors.joining(", ")) + ")"
				+ " AND AAPRFF IN (" +
				listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> "'" + e.getOperationYear() + "'").distinct().collect(Collectors.joining(", "))
				+ ")"
				+" GROUP BY NONPFF, TPGIFF, AAPRFF HAVING COUNT(*) > 1";
		
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(selectDocumentsWithSameReg);) {
			
				// Each returned group is a key used by two or more rows in the table, not only
				// rows from this period.
				while (rs.next()) {
					
					BigDecimal operationNumber = rs.getBigDecimal("NONPFF");
					String vatRegistry = rs.getString("TPGIFF").trim();
					String operationYear = rs.getString("AAPRFF").trim();
					
				// All list documents with the same three-part key are marked, whatever their
				// current status.
				for(AbstractSuiteConnector.InvoiceInformations invoiceInfo : listOfDocumentsFromSend) {
					if(invoiceInfo.getOperationNumber().compareTo(operationNumber) == 0 && invoiceInfo.getVatRegistry().equals(vatRegistry) &&
							invoiceInfo.getOperationYear().equals(operationYear)) {
					  invoiceInfo.setErrors("M107;");
					  invoiceInfo.setStatus("N");
					}  	
				  }
				}	
		} catch (Exception e) {
			throw new Exception("Problema nel controllo che verifica se almeno una registrazione contabile è stata collegata a più documenti "
								+ e + ", causata da " + selectDocumentsWithSameReg);
		}	
	}
	
	/**
	 * Compares each F document with the ledger registration it points to, building one query for
	 * documents whose STORFM is not M and one for those whose STORFM is M. The selected columns
	 * depend on the installed version: V9 adds protocol and document number, V50 reads the
	 * previous-liquidation flag instead of the IVA date. Each result row is passed to
	 * checkForSend.
	 */
	private void checkRegistrationWithCGMOV() throws Exception {
		
		// The account column falls back from CONSCM to CONTCM when CONSCM is blank; the same rule
		// is used in the join on C_CGPCO00F.
		String selectRegistration = "SELECT CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END AS CONTCM, DTRGCM,"
				+ " TPGICM, NONPCM, AAPRCM, NRDOCM, DTDOCM";
		
		// Columns for the STORFM M case: movement keys come from the alias cgmov, document data
		// from the alias cggleg, which is the registration reached through C_CGLEG00F.
		String selectRegistrationSM = "SELECT CONTCP AS CONTCM, cggleg.DTRGCM,"
				+ " cgmov.TPGICM, cgmov.NONPCM, cgmov.AAPRCM, cggleg.NRDOCM, cggleg.DTDOCM";
		
		// Calls getVersion once to turn a lookup failure into an exception with a clear message
		// before the version is used below.
		try {
			 getVersion();
		}catch (Exception e) {
			throw new Exception("Errore in reperimento versione di Galileo causata da " + e);
		}
			
		// Version enum names are compared as strings; at or after V901504 in that order counts as
		// V9.
		boolean isV9 = getVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0;
		
		if (isV9) {
			selectRegistration = selectRegistration.trim() + ", NPROCM, NDOCCM";
			selectRegistrationSM = selectRegistrationSM.trim() +  ", cgmov.NPROCM, cggleg.NDOCCM";
		}
		
		// Only on V50 is FLVZCM selected and FLLICM replaced by a constant, matching the V50
		// branch in checkForSend.
		if (getVersion().equals(AbstractInstaller.SmiVersion.V50)) {
			selectRegistration = selectRegistration.trim() + ", FLVZCM, FSBICM, '*' AS FLLICM";
			selectRegistrationSM = selectRegistrationSM.trim() + ", cgmov.FLVZCM, cgmov.FSBICM,  '*' AS cgmov.FLLICM";
		} else {
			selectRegistration = selectRegistration.trim() + ", DTIVCM, FSBICM, FLLICM";
			selectRegistrationSM = selectRegistrationSM.trim() + ",cgmov.DTIVCM, cgmov.FSBICM, cgmov.FLLICM";
		}
		
		// Joins each document to the first row (NRRGCM = 1) of its registration, the smallest
		// "NRDOC:" comment of that registration, the account's chart row and the register's 01GI
		// table row. The last condition accepts only rows with CLFOCP F, or rows where the
		// registration is missing entirely, so missing registrations still reach checkForSend and
		// get M101.
		final String selectRegistrationNoSM = selectRegistration.trim() 
				+ ", TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC, SUBSTR(XDATTB, 51, 1) AS REGESCL"
				+ ", AAPRFF, TPGIFF, NONPFF"
				+ " FROM " + C_FTXCF00F + " FF"
				+ " INNER JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID"
				+ " LEFT JOIN " + C_CGMOV00F + " ON AAPRFF = AAPRCM AND TPGIFF = TPGICM"
				+ " AND NONPFF = NONPCM AND NRRGCM = 1"
				+ " LEFT JOIN(" 
				+ " SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(DSAGCC) AS DSAGCC FROM " + C_CGMOV01F
				+ " WHERE NRRGCC = 1 AND SUBSTR(DSAGCC, 1, 6) = 'NRDOC:'"
				+ " GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC) AS CGMOV01F"
				+ " ON AAPRCC = AAPRCM AND TPGICC = TPGICM AND NONPCC = NONPCM"
				+ " LEFT JOIN " + C_CGPCO00F
				+ " ON CONTCP = CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END"
				+ " LEFT JOIN " + C_SMTAB00F
				+ " ON XTIPTB = '01GI' AND XCODTB = TPGICM"
				+ " WHERE NONPFF IN (" + listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> e.getOperationNumber().toString()).distinct()
				.collect(Collectors.joining(", ")) + ")" + " AND TPGIFF IN ("
				+ listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> "'" + e.getVatRegistry() + "'").distinct().collect(Collectors.joining(", ")) + ")"
				+ " AND AAPRFF IN ("
				+ listOfDocumentsFromSend.stream()
				.filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
				.map(e -> "'" + e.getOperationYear() + "'").distinct().collect(Collectors.joining(", ")) + ")"
				+ " AND (CLFOCP = 'F'"
				+ " OR (CLFOCP IS NULL AND CONTCM IS NULL)"
				+ ") AND STORFM <> 'M' ";
							
		// For STORFM M documents the registration is reached through C_CGLEG00F, and the cggleg
		// row must have the same document date and a matching document number.
		String selectRegistrationSanMarino = selectRegistrationSM.trim() 
				+ ", TRIM(SUBSTR(DSAGCC, 7)) AS DSAGCC, SUBSTR(XDATTB, 51, 1) AS REGESCL"
				+ ", AAPRFF, TPGIFF, NONPFF"
						
				+ " FROM " + C_FTXCF00F + " FF"
				+ " INNER JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID "
				+ " LEFT JOIN " + C_CGMOV00F + " AS cgmov ON AAPRFF = cgmov.AAPRCM"
				+ " AND TPGIFF = cgmov.TPGICM AND NONPFF =cgmov.NONPCM"
				+ " AND cgmov.NRRGCM = 1"
				
				+ " LEFT JOIN " + C_CGLEG00F
				+ " ON AAP200 = cgmov.AAPRCM AND TPG200 = cgmov.TPGICM AND NON200 = cgmov.NONPCM"
				
				+ " LEFT JOIN " + C_CGMOV00F 
				+ " AS cggleg ON aap100 = cggleg.AAPRCM AND tpg100 = cggleg.TPGICM AND non100 = cggleg.NONPCM"
				+ " AND cggleg.NRRGCM = 1 AND cggleg.DTDOCM = DATAFATT "
				+ " AND (TRIM(UPPER(" + (isV9 ? "cggleg.NDOCCM" : "CHAR(cggleg.NRDOCM)") + ")) = TRIM(UPPER(NUMEFATT))" ;
							
				// Before V9 the number match is widened with two LIKE tests, so either number
				// contained in the other also matches; the closing parenthesis ends the OR group
				// opened above.
				if(!isV9) {
					selectRegistrationSanMarino = selectRegistrationSanMarino.trim() + " OR '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%'''" + 
							" LIKE '''%' CONCAT TRIM( CHAR( cggleg.NRDOCM )) CONCAT '%'''" + 
							" OR '''%' CONCAT TRIM( CHAR( cggleg.NRDOCM ))" + 
							" CONCAT '%'''" + " LIKE '''%' CONCAT TRIM(CHAR(NUMFATNUM)) CONCAT '%''')";
				} else {
					selectRegistrationSanMarino = selectRegistrationSanMarino.trim() + ") ";
				}
				
				// Comment, account and register joins for the M query use the cggleg registration,
				// except the register table, which uses the cgmov register.
				selectRegistrationSanMarino = selectRegistrationSanMarino.trim()
					+ " LEFT JOIN(SELECT NRRGCC, AAPRCC, TPGICC, NONPCC, MIN(DSAGCC) AS DSAGCC FROM " + C_CGMOV01F
					+ " WHERE NRRGCC = 1 AND" + " SUBSTR(DSAGCC, 1, 6) = 'NRDOC:' " + " GROUP BY NRRGCC, AAPRCC, TPGICC, NONPCC)"
					+ " AS CGMOV01F ON AAPRCC = cggleg.AAPRCM"
					+ " AND TPGICC = cggleg.TPGICM AND NONPCC = cggleg.NONPCM"
					
					+ " LEFT JOIN " + C_CGPCO00F + " ON CONTCP = CASE WHEN cggleg.CONSCM <> ''"
					+ " THEN cggleg.CONSCM ELSE cggleg.CONTCM END "
								
					+ " LEFT JOIN " + C_SMTAB00F + " ON XTIPTB = '01GI' AND XCODTB = cgmov.TPGICM"
					
					+ " WHERE NONPFF IN ("
					+ listOfDocumentsFromSend.stream().filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
							.map(e -> e.getOperationNumber().toString()).distinct().collect(Collectors.joining(", "))
					+ ")"
					+ " AND TPGIFF IN ("
					+ listOfDocumentsFromSend.stream().filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
							.map(e -> "'" + e.getVatRegistry() + "'").distinct().collect(Collectors.joining(", "))
					+ ")"
					+ " AND AAPRFF IN ("
					+ listOfDocumentsFromSend.stream().filter(e -> e.getStatus().equals("F") && e.getOperationNumber().compareTo(BigDecimal.ZERO) > 0)
							.map(e -> "'" + e.getOperationYear() + "'").distinct().collect(Collectors.joining(", "))
					+ ")" 
					+ " AND (CLFOCP = 'F'"
					+ " OR (CLFOCP IS NULL AND cggleg.CONTCM IS NULL))"
					+ " AND STORFM = 'M'";
		
		// The first query covers documents whose STORFM is not M; each row can mark one or more
		// list documents.
		try (Statement st = StatementFactory.newReadOnlyStatement();
				ResultSet rs = st.executeQuery(selectRegistrationNoSM);) {
			
			while (rs.next()) {
	
				checkForSend(isV9,  rs);
			}
		} catch (Exception e) {
			throw new Exception("Problema nel controllo che verifica se almeno un documento ha una registrazione agganciata non coerente, "
					+ e + ", causata da " + selectRegistrationNoSM);
		}
		
		// The M query runs only from version V80J412 on, compared as strings, and only when
		// retrievingSelfInvoiceSupplier returns a non-empty result.
		if (AbstractInstaller.getSmiVersion().toString()
				.compareTo(AbstractInstaller.SmiVersion.V80J412.toString()) >= 0) {
			if (!ReceivedElectronicInvoicesUtils.retrievingSelfInvoiceSupplier().isEmpty()) {
				
				try (Statement stSM = StatementFactory.newReadOnlyStatement();
						ResultSet rsSM = stSM.executeQuery(selectRegistrationSanMarino);) {
					
					while (rsSM.next()) {
				 		
						checkForSend(isV9,  rsSM);
					}
					} catch (Exception e) {
						throw new Exception("Problema nel controllo che verifica se almeno un documento ha una registrazione agganciata non coerente per San Marino, "
								+ e + ", causata da " + selectRegistrationSanMarino);
					}
			}
		}
	}
		

	/**
	 * Reads the fiscal keys and the registration data of one joined row and checks every F
	 * document with the same NONPFF, TPGIFF and AAPRFF. A missing registration or a key or
	 * protocol mismatch gives M101 and stops the loop over documents; the other checks add M102 to
	 * M105, M108 or M109 and set status N without stopping.
	 */
	private void checkForSend(boolean isV9, ResultSet rs) throws SQLException, Exception {

		// retrieving fiscality data
		String vatRegistryF = rs.getString("TPGIFF").trim();
		String operationYearF = rs.getString("AAPRFF").trim();
		BigDecimal operationNumberF = rs.getBigDecimal("NONPFF");
		
		// retrieving registration data
		String accountCG = rs.getString("CONTCM") != null ? rs.getString("CONTCM").trim() : null;
		// The registration columns come from LEFT JOINs, so each one is read null-safely; null
		// means no registration was found.
		String vatRegistryCG = rs.getString("TPGICM") != null ? rs.getString("TPGICM").trim() : null;
		String operationYearCG = rs.getString("AAPRCM") != null ? rs.getString("AAPRCM").trim() : null;
		BigDecimal operationNumberCG = rs.getBigDecimal("NONPCM");
		String registrationDateCG = rs.getBigDecimal("DTRGCM") != null ? rs.getBigDecimal("DTRGCM").toString() : null;
		BigDecimal protocolNumberCG;
		String invoiceNumberCG; 
		String invoiceDateCG;
		String flagBollCG;
		String flagLiquCG;
		String invoiceNumberComm;
		String registerExcluded;
		String vatJurisdictionDateCG;
		String previousLiqFlag;
		
		// On V9 the protocol and document number have their own columns; before V9 the operation
		// number is used as the protocol, and NRDOCM as the document number.
		if(isV9) {
			protocolNumberCG = rs.getBigDecimal("NPROCM");//PROTOCOL_NUMBER
			invoiceNumberCG = rs.getString("NDOCCM") != null ? rs.getString("NDOCCM").trim().toUpperCase() : null; //DOCUMENT_NUMBER
		}else {
			protocolNumberCG = rs.getBigDecimal("NONPCM");//PROTOCOL_NUMBER
			invoiceNumberCG = rs.getString("NRDOCM") != null ? rs.getString("NRDOCM").trim() : null; //INVOICE_NUMBER
		}
		
		invoiceDateCG = rs.getBigDecimal("DTDOCM") != null ? rs.getBigDecimal("DTDOCM").toString() : null;//INVOICE_DATE
		flagBollCG = rs.getString("FSBICM") != null ? rs.getString("FSBICM").trim() : null; //FLAG_BOLLATO
		flagLiquCG = rs.getString("FLLICM") != null ? rs.getString("FLLICM").trim() : null; //FLAG_LIQUIDATO
		invoiceNumberComm = rs.getString("DSAGCC") != null ? rs.getString("DSAGCC").trim().toUpperCase() : null;//DOCUMENT NUMBER FROM 'NRDOC:' COMMENT
		registerExcluded = rs.getString("REGESCL") != null ? rs.getString("REGESCL").trim() : null;//REGISTER EXCLUDED FROM LIQUIDATION CALCULATION
		
		// Only one of the IVA date and the previous-liquidation flag is read, depending on whether
		// the version is V50; the other is set to null.
		if(!getVersion().equals(AbstractInstaller.SmiVersion.V50)) { //VAT JURISDICTION DATE
			vatJurisdictionDateCG = rs.getBigDecimal("DTIVCM") != null ? rs.getBigDecimal("DTIVCM").toString() : null;
			previousLiqFlag = null;
		}else {
			previousLiqFlag = rs.getString("FLVZCM") != null ? rs.getString("FLVZCM").trim() : null; //PREVIOUS LIQUIDATION-FLAG (ONLY FOR V5)
			vatJurisdictionDateCG = null;
		}
						
		// Documents already set to N by an earlier row or by M107 are skipped through the status
		// test.
		for(AbstractSuiteConnector.InvoiceInformations invoiceInfo : listOfDocumentsFromSend) {
			if(invoiceInfo.getStatus().equals("F") && invoiceInfo.getOperationNumber().compareTo(operationNumberF) == 0 && invoiceInfo.getVatRegistry().equals(vatRegistryF)
					&& invoiceInfo.getOperationYear().equals(operationYearF)) {
				// M101 when the registration is missing or its keys differ from the document's;
				// break ends the document loop for this row.
				if(operationNumberCG == null || !(invoiceInfo.getOperationNumber().compareTo(operationNumberCG) == 0 && invoiceInfo.getVatRegistry().equals(vatRegistryCG)
						&& invoiceInfo.getOperationYear().equals(operationYearCG))) {
				  invoiceInfo.setErrors("M101;");
				  invoiceInfo.setStatus("N");
				  break;
				}
				// A null protocol skips this check; otherwise a different protocol number is M101.
				if(protocolNumberCG != null && invoiceInfo.getProtocolNumber().compareTo(protocolNumberCG) != 0) { 
					invoiceInfo.setErrors("M101;");
					invoiceInfo.setStatus("N");
					break;
				}
				
				// When set, the IVA flag checks below are skipped for this document.
				boolean skipProtClar = false;	
				// Documents whose STORFM is P skip the date, number, account and registration date
				// checks; only the flag checks apply to them.
				if(!invoiceInfo.getRetriveInvoiceSM().equals("P")) {
					// Dates are compared as digit strings, so a null registration date counts as a
					// mismatch and gives M102.
					if(!invoiceInfo.getInvoiceDate().equals(invoiceDateCG)) {   // controllo data doc
						invoiceInfo.setErrors("M102;");
						invoiceInfo.setStatus("N");
					} else {
						// V9 accepts a match on the registration number, on the "NRDOC:" comment
						// number, or when the numeric invoice number and the registration number
						// contain one another; for example "123" against "FT123" passes. An empty
						// registration number is not used for the test that the invoice number
						// contains it.
						if(isV9) {
							if(!invoiceInfo.getInvoiceNumber().trim().toUpperCase().equals(invoiceNumberCG) // controllo num Doc
									&& !invoiceInfo.getInvoiceNumber().trim().toUpperCase().equals(invoiceNumberComm)
									&& (invoiceNumberCG.isEmpty() || !invoiceInfo.getInvoiceNumericNumber().contains(invoiceNumberCG)) // contenimento nei due sensi
									&& !invoiceNumberCG.contains(invoiceInfo.getInvoiceNumericNumber())) {
								invoiceInfo.setErrors("M102;");
								invoiceInfo.setStatus("N");
							}
						}else {
							// Before V9 only the comment number or the containment test in either
							// direction is accepted.
							if(!invoiceInfo.getInvoiceNumber().trim().toUpperCase().equals(invoiceNumberComm)
								&& !invoiceInfo.getInvoiceNumericNumber().contains(invoiceNumberCG) 
								&& !invoiceNumberCG.contains(invoiceInfo.getInvoiceNumericNumber())) {
								invoiceInfo.setErrors("M102;");
								invoiceInfo.setStatus("N");
							}
						}
					}
					
					/* controllo del conto solo con attrdoc != A*/
					if(!invoiceInfo.getAttrDoc().equals("A") && !invoiceInfo.getAccount().equals(accountCG)) {
						// M103 when the account differs; documents with attribute A skip this
						// test.
						invoiceInfo.setErrors("M103;");
						invoiceInfo.setStatus("N");
					}
					/* check reg date*/
					if(!invoiceInfo.getRegistrationDate().equals(registrationDateCG)) {
						// M104 when the registration date differs or is missing.
						invoiceInfo.setErrors("M104;");
						invoiceInfo.setStatus("N");
					}
				
					/* controllo anno data documento e data registrazione contabile */
					if(invoiceDateCG != null && registrationDateCG != null && registerExcluded != null) {
						
						// Dates held as yyyyMMdd digits are parsed only to compare their years.
						LocalDate invoiceDateFormatted = LocalDate.parse(invoiceDateCG, DateTimeFormatter.ofPattern("yyyyMMdd"));
						LocalDate registrationDateFormatted = LocalDate.parse(registrationDateCG, DateTimeFormatter.ofPattern("yyyyMMdd"));
						int invoiceDateCGYear = invoiceDateFormatted.getYear();
						int registrationDateCGYear = registrationDateFormatted.getYear();
						// On versions other than V50, the flag checks are skipped for a register
						// not excluded from liquidation when both the document year and the IVA
						// date year differ from the registration year; for example a document from
						// one year registered in the next year, with its IVA date in that same
						// year, is not skipped.
						if(!getVersion().equals(AbstractInstaller.SmiVersion.V50)) {
							if(vatJurisdictionDateCG != null) {
								LocalDate vatJurisdictionDateFormatted = LocalDate.parse(vatJurisdictionDateCG, DateTimeFormatter.ofPattern("yyyyMMdd"));
								int vatJurisdictionDateCGYear = vatJurisdictionDateFormatted.getYear();  
								if(registerExcluded.equals("") 
										&& (invoiceDateCGYear != registrationDateCGYear) && (vatJurisdictionDateCGYear != registrationDateCGYear)) {
									skipProtClar = true;
								}
							} 
						} else {
							// On V50 the skip needs the register not excluded, the document year
							// differing from the registration year, and the previous-liquidation
							// flag equal to P.
							if(previousLiqFlag != null) {
								if(registerExcluded.equals("") && (invoiceDateCGYear != registrationDateCGYear)
										&& previousLiqFlag.equals(FLAG_LIQ_PREC_V5)) {
									skipProtClar = true;
								}
							}
						}					
					}
				}
				
				// Both flags empty give M105; otherwise M108 is given for an empty stamped flag
				// and M109 for an empty liquidated flag.
				if(!skipProtClar) {// controllo flag bollato e liquidato IVA
					if(flagBollCG.isEmpty() && flagLiquCG.isEmpty()) {
						invoiceInfo.setErrors("M105;");
						invoiceInfo.setStatus("N");
					} else {
						if(flagBollCG.isEmpty()) {
							invoiceInfo.setErrors("M108;");
							invoiceInfo.setStatus("N");
						} else if(flagLiquCG.isEmpty()) {
							invoiceInfo.setErrors("M109;");
							invoiceInfo.setStatus("N");
						}
					}				
				}
			  }  	
			}
	}
	

	/**
	 * Writes status and errors back to C_FTXCF00F for every document whose status is not F, one
	 * UPDATE per document keyed by PROGID and PROGFATT, and returns all their error strings joined
	 * together. An empty result means every document passed, which lets check() close with OK.
	 */
	private String updateFTXCF() throws Exception {

		String updateFTXCF = "";
		String errorsCode = "";

		for (AbstractSuiteConnector.InvoiceInformations invoiceInfo : listOfDocumentsFromSend) {
			// F documents are left as they are, so their rows keep the values written by
			// documentStatusUpdate.
			if (!invoiceInfo.getStatus().equals("F")) { // STATOF
				errorsCode = errorsCode.concat(invoiceInfo.getErrors());
				// Each document's errors are appended in list order; for example two documents
				// with "M101;" and "M105;" return "M101;M105;".
				updateFTXCF = "UPDATE " + C_FTXCF00F + " SET STATOF = '" + invoiceInfo.getStatus() + "', ERRORI = '"
						+ invoiceInfo.getErrors() + "' WHERE PROGID = " + invoiceInfo.getProgressiveId() + " AND PROGFATT = "
						+ invoiceInfo.getInvoiceId();
				try (Statement st = StatementFactory.newStatement()) {
					st.executeUpdate(updateFTXCF);
				} catch (Exception e) {
					throw new Exception(
							"Errore in aggiornamento del file FTXCF per i documenti che presentano errori in fase di invio a "
									+ "Discovery XChange " + e + ", causata da " + updateFTXCF);
				}
			}
		}
		return errorsCode;
	}

	/**
	 * Reads the installed version through AbstractInstaller; the checks call it several times.
	 */
	private AbstractInstaller.SmiVersion getVersion() throws Exception {
				//galileo version detection
				return AbstractInstaller.getSmiVersion();
	}

	/**
	 * Fixed starting size of 400 by 200 pixels.
	 */
	@Override
	protected Point getInitialSize() {

		return new Point(400, 200);
	}
	
	/**
	 * Formats the picker value as yyyyMMdd; callers check first that the value is not null.
	 */
	private String getDate(DateChooserCombo date) {
		return iso8DateFormat.format(date.getValue());
	}
	
	/**
	 * Returns the list built by the last OK press, or null if OK has not been pressed yet in this
	 * session.
	 */
	public static List<AbstractSuiteConnector.InvoiceInformations> getListOfDocumentsFromSend() {
		return listOfDocumentsFromSend;
	}
}
