/*
 * Shows an editable grid of numerators keyed by year and document type, each with a prefix, a
 * starting number and a flag for placing the prefix after the number, with rows held by the
 * provider built in the constructor. createPartControl registers the view as an event observer and
 * adds a toolbar action that opens a creation dialog and reloads the grid when the dialog ends
 * with OK; dispose removes the observer again. checkData looks at the rows the provider lists as
 * deleted and asks isNumeratorUsed how many invoices in FTPAF55F use each one. Any deleted
 * numerator still in use, or whose count could not be read, makes checkData show one error dialog
 * and return false. The document-type column is a map column whose keys come from
 * DocumentTypeReverseChargeEnum.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationNumeratorsExtensionProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ReverseInvoicesIntegrationNumeratorsExtensionView extends
		AbstractExtensionMapView<DocumentTypeReverseChargeEnum> {

	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationNumeratorsExtension";
	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationNumeratorsExtensionView.class);
	private final AbstractExtensionProvider provider;

	public static final String ANNO = "ANNO";
	public static final String TIPO_DOCUMENTO = "TIPODOCU";
	public static final String DESCRIZIONE_TIPO_DOCUMENTO = "DESC_TIPODOCU";
	public static final String PREFISSO = "PREF";
	public static final String NUMERO_PARTENZA = "NRPAR";
	public static final String POSIZIONE_PREFISSO_DOPO_NUMERO = "POSPRE";

	private final String FTPAF55F = "FTPAF55F";

	public ReverseInvoicesIntegrationNumeratorsExtensionView() {
		provider = new ReverseInvoicesIntegrationNumeratorsExtensionProvider();
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		EventManager.registerObserver(this);
		// Starts the view with the first row selected.
		getViewViewer().getGrid().setSelection(0);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new Separator());
		tbm.add(new NewAction());
		tbm.add(new Separator());
	}

	@Override
	protected void ricarica() {
		super.ricarica();
		// A reload resets the selection to the first row again.
		getViewViewer().getGrid().setSelection(0);
	}

	@Override
	protected void defineMetadata() {
		// ANNO and TIPO_DOCUMENTO are both marked as identity, so the pair is the numerator's key
		// and the same pair is what checkData reads from deleted rows.
		new ColumnBuilder(ANNO).withTitle(Messages.anno).withDataType(DataType.DECIMAL)
				.withDefaulObjcet(BigDecimal.ZERO).isIdentity().withColumnWidth(125).add();
		new ColumnBuilder(TIPO_DOCUMENTO).withTitle(Messages.tipodocumento).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(150).isMap().isIdentity().add();
		new ColumnBuilder(DESCRIZIONE_TIPO_DOCUMENTO).withTitle(Messages.descrizionetipodocumento)
				.withDataType(DataType.STRING).withDefaulObjcet("").isNotLoadable().withColumnWidth(400).add();
		new ColumnBuilder(PREFISSO).withTitle(Messages.prefisso).withDataType(DataType.STRING).withDefaulObjcet("")
				.withColumnWidth(100).add();
		new ColumnBuilder(NUMERO_PARTENZA).withTitle(Messages.numerodipartenza).withDataType(DataType.STRING)
				.withDefaulObjcet("").withColumnWidth(150).add();
		new ColumnBuilder(POSIZIONE_PREFISSO_DOPO_NUMERO).withTitle(Messages.posizioneprefissodopoilnumero)
				.withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(200).add();
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	public void dispose() {
		// Undoes the registration made in createPartControl before the base class releases the
		// view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {
		// Collects one "year - type," piece per blocking row; for rows Y1/A and Y2/B it becomes
		// "...Y1 - ...A,...Y2 - ...B," and the trailing comma is cut off by the substring below.
		String recordError = "";
		BigDecimal isUsed = null;
		HashSet<SimpleRecord> deleted = provider.getDeleted();
		if (!deleted.isEmpty()) {
			for (SimpleRecord item : deleted) {
				BigDecimal year = (BigDecimal) item.get("ANNO");
				// The trimmed value is what gets bound to TIPODOCU in the count query.
				String documentType = ((String) item.get("TIPODOCU")).trim();
				isUsed = isNumeratorUsed(year, documentType);
				// A null count means the query failed or returned no row, and it is treated like a
				// non-zero count, so the row is reported and the check fails.
				if (isUsed == null || isUsed.compareTo(BigDecimal.ZERO) != 0) {
					recordError += new StringBuilder().append(Messages.anno).append(": ").append(year).append(" - ")
							.append(Messages.tipodocumento).append(": ").append(documentType).append(",").toString();
				}
			}
		}
		if (!recordError.trim().isEmpty()) {
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), new StringBuilder()
					.append(Messages.msgerrorenumeratoreusato).append(" ")
					.append(recordError.substring(0, (recordError.length() - 1))).toString());
			return false;
		}
		return true;
	}

	/**
	 * Counts FTPAF55F rows whose DATAFATT, read as characters, starts with the year, with the
	 * given TIPODOCU and VENDACQU 'I', and whose NUMEFATT is neither blank nor the nonattribuito
	 * message text; it returns null when the query throws.
	 */
	private BigDecimal isNumeratorUsed(BigDecimal year, String documentType) {

		BigDecimal count = null;
		String selectRecord = new StringBuilder().append("SELECT COUNT(*) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(FTPAF55F))
				.append(" WHERE SUBSTRING(CHAR(DATAFATT), 1,4) = ? AND TIPODOCU = ? AND NUMEFATT <> '' AND NUMEFATT <> ? AND VENDACQU='I'")
				.toString();
		int paramIndex = 0;
		// The three placeholders are bound in the order they appear: year, document type, then the
		// excluded NUMEFATT text; paramIndex is incremented before each set, so binding starts at
		// 1.
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectRecord);) {
			paramIndex++;
			ps.setBigDecimal(paramIndex, year);
			paramIndex++;
			ps.setString(paramIndex, documentType);
			paramIndex++;
			ps.setString(paramIndex, Messages.nonattribuito);
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					count = rs.getBigDecimal(1);
				}
			}
		} catch (SQLException e) {
			// Errors are only logged; the null result makes checkData refuse the deletion.
			count = null;
			log.error(new StringBuilder()
					.append("Problema in verifica esistenza record nel file FTPAF55F per la chiave: ").append(year)
					.append(" - ").append(documentType).append(", causata da: ").append(e).toString());
		}
		return count;
	}

	@Override
	protected Class<DocumentTypeReverseChargeEnum> getMappingClass() {
		return DocumentTypeReverseChargeEnum.class;
	}

	@Override
	protected Object[] getKeysMap() {
		return DocumentTypeReverseChargeEnum.getValidValuesWithoutNotSendValues();
	}

	/**
	 * Toolbar action for adding a numerator through ReverseInvoicesIntegrationNumeratorsDialog.
	 */
	class NewAction extends Action {

		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText(Messages.nuovo);
		}

		public void run() {

			ReverseInvoicesIntegrationNumeratorsDialog newDialog = new ReverseInvoicesIntegrationNumeratorsDialog(
					Display.getCurrent().getActiveShell());

			int result = newDialog.open();
			// A cancelled dialog leaves the table as it is.
			if (result == Window.OK) {
				// new item added, refresh the table to reflect this
				ricarica();
			}
		}
	}

}
