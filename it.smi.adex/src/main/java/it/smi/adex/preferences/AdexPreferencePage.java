package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Astract class for Adex preference page
 */
public abstract class AdexPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Values as loaded from storage; isDirty compares them with updatedValueMap, and only keys
	 * present in both maps count.
	 */
	private final Map<String, Object> originalValueMap = new HashMap<>(); // original data
	/**
	 * Filled by setPreference on OK, read by saveData, then cleared.
	 */
	private final Map<String, Object> updatedValueMap = new HashMap<>(); // updated data
	private static final HashMap<String, String> labels = new HashMap<String, String>();
	/**
	 * Static, so it is shared by every page of this type. It counts saves, and createContents
	 * resets it to zero.
	 */
	private static int contaTot = 0;
	private final Event<Annotations.CheckXmlEvent> evento = new Event<Annotations.CheckXmlEvent>(
			Annotations.CheckXml.class);

	@Override
	public void init(IWorkbench workbench) {
		// nothing to do here
	}

	@Override
	protected Control createContents(Composite parent) {
		// loadWidget must run before getWidgetComposite and loadData, because those use the
		// controls it looks up.
		Control prefPageControl = UIUtils.createWidgetFromXWT(parent, getPreferencePageXtwName(), Messages.class);
		loadWidget(prefPageControl);
		contaTot = 0;
		GridDataFactory.fillDefaults().grab(true, true).applyTo(getWidgetComposite());
		addListener();
		// Originals are loaded only after the listeners are attached and the widgets exist, since
		// loadData sets widget state.
		loadData(originalValueMap);
		return parent;
	}

	/**
	 * Set by a page's saveData when the insert or update fails, so that performOk keeps the page
	 * open.
	 */
	protected boolean saveFailed;

	/**
	 * The order matters: saveData checks isDirty against the old originals, so the reload and
	 * clear must come after the save.
	 */
	@Override
	public boolean performOk() {
		// retrieve preference data from gui and put into
		// updateValueMap
		setPreference(updatedValueMap);
		// save them somewhere
		saveFailed = false;
		saveData(updatedValueMap);
		// reload from db
		loadData(originalValueMap);
		// clear updated data
		updatedValueMap.clear();
		// Settings are refreshed and the check event is fired only after the new values are
		// stored, so listeners see them.
		SettingsUtils.getInstance().refreshSettings();
		FiscalityEnvironment.setInstallProxyData("https://updates.example/palmax_newinfo/PalmaxNewInfoServlet_fiscality");
		Annotations.CheckXmlEvent check = new Annotations.CheckXmlEvent();
		evento.fire(check);
		// Returning false keeps the page open after the save failed.
		return super.performOk() && !saveFailed;
	}

	@Override
	protected void performDefaults() {
		// This restores the stored values, not built-in defaults, and drops pending edits.
		loadData(originalValueMap);
		updatedValueMap.clear();
	}

	protected void addListener() {
		// implemented in subclassed as needed.
	}

	/**
	 * Each preference page should have its own XWT definition.
	 * 
	 * @return
	 */
	protected abstract <K> Class<K> getPreferencePageXtwName();

	/**
	 * This is the top control for resume retrieval and databinding.
	 */
	protected abstract void loadWidget(Control prefPageControl);

	/**
	 * The top composite for widget binding
	 * 
	 * @return
	 */
	protected abstract Composite getWidgetComposite();

	/**
	 * Load the data into a map for binding
	 * 
	 * @param dataMap
	 *            map for data binding
	 */
	protected abstract void loadData(Map<String, Object> dataMap);

	/**
	 * Retrieved the data from the custom database. To be further processed by the
	 * loadData method
	 * 
	 * @param dataMap
	 *            map for data binding
	 */
	protected abstract void getPreference(Map<String, Object> dataMap);

	/**
	 * Retrieved the data from the gui. To be persisted by the saveData method.
	 * 
	 * @param dataMap
	 *            map for data binding
	 */
	protected abstract void setPreference(Map<String, Object> dataMap);

	/**
	 * Save the data for resume
	 * 
	 * @param dataMap
	 *            values from the map are saved
	 */
	protected abstract void saveData(Map<String, Object> dataMap);

	/**
	 * <p>
	 * Checks whether there is a record for the current setting
	 * file.
	 * </p>
	 * 
	 * @return boolean
	 */
	protected boolean justHaveRecord() {
		Statement readSt = null;
		ResultSet rs = null;

		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// True when the query returns at least one row. An SQL error counts as no record.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}
		return false;
	}

	/**
	 * True when there have been updated values.
	 * 
	 * @return
	 */
	public boolean isDirty() {
		// A null on both sides counts as equal. The loop stops at the first differing key, and
		// empty maps give false.
		boolean isDirty = false;
		if (originalValueMap == null)
			return false;
		originalValueMap: for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			if (updatedValueMap != null && updatedValueMap.containsKey(key)) {
				if (dataValue.getValue() != null) {
					if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
						isDirty = true;
						break originalValueMap;
					}
				} else {
					if (updatedValueMap.get(key) != null) {
						isDirty = true;
						break originalValueMap;
					}
				}
			}
		}
		return isDirty;
	}

	/**
	 * Adds the given amount to the shared save counter and returns the new total.
	 */
	public int visualizzaMessPref(int conta) {
		// Running total across all pages; the subclass shows its dialog only when this reaches 1.
		contaTot = conta + contaTot;
		return contaTot;
	}

	/**
	 * Looks up the Messages field named by the key without its first character,
	 * falling back to that name when no such field exists.
	 */
	public String getLabel(String lKey) {
		// The first character is dropped, so "xTitle" looks up the field "Title". Every result is
		// cached under that stripped name, fallbacks included.
		return labels.computeIfAbsent(lKey.substring(1), key -> {
			try {
				// The field must be static because get(null) is used. A non-String value ends in
				// the generic catch and returns the name.
				return (String) Messages.class.getDeclaredField(key).get(null);
			} catch (final NoSuchFieldException e) {
				return key;
			} catch (final Exception e) {
				e.printStackTrace();
				return key;
			}
		});
	}
}
