/*
 * Shows nine VAT box totals for one header key, read from a detail table that is summed per box
 * reference, and opens the matching detail for a box on request. The static setValLoadData stores
 * the header title and key; createPartControl then builds the widgets from XWT, calls refresh, and
 * wires the detail buttons to DetailView. observerEvents repeats the refresh when a header change
 * event arrives. The box totals, the manual flags, progTst and testatinaString are static, so they
 * are shared by every instance and by the button handlers. Boxes 3 and 5 are computed from the
 * other boxes rather than read, and they have no detail button or marker.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.BoxReferenceGbType;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class VatDeclarationView extends ViewPart{

	
	public static final String ID = "it.smi.adex.v.VatDeclaration";
	/**
	 * Resolved once when the class loads and then concatenated into the FROM clause of
	 * selectCGUKD.
	 */
	private static final String CGUKD   = SqlLibrary.getInstance().getFileLibraryName("CGUKD00F");
	private static final Logger log = Logger.getLogger(VatDeclarationView.class);
	
	/**
	 * selectCGUKD overwrites these totals. Until a load runs they stay zero, so createPartControl
	 * first shows them as plain "0" before refresh rewrites them with two decimals.
	 */
	public static BigDecimal BOX_1 = BigDecimal.ZERO;
	public static BigDecimal BOX_2 = BigDecimal.ZERO;
	public static BigDecimal BOX_3 = BigDecimal.ZERO;
	public static BigDecimal BOX_4 = BigDecimal.ZERO;
	public static BigDecimal BOX_5 = BigDecimal.ZERO;
	public static BigDecimal BOX_6 = BigDecimal.ZERO;
	public static BigDecimal BOX_7 = BigDecimal.ZERO;
	public static BigDecimal BOX_8 = BigDecimal.ZERO;
	public static BigDecimal BOX_9 = BigDecimal.ZERO;
	/**
	 * Each flag is true when the largest MANUDETT in its box's group is nonzero, and it sets
	 * whether the matching omino marker is visible. Boxes 3 and 5 have no flag.
	 */
	public static Boolean MANU1 = false;
	public static Boolean MANU2 = false;	
	public static Boolean MANU4 = false;
	public static Boolean MANU6 = false;
	public static Boolean MANU7 = false;
	public static Boolean MANU8 = false;
	public static Boolean MANU9 = false;

	/**
	 * Fired after DetailView has been given a new filter; the event is built with the detail
	 * change-record qualifier class.
	 */
	private final Event<Annotations.VatDeclarationDetailGbChangeRecordEvent> event =
			new Event<Annotations.VatDeclarationDetailGbChangeRecordEvent>(Annotations.VatDeclarationDetailGbChangeRecord.class);

	
	/**
	 * The header key bound as the only SQL parameter and passed to every DetailView.filterByKey
	 * call. It holds "0" until setValLoadData replaces it.
	 */
	public static String progTst ="0";
	/**
	 * The title of the header group; setValLoadData turns null into an empty string.
	 */
	public static String testatinaString = "";
	
	Image userImg = Images.get(Images.USER);
	Image detailImg = Images.get(Images.INFO);
	
	/**
	 * These widgets are filled by name lookups in createPartControl. refresh dereferences them, so
	 * it can only run after those lookups.
	 */
	private Group testatinaGroup;
	private Label gbbox1;
	private Text  BOX1;
	private Label omino1;
	private Button buttonbox1;
	
	private Label gbbox2;
	private Text  BOX2;
	private Label omino2;
	private Button buttonbox2;
	
	private Label gbbox3;
	private Text  BOX3;
	
	private Label gbbox4;
	private Text  BOX4;
	private Label omino4;
	private Button buttonbox4;

	private Label gbbox5;
	private Text  BOX5;
	
	private Label gbbox6;
	private Text  BOX6;
	private Label omino6;
	private Button buttonbox6;
	
	private Label gbbox7;
	private Text  BOX7;
	private Label omino7;
	private Button buttonbox7;
	
	private Label gbbox8;
	private Text  BOX8;
	private Label omino8;
	private Button buttonbox8;
	
	private Label gbbox9;
	private Text  BOX9;
	private Label omino9;
	private Button buttonbox9;
	
	/**
	 * Create contents of the view part
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, VatDeclarationView.class);
		// Registration lets observerEvents receive header change events until dispose removes this
		// observer.
		EventManager.registerObserver(this);

		ScrolledComposite scrolledComposite = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrolledComposite"); //$NON-NLS-1$
		testatinaGroup = (Group) XWT.findElementByName(viewCtrl, "testatina"); //$NON-NLS-1$

		if ((scrolledComposite != null) && (testatinaGroup != null)) {
			scrolledComposite.setContent(testatinaGroup);

			scrolledComposite.setExpandHorizontal(true);
			scrolledComposite.setExpandVertical(true);

			// Deferring to the display queue lets layout run first. The minimum height is the
			// group's height when wrapped to the current width, so vertical scrolling appears only
			// when the content is taller than the view.
			parent.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					// size the scrolled content once the client area is known
					int width = scrolledComposite.getClientArea().width;
					scrolledComposite.setMinSize(width,
							testatinaGroup.computeSize(width, SWT.DEFAULT).y);
				}
			});
		}
		testatinaGroup.setText(testatinaString);

		gbbox1 = (Label) XWT.findElementByName(viewCtrl, "gbbox1"); //$NON-NLS-1$
		BOX1 = (Text) XWT.findElementByName(viewCtrl, "BOX1"); //$NON-NLS-1$
		omino1 = (Label) XWT.findElementByName(viewCtrl, "omino1"); //$NON-NLS-1$
		buttonbox1 = (Button) XWT.findElementByName(viewCtrl, "buttonbox1"); //$NON-NLS-1$
		
		gbbox1.setText(BoxReferenceGbType.BOX1.getDescription());
		// This first text is the unscaled static value, for example the totals left by an earlier
		// load; refresh below replaces it with two-decimal text.
		BOX1.setText(BOX_1.toString());
		omino1.setImage(userImg);
		buttonbox1.setToolTipText(Messages.gbdetail);
		buttonbox1.setImage(detailImg);
		omino1.setToolTipText(Messages.gbtooltipdettaglio);
		
		gbbox2 = (Label) XWT.findElementByName(viewCtrl, "gbbox2"); //$NON-NLS-1$
		BOX2 = (Text) XWT.findElementByName(viewCtrl, "BOX2"); //$NON-NLS-1$
		omino2 = (Label) XWT.findElementByName(viewCtrl, "omino2"); //$NON-NLS-1$
		buttonbox2 = (Button) XWT.findElementByName(viewCtrl, "buttonbox2"); //$NON-NLS-1$
		
		gbbox2.setText(BoxReferenceGbType.BOX2.getDescription());
		BOX2.setText(BOX_2.toString());
		omino2.setImage(userImg);
		buttonbox2.setToolTipText(Messages.gbdetail);
		buttonbox2.setImage(detailImg);
		omino2.setToolTipText(Messages.gbtooltipdettaglio);
		
		// Box 3 gets only a label and a text field, with no marker or detail button, because
		// selectCGUKD derives its value.
		gbbox3 = (Label) XWT.findElementByName(viewCtrl, "gbbox3"); //$NON-NLS-1$
		BOX3 = (Text) XWT.findElementByName(viewCtrl, "BOX3"); //$NON-NLS-1$
		
		gbbox3.setText(BoxReferenceGbType.BOX3.getDescription());
		BOX3.setText(BOX_3.toString());

		gbbox4 = (Label) XWT.findElementByName(viewCtrl, "gbbox4"); //$NON-NLS-1$
		BOX4 = (Text) XWT.findElementByName(viewCtrl, "BOX4"); //$NON-NLS-1$
		omino4 = (Label) XWT.findElementByName(viewCtrl, "omino4"); //$NON-NLS-1$
		buttonbox4 = (Button) XWT.findElementByName(viewCtrl, "buttonbox4"); //$NON-NLS-1$
		
		gbbox4.setText(BoxReferenceGbType.BOX4.getDescription());
		BOX4.setText(BOX_4.toString());
		omino4.setImage(userImg);
		omino4.setToolTipText(Messages.gbtooltipdettaglio);
		buttonbox4.setImage(detailImg);
		buttonbox4.setToolTipText(Messages.gbdetail);
		
		
		gbbox5 = (Label) XWT.findElementByName(viewCtrl, "gbbox5"); //$NON-NLS-1$
		BOX5 = (Text) XWT.findElementByName(viewCtrl, "BOX5"); //$NON-NLS-1$
		
		gbbox5.setText(BoxReferenceGbType.BOX5.getDescription());
		BOX5.setText(BOX_5.toString());
		
		gbbox6 = (Label) XWT.findElementByName(viewCtrl, "gbbox6"); //$NON-NLS-1$
		BOX6 = (Text) XWT.findElementByName(viewCtrl, "BOX6"); //$NON-NLS-1$
		omino6 = (Label) XWT.findElementByName(viewCtrl, "omino6"); //$NON-NLS-1$
		buttonbox6 = (Button) XWT.findElementByName(viewCtrl, "buttonbox6"); //$NON-NLS-1$
		
		gbbox6.setText(BoxReferenceGbType.BOX6.getDescription());
		BOX6.setText(BOX_6.toString());
		omino6.setImage(userImg);
		omino6.setToolTipText(Messages.gbtooltipdettaglio);
		buttonbox6.setImage(detailImg);
		buttonbox6.setToolTipText(Messages.gbdetail);
		
		
		gbbox7 = (Label) XWT.findElementByName(viewCtrl, "gbbox7"); //$NON-NLS-1$
		BOX7 = (Text) XWT.findElementByName(viewCtrl, "BOX7"); //$NON-NLS-1$
		omino7 = (Label) XWT.findElementByName(viewCtrl, "omino7"); //$NON-NLS-1$
		buttonbox7 = (Button) XWT.findElementByName(viewCtrl, "buttonbox7"); //$NON-NLS-1$
		
		gbbox7.setText(BoxReferenceGbType.BOX7.getDescription());
		BOX7.setText(BOX_7.toString());
		omino7.setImage(userImg);
		omino7.setToolTipText(Messages.gbtooltipdettaglio);
		buttonbox7.setImage(detailImg);
		buttonbox7.setToolTipText(Messages.gbdetail);
		
		gbbox8 = (Label) XWT.findElementByName(viewCtrl, "gbbox8"); //$NON-NLS-1$
		BOX8 = (Text) XWT.findElementByName(viewCtrl, "BOX8"); //$NON-NLS-1$
		omino8 = (Label) XWT.findElementByName(viewCtrl, "omino8"); //$NON-NLS-1$
		buttonbox8 = (Button) XWT.findElementByName(viewCtrl, "buttonbox8"); //$NON-NLS-1$
		
		gbbox8.setText(BoxReferenceGbType.BOX8.getDescription());
		BOX8.setText(BOX_8.toString());
		omino8.setImage(userImg);
		omino8.setToolTipText(Messages.gbtooltipdettaglio);
		buttonbox8.setImage(detailImg);
		buttonbox8.setToolTipText(Messages.gbdetail);
		
		gbbox9 = (Label) XWT.findElementByName(viewCtrl, "gbbox9"); //$NON-NLS-1$
		BOX9 = (Text) XWT.findElementByName(viewCtrl, "BOX9"); //$NON-NLS-1$
		omino9 = (Label) XWT.findElementByName(viewCtrl, "omino9"); //$NON-NLS-1$
		buttonbox9 = (Button) XWT.findElementByName(viewCtrl, "buttonbox9"); //$NON-NLS-1$
		
		gbbox9.setText(BoxReferenceGbType.BOX9.getDescription());
		BOX9.setText(BOX_9.toString());
		omino9.setImage(userImg);
		omino9.setToolTipText(Messages.gbtooltipdettaglio);
		buttonbox9.setImage(detailImg);
		buttonbox9.setToolTipText(Messages.gbdetail);
		
		// Disabled so the totals cannot be edited; refresh disables them again after every reload.
		BOX1.setEnabled(false);
		BOX2.setEnabled(false);
		BOX3.setEnabled(false);
		BOX4.setEnabled(false);
		BOX5.setEnabled(false);
		BOX6.setEnabled(false);
		BOX7.setEnabled(false);
		BOX8.setEnabled(false);
		BOX9.setEnabled(false);
		
		// Markers start hidden; refresh shows only those whose flag was set by the last load.
		omino1.setVisible(false);
		omino2.setVisible(false);
		omino4.setVisible(false);
		omino6.setVisible(false);
		omino7.setVisible(false);
		omino8.setVisible(false);
		omino9.setVisible(false);
		
		// The totals are loaded before any listener is wired. If the SQL fails, refresh only logs
		// it, and the widgets keep the values set above.
		refresh();
		
		// Each detail button sets DetailView's filter to the current key and the box's reference
		// value, puts the box description on DetailView's header label, and only then fires the
		// detail change event.
		buttonbox1.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX1.getValue(), BoxReferenceGbType.BOX1.getDescription());				
				DetailView.testatina.setText(BoxReferenceGbType.BOX1.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			// Default selection does nothing; only a normal selection opens the detail.
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		buttonbox2.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX2.getValue(), BoxReferenceGbType.BOX2.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX2.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		buttonbox4.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX4.getValue(), BoxReferenceGbType.BOX4.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX4.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		buttonbox6.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX6.getValue(), BoxReferenceGbType.BOX6.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX6.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		buttonbox7.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX7.getValue(), BoxReferenceGbType.BOX7.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX7.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		buttonbox8.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX8.getValue(), BoxReferenceGbType.BOX8.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX8.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		buttonbox9.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DetailView.filterByKey(progTst, BoxReferenceGbType.BOX9.getValue(), BoxReferenceGbType.BOX9.getDescription());
				DetailView.testatina.setText(BoxReferenceGbType.BOX9.getDescription());
				
				Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
				event.fire(changeRecord);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// When the view opens, the detail is preset to box 1 and the event is fired. Unlike the
		// button handlers, this does not set DetailView.testatina.
		DetailView.filterByKey(progTst, BoxReferenceGbType.BOX1.getValue(), BoxReferenceGbType.BOX1.getDescription());
		Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord1 = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
		event.fire(changeRecord1);
		
	}
	
	/**
	 * Reloads the totals for whatever progTst holds when the event arrives, then resets the detail
	 * to box 1 and fires the detail event through the field, which this.event names because the
	 * parameter hides it.
	 */
	public void observerEvents(@Observes @Annotations.VatDeclarationGbChangeRecord Annotations.VatDeclarationGbChangeRecordEvent event) {
		refresh();
		
		DetailView.filterByKey(progTst, BoxReferenceGbType.BOX1.getValue(), BoxReferenceGbType.BOX1.getDescription());
		Annotations.VatDeclarationDetailGbChangeRecordEvent changeRecord1 = new Annotations.VatDeclarationDetailGbChangeRecordEvent();
		this.event.fire(changeRecord1);
	}
	
	@Override public void dispose() {
        // Removing the observer before super.dispose stops later events from calling refresh on
        // disposed widgets.
        EventManager.removeObserver(this);
        super.dispose();
    }
	
	/**
	 * Only stores values; nothing is reloaded here. The next createPartControl or header change
	 * event uses them. progrTst is stored unchanged.
	 */
	public static void setValLoadData(String testata, String progrTst) {
		if (testata!=null)
			testatinaString = testata;
		else
			testatinaString = "";
		progTst  =  progrTst;
	}
	
	/**
	 * No widget is given focus.
	 */
	public void setFocus() {

	}
	
	/**
	 * Reads one row per RIFIMPO for the current key, with the sum of IMPODETT and the maximum
	 * MANUDETT, into the static box fields. Boxes 3 and 5 are then derived from them.
	 */
	private void selectCGUKD() throws SQLException{
		// the header key is bound as a parameter, not concatenated into the SQL
		final String sql =  "SELECT RIFIMPO, SUM(IMPODETT) as SUMD, MAX(MANUDETT) as MANUDETT" +
					        " FROM "+CGUKD +    
				            " WHERE PROGTST = ?"+
						    " GROUP BY RIFIMPO";
		
		try {
			// The statement and the result set are closed by try-with-resources, including when
			// the reading fails.
			try (final PreparedStatement readStatement = StatementFactory.newReadOnlyPreparedStatement(sql)){
				// progTst is bound as the only parameter.
				readStatement.setString(1, progTst);
				try (ResultSet rsRead = readStatement.executeQuery()) {
					// The reset happens only after executeQuery succeeds. A box with no rows then
					// reads zero. If the query itself fails, the values from the previous load
					// remain.
					BOX_1 = BigDecimal.ZERO;
					BOX_2 = BigDecimal.ZERO;
					BOX_3 = BigDecimal.ZERO;
					BOX_4 = BigDecimal.ZERO;
					BOX_5 = BigDecimal.ZERO;
					BOX_6 = BigDecimal.ZERO;
					BOX_7 = BigDecimal.ZERO;
					BOX_8 = BigDecimal.ZERO;
					BOX_9 = BigDecimal.ZERO;
					
					MANU1 = false;
					MANU2 = false;
					MANU4 = false;
					MANU6 = false;
					MANU7 = false;
					MANU8 = false;
					MANU9 = false;
					
					while(rsRead.next()){
						// Only the seven listed references are stored. Any other reference,
						// including BOX3 or BOX5, falls to default and is skipped, because those
						// two boxes are computed after the loop.
						switch (BoxReferenceGbType.fromValue(rsRead.getString("RIFIMPO"))) {
						case BOX1:
							BOX_1 = rsRead.getBigDecimal("SUMD");
							// If the group's largest MANUDETT is 0, the flag is false; any other
							// value, for example 1, sets it true.
							MANU1 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX2:
							BOX_2 = rsRead.getBigDecimal("SUMD");
							MANU2 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX4:
							BOX_4 = rsRead.getBigDecimal("SUMD");
							MANU4 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX6:
							BOX_6 = rsRead.getBigDecimal("SUMD");
							MANU6 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX7:
							BOX_7 = rsRead.getBigDecimal("SUMD");
							MANU7 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX8:
							BOX_8 = rsRead.getBigDecimal("SUMD");
							MANU8 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						case BOX9:
							BOX_9 = rsRead.getBigDecimal("SUMD");
							MANU9 = rsRead.getBigDecimal("MANUDETT").compareTo(BigDecimal.ZERO) !=0;
							break;
						default:
							break;
						}
					}
					// Example: box 1 = 100.00 and box 2 = 20.00 give box 3 = 120.00. With box 4 =
					// 150.00, box 5 = |120.00 − 150.00| = 30.00, so the sign of the difference is
					// dropped.
					BOX_3 = (BOX_1.add(BOX_2));
					BOX_5 = (BOX_3.subtract(BOX_4)).abs();
				}
			}
		} catch (SQLException e) {
			// The new exception keeps the original only as text in its message, together with the
			// SQL. refresh logs that message.
			throw new SQLException("problema in reperimento informazioni dal file dettaglio: "+e+", causato da sql: "+sql);
		}
	}

	/**
	 * Reloads the totals, then rewrites the header title, box labels, box texts and marker
	 * visibility. If the load throws, nothing after it runs.
	 */
	private void refresh() {
		try {
			selectCGUKD();
			
			testatinaGroup.setText(testatinaString);
			gbbox1.setText(BoxReferenceGbType.BOX1.getDescription());
			// Totals are shown rounded to two decimals with HALF_UP, for example 12.345 shows as
			// 12.35 and 7 shows as 7.00.
			BOX1.setText(BOX_1.setScale(2, RoundingMode.HALF_UP).toString());
			omino1.setVisible(MANU1);
			
			gbbox2.setText(BoxReferenceGbType.BOX2.getDescription());
			BOX2.setText(BOX_2.setScale(2, RoundingMode.HALF_UP).toString());
			omino2.setVisible(MANU2);
			
			gbbox3.setText(BoxReferenceGbType.BOX3.getDescription());
			BOX3.setText(BOX_3.setScale(2, RoundingMode.HALF_UP).toString());
			
			gbbox4.setText(BoxReferenceGbType.BOX4.getDescription());
			BOX4.setText(BOX_4.setScale(2, RoundingMode.HALF_UP).toString());
			omino4.setVisible(MANU4);
			
			gbbox5.setText(BoxReferenceGbType.BOX5.getDescription());
			BOX5.setText(BOX_5.setScale(2, RoundingMode.HALF_UP).toString());

			gbbox6.setText(BoxReferenceGbType.BOX6.getDescription());
			BOX6.setText(BOX_6.setScale(2, RoundingMode.HALF_UP).toString());
			omino6.setVisible(MANU6);
			
			gbbox7.setText(BoxReferenceGbType.BOX7.getDescription());
			BOX7.setText(BOX_7.setScale(2, RoundingMode.HALF_UP).toString());
			omino7.setVisible(MANU7);
			
			gbbox8.setText(BoxReferenceGbType.BOX8.getDescription());
			BOX8.setText(BOX_8.setScale(2, RoundingMode.HALF_UP).toString());
			omino8.setVisible(MANU8);
			
			gbbox9.setText(BoxReferenceGbType.BOX9.getDescription());
			BOX9.setText(BOX_9.setScale(2, RoundingMode.HALF_UP).toString());
			omino9.setVisible(MANU9);
			
			// Disabled again so the text fields stay read-only after every reload.
			BOX1.setEnabled(false);
			BOX2.setEnabled(false);
			BOX3.setEnabled(false);
			BOX4.setEnabled(false);
			BOX5.setEnabled(false);
			BOX6.setEnabled(false);
			BOX7.setEnabled(false);
			BOX8.setEnabled(false);
			BOX9.setEnabled(false);
			
		} catch (SQLException e) {
			// Only the message is logged, and the widgets keep the text they had before this
			// refresh.
			log.error("Errore nel refresh della form causato da "+e.getMessage());
		}
	}
}
