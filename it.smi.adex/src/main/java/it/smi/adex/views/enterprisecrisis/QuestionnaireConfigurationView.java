/*
 * Editable table view for questionnaire configuration rows, each holding a question, a response
 * type, title-row and final-question flags, and group and row progressive numbers. Rows come from
 * a QuestionnaireConfigurationProvider kept in a field. defineMetadata builds the columns,
 * updateCellAttribute colours rows by their flags, and checkData validates modified and deleted
 * rows before a save. Once validation passes, getQuestionnaireOpen offers to delete the
 * questionnaire records of analyses not yet closed. When EnterpriseCrisisUtils.isFunctionDisabled
 * is true, the view is read-only and the new-entry toolbar action is disabled.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.QuestionnaireConfigurationProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.QuestionResponseType;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class QuestionnaireConfigurationView extends AbstractExtensionMapView<QuestionResponseType> {
	
	public static final String ID = "it.smi.adex.v.QuestionnaireConfiguration";
	
	private static final Logger log = Logger.getLogger(QuestionnaireConfigurationView.class);

	private NewAction newAction;
	

	/**
	 * Full field names serve both as column metadata keys and as SimpleRecord.get keys; checkData
	 * treats PROG_GROUP plus PROG_RIGA as the identity of a row.
	 */
	public static final String PROG_GROUP = "CRDIC00F.PROGGRP";
	public static final String PROG_RIGA = "CRDIC00F.PROGRIGA";
	public static final String DOMANDA = "CRDIC00F.DOMANDA";
	public static final String RISPOSTA = "CRDIC00F.RSPCNT";
	public static final String FLAG_DMN_FINALE = "CRDIC00F.FLAGDMNF";
	public static final String FLAG_RIGA_TITOLO = "CRDIC00F.FLAGRGTI";
	
	/**
	 * Source of the rows and of the modified and deleted sets that checkData inspects.
	 */
	private AbstractExtensionProvider provider = new QuestionnaireConfigurationProvider();
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// Registration is paired with removeObserver in dispose.
		EventManager.registerObserver(this);
		
		// toolbar
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

		tbm.add(new Separator() );
		newAction = new NewAction();
		tbm.add(newAction);
		tbm.add(new Separator() );
	}

	
	@Override
	public void updateCellAttribute(SimpleRecord e, int fieldIdx, ViewerCell cell) {
		super.updateCellAttribute(e, fieldIdx, cell);
		for (ColumnMetadata colum : e.getMetadata().getColumns()) {
			// A non-empty stored response code is shown as its QuestionResponseType description;
			// an empty one leaves the cell text as it is.
			if (colum.getFullFieldName().equals(RISPOSTA) && !e.get(RISPOSTA).toString().isEmpty())
			  cell.getViewerRow().setText(e.getMetadata().getMetadataIndex(RISPOSTA), QuestionResponseType.fromValue(e.get(RISPOSTA).toString()).getDescription());

			if (colum.getFullFieldName().equals(FLAG_RIGA_TITOLO) && ((boolean) e.get(FLAG_RIGA_TITOLO)) ) {
				cell.setBackground(Colors.get("BFCFFF"));
				cell.setForeground(null);
			}
			if (colum.getFullFieldName().equals(FLAG_DMN_FINALE) && ((boolean) e.get(FLAG_DMN_FINALE)) ) {
				cell.setBackground(Colors.get("0066FF"));
				cell.setForeground(Colors.get("FFFFFF"));
			}
			if (!((boolean) e.get(FLAG_DMN_FINALE)) && !((boolean) e.get(FLAG_RIGA_TITOLO))) {
				cell.setBackground(null);
				cell.setForeground(null);
			}
			
		}
	}
	

	@Override
	protected void defineMetadata() {
		
		ColumnBuilder cbQuestion = new ColumnBuilder(DOMANDA)
					.withTitle(Messages.domanda)
					.withDataType(DataType.STRING)
					.withDefaulObjcet(null)
					.withColumnWidth(1300)
					.withCharLimitOf(500);
		// With the function disabled, the column is added without isEditable and stays read-only.
		if (EnterpriseCrisisUtils.isFunctionDisabled()) {
			cbQuestion.add();
		} else {
			cbQuestion.isEditable().add();
		}
		
		// A map column whose values come from getMappingClass, i.e. QuestionResponseType.
		ColumnBuilder cbResponse = new ColumnBuilder(RISPOSTA)
				.withTitle(Messages.risposta)
				.withDataType(DataType.STRING)
				.withDefaulObjcet(null)
				.withColumnWidth(200)
				.isMap();
		if (EnterpriseCrisisUtils.isFunctionDisabled()) {
			cbResponse.add();
		} else {
			cbResponse.isEditable().add();
		}
	
		new ColumnBuilder(FLAG_RIGA_TITOLO)
				.withTitle(Messages.rigadititolo)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(null)
				.withColumnWidth(100)
				.add();
		
		new ColumnBuilder(FLAG_DMN_FINALE)
				.withTitle(Messages.domandafinale)
				.withDataType(DataType.BOOL)
				.withDefaulObjcet(null)
				.withColumnWidth(150)
				.add();
		
		// Work-field identity columns that default to 0; together with PROG_RIGA they identify a
		// row.
		new ColumnBuilder(PROG_GROUP)
				.withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(0)
				.withColumnWidth(250)
				.isWorkfield()
				.isIdentity()
				.add();
		
		new ColumnBuilder(PROG_RIGA)
				.withTitle(Messages.progressivo)
				.withDataType(DataType.DECIMAL)
				.withDefaulObjcet(0)
				.withColumnWidth(150)
				.isWorkfield()
				.isIdentity()
				.add();
	}
	
	@Override
	protected boolean checkData() {
		//se si cerca di salvare una modificato senza una domanda
		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			for (SimpleRecord item : modified) {
				// Every modified row needs a non-blank question.
				if (item.get(DOMANDA).toString().trim().equals("")) {
					MessageDialog.openError(getViewViewer().getControl().getShell() , this.getTitle() , Messages.msgdomandabianca);
					return false;
				}
				// A title row must have no response, and any other row must have one.
				if ((boolean) item.get(FLAG_RIGA_TITOLO) && !item.get(RISPOSTA).equals("")) {
					MessageDialog.openError(getViewViewer().getControl().getShell() , this.getTitle() , Messages.msgconfigurazionerigatitolo);
					return false;
				}
				if (item.get(RISPOSTA).equals("") && !((boolean) item.get(FLAG_RIGA_TITOLO))) {
					MessageDialog.openError(getViewViewer().getControl().getShell() , this.getTitle() , Messages.msgconfigurazionemancarisposta);
					return false;
				}
			}
		}
		// si cerca di salvare con una riga eliminata e fare controlli
		@SuppressWarnings("unchecked")
		HashSet<SimpleRecord> delete = provider.getDeleted();
		// The size is taken before final-question rows are pulled out of the deleted set, so the
		// comparison at the end shows whether any deletion was withheld.
		int count = provider.getDeleted().size();
		Object[] records = provider.getElements(null);
		List<SimpleRecord> recordRemaind = new ArrayList<SimpleRecord>();
		// recordRemaind ends up as the provider's rows minus those matching a deleted row on both
		// group and row number. For example, deleting group 2 row 1 leaves group 2 row 3 in the
		// list.
		for (Object record : records) {
			SimpleRecord srecord = (SimpleRecord) record;
			recordRemaind.add(srecord);
			for (SimpleRecord item : delete) {
				if (srecord.get(PROG_RIGA).equals(item.get(PROG_RIGA)) && srecord.get(PROG_GROUP).equals(item.get(PROG_GROUP))) {
					recordRemaind.remove(srecord);
				}
			}
		}
		//le righe con flag domanda finale non vengono cancellate
		if (!delete.isEmpty()) {
			// Looping over a copy lets rows be removed through provider.getDeleted() while the
			// loop runs.
			for (SimpleRecord item : new ArrayList<SimpleRecord>(delete)) {
				// Final-question rows are taken out of the deletion, so they stay.
				if ((boolean) item.get(FLAG_DMN_FINALE)) {
					provider.getDeleted().remove(item);
				}
				//se si cerca di cancellare una riga alla quale dipendono altre righe
				if ((boolean)item.get(FLAG_RIGA_TITOLO)) {
					// A title row cannot be deleted while any remaining row shares its group. For
					// example, deleting the title of group 3 while group 3 row 2 remains fails the
					// save.
					for (SimpleRecord srecord : recordRemaind) {
						if (srecord.get(PROG_GROUP).equals(item.get(PROG_GROUP))) {
							MessageDialog.openError(getViewViewer().getControl().getShell() , this.getTitle() , Messages.msgcancellazionerigatitolo);
							return false;
						}
					}
				}
			}
		
		}
		// This only informs the user; the save still goes ahead.
		if(count > provider.getDeleted().size()) {
			MessageDialog.openError(getViewViewer().getControl().getShell() , this.getTitle() , Messages.msgcancellazionerighe);
		}
		// Runs only when every check has passed, just before true is returned.
		getQuestionnaireOpen();
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}
	
	@Override
	protected boolean isReadOnly() {
		return EnterpriseCrisisUtils.isFunctionDisabled();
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

	class NewAction extends Action {
		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText(Messages.nuovo);
		}

		public void run() {
			try {
				// The dialog opens only when the view has no unsaved changes; otherwise the action
				// just reloads.
				if (!QuestionnaireConfigurationView.this.isDirty()) {
					EnterpriseQuestionnaireConfigurationNewDialog newDialog = new EnterpriseQuestionnaireConfigurationNewDialog(Display.getCurrent().getActiveShell());
					int ok = newDialog.open();
					// The view reloads only after the dialog is confirmed.
					if (ok==Window.OK)
						ricarica();
				}
				else ricarica();
			} catch (Exception e) {
				// Only the exception message is logged, and the action ends silently.
				log.error(e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			return !EnterpriseCrisisUtils.isFunctionDisabled();
		}
	}
	//questionario non ancora chiuso
	public static void getQuestionnaireOpen() {
		// The join gives one row per questionnaire record, so an analysis with several CRDIQ00F
		// rows appears in the list more than once.
		String rowsSelect = 
				"SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIA00F") +
				" AS CRDIA INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F")+ " AS CRDIQ ON " +
				"CRDIA.PROGRIGA = CRDIQ.PROGANL " +
				"WHERE QSTCHIU <>'S'";

		List<BigDecimal> infoAnalysi = new ArrayList<>();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				ResultSet rs = ps.executeQuery();){
			// Every matching row is read; any row at all triggers the question.
			while(rs.next()) {
				infoAnalysi.add( rs.getBigDecimal("PROGRIGA"));
			}
		} catch (SQLException e) {
			// On failure, the analyses already read are still processed below.
			log.error("Errore in reperimento analisi con questionario non ancora chiuso da sql : " + rowsSelect + " causato da: " + e );
		}
		
		if(!infoAnalysi.isEmpty()) {
			// Deletion needs the user's confirmation. Each PROGANL gets its own statement, and a
			// failed delete is logged while the loop goes on. A repeated PROGANL deletes nothing
			// the second time.
			if(MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), Messages.questionariosullacontinuitaaziendale, Messages.msgaggiornarequestionarinonchiusi)) {		
				String deleteQuestionnaireManagerment = 
						("DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F") +
						" WHERE PROGANL = ?");
				for(BigDecimal progAnl : infoAnalysi) {
					try(PreparedStatement statement = StatementFactory.newPreparedStatement(deleteQuestionnaireManagerment);){
						statement.setBigDecimal(1, progAnl);
						statement.executeUpdate();
					} catch (SQLException e) {
						log.error("Errore in cancellazione questionario non ancora chiuso");
					}
				}	
			} else {
				return;
			}	
		}	
	}
}
