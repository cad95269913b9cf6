/*
 * Shows an F24 checklist as a one-column table with one row per ManagementF24CheckListElement
 * constant, each row carrying an icon for its progress. The header record and the closeView flag
 * are static and are set through setFilter, so they must be set before setRefresh or a
 * double-click can do anything. setRefresh runs one database check per row and stores the chosen
 * icon in a static Image field, and the label provider then reads those fields. A double-click
 * hands the header and a confirmation flag to the target views and opens them. An observed refresh
 * event can also reset the perspective.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.enums.ManagementF24StatusEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.event.EventManager;

import java.sql.SQLException;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ManagementF24CheckListView extends ViewPart {

	/**
	 * Table name passed to every confirmation check; a row there whose TIPOATT equals an element's
	 * activity name marks that element as confirmed.
	 */
	private static final String F24S000F = "F24S000F";
	/**
	 * Header record shared by every instance and static method; while it is null, setRefresh and
	 * the double-click handler return at once.
	 */
	private static SimpleRecord record;
	/**
	 * Read in observerEvents to decide whether the perspective is reset before refreshing.
	 */
	private static Boolean closeView;
	private static final Logger log = Logger.getLogger(ManagementF24CheckListView.class);
	/**
	 * View id under which the workbench knows this part.
	 */
	public static final String ID = "it.smi.adex.v.ManagementF24CheckList";
	/**
	 * Static so that the static setRefresh can reach the table; it holds whichever viewer
	 * createPartControl built last.
	 */
	private static TableViewer viewer;
	
	/**
	 * Icons chosen by setRefresh, one per checklist row; null means the row is shown without an
	 * icon.
	 */
	private static Image imagePersonalData;
	private static Image imageRevenueSection;
	private static Image imageInpsSection;
	private static Image imageRegionsSection;
	private static Image imageImuSectionAndOtherLocalTaxes;
	private static Image imageInailSection;
	private static Image imageSectionOtherSocialSecurityAndInsuranceBodies;
	private static Image imageSummaryData;

	/**
	 * Builds the table, wires content, tooltips, selection, toolbar and double-click, then fills
	 * the icons at once in case setFilter already supplied a header.
	 */
	@Override
	public void createPartControl(Composite parent) {

		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.BORDER);
		// Registration lets observerEvents receive refresh events; dispose removes it again.
		EventManager.registerObserver(this);

		// A single 350-pixel column holds both the text and the icon from getLabelProvider.
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setWidth(350);
		viewerColumn.setLabelProvider(getLabelProvider());

		Table table = viewer.getTable();
		// Headers are hidden because the one column needs no title.
		table.setHeaderVisible(false);
		table.setLinesVisible(true);

		// Prepare the Content Provider
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// Input is the array of checklist elements
		viewer.setInput(ManagementF24CheckListElement.values());

		// Enable tooltips on the element
		ColumnViewerToolTipSupport.enableFor(viewer);

		// Exposes the table's selection to the workbench site.
		getSite().setSelectionProvider(viewer);

		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		// Adds a toolbar action that is given the viewer.
		tbm.add(new RefreshAction(viewer));
		addListeners(viewer);
		// Does nothing if no header record has been set yet.
		setRefresh();
	}

	@Override
	public void dispose() {
		// Unregisters before disposing so that no later event reaches this disposed part.
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Runs on each checklist refresh event; with closeView true the active page's perspective is
	 * reset first, then the icons are recomputed.
	 */
	public void observerEvents(@Observes @Annotations.ManagementF24CheckListRefresh Annotations.ManagementF24CheckListRefreshEvent e) {
		if(closeView)
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
		setRefresh();
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Recomputes all eight row icons from the database for the current header, then resets the
	 * input so the label provider is asked again for every row. It uses the static viewer, so
	 * createPartControl must have run first.
	 */
	public static void setRefresh() {
		if (record == null) {
			return;
		}
		setImagePersonalData();

		// Each section returns its new icon instead of setting the field itself, so the result is
		// assigned back to that section's own field.
		imageRevenueSection = setImageSections(ManagementF24CheckListElement.SEZIONE_ERARIO, imageRevenueSection);
		imageInpsSection = setImageSections(ManagementF24CheckListElement.SEZIONE_INPS, imageInpsSection);
		imageRegionsSection = setImageSections(ManagementF24CheckListElement.SEZIONE_REGIONI, imageRegionsSection);
		imageImuSectionAndOtherLocalTaxes = setImageSections(ManagementF24CheckListElement.SEZIONE_IMU, imageImuSectionAndOtherLocalTaxes);
		imageInailSection = setImageSections(ManagementF24CheckListElement.SEZIONE_INAIL, imageInailSection);
		imageSectionOtherSocialSecurityAndInsuranceBodies = setImageSections(ManagementF24CheckListElement.SEZIONE_ALTRI, imageSectionOtherSocialSecurityAndInsuranceBodies);
		// The summary row only ever gets the confirm icon or none.
		setImageSummaryData();

		// Input is the array of checklist elements
		viewer.setInput(ManagementF24CheckListElement.values());
		
		
	}

	/**
	 * Chooses the personal data icon in three steps: CONFIRM if F24S000F has a row for this header
	 * and the FRONTESPIZIO activity, otherwise EXTRACT_TEXT if the FRONTESPIZIO file has a
	 * matching row, otherwise null.
	 */
	private static void setImagePersonalData() {
		try {
			//check if dati anagrafici è stato confermato
			String whereAdd = new StringBuilder(" WHERE PROGTST = ").append(record.getBigDecimal("F24A000F.PROGID")).append(" AND TIPOATT = '").append(ManagementF24CheckListElement.FRONTESPIZIO.getActivityName()).append("'").toString();
			// Unlike the sections, this second filter matches on PROGID and leaves out rows whose
			// STATO equals the A status value; with PROGID 42 it reads " WHERE PROGID = 42 AND
			// STATO <> '" plus that value plus "'".
			String whereAddRecordPresent = new StringBuilder(" WHERE PROGID = ").append(record.getBigDecimal("F24A000F.PROGID")).append(" AND STATO <> '").append(ManagementF24StatusEnum.A.getValue()).append("'").toString();
			// The confirmation check comes first, so a confirmed frontispiece shows CONFIRM even
			// when its data rows also exist.
			boolean isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
			if (isRecordConfirm) {
				imagePersonalData = Images.get(Images.CONFIRM);
			} else {
				
				boolean isRecordPresent = ManagementF24Utils.checkIfRecordPresent(ManagementF24CheckListElement.FRONTESPIZIO.getFileName(), whereAddRecordPresent);
				if (isRecordPresent) {
					imagePersonalData = Images.get(Images.EXTRACT_TEXT);
				} else {
					imagePersonalData = null;
				}
			}
		} catch (SQLException e) {
			// On a database error the row loses its icon and the error is logged; the other rows
			// are still computed.
			imagePersonalData = null;
			log.error("Errore in impostazione immagine per dati anagrafici: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the icon for one section, checked in the same order as the personal data: confirmed
	 * in F24S000F, then any row in the section's own file by PROGTST, otherwise null. The incoming
	 * image is only overwritten, never read, so the result depends only on the database.
	 */
	private static Image setImageSections(ManagementF24CheckListElement enumElement, Image image) {
		//check if the section has been confirmed
		String whereAdd = new StringBuilder(" WHERE PROGTST = ").append(record.getBigDecimal("F24A000F.PROGID"))
		.append(" AND TIPOATT = '").append(enumElement.getActivityName()).append("'").toString();
		// Section rows are matched by header id alone, e.g. " WHERE PROGTST = 42" for a header
		// whose PROGID is 42.
		String whereAddRecords = new StringBuilder(" WHERE PROGTST = ").append(record.getBigDecimal("F24A000F.PROGID")).toString();
		Boolean isRecord = false;
		try {
			isRecord = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
			if (isRecord) {
				image = Images.get(Images.CONFIRM);
			} else {
				// Only asked when the section is not confirmed.
				isRecord = ManagementF24Utils.checkIfRecordPresent(enumElement.getFileName(), whereAddRecords);
				if (isRecord) {
					image = Images.get(Images.EXTRACT_TEXT);
				} else {
					image = null;
				}
			}
			return image;
		} catch (SQLException e) {
			// A failed query gives null, so the section shows no icon rather than a stale one.
			image = null;
			log.error("Errore in impostazione immagine per sezione: " + enumElement.getText() + e.getMessage(), e);
		}
		return image;
	}

	/**
	 * Confirmation is the only state checked for the summary: CONFIRM when F24S000F has a row for
	 * the RIEPILOGO activity, null otherwise or on error.
	 */
	private static void setImageSummaryData() {
		//check if the summary data has been confirmed
		String whereAdd = new StringBuilder(" WHERE PROGTST = ").append(record.getBigDecimal("F24A000F.PROGID")).append(" AND TIPOATT = '").append(ManagementF24CheckListElement.RIEPILOGO.getActivityName()).append("'").toString();
		Boolean isRecordConfirm = false;
		try {
			isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
			if (isRecordConfirm) {
				imageSummaryData = Images.get(Images.CONFIRM);
			} else {
				imageSummaryData = null;
			}
		} catch (SQLException e) {
			imageSummaryData = null;
			log.error("Errore in impostazione immagine per dati di riepilogo: " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Stores the header record and the close flag that all static methods read; it does not
	 * refresh on its own.
	 */
	public static void setFilter(SimpleRecord recordHeader, Boolean close) {
		record = recordHeader;
		closeView = close;
	}

	/**
	 * Get a label provider for the checklist viewer
	 */
	private ColumnLabelProvider getLabelProvider() {
		// Casts each element to ManagementF24CheckListElement, which holds because the input is
		// that enum's values array.
		return new ColumnLabelProvider() {
			public String getText(Object element) {
				return ((ManagementF24CheckListElement) element).getText();
			}

			@Override
			public Image getImage(Object element) {
				// Maps each constant to its cached icon; the fallthrough null only covers a
				// constant not listed here.
				switch ((ManagementF24CheckListElement) element) {
				case FRONTESPIZIO:
					return imagePersonalData;
				case SEZIONE_ERARIO:
					return imageRevenueSection;
				case SEZIONE_INPS:
					return imageInpsSection;
				case SEZIONE_REGIONI:
					return imageRegionsSection;
				case SEZIONE_IMU:
					return imageImuSectionAndOtherLocalTaxes;
				case SEZIONE_INAIL:
					return imageInailSection;
				case SEZIONE_ALTRI:
					return imageSectionOtherSocialSecurityAndInsuranceBodies;
				case RIEPILOGO:
					return imageSummaryData;
				default:
					break;
				}
				return null;
			}

		};
	}

	/**
	 * add double click
	 * 
	 * @param viewer
	 */
	private void addListeners(TableViewer viewer) {
		// Double-click opens the views for the clicked checklist row, seeded with the header
		// record and its confirmation state.
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Without a header there is nothing to open.
				if (record == null) {
					return;
				}
				//reset perspective
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
				// Only the first selected row is used, even though the table allows multiple
				// selection.
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				ManagementF24CheckListElement element = (ManagementF24CheckListElement) selection.getFirstElement();
				// The filter matches either the clicked row's activity or the summary activity, so
				// the flag is true once either one is confirmed. With PROGID 42 it reads " WHERE
				// PROGTST = 42 AND (TIPOATT = '<row activity>' OR TIPOATT = '<summary
				// activity>')".
				String whereAdd = new StringBuilder(" WHERE PROGTST = ").append(record.getBigDecimal("F24A000F.PROGID"))
						.append(" AND (TIPOATT = '").append(element.getActivityName()).append("' OR TIPOATT = '")
						.append(ManagementF24CheckListElement.RIEPILOGO.getActivityName()).append("')").toString();
				boolean isRecordConfirm = false;
				// A header whose STATO equals the A status value opens no views.
				if (record.getString("F24A000F.STATO").equals(ManagementF24StatusEnum.A.getValue())) {
					return;
				}
				// Every case runs the confirmation query first; an SQLException skips both setters
				// and views for that row and is only logged.
				switch (element) {
				case FRONTESPIZIO:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						// The header and flag are passed to the personal data form before its view
						// is shown, so they are set by the time it opens.
						ManagementF24PersonalDataFormView.setValLoadData(record, isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view form dati anagrafici: "
									+ element.getViewId() + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}
					break;
				case SEZIONE_ERARIO:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						// Section rows share both generic section classes, so both are given the
						// same header and flag before any view opens.
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						// The grid view comes from the element's view id; a failure to open it is
						// logged and the detail view below is still tried.
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione erario: " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione erario
						try {
							// Each section also opens a fixed detail view, whose id is written
							// directly in the code rather than taken from the enum.
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24RevenueSectionDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione erario: it.smi.adex.v.ManagementF24RevenueSectionDetail, causata da " + e.getMessage(), e);
						}
						
						
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				// The INPS, regions, IMU, INAIL and other-bodies cases follow the same steps as
				// the revenue case, differing only in the detail view id and the log text.
				case SEZIONE_INPS:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione " + element.getText() + ": " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione inps
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24InpsSectionDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione " + element.getText() + "it.smi.adex.v.ManagementF24InpsSectionDetail" + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				case SEZIONE_REGIONI:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione " + element.getText() + ": " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione regioni
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24RegionsSectionDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione " + element.getText() + "it.smi.adex.v.ManagementF24RegionsSectionDetail" + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				case SEZIONE_IMU:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione " + element.getText() + ": " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione imu
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxesDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione " + element.getText() + "it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxesDetail" + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				case SEZIONE_INAIL:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione " + element.getText() + ": " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione inail
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24InailSectionDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione " + element.getText() + "it.smi.adex.v.ManagementF24InailSectionDetail" + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				case SEZIONE_ALTRI:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24GenericSectionForm.setRecHeader(record);
						ManagementF24GenericSectionForm.setRecOfConfirmPresent(isRecordConfirm);
						ManagementF24GenericSection.setRecHeader(record);
						ManagementF24GenericSection.setRecOfConfirmPresent(isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid sezione " + element.getText() + ": " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form sezione altri enti
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form sezione " + element.getText() + "it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetail" + ", causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				// The summary passes its data to ManagementF24SummaryView instead of the generic
				// section classes, then opens its grid and its fixed detail view.
				case RIEPILOGO:
					try {
						isRecordConfirm = ManagementF24Utils.checkIfRecordPresent(F24S000F, whereAdd);
						ManagementF24SummaryView.setValLoadData(record, isRecordConfirm);
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView(element.getViewId());
						} catch (PartInitException e) {
							log.error("Errore in apertura view grid dati riepilogo: " + element.getViewId() + ", causata da " + e.getMessage(), e);
						}
						//open view form dati riepilogo
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("it.smi.adex.v.ManagementF24SummaryDetail");
						} catch (PartInitException e) {
							log.error("Errore in apertura view form dati riepilogo: it.smi.adex.v.ManagementF24SummaryDetail, causata da " + e.getMessage(), e);
						}
					} catch (SQLException e) {
						log.error(e.getMessage(), e);
					}					
					break;
				// An element without a case opens nothing, but the perspective has already been
				// reset.
				default:
					break;
				}

			}
		});
	}

}
