/*
 * Shows a resizable JFace dialog, built from an XWT layout, that inserts or edits one Mod. 347
 * operations detail row of the CG347D0F table. createDialogArea binds the XWT widgets to fields,
 * fills the operation-type combo and, when an existing row was passed in, copies its columns into
 * the widgets through loadData. On OK, checkPreSave validates the input, persist writes the row
 * with an INSERT or an UPDATE and sets its maintenance status, and then
 * Mod347Utils.updateHeaderFile refreshes the header record before the dialog closes. Whether
 * recOperationsDetail is null decides insert or edit mode throughout: it sets the title, the
 * initial values, the SQL text, the bound parameters and the status handling.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ErrorMsgType;
import it.smi.adex.enums.Mod347VatRegistersOperationTypeEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Classe Mod347OperationsDetailModifyDialog extends TrayDialog
 * Inserimento e modifica del dettaglio operazioni Mod. 347
 */
public class Mod347OperationsDetailModifyDialog extends TrayDialog{
	
	private static final Logger log = Logger.getLogger(Mod347OperationsDetailModifyDialog.class);
	/**
	 * Display and edit pattern given to every BigDecimalFormatter for money fields; the cash year
	 * field uses its own four-digit pattern instead.
	 */
	private final String AMOUNT_PATTERN = "-#,###,###,###,##0.00";
	/**
	 * Holds every constant of the enum, and an EnumSet iterates in declaration order, so the combo
	 * entries follow that order after the blank first entry.
	 */
	private final EnumSet<Mod347VatRegistersOperationTypeEnum> operationTypeEnum = EnumSet.allOf(Mod347VatRegistersOperationTypeEnum.class);
	/**
	 * Table name used both as the prefix of the record keys read in loadData (for example
	 * "CG347D0F.TPOPE") and as the table passed to the SQL in persist.
	 */
	private final String CG347D0F = "CG347D0F";
	/**
	 * Only its current text is read, to title the header group.
	 */
	private Text header;
	/**
	 * A null recOperationsDetail means insert mode; recHeader supplies the parent PROGID stored as
	 * PROGTST; recCustSupplDetail supplies the identity columns copied on insert and checked by
	 * setErrorsDetail.
	 */
	private SimpleRecord recOperationsDetail, recHeader, recCustSupplDetail;
	
	private Group groupHeader;
	
	private Button sendSeparatedCheck, secureOperationCheck, commercialPremisesRentalCheck, operationsVatForCashCheck, 
		operationsReversalsOfTheTaxableSubjectCheck, customsOperationsCheck;
	private Combo operationTypeCombo;
	
	private FormattedText operationAmountText, cashAmountText, cashYearText, firstQuarterOperationAmountText, 
		secondQuarterOperationAmountText, thirdQuarterOperationAmountText, fourthQuarterOperationAmountText,
		propertiesSaleAmountText, firstQuarterPropertiesSaleAmountText, secondQuarterPropertiesSaleAmountText,
		thirdQuarterPropertiesSaleAmountText, fourthQuarterPropertiesSaleAmountText, vatForCashOperationsAmountText;
	private Label labelFirstQuarterOperationAmount, labelSecondQuarterOperationAmount, labelThirdQuarterOperationAmount, 
		labelFourthQuarterOperationAmount, labelFirstQuarterPropertiesSaleAmount, labelSecondQuarterPropertiesSaleAmount,
		labelThirdQuarterPropertiesSaleAmount, labelFourthQuarterPropertiesSaleAmount;

	
	/**
	 *  Costruttore che chiama il superclasse
	 *  con 
	 *  l'oggetto padre
	 *  l'oggetto Text header
	 *  SimpleRecord, recHeader, recCustSupplDetail, recOperationsDetail
	 */
	public Mod347OperationsDetailModifyDialog(Shell parentShell, Text header, SimpleRecord recHeader, SimpleRecord recCustSupplDetail, SimpleRecord recOperationsDetail) {
		super(parentShell);
		// Adds SWT.RESIZE to the inherited style so the user can resize the dialog; the scroll
		// adapter then re-lays out the form on each resize.
		this.setShellStyle(getShellStyle() | SWT.RESIZE);
		this.header = header;
		this.recHeader = recHeader;
		this.recCustSupplDetail = recCustSupplDetail;
		this.recOperationsDetail = recOperationsDetail;
	}

	/**
	 * Metodo override che aggiunge dimensioni al schermo
	 */
	@Override
	protected Point getInitialSize( ) {
	    return new Point(1600,860);
	}
	
	/**
	 * Metodo override che imposta il titolo (inserimento o modifica)
	 */
	@Override
	protected void configureShell( Shell newShell ) {
        super.configureShell( newShell );
        // Insert mode gets the insert title and edit mode the edit title, based on the record
        // passed to the constructor.
        if (recOperationsDetail == null) newShell.setText( Messages.gbparametriinserimento );
        else newShell.setText(Messages.modificadati347);
    }	

	/**
	 * Crea l'area del dialog dal XWT, collega i widget,
	 * imposta lo scrolling e carica i dati in caso di modifica
	 */
	@Override
	protected Control createDialogArea( Composite parent ) {
		// Every widget below is looked up by name in this XWT tree, so renaming an element in the
		// XWT layout without changing the lookup string leaves the cast field null.
		Control context = UIUtils.createWidgetFromXWT(parent, Mod347OperationsDetailModifyDialog.class, Messages.class );
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// adattatore per le form 
		final ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(1300);
		final Composite cmp = (Composite)XWT.findElementByName(context, "layoutComposite");
		final ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(context, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is computed once from the preferred size at creation, before any data
		// is loaded.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		// intestazione
		groupHeader = (Group)XWT.findElementByName(context, "header");
		groupHeader.setText(header.getText());
		
		// invio separato
		sendSeparatedCheck = (Button)XWT.findElementByName(context, "sendSeparated");
		
		// Gruppo Operazioni
		operationTypeCombo = (Combo)XWT.findElementByName(context, "operationType");
		
		// Each FormattedText wraps the existing XWT Text, so the numeric value is read and written
		// through getValue and setValue instead of the raw text.
		operationAmountText = new FormattedText((Text)XWT.findElementByName(context, "operationAmount"));
		operationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		secureOperationCheck = (Button)XWT.findElementByName(context, "secureOperation");
		commercialPremisesRentalCheck = (Button)XWT.findElementByName(context, "commercialPremisesRental");
		operationsVatForCashCheck = (Button)XWT.findElementByName(context, "operationsVatForCash");
		operationsReversalsOfTheTaxableSubjectCheck = (Button)XWT.findElementByName(context, "operationsReversalsOfTheTaxableSubject");
		customsOperationsCheck = (Button)XWT.findElementByName(context, "customsOperations");
		
		cashAmountText = new FormattedText((Text)XWT.findElementByName(context, "cashAmount"));
		cashAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		cashYearText = new FormattedText((Text)XWT.findElementByName(context, "cashYear"));
		// The cash year uses a four-digit pattern without decimals; checkPreSave later rejects
		// non-zero years shorter than four digits.
		cashYearText.setFormatter(new BigDecimalFormatter("####"));
		
		// trimestri
		firstQuarterOperationAmountText = new FormattedText((Text)XWT.findElementByName(context, "firstQuarterOperationAmount"));
		firstQuarterOperationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		secondQuarterOperationAmountText = new FormattedText((Text)XWT.findElementByName(context, "secondQuarterOperationAmount"));
		secondQuarterOperationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		thirdQuarterOperationAmountText = new FormattedText((Text)XWT.findElementByName(context, "thirdQuarterOperationAmount"));
		thirdQuarterOperationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		fourthQuarterOperationAmountText = new FormattedText((Text)XWT.findElementByName(context, "fourthQuarterOperationAmount"));
		fourthQuarterOperationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		// cessioni di beni immobili 
		propertiesSaleAmountText = new FormattedText((Text)XWT.findElementByName(context, "propertiesSaleAmount"));
		propertiesSaleAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		// trimestri
		firstQuarterPropertiesSaleAmountText = new FormattedText((Text)XWT.findElementByName(context, "firstQuarterPropertiesSaleAmount"));
		firstQuarterPropertiesSaleAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		secondQuarterPropertiesSaleAmountText = new FormattedText((Text)XWT.findElementByName(context, "secondQuarterPropertiesSaleAmount"));
		secondQuarterPropertiesSaleAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		thirdQuarterPropertiesSaleAmountText = new FormattedText((Text)XWT.findElementByName(context, "thirdQuarterPropertiesSaleAmount"));
		thirdQuarterPropertiesSaleAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		fourthQuarterPropertiesSaleAmountText = new FormattedText((Text)XWT.findElementByName(context, "fourthQuarterPropertiesSaleAmount"));
		fourthQuarterPropertiesSaleAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		vatForCashOperationsAmountText = new FormattedText((Text)XWT.findElementByName(context, "vatForCashOperationsAmount"));
		vatForCashOperationsAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));
		
		// labels
		labelFirstQuarterOperationAmount = (Label)XWT.findElementByName(context, "labelFirstQuarterOperationAmount");
		labelSecondQuarterOperationAmount = (Label)XWT.findElementByName(context, "labelSecondQuarterOperationAmount");
		labelThirdQuarterOperationAmount = (Label)XWT.findElementByName(context, "labelThirdQuarterOperationAmount");
		labelFourthQuarterOperationAmount = (Label)XWT.findElementByName(context, "labelFourthQuarterOperationAmount");
		labelFirstQuarterPropertiesSaleAmount = (Label)XWT.findElementByName(context, "labelFirstQuarterPropertiesSaleAmount");
		labelSecondQuarterPropertiesSaleAmount = (Label)XWT.findElementByName(context, "labelSecondQuarterPropertiesSaleAmount");
		labelThirdQuarterPropertiesSaleAmount = (Label)XWT.findElementByName(context, "labelThirdQuarterPropertiesSaleAmount");
		labelFourthQuarterPropertiesSaleAmount = (Label)XWT.findElementByName(context, "labelFourthQuarterPropertiesSaleAmount");
		
		// Each quarter label joins the shared amount caption and the quarter name with a carriage
		// return between them.
		labelFirstQuarterOperationAmount.setText(Messages.importooperazione347 + "\r" + Messages.primotrimestre);
		labelSecondQuarterOperationAmount.setText(Messages.importooperazione347 + "\r" + Messages.secondotrimestre);
		labelThirdQuarterOperationAmount.setText(Messages.importooperazione347 + "\r" + Messages.terzotrimestre);
		labelFourthQuarterOperationAmount.setText(Messages.importooperazione347 + "\r" + Messages.quartotrimestre);
		labelFirstQuarterPropertiesSaleAmount.setText(Messages.importopercepitopertrasmissionidiimmobili347 + "\r" + Messages.primotrimestre);
		labelSecondQuarterPropertiesSaleAmount.setText(Messages.importopercepitopertrasmissionidiimmobili347 + "\r" + Messages.secondotrimestre);
		labelThirdQuarterPropertiesSaleAmount.setText(Messages.importopercepitopertrasmissionidiimmobili347 + "\r" + Messages.terzotrimestre);
		labelFourthQuarterPropertiesSaleAmount.setText(Messages.importopercepitopertrasmissionidiimmobili347 + "\r" + Messages.quartotrimestre);
		
		// The combo must be filled before the selection below, since select on an index that has
		// no item yet selects nothing.
		setComboOperationType();
		
		// Edit mode copies the stored values into the widgets; insert mode starts on the blank
		// entry at index 0, which checkPreSave refuses.
		if (recOperationsDetail != null) loadData();
		else operationTypeCombo.select(0);
		
		return context;
	}
	
	/**
	 * popolazione combo con enumeration Mod347VatRegistersOperationTypeEnum,
	 * preceduta da una voce vuota
	 */	
	private void setComboOperationType(){
		if (operationTypeEnum != null) {
			// The blank entry occupies index 0, so each enum constant appears one position later;
			// loadData selects with getIndex and persist maps back with fromIndex, and both depend
			// on that same numbering.
			operationTypeCombo.add("");
			for (Mod347VatRegistersOperationTypeEnum item : operationTypeEnum ) {
				// Entries read as value, a dash and description, for example "A - description".
				operationTypeCombo.add(item.getValue() + " - " + item.getDescription());
			}
		}
	}	
	
	/**
	 * metodo popola finestra con i dati 
	 */
	private void loadData() {
		// Each flag column is cast to Boolean and unboxed, so the record must hold a non-null
		// Boolean under every such key.
		sendSeparatedCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".INVSEP"));
		
		// A blank or all-space operation type selects the blank entry 0; any other value is
		// resolved through the enum to its combo position.
		String operationType = recOperationsDetail.getString(CG347D0F + ".TPOPE").trim();
		
		operationTypeCombo.select(operationType.equals("") ? 0 : Mod347VatRegistersOperationTypeEnum.fromValue(recOperationsDetail.getString(CG347D0F + ".TPOPE")).getIndex());
		
		secureOperationCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".OPESIC"));
		commercialPremisesRentalCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".AFFLOCCOM"));
		operationsVatForCashCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".IVACASSA"));
		operationsReversalsOfTheTaxableSubjectCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".INVSOGPAS"));
		customsOperationsCheck.setSelection((Boolean) recOperationsDetail.get(CG347D0F + ".OPDOG"));
		
		// The amount columns are handed to the formatted fields as BigDecimal values; cash amount
		// and cash year come first, then the yearly operation amount and its four quarters.
		cashAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPCONT"));
		cashYearText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".ESCONT"));
		
		operationAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPOPANN"));
		
		// quarters
		firstQuarterOperationAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPOP1TRM"));
		secondQuarterOperationAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPOP2TRM"));
		thirdQuarterOperationAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPOP3TRM"));
		fourthQuarterOperationAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPOP4TRM"));

		// Sale of property amount and its quarter breakdown follow the same pattern as the
		// operation amounts above.
		propertiesSaleAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPTSMIMM"));
		
		// quarters
		firstQuarterPropertiesSaleAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPIM1TRM"));
		secondQuarterPropertiesSaleAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPIM2TRM"));
		thirdQuarterPropertiesSaleAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPIM3TRM"));
		fourthQuarterPropertiesSaleAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPIM4TRM"));
		
		vatForCashOperationsAmountText.setValue(recOperationsDetail.getBigDecimal(CG347D0F + ".IMPIVCASS"));
	}
	
	/**
	 * Seguente metodo viene creato con i bottoni due
	 */
	@Override
    protected void createButtonsForButtonBar( Composite parent ) {
        // OK is the default button, so Enter triggers okPressed and runs validation and saving.
        createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
    }

	
	/**
	 * controlla l'anno contanti e che il tipo operazione sia presente;
	 * in caso di errore mostra il messaggio e ritorna false
	 */	
	private boolean checkPreSave(){
		// A null or zero cash year passes; any other value whose text is 1 to 3 characters long
		// fails, so 987 is rejected while a four-digit year is accepted.
		if (cashYearText.getValue() != null && BigDecimal.ZERO.compareTo((BigDecimal)cashYearText.getValue()) != 0 
				&& cashYearText.getValue().toString().length() > 0  && cashYearText.getValue().toString().length() < 4) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.itannoerrato + ".");
			return false;
		}
		// Index 0 is the blank combo entry, meaning no operation type was chosen.
		if (operationTypeCombo.getSelectionIndex() == 0) {
			MessageDialog.openError(getShell(), getShell().getText(), Messages.tipooperazionemancante + ".");
			return false;
		}
		return true;
	}
	
	 /**
     * Metodo override che, superati i controlli, salva i dati, aggiorna la testata
     * e chiama il metodo del padre
     */
	@Override
	protected void okPressed() {
		// A failed check has already shown its message, and returning here keeps the dialog open
		// with the user's input intact.
		if (!checkPreSave()) return;
		
		// updateHeaderFile runs only if persist did not throw. An SQLException from either call is
		// logged and shown, and the dialog stays open.
		try {
			persist();
			Mod347Utils.updateHeaderFile(recHeader);
		} catch (SQLException e) {
			log.error(e.getMessage());
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
			return;
		}
	
		// Reached only after a successful save and header update; the JFace superclass then closes
		// the dialog with the OK return code.
		super.okPressed();
	}
	
	/**
	 * metodo che salva i dati (inserimento o aggiornamento) e imposta lo stato di manutenzione
	 */
	private void persist() throws SQLException {
		// sqlQuery is kept outside the try so the failure message can include the statement text.
		String sqlQuery = "";
		String errors = "";
		BigDecimal maxProgID = BigDecimal.ZERO;
		int i = 0;
		
		// The error codes are computed before any SQL runs and stored in the ERRORI column of both
		// INSERT and UPDATE.
		errors = setErrorsDetail();
		
		if (recOperationsDetail == null) {
    		// New rows are numbered within their header: the PROGID is one more than the current
    		// maximum among rows whose PROGTST equals the header's PROGID, so a maximum of 7 gives
    		// 8.
    		String whereAdd = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID"); 
    		maxProgID = Mod347Utils.getMaxProgID("CG347D0F", whereAdd);
			maxProgID = maxProgID.add(BigDecimal.ONE);
			// The INSERT lists 33 columns and 33 placeholders; its first 25 columns follow the
			// same order as the UPDATE's 23 SET columns plus its two WHERE keys, which lets both
			// statements share the binding code below.
			sqlQuery = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CG347D0F") + "(TPOPE, OPESIC, AFFLOCCOM, IVACASSA, INVSOGPAS, OPDOG, IMPCONT, ESCONT, "
				+ "IMPOPANN, IMPTSMIMM, IMPIVCASS, IMPOP1TRM, IMPOP2TRM, IMPOP3TRM, IMPOP4TRM, "
				+ "IMPIM1TRM, IMPIM2TRM, IMPIM3TRM, IMPIM4TRM, CONTANTI, VENDIMM, INVSEP, ERRORI, PROGID, PROGTST, "
	    		+ "TIPREG, NIFDICH, DENOM, CODPROV, CODISO, CODOPCOM, NIFOPCOM, NIFRAPLEG) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
	    else sqlQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CG347D0F") + " SET TPOPE = ?, OPESIC = ?, AFFLOCCOM = ?, "
				+ "IVACASSA = ?, INVSOGPAS = ?, OPDOG = ?, IMPCONT = ?, "
				+ "ESCONT = ?, IMPOPANN = ?, IMPTSMIMM = ?, IMPIVCASS = ?, "
				+ "IMPOP1TRM = ?, IMPOP2TRM = ?, IMPOP3TRM = ?, IMPOP4TRM = ?, "
				+ "IMPIM1TRM = ?, IMPIM2TRM = ?, IMPIM3TRM = ?, "
				+ "IMPIM4TRM = ?, CONTANTI = ?, VENDIMM = ?, INVSEP = ?, "
				+ "ERRORI = ? "
				+ " WHERE PROGID = ? AND PROGTST = ?";
		
		// Parameters are bound by a running counter i, so the order of the setter calls must match
		// the column order of whichever statement was built above.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlQuery);) {
			// Converts the selected combo position back to the enum constant and stores its value
			// code.
			ps.setString(++i, Mod347VatRegistersOperationTypeEnum.fromIndex(operationTypeCombo.getSelectionIndex()).getValue());
			ps.setString(++i, Mod347Utils.convertValueToString(secureOperationCheck.getSelection()));
			ps.setString(++i, Mod347Utils.convertValueToString(commercialPremisesRentalCheck.getSelection()));
			ps.setString(++i, Mod347Utils.convertValueToString(operationsVatForCashCheck.getSelection()));
			ps.setString(++i, Mod347Utils.convertValueToString(operationsReversalsOfTheTaxableSubjectCheck.getSelection()));
			ps.setString(++i, Mod347Utils.convertValueToString(customsOperationsCheck.getSelection()));
			// The amounts are bound in SQL column order: cash amount, cash year, yearly operation,
			// sale of property, cash-VAT amount, then the operation quarters and the property
			// quarters.
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(cashAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(cashYearText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(operationAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(propertiesSaleAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(vatForCashOperationsAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(firstQuarterOperationAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(secondQuarterOperationAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(thirdQuarterOperationAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(fourthQuarterOperationAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(firstQuarterPropertiesSaleAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(secondQuarterPropertiesSaleAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(thirdQuarterPropertiesSaleAmountText.getValue()));
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(fourthQuarterPropertiesSaleAmountText.getValue()));
			// CONTANTI and VENDIMM are derived flags rather than inputs: a cash amount of 150.00
			// stores "X", while zero stores an empty string; the same rule applies to the property
			// sale amount.
			ps.setString(++i, UIUtils.toBigDecimal(cashAmountText.getValue()).compareTo(BigDecimal.ZERO) == 0 ? "" : "X");
			ps.setString(++i, UIUtils.toBigDecimal(propertiesSaleAmountText.getValue()).compareTo(BigDecimal.ZERO) == 0 ? "" : "X");
			ps.setString(++i, Mod347Utils.convertValueToString(sendSeparatedCheck.getSelection()));
			ps.setString(++i, errors.trim());
			// Parameters 24 and 25 are the row keys: in insert mode they fill the PROGID and
			// PROGTST columns, and in edit mode they fill the UPDATE's WHERE clause.
			ps.setBigDecimal(++i, recOperationsDetail == null ? maxProgID : recOperationsDetail.getBigDecimal("CG347D0F.PROGID"));
			ps.setBigDecimal(++i, recHeader.getBigDecimal("CG347T0F.PROGID"));
			
			// Only the INSERT has the eight extra columns: a fixed TIPREG of 2 followed by the
			// trimmed customer or supplier identity fields.
			if (recOperationsDetail == null) {
				ps.setBigDecimal(++i, new BigDecimal(2));
				ps.setString(++i, recCustSupplDetail.getString("NIFDICH").trim());
				ps.setString(++i, recCustSupplDetail.getString("DENOM").trim());
				ps.setString(++i, recCustSupplDetail.getString("CODPROV").trim());
				ps.setString(++i, recCustSupplDetail.getString("CODISO").trim());
				ps.setString(++i, recCustSupplDetail.getString("CODOPCOM").trim());
				ps.setString(++i, recCustSupplDetail.getString("NIFOPCOM").trim());
				ps.setString(++i, recCustSupplDetail.getString("NIFRAPLEG").trim());
			}
			
			ps.executeUpdate();
		} catch (SQLException e) {
    		// The driver error and the statement text are combined into one new SQLException,
    		// which okPressed logs and shows to the user.
    		throw new SQLException("Errore in persistenza dettaglio movimenti sul file CG347D0F, " + 
						e + ", causato da " + sqlQuery);
		}
		
	    try {
	    	String whereAdd = ""; 
	    	
	    	// A new row, or an edited row whose MANUSOSP flag marks it as not maintained, is set
	    	// to the not-maintained status; the key for a new row is the maxProgID computed above.
	    	if(recOperationsDetail== null || recOperationsDetail.getString("CG347D0F.MANUSOSP").equals(TipoManutenzione.NonManutenzionato.getFlag())) {
	    		whereAdd = " WHERE PROGID = " + (recOperationsDetail == null ? maxProgID : recOperationsDetail.getBigDecimal("CG347D0F.PROGID")) + 
	    					" AND PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID"); 
    			Mod347Utils.modifyStatusRecord(TipoManutenzione.NonManutenzionato.getFlag(), whereAdd, false, true, false);    			
	    	}
	    	else if(recOperationsDetail.getString("CG347D0F.MANUSOSP").equals(TipoManutenzione.Sospeso.getFlag())) {
	    		whereAdd = " WHERE PROGID = " + recOperationsDetail.getBigDecimal("CG347D0F.PROGID") +
		    				" AND PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID"); 
    			Mod347Utils.modifyStatusRecord(TipoManutenzione.Sospeso.getFlag(), whereAdd, false, true, false);
	    	}	    	
	    }catch (SQLException e) {
    		// A status failure surfaces after the row itself has already been written by the
    		// statement above.
    		throw new SQLException("Errore in salvataggio funzione di modifica dettaglio movimenti nel settare icona "+e.getMessage());
    	}
		
	}
	/**
	 * metodo che controlla errori
	 * @return: errors
	 */
	private String setErrorsDetail() {
		String errors = "";
		
		// Adds code S02 when both NIFOPCOM and NIFDICH are blank, and code S03 when no operation
		// type is selected, each followed by ";".
		errors = errors.concat((recCustSupplDetail.getString("NIFOPCOM").trim().isEmpty() && recCustSupplDetail.getString("NIFDICH").trim().isEmpty()) ? Mod347ErrorMsgType.S02.getValue() + ";" : "");
		errors = errors.concat(operationTypeCombo.getSelectionIndex() == 0 ? Mod347ErrorMsgType.S03.getValue() + ";" : "");
		
		// Drops the final separator, so when both checks fail the result is the S02 value, ";" and
		// the S03 value, with no trailing ";"; with no errors the result is an empty string.
		if(!errors.isEmpty())
			errors = errors.trim().substring(0, errors.length()-1);
		
		return errors;
	}
	
	/**
	 * Resize listener for the ScrolledComposite that sizes its content to the visible width, never
	 * below minWidth, and lets the content's height grow freely.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
    	
    	private final int minWidth;
    	
    	DefaultFormControlAdapter(final int minWidth) {
    		super();
    		this.minWidth = minWidth;
    	}
    	
		/**
		 * Each resize recomputes the content size so that the fields stretch with the window while
		 * scrolling handles any overflow.
		 */
		public void controlResized(final ControlEvent e) {  
			final Composite content = (Composite)((ScrolledComposite)e.widget).getContent();
			final Point scSize = ((ScrolledComposite)e.widget).getSize();
			final Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Point shellSize; 
			// se il contenuto supera l'altezza visibile si tiene conto della barra verticale
			if (initial.y > scSize.y) {
				// With a 1500-pixel viewport, a 17-pixel vertical bar and a 1-pixel border, the
				// content is laid out at 1500 - 17 - 2 = 1481 pixels wide.
				shellSize = content.computeSize(
					scSize.x - ((ScrolledComposite)e.widget).getVerticalBar().getSize().x - ((ScrolledComposite)e.widget).getBorderWidth()*2,
					SWT.DEFAULT
				);
			} else {
				shellSize = content.computeSize(
					scSize.x - ((ScrolledComposite)e.widget).getBorderWidth()*2,
					SWT.DEFAULT
				);
			}
			// At a 1000-pixel viewport the computed width is raised to 1300, which makes the
			// ScrolledComposite offer horizontal scrolling.
			if (shellSize.x < minWidth) shellSize.x = minWidth;
			content.setSize(shellSize);
			// The content is laid out again so its children take the new size immediately.
			content.layout();
		}
	}
	
	
}
