/*
 * Shows customers in an editable grid with their receiver extension fields: office code, service
 * start date, split payment exclusion, tag comments with their data type, and PEPPOL flag and
 * start date. `createPartControl` builds the columns in record-position order and wires each
 * column to a label provider and an editor. It also adds a popup menu that fills office codes from
 * `OpenData` lookups by fiscal code, and toolbar actions to reload, delete and save. All edits go
 * through the shared `CustomerExtensionReceiverProvider`, which serves as the viewer's content
 * provider and tracks inserted, modified and deleted records. Saving runs `checkData` first, then
 * `persist`, then a grid reload.
 */
package it.smi.adex.views.mapping.customerextens;

import it.smi.adex.Images;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.ldap.IPABean;
import it.smi.ldap.OpenData;
import it.smi.palmax.connection.ConnectionFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CustomerExtensionReceiverView extends ViewPart implements ISaveablePart2 {
	public static final String ID = "it.smi.adex.v.CustomerExtensionReceiver";
	static final String FOUND_FTPAE = "FOUND";
	private static final String ESCLUDI_SPLIT_PAYMENT = "Escludi Split Payment";
	/**
	 * String a record holds in the split payment column when it is checked; `getValue` compares
	 * against it when the cell still carries the raw String instead of a Boolean.
	 */
	static final String NoSplit = "Y";
	private static final String NoSplitField = "FTPAE55F.NOSPPA";

	private static final String COMMENTI_TAG_SPECIFICI = "Commenti su tag specifici";
	/**
	 * String meaning "checked" for the tag-comments column when the record holds a String rather
	 * than a Boolean.
	 */
	static final String CommentiTagSpecifici = "S";
	private static final String CommentiTagSpecificiField = "FTPAE55F.COMTAG";

	private static final String TIPO_DATO_COMMENTI = "Tipo dato per commenti";
	private static final String TipoDatoCommentiField = "FTPAE55F.COMTPDATO";

	private static final String PEPPOL = "PEPPOL";

	/**
	 * String meaning "checked" for the PEPPOL column when the record holds a String rather than a
	 * Boolean.
	 */
	static final String PEPPOLValue = "S";
	private static final String PEPPOLField = "FTPAE55F.PEPPOL";

	/**
	 * Single provider shared by every label provider, editor and action, and later installed as
	 * the viewer's content provider, so all of them see the same change tracking.
	 */
	CustomerExtensionReceiverProvider provider = new CustomerExtensionReceiverProvider();

	/**
	 * Set during an office-code import when a selected record gets no lookup match; it is reset
	 * before the warning is shown, so the next import starts clean.
	 */
	private boolean mess = false;

	private GridTableViewer viewer;

	@SuppressWarnings("unchecked")
	@Override
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, CustomerExtensionView.class);
		Grid table = (Grid) XWT.findElementByName(context, "table");

		viewer = new GridTableViewer(table);

		// Each int constant below is the column's position in a `SimpleRecord` and is passed to
		// `M.get` right after its `M.add`, so the `M.add` calls must stay in the same order as the
		// constants.
		final Metadata M = provider.getMetadata();

		final GridWrapper gw = new GridWrapper(viewer, M);
		final int CGADE00F_CONTDE = 0;
		M.add(new ColumnMetadata("Codice cliente Galileo", "CGADE00F.CONTDE", DataType.STRING, false, true, null, false,
				false, 150));
		gw.setLabelProvider("CGADE00F.CONTDE", new GridCellLabelProvider(CGADE00F_CONTDE, provider,
				M.get(CGADE00F_CONTDE)));

		final int CGADE00F_DSCODE = 1;
		M.add(new ColumnMetadata("Descrizione cliente Galileo", "CGADE00F.DSCODE", DataType.STRING, false, true, null,
				false, false, 250));
		gw.setLabelProvider("CGADE00F.DSCODE", new GridCellLabelProvider(CGADE00F_DSCODE, provider,
				M.get(CGADE00F_DSCODE)));

		final int CGANA00F_CDFICA = 2;
		M.add(new ColumnMetadata("Codice fiscale cliente", "CGANA00F.CDFICA", DataType.STRING, false, true, null,
				false, false, 180));
		gw.setLabelProvider("CGANA00F.CDFICA", new GridCellLabelProvider(CGANA00F_CDFICA, provider,
				M.get(CGANA00F_CDFICA)));

		final int FTPAE55F_CODIPA = 3;
		M.add(new ColumnMetadata("Codice Ufficio", "FTPAE55F.CODIPA", DataType.STRING, true, true, null, false, false,
				140));
		gw.setLabelProvider("FTPAE55F.CODIPA", new GridCellLabelProvider(FTPAE55F_CODIPA, provider,
				M.get(FTPAE55F_CODIPA)));

		// Office code is edited as free text, capped at 7 characters by the cell editor.
		gw.setEditor("FTPAE55F.CODIPA", new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
				provider.setValue(FTPAE55F_CODIPA, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return record.get(FTPAE55F_CODIPA);
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text) tce.getControl()).setTextLimit(7);
				return tce;
			}
		});

		final int FTPAE55F_DTIPA = 4;
		M.add(new ColumnMetadata("Data avvio servizio", "FTPAE55F.DTIPA", DataType.DATE, true, true, null, false, false,
				120));
		gw.setLabelProvider("FTPAE55F.DTIPA", new GridCellLabelProvider(FTPAE55F_DTIPA, provider, M.get(FTPAE55F_DTIPA)));
		// Start date is edited as text; `getValue` turns a stored `Date` into text with
		// `localeDateFormat8`, and `setValue` stores an emptied cell as null rather than "".
		gw.setEditor("FTPAE55F.DTIPA", new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = null;
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance()
							.getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val = dateFormatter.getEditString();
				} else {
					if (((String) value).equals(""))
						val = null;
					else
						val = (String) value;
				}
				provider.setValue(FTPAE55F_DTIPA, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Null shows as an empty editor, a String is returned unchanged, and a `Date` is
				// formatted.
				if (record.get(FTPAE55F_DTIPA) == null) {
					return "";
				} else if (record.get(FTPAE55F_DTIPA) instanceof java.lang.String) {
					return record.get(FTPAE55F_DTIPA);
				} else if (record.get(FTPAE55F_DTIPA) instanceof java.util.Date) {
					return QueryColumnTracker.localeDateFormat8.format(record.get(FTPAE55F_DTIPA));
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return tce;
			}
		});

		final int FTPAE55F_NOSPPA = 5;
		M.add(new ColumnMetadata(ESCLUDI_SPLIT_PAYMENT, NoSplitField, DataType.BOOL, true, true, null, false, false,
				150));
		gw.setLabelProvider(NoSplitField, new GridCellCheckProvider(FTPAE55F_NOSPPA, provider, M.get(FTPAE55F_NOSPPA)));
		// `getValue` accepts a stored Boolean, or the String "Y" (which counts as true); null
		// counts as false.
		gw.setEditor(NoSplitField, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				provider.setValue(FTPAE55F_NOSPPA, (SimpleRecord) element, value);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(FTPAE55F_NOSPPA) == null) {
					return false;
				} else if (record.get(FTPAE55F_NOSPPA) instanceof java.lang.String) {
					return ((String) record.get(FTPAE55F_NOSPPA)).equals(NoSplit);
				} else if (record.get(FTPAE55F_NOSPPA) instanceof java.lang.Boolean) {
					return record.get(FTPAE55F_NOSPPA);
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});

		// Display-only column at position 6, which fills the gap between the constants 5 and 7; it
		// has no label provider or editor set here.
		M.add(new ColumnMetadata("Trovata Estenzione", FOUND_FTPAE, DataType.BOOL, false, true, null, false, true, 50));

		final int FTPAE55F_COMTAG = 7;
		final int FTPAE55F_COMTPDATO = 8;
		M.add(new ColumnMetadata(COMMENTI_TAG_SPECIFICI, CommentiTagSpecificiField, DataType.BOOL, true, true, null, false, false,
				150));
		gw.setLabelProvider(CommentiTagSpecificiField, new GridCellCheckProvider(FTPAE55F_COMTAG, provider,
				M.get(FTPAE55F_COMTAG)));
		// Checking the tag-comments flag fills a blank data type with "Commenti", and unchecking
		// it clears the data type; this keeps the pair consistent with the rule enforced in
		// `checkData`.
		gw.setEditor(CommentiTagSpecificiField, new CheckEditingSupport(viewer) {

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(FTPAE55F_COMTAG, record, value);
				if ((Boolean) value) {
					// Both branches assume position 8 already holds a String, which `trim` then
					// reads.
					if (((String) record.get(FTPAE55F_COMTPDATO)).trim().isEmpty())
						record.set(TipoDatoCommentiField, "Commenti");
				} else {
					if (!((String) record.get(FTPAE55F_COMTPDATO)).trim().isEmpty())
						record.set(TipoDatoCommentiField, "");
				}
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(FTPAE55F_COMTAG) == null) {
					return false;
				} else if (record.get(FTPAE55F_COMTAG) instanceof java.lang.String) {
					return ((String) record.get(FTPAE55F_COMTAG)).equals(CommentiTagSpecifici);
				} else if (record.get(FTPAE55F_COMTAG) instanceof java.lang.Boolean) {
					return record.get(FTPAE55F_COMTAG);
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});

		M.add(new ColumnMetadata(TIPO_DATO_COMMENTI, TipoDatoCommentiField, DataType.STRING, true, true, null, false,
				false, 150));
		gw.setLabelProvider(TipoDatoCommentiField, new GridCellLabelProvider(FTPAE55F_COMTPDATO, provider,
				M.get(FTPAE55F_COMTPDATO)));

		gw.setEditor(TipoDatoCommentiField, new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
				provider.setValue(FTPAE55F_COMTPDATO, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return record.get(FTPAE55F_COMTPDATO);
			}

			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// Data type is editable only while the tag-comments flag at position 7 is a
				// Boolean true.
				return (Boolean) record.get(FTPAE55F_COMTAG);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text) tce.getControl()).setTextLimit(10);
				return tce;
			}
		});

		final int FTPAE55FPEPPOL = 9;
		// Derived from the PEPPOL setting and passed in the argument slot that the FOUND column
		// fills with true; when PEPPOL is disabled, both PEPPOL columns get true there.
		boolean workField = !SettingsUtils.getInstance().isPEPPOLEnabled();

		M.add(new ColumnMetadata(PEPPOL, PEPPOLField, DataType.BOOL, true, true, null, false, workField, 70));
		gw.setLabelProvider(PEPPOLField, new GridCellCheckProvider(FTPAE55FPEPPOL, provider, M.get(FTPAE55FPEPPOL)));

		gw.setEditor(PEPPOLField, new CheckEditingSupport(viewer) {
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(FTPAE55FPEPPOL) == null) {
					return false;
				} else if (record.get(FTPAE55FPEPPOL) instanceof java.lang.String) {
					return ((String) record.get(FTPAE55FPEPPOL)).equals(PEPPOLValue);
				} else if (record.get(FTPAE55FPEPPOL) instanceof java.lang.Boolean) {
					return record.get(FTPAE55FPEPPOL);
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(FTPAE55FPEPPOL, record, value);
				// Unchecking PEPPOL clears the PEPPOL start date at position 10, so no date
				// remains on a record that is no longer flagged.
				if (!(Boolean) value) {
					provider.setValue(10, record, null);
				}
				getViewer().update(element, null);

			}
		});

		final int DT_PEPPOL_2 = 10;
		workField = !SettingsUtils.getInstance().isPEPPOLEnabled();

		M.add(new ColumnMetadata("Data avvio servizio PEPPOL", "FTPAE55F.DTIPEPPOL", DataType.DATE, true, true, null, false,
				workField, 160));
		gw.setLabelProvider("FTPAE55F.DTIPEPPOL", new GridCellLabelProvider(DT_PEPPOL_2, provider,
				M.get(DT_PEPPOL_2)));

		// Same text/date handling as the service start date column, but for position 10.
		gw.setEditor("FTPAE55F.DTIPEPPOL", new EditingSupport(viewer) {
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = null;
				if (value instanceof Date) {
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance()
							.getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(value);
					val = dateFormatter.getEditString();
				} else {
					if (((String) value).equals(""))
						val = null;
					else
						val = (String) value;
				}
				provider.setValue(DT_PEPPOL_2, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(DT_PEPPOL_2) == null) {
					return "";
				} else if (record.get(DT_PEPPOL_2) instanceof String) {
					return record.get(DT_PEPPOL_2);
				} else if (record.get(DT_PEPPOL_2) instanceof java.util.Date) {
					return QueryColumnTracker.localeDateFormat8.format(record.get(DT_PEPPOL_2));
				}

				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				// PEPPOL start date is editable only while the PEPPOL flag at position 9 is a
				// Boolean true.
				return (Boolean) record.get(FTPAE55FPEPPOL);

			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return tce;
			}
		});

		// Installed after all columns are defined, so the first content request finds every label
		// provider already in place.
		viewer.setContentProvider(provider);

		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);

		MenuItem popupIPA = new MenuItem(menuPopup, SWT.NONE);
		popupIPA.setText("Importa codici Ufficio");
		popupIPA.setImage(Images.get(Images.IMPORT));
		// Fills office code and start date for the selected rows from `OpenData` lookups keyed by
		// fiscal code (position 2).
		popupIPA.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					List<String> listaCDCF = new ArrayList<String>();
					Object[] objs = ss.toArray();

					// Rows with an empty fiscal code are left out of the lookup list; they get no
					// match below and so raise the warning.
					for (Object o : objs) {

						String cdcf = (String) ((SimpleRecord) o).get(CGANA00F_CDFICA);
						if (!cdcf.equals(""))
							listaCDCF.add(cdcf);
					}
					HashMap<String, IPABean> ipas = new HashMap<String, IPABean>();

					ipas = OpenData.findInformation(listaCDCF);
					for (Object o : objs) {
						final String cdcf = (String) ((SimpleRecord) o).get(CGANA00F_CDFICA);
						IPABean ipa = ipas.get(cdcf);
						// A row whose office code is "" and whose date is null has no extension
						// yet and is queued as an insert; any other row is queued as a modify. The
						// choice is made before the new values are written.
						if (ipa != null) {
							boolean insert = true;
							if (!((SimpleRecord) o).get(FTPAE55F_CODIPA).equals("")
									|| ((SimpleRecord) o).get(FTPAE55F_DTIPA) != null) {
								insert = false;
							}
							if (insert) {
								provider.addInsert((SimpleRecord) o);
							} else
								provider.addModify((SimpleRecord) o);
							((SimpleRecord) o).set(FTPAE55F_CODIPA, ipa.getCodiceUnivoco());

							// The start date is changed only when the lookup returns a non-empty
							// value; otherwise the row keeps its existing date.
							if (ipa.getDataAvvioSFE() != null && !ipa.getDataAvvioSFE().equals("")) {

								String data = ipa.getDataAvvioSFE();
								String[] dateFormatter = new String[0];

								// A date such as "2015-03-31" splits into {"2015","03","31"} and
								// is stored as "31/03/2015"; a value without "-" stores null.
								if (data.contains("-")) {
									dateFormatter = data.split("-");
								}

								if (dateFormatter.length != 0)			//  YYYY-MM-DD
									((SimpleRecord) o).set(FTPAE55F_DTIPA, dateFormatter[2] + "/" + dateFormatter[1] + "/"
											+ dateFormatter[0]);
								else
									((SimpleRecord) o).set(FTPAE55F_DTIPA, null);

							}

							viewer.update(o, null);
						} else
							mess = true;
					}
					// Repaints all selected rows once more after the loop, including rows that had
					// no match.
					viewer.update(objs, null);

					// One warning covers every unmatched row of this import.
					if (mess) {
						mess = false;
						MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText("Attenzione!");
						mb.setMessage("Non è stato possibile reperire alcuni codici ufficio con la relativa data.\nRicercarli nel sito www.indicepa.gov.it -> Ricerca avanzata -> Per codice fiscale. ");
						mb.open();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		final Action reload = new ReloadAction();

		getViewSite().getActionBars().getToolBarManager().add(reload);

		final Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		final Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Runs last, after columns, editors, content provider, menu and toolbar are set up, so the
		// first reload fills a fully built grid.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);

		gw.reload();
	}

	/**
	 * Text renderer for a single column position; it reads the value straight from the record.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionReceiverProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellLabelProvider(int position, CustomerExtensionReceiverProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Records flagged as fake by the provider are left blank.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				// For DATE columns, a non-empty String (such as "31/03/2015" set by the import) is
				// shown as is; other non-null values go through `localeDateFormat8`, and null
				// shows as "".
				if (metadata.getDataType() == DataType.DATE) {
					if (elem != null && elem instanceof String && elem != "")
						cell.setText(elem.toString());
					else
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				} else
					cell.setText(elem != null ? elem.toString() : "");

				// The first column carries the row status icon. Touched is tested before deleted,
				// so a row that is both shows the pencil.
				if (position == 0) {
					if (provider.isTouched((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/pencil.png"));
					else if (provider.isDeleted((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/cross.png"));
					else
						cell.setImage(null);
				}
			}
		}
	}

	/**
	 * Renders a Boolean column as the grid item's native check box.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {
		protected final int position;
		protected final CustomerExtensionReceiverProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, CustomerExtensionReceiverProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				// The value at this position is cast to Boolean for the check state.
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) elem);
			}
		}
	}

	@Override
	public void setFocus() {
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// Moving focus to the grid makes an open text cell editor lose focus. In JFace this
			// applies its pending value before the action continues.
			viewer.getControl().forceFocus();
			GridWrapper gw = GridWrapper.get(viewer);
			gw.reload();
		}
	}

	private class DeleteAction extends Action {
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();

			// Rows are only marked as deleted in the provider; nothing is removed until save.
			for (Object o : objs)
				delete((SimpleRecord) o);

			// Repaints the rows so the first column shows the deleted icon.
			viewer.update(objs, null);
		}
	}

	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			// Save and reload happen only when validation passes; on failure the edits stay in the
			// grid.
			if (checkData()) {
				doSave(null);
				GridWrapper gw = GridWrapper.get(viewer);
				gw.reload();
			}
		}
	}

	/**
	 * Check se non ci sono campi obbligatori vuoti
	 */
	private boolean checkData() {
		// A single message box is reused for whichever check fails first.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);

		// CHECK SUI RECORD MODIFICATI
		CustomerExtensionReceiverProvider provider = (CustomerExtensionReceiverProvider) viewer.getContentProvider();
		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			// Positions 7 and 8 are the tag-comments flag and its data type. A checked flag with a
			// blank type stops the save.
			for (SimpleRecord item : modified) {
				if ((Boolean) item.get(7)) {
					if (((String) item.get(8)).trim().isEmpty()) {
						mb.setText(getTitle());
						mb.setMessage("Il campo tipo dato per commenti è obbligatorio");
						mb.open();
						return false;
					}
				}
			}
		}
		// CHECK SUI RECORD AGGIUNTI
		HashSet<SimpleRecord> inserted = provider.getInserted();

		if (!inserted.isEmpty()) {
			for (SimpleRecord item : inserted) {
				if ((Boolean) item.get(7)) {
					if (((String) item.get(8)).trim().isEmpty()) {
						mb.setText(getTitle());
						mb.setMessage("Il campo tipo dato per commenti è obbligatorio");
						mb.open();
						return false;
					}
				}
			}
		}

		return true;// nessun warning
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Delegates to the provider's `persist`. The monitor is not used, and validation is the
		// caller's job (`SaveAction` and the close prompt both call `checkData` first).
		CustomerExtensionReceiverProvider cp = (CustomerExtensionReceiverProvider) viewer.getContentProvider();
		cp.persist();
	}

	/**
	 * Routes deletion through the viewer's content provider, which is the same instance as the
	 * `provider` field.
	 */
	private void delete(SimpleRecord record) {
		CustomerExtensionReceiverProvider cp = (CustomerExtensionReceiverProvider) viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Dirty state comes entirely from the provider's change tracking.
		return ((CustomerExtensionReceiverProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Returning true here makes the workbench call `promptToSaveOnClose` when the view is
		// closed while dirty.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		CustomerExtensionReceiverProvider cp = (CustomerExtensionReceiverProvider) viewer.getContentProvider();

		// A clean view returns DEFAULT without showing a prompt.
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch (mb.open()) {
			// If checkData fails, the close is cancelled so the edits are kept.
			case SWT.YES:
				return checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;

			case SWT.NO:
				return ISaveablePart2.NO;

			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}

		return ISaveablePart2.DEFAULT;
	}
}
