/*
 * Shows and edits the declarant header fields of one CG347T0F row, picked by the PROGID of a
 * record passed in statically through setValLoadData before the view is built. createPartControl
 * looks up the XWT widgets, fills the transmission type combo and then calls loadData, which reads
 * the row into originalValueMap and copies it into the fields. isDirty takes a fresh snapshot of
 * the fields into updatedValueMap and compares it with originalValueMap. The save, reload, confirm
 * and close paths validate with checkData and write updatedValueMap back through persist. Field
 * and action enablement follow Mod347Utils.isViewEnabled applied to the shared confirmation flag.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.enums.Mod347TransmissionTypeEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class Mod347DeclarantDataFormView extends ViewPart implements ISaveablePart2 {

	final public static String ID = "it.smi.adex.v.Mod347DeclarantData";

	private final Logger log = Logger
			.getLogger(Mod347DeclarantDataFormView.class);
	/**
	 * Holds every transmission type constant. An EnumSet iterates in declaration order, so combo
	 * item positions follow that order, and loadData selects an item by getIndex, which relies on
	 * each index matching that position.
	 */
	private final EnumSet<Mod347TransmissionTypeEnum> typeKeys = EnumSet
			.allOf(Mod347TransmissionTypeEnum.class);

	private final String CG347T0F = "CG347T0F";
	/**
	 * One or more digits only; checkData pairs this with an exact length of 9.
	 */
	private final String PHONE_NUMBER_PATTERN = "[0-9]+";

	/**
	 * Fired after a successful confirmation so that observers of the checklist refresh qualifier
	 * reload.
	 */
	private final Event<Annotations.Mod347CheckListRefreshEvent> event = new Event<Annotations.Mod347CheckListRefreshEvent>(
			Annotations.Mod347CheckListRefresh.class);

	/**
	 * Trimmed database values keyed by column name. The map is never cleared, so if a later query
	 * finds no row, the previous values stay and are shown again.
	 */
	private Map<String, Object> originalValueMap = new HashMap<String, Object>();
	/**
	 * Rebuilt from the widgets on every isDirty call and cleared after each successful persist.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<String, Object>();
	/**
	 * These keys are also the column names read in dbToVideoExchange and written in persist.
	 */
	private final String NIFDICH = "NIFDICH";
	private final String DENOM = "DENOM";
	private final String TPTRASM = "TPTRASM";
	private final String TELPERS = "TELPERS";
	private final String DENPERS = "DENPERS";
	private final String NIFRAPLEG = "NIFRAPLEG";

	private Label vatNumberRepresentantLegalLabel;

	private Group groupHeader;
	private Text declVatNumberText;
	private Text declDenominationText;
	private Combo transmissionTypeCombo;
	private Text phoneNumberText;
	private Text surnameAndNameText;
	private Text vatNumberRepresentantLegalText;

	private Action reload;
	private Action save;
	private Action confirmData;

	/**
	 * Static, so it is shared by every instance of the view. loadWidgets and every query
	 * dereference it, so setValLoadData must run before the view is created.
	 */
	private static SimpleRecord recHeader;

	private static boolean isRecOfConfirmPresent;

	/**
	 * Call before opening the view: the record supplies ANNO, TPINVIO and PROGID, and the flag
	 * decides whether editing and confirmation are allowed.
	 */
	public static void setValLoadData(SimpleRecord rec, boolean isRecPresent) {
		recHeader = rec;
		isRecOfConfirmPresent = isRecPresent;
	}

	@Override
	public void createPartControl(Composite parent) {
		// The order matters: the actions must exist before loadData calls setActionsEnabled, and
		// the combo must be filled before loadData selects an item in it.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				Mod347DeclarantDataFormView.class, Messages.class);
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		confirmData = new ConfirmDataAction();
		getViewSite().getActionBars().getToolBarManager().add(confirmData);

		loadWidgets(viewCtrl);

		setComboValue();

		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	private void loadWidgets(Control viewControl) {
		groupHeader = (Group) XWT.findElementByName(viewControl, "header");
		// The group title is the year label plus ANNO, followed by " - " and the send type
		// description only when TPINVIO is not blank after trimming.
		groupHeader
				.setText(Messages.anno
						+ " "
						+ recHeader.getBigDecimal(CG347T0F + ".ANNO")
						+ ((!recHeader.getString(CG347T0F + ".TPINVIO").trim()
								.equals("")) ? " - "
								+ Mod347SendTypeEnum.fromValue(
										recHeader.getString(CG347T0F
												+ ".TPINVIO").trim())
										.getDescription() : ""));

		declVatNumberText = (Text) XWT.findElementByName(viewControl,
				"declVatNumber");

		declDenominationText = (Text) XWT.findElementByName(viewControl,
				"declDenomination");

		transmissionTypeCombo = (Combo) XWT.findElementByName(viewControl,
				"transmissionType");

		phoneNumberText = (Text) XWT.findElementByName(viewControl,
				"phoneNumber");

		surnameAndNameText = (Text) XWT.findElementByName(viewControl,
				"surnameAndName");

		vatNumberRepresentantLegalLabel = (Label) XWT.findElementByName(
				viewControl, "vatNumberRepresentantLegalLabel");
		vatNumberRepresentantLegalLabel.setText(Messages.partitaiva + " "
				+ Messages.rappresentantelegale347);

		vatNumberRepresentantLegalText = (Text) XWT.findElementByName(
				viewControl, "vatNumberRepresentantLegal");

		// The form keeps at least 790 pixels of width; below that the scrolled composite scrolls
		// horizontally.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);

		Composite cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// Sets the minimum size to the content's natural size, so scrollbars appear when the view
		// is smaller than that.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}

	private void setComboValue() {
		if (typeKeys != null) {
			// The constant with index 0 adds an empty item, and every other constant adds "value -
			// description". videoToDbExchange parses that text back.
			for (Mod347TransmissionTypeEnum item : typeKeys)
				transmissionTypeCombo
						.add((item.getIndex() == 0) ? "" : item.getValue()
								+ " - " + item.getDescription());
		} else
			return;
	}

	private class ConfirmDataAction extends Action {
		public ConfirmDataAction() {
			setText(Messages.conferma);
			setToolTipText(Messages.conferma);
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
		}

		@Override
		public void run() {
			// If there are unsaved edits, declining the dialog reloads the row and discards them.
			// Accepting validates and saves first, and aborts if either step fails.
			try {
				if (isDirty()) {

					if (!MessageDialog.openConfirm(Display.getCurrent()
							.getActiveShell(), getTitle(),
							Messages.ilcontenutoestatomodificatoricarica)) {
						try {
							loadData();
						} catch (SQLException e) {
							log.error(e.getMessage());
						}
						return;

					}
					if (!checkData())
						return;

					if (!persist())
						return;
					updatedValueMap.clear();
				}

				// Confirmation requires a declarant VAT number, checked on the trimmed-free widget
				// text after any save.
				if (StringUtils.isEmpty(declVatNumberText.getText())) {
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(), getTitle(),
							Messages.partitaivamancante347);
					return;
				}

				if (!MessageDialog.openQuestion(Display.getCurrent()
						.getActiveShell(), getTitle(),
						Messages.messinfasediconfermadati347))
					return;

				// Marks the PROGID as confirmed with status CD.
				Mod347Utils.confirmData(
						recHeader.getBigDecimal(CG347T0F + ".PROGID"),
						Mod347ProgressStatusEnum.CD);
				// The flag is set before loadData so that setFieldsEnabled and setActionsEnabled
				// pick up the confirmed state in the same refresh.
				isRecOfConfirmPresent = true;

				loadData();

				// The checklist filter is updated before the refresh event fires, so observers
				// reload with the new header record.
				Mod347ChecklistView.setFilter(recHeader, false);
				Annotations.Mod347CheckListRefreshEvent refreshCheckList = new Annotations.Mod347CheckListRefreshEvent();
				event.fire(refreshCheckList);
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			return Mod347Utils.isViewEnabled(isRecOfConfirmPresent);
		}

	}

	private class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// Nothing is written when no field differs from the loaded values. After a successful
			// write, the reload makes the new values the baseline.
			if (!isDirty())
				return;
			if (checkData()) {
				if (!persist())
					return;
				updatedValueMap.clear();

				try {
					loadData();
				} catch (SQLException e) {
					log.error(e.getMessage());
				}
			}
		}

		@Override
		public boolean isEnabled() {
			return Mod347Utils.isViewEnabled(isRecOfConfirmPresent);
		}
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// When edits exist and the user accepts, they are saved if valid. In every other case,
			// including failed validation, loadData overwrites the widgets from originalValueMap,
			// which discards the edits. A failed persist returns without reloading.
			if (isDirty()) {
				if (MessageDialog.openConfirm(Display.getCurrent()
						.getActiveShell(), getTitle(),
						Messages.ilcontenutoestatomodificatoricarica)) {
					if (checkData()) {
						if (!persist())
							return;
						updatedValueMap.clear();
					}
				}
			}
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Reads the row and then refreshes enablement. Each field is set only if its key is present,
	 * so the widgets keep their current text when nothing has ever been loaded.
	 */
	private void loadData() throws SQLException {
		dbToVideoExchange();
		setFieldsEnabled();
		setActionsEnabled();
		if (originalValueMap.containsKey(NIFDICH))
			declVatNumberText.setText((String) originalValueMap.get(NIFDICH));

		if (originalValueMap.containsKey(DENOM))
			declDenominationText.setText((String) originalValueMap.get(DENOM));

		// The stored code is turned back into an enum constant, and that constant's index picks
		// the combo item.
		if (originalValueMap.containsKey(TPTRASM))
			transmissionTypeCombo
					.select(Mod347TransmissionTypeEnum.fromValue(
							originalValueMap.get(TPTRASM).toString())
							.getIndex());

		if (originalValueMap.containsKey(TELPERS))
			phoneNumberText.setText((String) originalValueMap.get(TELPERS));

		if (originalValueMap.containsKey(DENPERS))
			surnameAndNameText.setText((String) originalValueMap.get(DENPERS));

		if (originalValueMap.containsKey(NIFRAPLEG))
			vatNumberRepresentantLegalText.setText((String) originalValueMap
					.get(NIFRAPLEG));
	}

	private void setFieldsEnabled() {
		// All six inputs are enabled or disabled together, following the same check the save and
		// confirm actions use.
		if (!Mod347Utils.isViewEnabled(isRecOfConfirmPresent)) {
			declVatNumberText.setEnabled(false);
			declDenominationText.setEnabled(false);
			transmissionTypeCombo.setEnabled(false);
			phoneNumberText.setEnabled(false);
			surnameAndNameText.setEnabled(false);
			vatNumberRepresentantLegalText.setEnabled(false);
		} else {
			declVatNumberText.setEnabled(true);
			declDenominationText.setEnabled(true);
			transmissionTypeCombo.setEnabled(true);
			phoneNumberText.setEnabled(true);
			surnameAndNameText.setEnabled(true);
			vatNumberRepresentantLegalText.setEnabled(true);
		}
	}

	private void setActionsEnabled() {
		// The isEnabled overrides compute the state from the confirmation flag. Passing that
		// result to setEnabled makes the Action fire its enablement change so the toolbar buttons
		// update.
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
		confirmData.setEnabled(confirmData.isEnabled());
	}

	@Override
	public void setFocus() {
	}

	// viene creata una map con i dati che vengono presi dal database
	// originalValueMap (ritorna i dati nelle text)
	private void dbToVideoExchange() throws SQLException {
		// The physical library for CG347T0F is resolved at run time, and PROGID is bound as a
		// parameter.
		String selectSql = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(CG347T0F)
				+ " WHERE PROGID = ?";
		int paramIndex = 0;

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSql)) {
			ps.setBigDecimal(++paramIndex, recHeader.getBigDecimal(CG347T0F
					+ ".PROGID"));
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is used, and when there is none the map is left
				// unchanged.
				if (rs.next()) {
					originalValueMap.put(NIFDICH, rs.getString(NIFDICH).trim());
					originalValueMap.put(DENOM, rs.getString(DENOM).trim());
					originalValueMap.put(TPTRASM, rs.getString(TPTRASM).trim());
					originalValueMap.put(TELPERS, rs.getString(TELPERS).trim());
					originalValueMap.put(DENPERS, rs.getString(DENPERS).trim());
					originalValueMap.put(NIFRAPLEG,
							rs.getString(NIFRAPLEG).trim());
				}
			}

		} catch (SQLException ex) {
			// Rethrows with the original exception text and the SQL statement in the message.
			// Every caller logs only the message.
			throw new SQLException(
					"Problema in reperimento record dal file CG347T0F - Dati testata "
							+ ex + ", causato da " + selectSql);
		}
	}

	// viene creata una map con i dati presi dalle text
	// updatedValueMap (ritorna valori delle text)
	private void videoToDbExchange() {
		updatedValueMap.put(NIFDICH, declVatNumberText.getText().trim());
		updatedValueMap.put(DENOM, declDenominationText.getText().trim());

		// Reads the visible item text rather than an index, so a selection must exist; loadData
		// selects one whenever TPTRASM was loaded.
		String valueDescriptionItem = transmissionTypeCombo
				.getItem(transmissionTypeCombo.getSelectionIndex());

		// For example, "X - Some type" has its first '-' at 2; the text after it, trimmed to "Some
		// type", goes to fromName, and the constant's value is stored. A description containing
		// '-' is cut at the first one.
		int characterPosition = valueDescriptionItem.indexOf("-");

		updatedValueMap.put(
				TPTRASM,
				Mod347TransmissionTypeEnum.fromName(
						valueDescriptionItem.substring(characterPosition + 1)
								.trim()).getValue());

		updatedValueMap.put(NIFRAPLEG,
				vatNumberRepresentantLegalText.getText().trim());

		updatedValueMap.put(TELPERS, phoneNumberText.getText().trim());

		updatedValueMap.put(DENPERS, surnameAndNameText.getText().trim());
	}

	/**
	 * Writes all six fields from updatedValueMap, so isDirty must have filled the map first. On
	 * failure it logs the error, shows a dialog and returns false, and callers then keep the map
	 * and skip their reload.
	 */
	private boolean persist() {
		String sqlUpdate = "UPDATE "
				+ SqlLibrary.getInstance().getFileLibraryName(CG347T0F)
				+ " SET NIFDICH = ?, DENOM = ?, TPTRASM = ?, TELPERS = ?, DENPERS = ?, NIFRAPLEG = ?"
				+ " WHERE PROGID = ?";

		int paramIndex = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate)) {
			ps.setString(++paramIndex, (String) updatedValueMap.get(NIFDICH));
			ps.setString(++paramIndex, (String) updatedValueMap.get(DENOM));
			ps.setString(++paramIndex, (String) updatedValueMap.get(TPTRASM));
			ps.setString(++paramIndex, (String) updatedValueMap.get(TELPERS));
			ps.setString(++paramIndex, (String) updatedValueMap.get(DENPERS));
			ps.setString(++paramIndex, (String) updatedValueMap.get(NIFRAPLEG));
			ps.setBigDecimal(++paramIndex, recHeader.getBigDecimal(CG347T0F
					+ ".PROGID"));
			ps.execute();
		} catch (SQLException ex) {
			log.error("Errore durante il salvataggio dei dati: " + ex + ", causato da "
					+ sqlUpdate);
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			return false;
		}
		return true;
	}

	private boolean checkData() {
		// An empty phone number is accepted. Otherwise it must be exactly 9 characters, all
		// digits: "12345678" fails on length, "12345678a" fails the pattern and "123456789"
		// passes.
		if (StringUtils.isNotEmpty(phoneNumberText.getText())
				&& (phoneNumberText.getText().length() != 9 || !phoneNumberText
						.getText().matches(PHONE_NUMBER_PATTERN))) {
			MessageDialog
					.openError(
							Display.getCurrent().getActiveShell(),
							getTitle(),
							Messages.messattenzioneilnumeroditelefonodeveesseredinovecifrenumeriche347);
			return false;
		}
		return true;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Has a side effect: it refreshes updatedValueMap from the widgets, and the save paths
		// depend on that.
		videoToDbExchange();
		boolean isDirty = false;

		// Only keys of the loaded row are compared. If nothing was loaded, the view never reports
		// itself dirty. Values are trimmed on both sides, so "abc " typed over "abc" counts as
		// unchanged.
		if (originalValueMap != null && updatedValueMap != null
				&& !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
			for (Map.Entry<String, Object> dataValue : originalValueMap
					.entrySet()) {
				String key = dataValue.getKey();

				if (updatedValueMap.containsKey(key)) {

					if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
						isDirty = true;
						break;
					}
				}
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// When there are no edits, DEFAULT leaves the decision to the workbench.
		if (isDirty()) {
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			// On YES the workbench saves. When checkData fails, the close is cancelled so the edits
			// are kept.
			switch (mb.open()) {
			case SWT.YES:
				return checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;

			default:
				break;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Keeps the scrolled content as wide as the viewport without a horizontal bar, but never
	 * narrower than minWidth.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, the vertical bar takes up width. For
			// example, with a 1000-pixel viewport, a 17-pixel bar and a 1-pixel border, the layout
			// width is 1000 - 17 - 2 = 981.
			if (initial.y > scSize.y)
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x
						- sc.getBorderWidth() * 2, SWT.DEFAULT);
			else
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			if (initial.x < minWidth)
				initial.x = minWidth;
			content.setSize(initial);
			content.layout();
		}
	}

	/**
	 * Reloads the row whenever a declarant data refresh event is fired elsewhere, replacing any
	 * unsaved text in the fields.
	 */
	@SuppressWarnings("unused")
	public void observerEvents(
			@Observes @Annotations.Mod347DeclarantDataRefresh Annotations.Mod347DeclarantDataRefreshEvent event) {
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
