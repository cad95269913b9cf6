/*
 * Creates or edits one property row in table CG347I0F that belongs to a header record, using a
 * JFace dialog built from XWT markup. createDialogArea looks up each widget by name, fills the
 * situation combo from an enum and the province combo from table CG347P0F, then loadData copies an
 * existing row into the widgets. On OK, persist inserts a row with the next PROGID for the header,
 * or updates the existing row, binding 25 parameters in one shared column order. The mapProvinces
 * map links province codes to combo positions and is read by both loadData and persist.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347PropertySituacionEnum;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Runs in insert mode when recImmoble is null and in update mode otherwise; the title, loadData
 * and persist all branch on that null check.
 */
public class Mod347PropertiesDataNewDialog extends TrayDialog {

	private static final Logger log = Logger.getLogger(Mod347PropertiesDataNewDialog.class);

	/**
	 * Amounts are shown with grouping separators and exactly two decimal places.
	 */
	private final String AMOUNT_PATTERN = "-#,###,###,###,##0.00";
	/**
	 * EnumSet iterates in declaration order; loadData and persist assume the item at combo
	 * position n has getIndex n.
	 */
	private final EnumSet<Mod347PropertySituacionEnum> propertySituacionEnum = EnumSet.allOf(Mod347PropertySituacionEnum.class);
	private final String CG347P0F = "CG347P0F";
	private final String CG347I0F = "CG347I0F";

	/**
	 * Insertion order is the DESCPROV order of the query plus a blank entry first, so each entry's
	 * index equals its position in provinceCombo.
	 */
	private Map<String, ProvincesRegistry> mapProvinces;


	/**
	 * Its CG347T0F.PROGID becomes PROGTST, which scopes both the new PROGID and the update's WHERE
	 * clause.
	 */
	private SimpleRecord recHeader;
	/**
	 * Null means a new property row is being entered.
	 */
	private SimpleRecord recImmoble;

	private Label vatNumberRepresentantLegalLabel;
	private Text ownerVatNumberText;
	private Text vatNumberRepresentantLegalText;
	private Text ownerDenominationText;
	private FormattedText operationAmountText;
	private Combo propertySituacionCombo;
	private Text cadastralReferenceText;
	private Text viaTypeText;
	private Text viaNameText;
	private Text numberingTypeText;
	private Text houseNumberText;
	private Text qualifierOfTheNumberText;
	private Text stableText;
	private Text condominiumText;
	private Text staircaseText;
	private Text floorText;
	private Text doorText;
	private Text complementaryAddressText;
	private Text cityOrCountryText;
	private Text cityOfResidenceText;
	private Text cityOfResidenceCodeText;
	private Combo provinceCombo;
	private Text postalCodeText;

	public Mod347PropertiesDataNewDialog(Shell parentShell, SimpleRecord recHeader, SimpleRecord recImmoble) {
		super(parentShell);
		// Adds resizing to the default dialog style so the scroll adapter has sizes to react to.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.recHeader = recHeader;
		this.recImmoble = recImmoble;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(810, 800);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title tells insert mode from edit mode.
		if (recImmoble == null)
			newShell.setText(Messages.gbparametriinserimento);
		else
			newShell.setText(Messages.modificadati347);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, Mod347PropertiesDataNewDialog.class, Messages.class);
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The form content is never laid out narrower than 600 pixels; below that width it scrolls
		// horizontally.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(600);
		Composite cmp = (Composite) XWT.findElementByName(context, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(context, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's natural size, so the scrollbars appear once the
		// viewport is smaller than that.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		ownerVatNumberText = (Text) XWT.findElementByName(context, "ownerVatNumber");

		vatNumberRepresentantLegalLabel = (Label) XWT.findElementByName(context, "vatNumberRepresentantLegalLabel");
		vatNumberRepresentantLegalLabel
				.setText(Messages.partitaiva + " " + Messages.rappresentantelegale347);
		vatNumberRepresentantLegalText = (Text) XWT.findElementByName(context, "vatNumberRepresentantLegal");

		ownerDenominationText = (Text) XWT.findElementByName(context, "ownerDenomination");

		// Wraps the markup's plain Text so the amount is typed and read as a number through the
		// formatter.
		operationAmountText = new FormattedText((Text) XWT.findElementByName(context, "operationAmount"));
		operationAmountText.setFormatter(new BigDecimalFormatter(AMOUNT_PATTERN));

		propertySituacionCombo = (Combo) XWT.findElementByName(context, "propertySituacion");

		cadastralReferenceText = (Text) XWT.findElementByName(context, "cadastralReference");

		viaTypeText = (Text) XWT.findElementByName(context, "viaType");

		viaNameText = (Text) XWT.findElementByName(context, "viaName");

		numberingTypeText = (Text) XWT.findElementByName(context, "numberingType");

		houseNumberText = (Text) XWT.findElementByName(context, "houseNumber");

		qualifierOfTheNumberText = (Text) XWT.findElementByName(context, "qualifierOfTheNumber");

		stableText = (Text) XWT.findElementByName(context, "stable");

		condominiumText = (Text) XWT.findElementByName(context, "condominium");

		staircaseText = (Text) XWT.findElementByName(context, "staircase");

		floorText = (Text) XWT.findElementByName(context, "floor");

		doorText = (Text) XWT.findElementByName(context, "door");

		complementaryAddressText = (Text) XWT.findElementByName(context, "complementaryAddress");

		cityOrCountryText = (Text) XWT.findElementByName(context, "cityOrCountry");

		cityOfResidenceText = (Text) XWT.findElementByName(context, "cityOfResidence");

		cityOfResidenceCodeText = (Text) XWT.findElementByName(context, "cityOfResidenceCode");

		provinceCombo = (Combo) XWT.findElementByName(context, "province");

		postalCodeText = (Text) XWT.findElementByName(context, "postalCode");

		// Both combos must be filled before loadData, because loadData selects entries by
		// position.
		setComboPropertySituacion();
		setComboProvince();

		loadData();

		return context;
	}

	private void setComboPropertySituacion() {

		if (propertySituacionEnum != null) {
			for (Mod347PropertySituacionEnum item : propertySituacionEnum) {
				// The item with index 0 becomes a blank entry that stands for "no situation".
				propertySituacionCombo.add(
						item.getIndex() == 0 ? "" : item.getValue() + " - " + item.getDescription());
			}
		}
	}

	private void setComboProvince() {

		// The provinces are queried again each time; an existing map is reused, and entries with
		// the same code are replaced.
		setMapProvinces();

		// If the statement cannot be created, the map stays empty and the combo gets no entries.
		for (ProvincesRegistry value : mapProvinces.values()) {

			provinceCombo.add(
					value.getIndex() == 0 ? "" : value.getValue() + " - " + value.getDescription());
		}
	}

	private void setMapProvinces() {

		if (this.mapProvinces == null)
			this.mapProvinces = new LinkedHashMap<>();
		String selectProvinces = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(CG347P0F) + " ORDER BY DESCPROV";

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectProvinces)) {
			try (ResultSet rs = ps.executeQuery();) {
				int count = 0;
				// The blank placeholder takes index 0, so the first province row gets index 1 and
				// combo position 1.
				this.mapProvinces.put("", new ProvincesRegistry(count, "", ""));
				while (rs.next()) {
					// Codes and descriptions are trimmed; the trimmed code is also the key that
					// loadData and persist look up.
					this.mapProvinces.put(rs.getString("CDPROV").trim(),
							new ProvincesRegistry(++count, rs.getString("CDPROV").trim(), rs.getString("DESCPROV").trim()));
				}
			}
		} catch (SQLException e) {
			// The failure is only logged; the dialog still opens, with whatever provinces were
			// loaded.
			log.error(
					"Problema in reperimento province dal file dell'anagrafico province " + CG347P0F
							+ ", " + e + ", causato da " + selectProvinces);
		}
	}

	private void loadData() {
		if (recImmoble != null) {
			ownerVatNumberText.setText(recImmoble.getString(CG347I0F + ".NIFPROP").trim());
			vatNumberRepresentantLegalText.setText(recImmoble.getString(CG347I0F + ".NIFRAPLEG").trim());
			ownerDenominationText.setText(recImmoble.getString(CG347I0F + ".DENOM").trim());
			operationAmountText.setValue(recImmoble.getBigDecimal(CG347I0F + ".IMPOPER"));
			// SITIMM is stored as a number; its string form selects the enum value, whose index is
			// the combo position.
			propertySituacionCombo.select(
					Mod347PropertySituacionEnum.fromValue(recImmoble.getBigDecimal(CG347I0F + ".SITIMM").toString())
							.getIndex());
			cadastralReferenceText.setText(recImmoble.getString(CG347I0F + ".RIFCATAS").trim());
			viaTypeText.setText(recImmoble.getString(CG347I0F + ".TPVIA").trim());
			viaNameText.setText(recImmoble.getString(CG347I0F + ".NOMEVIA").trim());
			numberingTypeText.setText(recImmoble.getString(CG347I0F + ".TPNUME").trim());
			houseNumberText.setText(recImmoble.getString(CG347I0F + ".NUMCASA").trim());
			qualifierOfTheNumberText.setText(recImmoble.getString(CG347I0F + ".QLFNUM").trim());
			stableText.setText(recImmoble.getString(CG347I0F + ".STABILE").trim());
			condominiumText.setText(recImmoble.getString(CG347I0F + ".CONDOM").trim());
			staircaseText.setText(recImmoble.getString(CG347I0F + ".SCALA").trim());
			floorText.setText(recImmoble.getString(CG347I0F + ".PIANO").trim());
			doorText.setText(recImmoble.getString(CG347I0F + ".PORTA").trim());
			complementaryAddressText.setText(recImmoble.getString(CG347I0F + ".INDCOMPL").trim());
			cityOrCountryText.setText(recImmoble.getString(CG347I0F + ".CITTA").trim());
			cityOfResidenceText.setText(recImmoble.getString(CG347I0F + ".COMUNE").trim());
			cityOfResidenceCodeText.setText(recImmoble.getString(CG347I0F + ".CODCOM").trim());
			// A code that is not in the map leaves the province combo unselected.
			ProvincesRegistry province = mapProvinces.get(recImmoble.getString(CG347I0F + ".CODPROV").trim());
			if (province != null)
				provinceCombo.select(province.getIndex());
			postalCodeText.setText(recImmoble.getString(CG347I0F + ".CAP").trim());
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	/**
	 * Returning false here would make okPressed stop before any database write; at present it
	 * always lets the save run.
	 */
	private boolean checkPreSave() {
		return true;
	}

	@Override
	protected void okPressed() {

		if (!checkPreSave())
			return;

		try {
			persist();
		} catch (SQLException e) {
			log.error(e.getMessage());
			// The error is shown under the dialog's own title, and the early return keeps the
			// dialog open.
			MessageDialog.openError(getShell(), getShell().getText(), e.getMessage());
			return;
		}
		// The dialog stays open when persist fails; the error is logged and shown.
		super.okPressed();
	}

	private void persist() throws SQLException {
		String sqlQuery = "";
		// The ZERO start value is only bound in insert mode, after it has been replaced with max
		// plus one.
		BigDecimal maxProgID = BigDecimal.ZERO;

		if (recImmoble == null) {
			// PROGID numbering is per header, e.g. if the largest PROGID for this PROGTST is 4,
			// the new row gets 5.
			String whereAdd = " WHERE PROGTST = " + recHeader.getBigDecimal("CG347T0F.PROGID");
			maxProgID = Mod347Utils.getMaxProgID(CG347I0F, whereAdd);
			maxProgID = maxProgID.add(BigDecimal.ONE);

			sqlQuery = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(CG347I0F)
					+ "(TIPREG, NIFPROP, NIFRAPLEG, DENOM, IMPOPER, SITIMM, "
					+ "RIFCATAS, TPVIA, NOMEVIA, TPNUME, NUMCASA, QLFNUM, STABILE, CONDOM, SCALA, "
					+ "PIANO, PORTA, INDCOMPL, CITTA, COMUNE, CODCOM, CODPROV, CAP, PROGID, PROGTST) "
					+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		} else {
			// The SET list follows the INSERT column order, and PROGID and PROGTST come last in
			// both, so a single binding sequence serves either statement.
			sqlQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CG347I0F)
					+ " SET TIPREG = ?, NIFPROP = ?, NIFRAPLEG = ?, DENOM = ?, IMPOPER = ?, SITIMM = ?, "
					+ "RIFCATAS = ?, TPVIA = ?, NOMEVIA = ?, TPNUME = ?, NUMCASA = ?, QLFNUM = ?, STABILE = ?, "
					+ "CONDOM = ?, SCALA = ?, PIANO = ?, PORTA = ?, INDCOMPL = ?, CITTA = ?, COMUNE = ?, CODCOM = ?, "
					+ "CODPROV = ?, CAP = ? " + "WHERE PROGID = ? AND PROGTST = ?";
		}

		// Each setter pre-increments i, so the parameters are numbered 1 to 25 in column order.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlQuery)) {

			// TIPREG is always written as 2, whatever mode the dialog is in.
			ps.setBigDecimal(++i, new BigDecimal(2));
			ps.setString(++i, ownerVatNumberText.getText().trim());
			ps.setString(++i, vatNumberRepresentantLegalText.getText().trim());
			ps.setString(++i, ownerDenominationText.getText().trim());
			ps.setBigDecimal(++i, UIUtils.toBigDecimal(operationAmountText.getValue()));
			// With no selection, 0 is stored; otherwise the combo position is mapped back to the
			// enum, and its value is parsed as a number.
			ps.setBigDecimal(++i,
					propertySituacionCombo.getSelectionIndex() == -1
							? BigDecimal.ZERO
							: new BigDecimal(
									Mod347PropertySituacionEnum.fromIndex(propertySituacionCombo.getSelectionIndex())
											.getValue()));
			ps.setString(++i, cadastralReferenceText.getText().trim());
			ps.setString(++i, viaTypeText.getText().trim());
			ps.setString(++i, viaNameText.getText().trim());
			ps.setString(++i, numberingTypeText.getText().trim());
			ps.setString(++i, houseNumberText.getText().trim());
			ps.setString(++i, qualifierOfTheNumberText.getText().trim());
			ps.setString(++i, stableText.getText().trim());
			ps.setString(++i, condominiumText.getText().trim());
			ps.setString(++i, staircaseText.getText().trim());
			ps.setString(++i, floorText.getText().trim());
			ps.setString(++i, doorText.getText().trim());
			ps.setString(++i, complementaryAddressText.getText().trim());
			ps.setString(++i, cityOrCountryText.getText().trim());
			ps.setString(++i, cityOfResidenceText.getText().trim());
			ps.setString(++i, cityOfResidenceCodeText.getText().trim());
			// Finds the registry entry whose index equals the combo position and stores its code,
			// e.g. position 3 gives the third province in DESCPROV order; the blank entry at 0
			// gives "".
			ps.setString(++i,
					provinceCombo.getSelectionIndex() == -1
							? ""
							: mapProvinces.values().stream()
									.filter(e -> e.getIndex() == provinceCombo.getSelectionIndex()).findFirst().get()
									.getValue());
			ps.setString(++i, postalCodeText.getText().trim());
			// New rows use the computed ID; updates keep the row's existing PROGID as the WHERE
			// key.
			ps.setBigDecimal(++i,
					recImmoble == null ? maxProgID : recImmoble.getBigDecimal(CG347I0F + ".PROGID"));
			ps.setBigDecimal(++i, recHeader.getBigDecimal("CG347T0F.PROGID"));

			ps.executeUpdate();

		} catch (SQLException e) {
			// The rethrown message carries the table, the driver's exception text and the SQL
			// text, which okPressed then shows to the user.
			throw new SQLException("Errore in persistenza dati immobili sul file " + CG347I0F + ", "
					+ e + ", causato da " + sqlQuery);
		}
	}

	/**
	 * Sizes the scrolled form to the viewport width on each resize, so it only scrolls vertically
	 * unless the width falls below minWidth.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();

			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			// When the content is taller than the viewport, a vertical bar is present, so its
			// width is subtracted, e.g. width 800, bar 17, border 1 gives a layout width of 781.
			if (initial.y > scSize.y)
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2,
						SWT.DEFAULT);
			else
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);

			// Clamping to minWidth makes the content wider than the viewport, which brings in the
			// horizontal scrollbar.
			if (initial.x < minWidth)
				initial.x = minWidth;
			content.setSize(initial);
			// Relayout is needed so the children are placed again within the new width.
			content.layout();
		}
	}
}
