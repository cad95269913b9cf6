package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisQuestionnaireProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.QuestionResponseType;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.event.Event;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EnterpriseCrisisQuestionnaireView extends
		AbstractExtensionMapView<QuestionResponseType> {

	public static final String ID = "it.smi.adex.v.EnterpriseCrisisQuestionnaire";

	private static final Logger log = Logger.getLogger(EnterpriseCrisisQuestionnaireView.class);

	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<Annotations.EnterpriseCrisisCheckListRefreshEvent>(
			Annotations.EnterpriseCrisisCheckListRefresh.class);

	/**
	 * formatter writes the value stored in DTORAQST. df reads LocalDateTime.toString() output.
	 */
	private final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

	private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");

	// Numerico - vedi metodo setValLoadData di questa view.
    private static BigDecimal analisysProg;

	// Stringa - vedi metodo setValLoadData di questa view; vuota se il questionario non è chiuso.
	private static String questionnaireClose;

	public static final String PROG_GROUP = "CRDIQ00F.PROGGRP";

	public static final String PROG_RIGA = "CRDIQ00F.PROGRIGA";

	public static final String DOMANDA = "CRDIQ00F.DOMANDA";

	public static final String RISP_CONT_AZIEN = "CRDIQ00F.RSPCNT"; // Suggerimento di risposta

	public static final String FLAG_NON_APPLICABILE = "CRDIQ00F.FLAGNNAPL";

	public static final String FLAG_DMN_FINALE = "CRDIQ00F.FLAGDMNF";

	public static final String FLAG_RIGA_TITOLO = "CRDIQ00F.FLAGRGTI";

	public static final String NOTE = "CRDIQ00F.NOTA";

	public static final String RISP_DOMANDA = "CRDIQ00F.RSPDMN"; // Dropdown

	public static final String DESC_RISP_DOMANDA = "DESC_RISP_DOMANDA";

	@SuppressWarnings("rawtypes")
	private AbstractExtensionProvider provider = new EnterpriseCrisisQuestionnaireProvider(analisysProg);

	@SuppressWarnings("unused")
	private QuestionnaireCloseAction questionnaireCloseAction;

	@Override
	public void createPartControl(Composite parent) {

		super.createPartControl(parent);

		// Paired with removeObserver in dispose. It lets this view receive events from
		// EventManager.
		EventManager.registerObserver(this);

		// Selects the first row after the grid is filled. ricarica does the same after a reload.
		getViewViewer().getGrid().setSelection(0);

		// Toolbaritem Chiudi Questionario.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		questionnaireCloseAction = new QuestionnaireCloseAction();
		tbm.add(questionnaireCloseAction);
		tbm.add(new Separator());

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void defineMetadata() {

		// Domanda.
		new AbstractExtensionView.ColumnBuilder(DOMANDA)
			.withTitle(Messages.domanda)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(500)
			.add();

		// Risposta.
		AbstractExtensionView.ColumnBuilder cbResponse = new AbstractExtensionView.ColumnBuilder(RISP_DOMANDA)
			.withTitle(Messages.rispostadomanda)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.isMap()
			.withColumnWidth(100);

		// The same condition (function enabled and questionnaire open) controls the editable
		// columns here, isReadOnly and QuestionnaireCloseAction.isEnabled. Keep all three in sync.
		if (!EnterpriseCrisisUtils.isFunctionDisabled() && questionnaireClose.equals("")) {
			cbResponse.isEditable().add();
		} else {
			cbResponse.add();
		}
		

		// Descrizione della risposta.
		new AbstractExtensionView.ColumnBuilder(DESC_RISP_DOMANDA)
			.withTitle(Messages.descrizionerispostadomanda)
			.withDataType(DataType.STRING).withDefaulObjcet("")
			.isNotLoadable()
			.withColumnWidth(150)
			.isWorkfield()
			.add();

		// Flag non applicabile (per la domanda).
		AbstractExtensionView.ColumnBuilder cbNotApplicableFlag = new AbstractExtensionView.ColumnBuilder(FLAG_NON_APPLICABILE)
				.withTitle(Messages.flagnonapplicabile)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(Boolean.FALSE)
				.withColumnWidth(150);

		if (!EnterpriseCrisisUtils.isFunctionDisabled() && questionnaireClose.equals("")) {
			cbNotApplicableFlag.isEditable().add();
		} else {
			cbNotApplicableFlag.add();
		}

		// Note (per la domanda), al massimo 500 caratteri.
		AbstractExtensionView.ColumnBuilder cbNote = new AbstractExtensionView.ColumnBuilder(NOTE)
			.withTitle(Messages.note)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withCharLimitOf(500)
			.withColumnWidth(300);

		if (!EnterpriseCrisisUtils.isFunctionDisabled() && questionnaireClose.equals("")) {
			cbNote.isEditable().add();
		} else {
			cbNote.add();
		}

		// Risposta suggerita.
		new AbstractExtensionView.ColumnBuilder(RISP_CONT_AZIEN)
			.withTitle(Messages.risposta)
			.withDataType(DataType.STRING)
			.withDefaulObjcet("")
			.withColumnWidth(100)
			.isWorkfield()
			.add();

		// Riga di titolo (per il questionario).
		new AbstractExtensionView.ColumnBuilder(FLAG_RIGA_TITOLO)
			.withTitle(Messages.rigadititolo)
			.withDataType(DataType.BOOL)
			.withDefaulObjcet(Boolean.FALSE)
			.withColumnWidth(100)
			.isWorkfield()
			.add();

		// Domanda finale (per il questionario).
		new AbstractExtensionView.ColumnBuilder(FLAG_DMN_FINALE)
			.withTitle(Messages.domandafinale)
			.withDataType(DataType.BOOL)
			.withDefaulObjcet(Boolean.FALSE)
			.withColumnWidth(150)
			.isWorkfield()
			.add();

		// Progressivo di gruppo della domanda (per il questionario).
		new AbstractExtensionView.ColumnBuilder(PROG_GROUP)
			.withTitle(Messages.progressivo)
			.withDataType(DataType.DECIMAL)
			.withDefaulObjcet(BigDecimal.ZERO)
			.withColumnWidth(150)
			.isWorkfield()
			.isIdentity()
			.add();

		// Progressivo riga della domanda (per il questionario).
		new AbstractExtensionView.ColumnBuilder(PROG_RIGA)
			.withTitle(Messages.progressivo)
			.withDataType(DataType.DECIMAL)
			.withDefaulObjcet(BigDecimal.ZERO)
			.withColumnWidth(150)
			.isWorkfield()
			.isIdentity()
			.add();

	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {

		super.updateCellAttribute(element, position, cell);

		for (ColumnMetadata column : element.getMetadata().getColumns()) {

			// Mostra la descrizione della risposta al posto del codice.
			if (column.getFullFieldName().equals(RISP_DOMANDA) && !element.get(RISP_DOMANDA).toString().isEmpty()) {
				// The grid shows the QuestionResponseType description in place of the stored code.
				// Empty codes are skipped, so they are never looked up.
				cell.getViewerRow().setText(
						element.getMetadata().getMetadataIndex(RISP_DOMANDA),
						QuestionResponseType.fromValue(
								element.get(RISP_DOMANDA).toString()).getDescription());
			}

			// Varia lo sfondo se è una riga di titolo.
			if (column.getFullFieldName().equals(FLAG_RIGA_TITOLO) && (boolean) element.get(FLAG_RIGA_TITOLO)) {
				// Sfondo azzurro dove è una riga di titolo.
				cell.setBackground(Colors.get("BFCFFF"));
				cell.setForeground(null);
			}

			// Varia lo sfondo se è la domanda finale.
			if (column.getFullFieldName().equals(FLAG_DMN_FINALE) && (boolean) element.get(FLAG_DMN_FINALE)) {
				// Sfondo blu e testo bianco sulla domanda finale.
				cell.setBackground(Colors.get("0066FF"));
				cell.setForeground(Colors.get("FFFFFF"));

			}

			// This runs for every column. A row that has neither flag gets its background and
			// foreground reset, so colors from a reused cell do not carry over.
			if (!(boolean) element.get(FLAG_DMN_FINALE) && !(boolean) element.get(FLAG_RIGA_TITOLO)) {
				cell.setBackground(null);
				cell.setForeground(null);
			}

		}

	}

	/**
	 * Any column except FLAG_NON_APPLICABILE is always editable. FLAG_NON_APPLICABILE is editable
	 * only on ordinary rows (not title, not final) whose answer is still empty.
	 */
	@Override
	public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {

		/*
			Condition 1: questions that have not been answered and are not title rows
			or the final question are editable in every column.
		 */
		if ((String.valueOf(sr.get(RISP_DOMANDA)).equals("")) &&
				!(boolean) sr.get(FLAG_RIGA_TITOLO) &&
				!(boolean) sr.get(FLAG_DMN_FINALE)) {

			return true;
		}

		/*
			Condition 2: every column other than FLAG_NON_APPLICABILE is editable.
		 */
		if (!columnMetadata.getFullFieldName().equals(FLAG_NON_APPLICABILE)) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {

		// Solo se la funzionalità è attiva e non è stata chiusa.
		boolean isPersistManage = !EnterpriseCrisisUtils.isFunctionDisabled() && questionnaireClose.equals("") ;

		return !isPersistManage;
	}

	@Override
	protected boolean isDeletable() {
		// Rows of the questionnaire can never be deleted from this view.
		return false;
	}

	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected Class<QuestionResponseType> getMappingClass() {
		return QuestionResponseType.class;
	}

	@Override
	protected void ricarica() {
		super.ricarica();
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	protected boolean checkData() {

		boolean notCanModifyFinalQuestion = false;
		boolean existDiversity = false;
		boolean isResponseFinalQuestion = false;
		int count = 0;
		SimpleRecord item;
		HashSet<SimpleRecord> modified;

		/*
			Se almeno una domanda ordinaria è senza risposta, la risposta alla domanda
			finale non può essere modificata.

			I dati si recuperano direttamente dal provider (contenente i dati sullo schermo).
		 */
		for (Object record : provider.getElements(null)) {
			item = (SimpleRecord) record;

			// Esiste una domanda ordinaria del questionario senza risposta.
			if (!(boolean) item.get(FLAG_RIGA_TITOLO) &&
					!(boolean) item.get(FLAG_DMN_FINALE) &&
					!(boolean) item.get(FLAG_NON_APPLICABILE) &&
					String.valueOf(item.get(RISP_DOMANDA)).equals("")) {

				// This blocks saving any answer to the final question while an ordinary question,
				// not flagged as not applicable, still has no answer.
				notCanModifyFinalQuestion = true;

			}

			// Esiste una risposta ordinaria del questionario diversa dalla risposta suggerita.
			if (!(boolean) item.get(FLAG_RIGA_TITOLO) &&
					!(boolean) item.get(FLAG_DMN_FINALE) &&
					!(boolean) item.get(FLAG_NON_APPLICABILE) &&
					!String.valueOf(item.get(RISP_DOMANDA)).equals(String.valueOf(item.get(RISP_CONT_AZIEN)))) {

				// A not-applicable row is never compared with its suggested answer. It cannot
				// count as a difference.
				existDiversity = true;

			}

			// Esiste una risposta alla domanda finale.
			if ((boolean) item.get(FLAG_DMN_FINALE) && !String.valueOf(item.get(RISP_DOMANDA)).equals("")) {

				isResponseFinalQuestion = true;

			}

		}

		// Ciclo all'interno di tutti i valori che sono stati modificati sullo schermo.
		modified = provider.getModified();
		if(!modified.isEmpty()) {
			for (SimpleRecord it : modified) {
				count++;

				// Title rows must keep an empty answer. The first invalid modified row stops the
				// save.
				if ((boolean) it.get(FLAG_RIGA_TITOLO) && !String.valueOf(it.get(RISP_DOMANDA)).equals("")) {
					MessageDialog.openError(getViewViewer().getControl().getShell(),
							getTitle(), Messages.msgconfigurazionerigatitolo);
					return false;
				}

				// A question marked not applicable cannot also carry an answer.
				if ((boolean) it.get(FLAG_NON_APPLICABILE) && !String.valueOf(it.get(RISP_DOMANDA)).equals("")) {
					MessageDialog.openError(getViewViewer().getControl().getShell(),
							getTitle(), Messages.messpresenzaflagnonapplicabilitaerispostaalladomanda);
					return false;
				}

				if ((boolean) it.get(FLAG_DMN_FINALE) && !String.valueOf(it.get(RISP_DOMANDA)).equals("")) {
					// Condizioni messaggio:
					// 1: se esiste una domanda ordinaria senza risposta.
					if (notCanModifyFinalQuestion) {
						MessageDialog.openError(getViewViewer().getControl().getShell(),
								getTitle(), Messages.messmodificabilitadomandafinale);
						return false;
					}

					// 2: se la domanda finale è stata risposta "No" (N) ed esiste una difformità (risposta data vs risposta
					// suggerita).
					if (String.valueOf(it.get(RISP_DOMANDA)).trim().equals("N") && existDiversity) {
						// Conditions 2 to 4 only ask for confirmation, and declining cancels the
						// save. A final answer of "N" with no difference asks nothing.
						if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(),
								getTitle(), Messages.messaggioconfermacontinuitaaziendaleesiste)) {
							return false;
						}
					}

					// 3: se la domanda finale è stata risposta "Si" (S) ed esiste una difformità (risposta data vs risposta
					// suggerita).
					if (String.valueOf(it.get(RISP_DOMANDA)).trim().equals("S") && existDiversity) {
						if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(),
								getTitle(), Messages.messaggioconfermacontinuitaaziendalenongarantita)) {
							return false;
						}
					}

					// 4: se la domanda finale è stata risposta "Si" (S) e non esiste una difformità.
					if (String.valueOf(it.get(RISP_DOMANDA)).trim().equals("S") && !existDiversity) {
						if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(),
								getTitle(), Messages.messconfcontaziendalenongarantitaconrispcongruenti)) {
							return false;
						}
					}

					// The final-question row is taken back out of count, whether it was answered
					// or cleared. After the loop, count holds only the modified rows other than
					// the final question.
					count--;

				} else if ((boolean) it.get(FLAG_DMN_FINALE)) {
					// Se l'utente ha rimosso la risposta alla domanda finale.
					isResponseFinalQuestion = false;
					count--;
				}

			}
		}

		/*
			Errore se sono state modificate righe diverse dalla domanda finale
			mentre la domanda finale ha una risposta.
		 */
		if (count > 0 && isResponseFinalQuestion) {
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(),
					Messages.msgquestionariodomandamodificata);
			return false;
		}

		return true;
	}

	class QuestionnaireCloseAction extends Action {

		/**
		 * Costruttore.
		 **/
		public QuestionnaireCloseAction() {

			setId("questionnaireClose");
			setImageDescriptor(Images.getDescriptor("icons/lock_closed.png"));
			setToolTipText(Messages.chiudiquestionario);
		}

		public void run() {

			try {

				Map<String, Object> infoFinalQuestMap = EnterpriseCrisisUtils.getInfoQuestionnaireFinalQues(analisysProg);

				// The close needs the stored final-question answer (RSPDMN), not the value on
				// screen. An unsaved final answer does not allow the close.
				if (String.valueOf(infoFinalQuestMap.get("RSPDMN")).trim().equals("")) {
					MessageDialog.openError(
							getViewViewer().getControl().getShell(),
							getTitle(),
							Messages.messquestionariononpuoesserechiuso);
					return;
				}

				// The flag is written before the view is hidden and the refresh event is fired, so
				// listeners of the check list read the closed state.
				updateFlagQuestionnaireClose();

				MessageDialog.openInformation(
						getViewViewer().getControl().getShell(),
						getTitle(),
						Messages.messquestionarioestatochiuso);

				// Chiude la view.
				IWorkbenchWindow iw = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage wp = iw.getActivePage();
				IViewPart view = wp.findView(EnterpriseCrisisQuestionnaireView.ID);
				wp.hideView(view);

				// Notifica l'aggiornamento della check list.
				Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
				event.fire(refreshEvent);

			} catch (SQLException e) {

				// A failure is only logged. No dialog is shown, and the view stays open.
				log.error(e.getMessage());
			}

		}

		@Override
		public boolean isEnabled() {
			return !EnterpriseCrisisUtils.isFunctionDisabled() && questionnaireClose.equals("") ;
		}

	}

	/**
	 * Update flag per chiusura questionario.
	 * <ul>
	 * <li>SQL Update :</li>
	 *  <ul>
	 *     <li>[CRDIA00F]: QSTCHIU;</li>
	 *     <li>[CRDIA00F]: UTENQST;</li>
	 *     <li>[CRDIA00F]: DTORAQST;</li>
	 *  </ul>
	 *  <li>SQL Where :</li>
	 *  <ul>
	 *     <li>PROGRIGA;</li>
	 *  </ul>
	 * </ul>
	 * @throws SQLException
	 */
	@SneakyThrows
	private void updateFlagQuestionnaireClose() throws SQLException {

		String currentUser =
				ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		BigDecimal dateTimeCurrent;
		try {
			// The current time is parsed back through df and then reformatted into yyyyMMddHHmmss digits.
			// The result is a 14-digit number for the DTORAQST column.
			dateTimeCurrent = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) {
			log.error("Problema in reperimento data-ora corrente: " + e);
			// If parsing fails, the close is still recorded, with a date-time of zero.
			dateTimeCurrent = BigDecimal.ZERO;
		}

		String updFlagQuestionnaireClose = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIA00F") +
					" SET QSTCHIU = ?, UTENQST = ?, DTORAQST = ?" +
					" WHERE PROGRIGA = ?";

		// The parameter index follows the SET and WHERE order: 1 QSTCHIU, 2 UTENQST, 3 DTORAQST, 4
		// PROGRIGA. Reordering the SQL requires reordering these calls.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updFlagQuestionnaireClose)) {
			i++;
			ps.setString(i, "S");
			i++;
			ps.setString(i, currentUser);
			i++;
			ps.setBigDecimal(i, dateTimeCurrent);
			i++;
			ps.setBigDecimal(i, analisysProg);
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException("Errore in aggiornamento flag chiusura questionario " + e +
					", per analisi con progressivo riga " + analisysProg + ", causato da " + updFlagQuestionnaireClose);
		}

	}

	/**
	 * Must run before the view is created: the provider field captures analisysProg when the
	 * instance is built, and questionnaireClose is read with equals() in defineMetadata,
	 * isReadOnly and the close action. An empty qstClose means the questionnaire is still open.
	 */
	public static void setValLoadData(BigDecimal anlProg, String qstClose) {
		EnterpriseCrisisQuestionnaireView.analisysProg = anlProg;
		EnterpriseCrisisQuestionnaireView.questionnaireClose = qstClose;
	}

}
