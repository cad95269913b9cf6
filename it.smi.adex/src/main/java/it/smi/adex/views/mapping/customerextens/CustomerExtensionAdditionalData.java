/*
 * Shows and edits one row of the FTPAE55F table, picked by a ditta and codcli pair, in an Eclipse
 * view whose widgets come from an XWT layout. setInput sets the keys and calls loadData. loadData
 * reads the row through a jOOQ-built query into the read-only originalValueMap, copies it into the
 * Text widgets, then snapshots the widgets into updatedValueMap. Modify listeners keep
 * updatedValueMap in step with each edit, and isDirty compares the two maps. The save action runs
 * checkData and then persist, which issues a parameterized UPDATE built from updatedValueMap, and
 * reloads on success. createPartControl must run before setInput, because it builds the actions,
 * widgets and cmp that setInput and loadData use.
 */
package it.smi.adex.views.mapping.customerextens;

import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.inline;
import static org.jooq.impl.Factory.table;

import it.smi.adex.Images;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * As an ISaveablePart2 the view lets the workbench ask isDirty, isSaveOnCloseNeeded and
 * promptToSaveOnClose when it closes, and doSave hands the workbench's save to persist.
 */
public class CustomerExtensionAdditionalData extends ViewPart implements ISaveablePart2 {
    
    public static final String ID = "it.smi.adex.v.CustomerExtensionAdditionalData";
    
    private Composite cmp;
    
    /**
     * Each constant serves three purposes at once: a SQL column name in both queries, the XWT
     * element name looked up in loadWidgets, and a key of both value maps. Renaming one changes
     * all three.
     */
    protected final String CODCLI = "CODCLI";
    protected final String INDISTAO = "INDISTAO";
    protected final String CIVISTAO = "CIVISTAO";
    protected final String CAPSTAO = "CAPSTAO";
    protected final String COMUSTAO = "COMUSTAO";
    protected final String PROVSTAO = "PROVSTAO";
    protected final String NAZISTAO = "NAZISTAO";
    protected final String IDFISRAF = "IDFISRAF";
    protected final String IDCODRAF = "IDCODRAF";
    protected final String DENOMRAF = "DENOMRAF";
    protected final String NOMERAF = "NOMERAF";
    protected final String COGNRAF = "COGNRAF";
    
    /**
     * Key of the row shown. It is null until the first setInput, so the same-customer check there
     * lets the first call through.
     */
    private String codcli;
    /**
     * True only while setInput asks whether to save, so promptToSaveOnClose leaves out the Cancel
     * button for a selection change.
     */
    private boolean cambiataSelezione = false;

    /**
     * Set by persist when the UPDATE throws. salva reads it right after doSave to decide whether
     * the save worked.
     */
    private boolean saveFailed = false;
    
    /**
     * Renders buildReadQuery in DB2 syntax.
     */
    protected Factory f = new Factory(SQLDialect.DB2);
    
    /**
     * Column values as last read, trimmed and unmodifiable. It is null when no row matched, and
     * then isDirty reports false.
     */
    private Map<String, Object> originalValueMap;
    /**
     * Current trimmed widget text per column. videoToDbExchange fills it after each load, the
     * modify listeners keep it current, and persist takes its UPDATE parameters from it.
     */
    private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();
    
    private Text addressText;
    private Text houseNumberText;
    private Text postalCodeText;
    private Text placeText;
    private Text provinceText;
    private Text nationText;
    private Text nationCodeText;
    private Text fiscalIdentificationText;
    private Text denominationText;
    private Text firstNameText;
    private Text lastNameText;
    
    private Action reload;
    private Action save;
    
    /**
     * Value matched against CDDITTA in both the read query and the UPDATE.
     */
    private String ditta;
    
    /**
     * Resize listener for a ScrolledComposite. It fits the content to the visible width so the
     * content wraps instead of growing sideways, but never sets it narrower than minWidth.
     */
    static class DefaultFormControlAdapter extends ControlAdapter {
        private final int minWidth;
        DefaultFormControlAdapter(int minWidth) {
            this.minWidth = minWidth;
        }
        
        public void controlResized(ControlEvent event) {            
            ScrolledComposite sc = (ScrolledComposite) event.widget;
            Composite content = (Composite) sc.getContent();            
            Point scSize = sc.getSize();
            Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // A natural height larger than the viewport means the vertical scrollbar takes room,
            // so its width is subtracted as well. Example: viewport 400 wide, border 1 and bar 17
            // give content width 400-17-2 = 381; without scrolling it is 398.
            if (initial.y>scSize.y) {
                initial = content.computeSize(scSize.x-sc.getVerticalBar().getSize().x-sc.getBorderWidth()*2, SWT.DEFAULT);
            } else {
                initial = content.computeSize(scSize.x-sc.getBorderWidth()*2, SWT.DEFAULT);
            }                        
            // With minWidth 250, a viewport 200 wide still gets content 250 wide.
            if (initial.x<minWidth) {
                initial.x=minWidth;
            }
            content.setSize(initial);
            // Layout runs after setSize so the children are placed again for the new width.
            content.layout();
        }        
    }
    
    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());
        
        // Builds the widget tree from the XWT resource tied to this class.
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, CustomerExtensionAdditionalData.class);
        
        // setInput later enables or disables both actions for read-only mode, so they must exist
        // before the first setInput.
        reload = new ReloadAction();
        this.getViewSite().getActionBars().getToolBarManager().add(reload);
        
        save = new SaveAction();
        this.getViewSite().getActionBars().getToolBarManager().add(save);
        
        loadWidgets(viewCtrl);
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);
        
        // Kept in cmp so recursiveSetEnabled can switch every input at once.
        cmp = (Composite)XWT.findElementByName(viewCtrl, "layoutComposite");
        ScrolledComposite scmp = (ScrolledComposite)XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        
        scmp.setContent(cmp);
        // The minimum size is the natural size computed once, at creation.
        scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
        scmp.addControlListener(defFormCtrlAdap);
        
        // addListener dereferences every Text field, so loadWidgets must have run first.
        addListener();       
    }

    /**
     * Each modify listener stores its widget's trimmed text in updatedValueMap under the column
     * name, so isDirty sees an edit as soon as it happens. The listeners also fire on the setText
     * calls in loadData, and videoToDbExchange then rewrites every key anyway.
     */
    private void addListener() {
        addressText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(INDISTAO, addressText.getText().trim());
                
            }
        });
        houseNumberText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(CIVISTAO, houseNumberText.getText().trim());
                
            }
        });
        postalCodeText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(CAPSTAO, postalCodeText.getText().trim());
                
            }
        });
        placeText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(COMUSTAO, placeText.getText().trim());
                
            }
        });
        
        provinceText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(PROVSTAO, provinceText.getText().trim());
                
            }
        });
        
        nationText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(NAZISTAO, nationText.getText().trim());
                
            }
        });
        
        // nationCodeText feeds IDFISRAF and fiscalIdentificationText feeds IDCODRAF, the same
        // pairing loadWidgets uses.
        nationCodeText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(IDFISRAF, nationCodeText.getText().trim());
                
            }
        });
        
        fiscalIdentificationText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(IDCODRAF, fiscalIdentificationText.getText().trim());
                
            }
        });
        
        denominationText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(DENOMRAF, denominationText.getText().trim());
                
            }
        });
        
        firstNameText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(NOMERAF, firstNameText.getText().trim());
                
            }
        });
        
        lastNameText.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent event) {
                updatedValueMap.put(COGNRAF, lastNameText.getText().trim());
                
            }
        });
        
        // Rejects an insertion as a whole if it holds any non-digit: pasting 20A1 is refused,
        // while 2001 passes. A deletion has empty event.text, so the loop never runs and the
        // deletion is allowed.
        postalCodeText.addVerifyListener(new VerifyListener() {
            
            @Override
            public void verifyText(VerifyEvent event) {
                
                String input = event.text;
                char[] chars = new char[input.length()];
                input.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
                    if (!('0' <= chars[i] && chars[i] <= '9')) {
                        event.doit = false;
                        return;
                    }
                }
                
            }
        });
        
    }

    /**
     * Finds each Text by the XWT name equal to its column constant. The casts require those
     * elements to be Text widgets.
     */
    private void loadWidgets(Control viewControl) {
        addressText = (Text)XWT.findElementByName(viewControl, INDISTAO);
        houseNumberText = (Text)XWT.findElementByName(viewControl, CIVISTAO);
        postalCodeText = (Text)XWT.findElementByName(viewControl, CAPSTAO);
        placeText = (Text)XWT.findElementByName(viewControl, COMUSTAO);
        provinceText = (Text)XWT.findElementByName(viewControl, PROVSTAO);
        nationText = (Text)XWT.findElementByName(viewControl, NAZISTAO);
        nationCodeText = (Text)XWT.findElementByName(viewControl, IDFISRAF);
        fiscalIdentificationText = (Text)XWT.findElementByName(viewControl, IDCODRAF);
        denominationText = (Text)XWT.findElementByName(viewControl, DENOMRAF);
        firstNameText = (Text)XWT.findElementByName(viewControl, NOMERAF);
        lastNameText = (Text)XWT.findElementByName(viewControl, COGNRAF);
    }
    
    private class SaveAction extends Action {
        public SaveAction() {
            setText("Salva");
            setToolTipText("Salva");
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                    .getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        }

        /**
         * After a successful save the row is read again, so originalValueMap reflects what was
         * written. On failure the edits stay in the widgets and in the map.
         */
        @Override
        public void run() {
            boolean salvato = salva();
            if(salvato) {
                // Cleared before loadData, which fills it again from the widgets.
                updatedValueMap.clear();
                loadData();
            }            
        }
    }
    
    private class ReloadAction extends Action {
        public ReloadAction() {
            setText("Ricarica");
            setToolTipText("Ricarica");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
        }

        @Override
        public void run() {
            // Reads the row again and overwrites any unsaved edits in the widgets without asking.
            loadData();
        }
    }

    /**
     * Prende il contenuto del DB1 e lo skerma a video
     */
    protected boolean loadData() {
        // Returns true when a row matched and was shown, and false when the widgets were blanked
        // instead.
        boolean haveRecord = dbToVideoExchange();
        if (!haveRecord) {
            // Impostare i widgets a blank
            addressText.setText("");
            houseNumberText.setText("");
            postalCodeText.setText("");
            placeText.setText("");
            provinceText.setText("");
            nationText.setText("");
            nationCodeText.setText("");
            fiscalIdentificationText.setText("");
            denominationText.setText("");
            firstNameText.setText("");
            lastNameText.setText("");
            // A null baseline makes isDirty false, so with no row the view never asks to save and
            // persist writes nothing.
            originalValueMap = null;
            videoToDbExchange();
            return false;
        } else {
            // The String casts hold because dbToVideoExchange stores only trimmed strings.
            addressText.setText((String)(originalValueMap.get(INDISTAO)));
            houseNumberText.setText((String)(originalValueMap.get(CIVISTAO)));
            postalCodeText.setText((String)(originalValueMap.get(CAPSTAO)));
            placeText.setText((String)(originalValueMap.get(COMUSTAO)));
            provinceText.setText((String)(originalValueMap.get(PROVSTAO)));
            nationText.setText((String)(originalValueMap.get(NAZISTAO)));
            nationCodeText.setText((String)(originalValueMap.get(IDFISRAF)));
            fiscalIdentificationText.setText((String)(originalValueMap.get(IDCODRAF)));
            denominationText.setText((String)(originalValueMap.get(DENOMRAF)));
            firstNameText.setText((String)(originalValueMap.get(NOMERAF)));
            lastNameText.setText((String)(originalValueMap.get(COGNRAF)));
        }
        // Snapshots the widgets so updatedValueMap matches originalValueMap and isDirty starts out
        // false.
        videoToDbExchange();
        return true;
    }
    
    @Override
    public void setFocus() {
        
    }
    
    /**
     * Checks two groups of fields in order and stops at the first problem, showing an error box
     * and focusing the widget concerned. Returns true only if every rule passes.
     */
    private boolean checkData() {
        MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
        // First group: it may be left entirely empty. Once any of its six fields has text, the
        // INDISTAO, CAPSTAO, COMUSTAO and NAZISTAO widgets become required, while CIVISTAO and
        // PROVSTAO stay optional at this step.
        if(!addressText.getText().trim().isEmpty() ||
                !houseNumberText.getText().trim().isEmpty() ||
                !postalCodeText.getText().trim().isEmpty() ||
                !placeText.getText().trim().isEmpty() ||
                !provinceText.getText().trim().isEmpty() ||
                !nationText.getText().trim().isEmpty()) {
            if(addressText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                addressText.setFocus();
                return false;
            } else if(postalCodeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                postalCodeText.setFocus();
                return false;
            } else if(placeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                placeText.setFocus();
                return false;
            } else if(nationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                nationText.setFocus();
                return false;
            }
        }
        // The province is required when the trimmed nation text is exactly IT, compared
        // case-sensitively, so it is not required for lowercase it.
        if(nationText.getText().trim().equals("IT")) {
            if(provinceText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio per nazione IT");
                mb.open();
                provinceText.setFocus();
                return false;
            }
        }
        // Second group: once any of its five fields has text, the IDFISRAF and IDCODRAF widgets
        // are required. The name must then be given either as a denomination alone or as both a
        // first and a last name.
        if(!nationCodeText.getText().trim().isEmpty() ||
                !fiscalIdentificationText.getText().trim().isEmpty() ||
                !denominationText.getText().trim().isEmpty() ||
                !firstNameText.getText().trim().isEmpty() ||
                !lastNameText.getText().trim().isEmpty()) {
            if(nationCodeText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                nationCodeText.setFocus();
                return false;
            } else if(fiscalIdentificationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                fiscalIdentificationText.setFocus();
                return false;
            } else if(fiscalIdentificationText.getText().trim().isEmpty()) {
                mb.setText(getTitle());
                mb.setMessage("Campo obbligatorio");
                mb.open();
                fiscalIdentificationText.setFocus();
                return false;
            } else if(denominationText.getText().trim().isEmpty() &&
                    firstNameText.getText().trim().isEmpty() &&
                    lastNameText.getText().trim().isEmpty()) {
                // Reached when the IDFISRAF and IDCODRAF widgets are filled but no name of either
                // kind is given.
                mb.setText(getTitle());
                mb.setMessage("Denominazione o nome/cognome obbligatori");
                mb.open();
                denominationText.setFocus();
                return false;
            } else if(!(denominationText.getText().trim().isEmpty()) && 
                    (!firstNameText.getText().trim().isEmpty() || !lastNameText.getText().trim().isEmpty())) {
                // Example: a denomination together with only a last name fails here, before the
                // first-name and last-name pairing is checked.
                mb.setText(getTitle());
                mb.setMessage("Valorizzare denominazione o nome/cognome, non entrambi");
                mb.open();
                denominationText.setFocus();
                return false;
            } else if(denominationText.getText().trim().isEmpty()) {
                // Example: a first name with an empty last name fails here and focuses
                // lastNameText. If both were empty, the check above had already caught it.
                if(!firstNameText.getText().trim().isEmpty() && lastNameText.getText().trim().isEmpty()) {
                    mb.setText(getTitle());
                    mb.setMessage("Campo obbligatorio");
                    mb.open();
                    lastNameText.setFocus();
                    return false;
                } else if(firstNameText.getText().trim().isEmpty() && !lastNameText.getText().trim().isEmpty()) {
                    mb.setText(getTitle());
                    mb.setMessage("Campo obbligatorio");
                    mb.open();
                    firstNameText.setFocus();
                    return false;
                }
            } 
        }
        return true;
    }

    /**
     * Writes all eleven columns from updatedValueMap in one UPDATE, keyed on CODCLI, CDDITTA and
     * empty CDCOMME and CDCANT, the same row buildReadQuery reads.
     */
    private void persist() {
        PreparedStatement st = null;
        // Reset first, so a skipped or successful call reports success to salva.
        saveFailed = false;
        // Nothing is written unless some column differs from what was loaded.
        if(!isDirty()) return;
        try {            
            // The table name comes from SqlLibrary and the column names are constants joined into
            // the text. Every value goes through a placeholder.
            String sql = new StringBuilder()
              .append("UPDATE ")
              .append(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"))
              .append(" SET ")
              .append(INDISTAO)
              .append(" = ? ,")
              .append(CIVISTAO)
              .append(" = ? ,")
              .append(CAPSTAO)
              .append(" = ? ,")
              .append(COMUSTAO)
              .append(" = ? ,")
              .append(PROVSTAO)
              .append(" = ? ,")
              .append(NAZISTAO)
              .append(" = ? ,")
              .append(IDFISRAF)
              .append(" = ?,")
              .append(IDCODRAF)
              .append(" = ?,")
              .append(DENOMRAF)
              .append("= ? ,")
              .append(NOMERAF)
              .append("= ?, ")
              .append(COGNRAF)
              .append("= ? WHERE ")
              .append(CODCLI)
              .append("= ? AND CDDITTA = ? and CDCOMME = '' and CDCANT = ''")
              .toString();
            st = StatementFactory.newPreparedStatement(sql);
            // Parameter positions must follow the SET list: 1 to 11 are the columns, 12 is CODCLI
            // and 13 is CDDITTA.
            st.setString(1, (String)(updatedValueMap.get(INDISTAO)));
            st.setString(2, (String)(updatedValueMap.get(CIVISTAO)));
            st.setString(3, (String)(updatedValueMap.get(CAPSTAO)));
            st.setString(4, (String)(updatedValueMap.get(COMUSTAO)));
            st.setString(5, (String)(updatedValueMap.get(PROVSTAO)));
            st.setString(6, (String)(updatedValueMap.get(NAZISTAO)));
            st.setString(7, (String)(updatedValueMap.get(IDFISRAF)));
            st.setString(8, (String)(updatedValueMap.get(IDCODRAF)));
            st.setString(9, (String)(updatedValueMap.get(DENOMRAF)));
            st.setString(10, (String)(updatedValueMap.get(NOMERAF)));
            st.setString(11, (String)(updatedValueMap.get(COGNRAF)));
            st.setString(12, codcli);
            st.setString(13, ditta);
            st.execute();            
        } catch(SQLException e) {
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
            mb.setText(getTitle());
            mb.setMessage("Errore durante il salvataggio dei dati");
            mb.open();
            e.printStackTrace();            
            // The error is shown and the flag set instead of rethrown, so callers learn of the
            // failure only through saveFailed.
            saveFailed = true;
        } finally {
            // Closes the statement on both the normal and the error path.
            StatementFactory.close(st);
        }
    }
    
    @Override
    public void doSave(IProgressMonitor monitor) {
        // The monitor is not used, and salva passes null.
        persist();
    }

    @Override
    public void doSaveAs() {

    }

    @Override
    public boolean isDirty() {
        boolean isDirty = false;
        // With no row loaded there is no baseline, so nothing is ever dirty.
        if(originalValueMap==null) return false;
        
        // Dirty when any key of originalValueMap holds a different value in updatedValueMap.
        // Example: CAPSTAO is loaded as 20100 and the user types 20121, so the listener stores
        // 20121 and the loop breaks with true. Typing 20100 again makes the view clean again.
        for(Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
            String key = dataValue.getKey();
            if(updatedValueMap!=null) {
                if(updatedValueMap.containsKey(key)) {
                    if(!dataValue.getValue().equals(updatedValueMap.get(key))) {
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
        return false;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        // Lets the workbench offer to save on close whenever the view is dirty.
        return true;
    }
    
    /**
     * Asks only when the view is dirty, and otherwise returns DEFAULT. The button pressed maps to
     * the ISaveablePart2 constant of the same name.
     */
    public int promptToSaveOnClose() {
        if (isDirty()) {
            int style;
            if (cambiataSelezione) {
                style = SWT.YES | SWT.NO;
            } else {
                style = SWT.YES | SWT.NO | SWT.CANCEL;
            }
            MessageBox mb = new MessageBox(Display.getCurrent()
                    .getActiveShell(), style);
            mb.setText(getTitle());
            mb.setMessage("Il contenuto è stato modificato. Salvare?");
            switch (mb.open()) {
            case SWT.YES:
                return ISaveablePart2.YES;
            case SWT.NO:
                return ISaveablePart2.NO;
            case SWT.CANCEL:
                return ISaveablePart2.CANCEL;
            }
        }
        return ISaveablePart2.DEFAULT;
    }
    
    /**
     * Copies the first row's columns, trimmed, into a new map that becomes originalValueMap only
     * after all eleven reads succeed. With no row or a failed query it returns false and leaves
     * originalValueMap as it was.
     */
    private boolean dbToVideoExchange() {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        Statement st=null;
        ResultSet rs=null;
        try {
            st = StatementFactory.newReadOnlyStatement();
            rs = st.executeQuery(buildReadQuery().getSQL());
            // Only the first row is used, and any further matches are ignored.
            if (!rs.next()) {
                return false;
            }
            // Trimming strips trailing blanks, so loaded values compare equal to the trimmed
            // widget text in isDirty.
            tempMap.put(INDISTAO, rs.getString(INDISTAO).trim());
            tempMap.put(CIVISTAO, rs.getString(CIVISTAO).trim());
            tempMap.put(CAPSTAO, rs.getString(CAPSTAO).trim());
            tempMap.put(COMUSTAO, rs.getString(COMUSTAO).trim());
            tempMap.put(PROVSTAO, rs.getString(PROVSTAO).trim());
            tempMap.put(NAZISTAO, rs.getString(NAZISTAO).trim());
            tempMap.put(IDFISRAF, rs.getString(IDFISRAF).trim());
            tempMap.put(IDCODRAF, rs.getString(IDCODRAF).trim());
            tempMap.put(DENOMRAF, rs.getString(DENOMRAF).trim());
            tempMap.put(NOMERAF, rs.getString(NOMERAF).trim());
            tempMap.put(COGNRAF, rs.getString(COGNRAF).trim());            
        } catch(SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes both the result set and the statement on every path, including the early
            // return.
            StatementFactory.close(rs, st);
        }
        // Made unmodifiable so the loaded baseline isn't changed by mistake while edits go into
        // updatedValueMap.
        originalValueMap = Collections.unmodifiableMap(tempMap);
        return true;
    }
    
    /**
     * Rebuilds every entry from the widgets, giving updatedValueMap the same eleven keys as
     * originalValueMap.
     */
    private void videoToDbExchange() {
        updatedValueMap.put(INDISTAO, addressText.getText().trim());
        updatedValueMap.put(CIVISTAO, houseNumberText.getText().trim());
        updatedValueMap.put(CAPSTAO, postalCodeText.getText().trim());
        updatedValueMap.put(COMUSTAO, placeText.getText().trim());
        updatedValueMap.put(PROVSTAO, provinceText.getText().trim());
        updatedValueMap.put(NAZISTAO, nationText.getText().trim());
        updatedValueMap.put(IDFISRAF, nationCodeText.getText().trim());
        updatedValueMap.put(IDCODRAF, fiscalIdentificationText.getText().trim());
        updatedValueMap.put(DENOMRAF, denominationText.getText().trim());
        updatedValueMap.put(NOMERAF, firstNameText.getText().trim());
        updatedValueMap.put(COGNRAF, lastNameText.getText().trim());        
    }
    
    /**
     * Selects the eleven editable columns of the row matching codcli and ditta with empty CDCOMME
     * and CDCANT, the same key persist updates. Values are inlined as literals because the caller
     * runs the rendered SQL text through a plain Statement.
     */
    protected Select<Record> buildReadQuery() {
        Table<Record> customerExtension = table(SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
        Select<Record> s = f.select(
                field(INDISTAO),
                field(CIVISTAO),
                field(CAPSTAO),
                field(COMUSTAO),
                field(PROVSTAO),
                field(NAZISTAO),
                field(IDFISRAF),
                field(IDCODRAF),
                field(DENOMRAF),
                field(NOMERAF),
                field(COGNRAF))
                .from(customerExtension)
                .where(field(CODCLI).equal(inline(codcli)))
                .and(field("CDDITTA", String.class).eq(inline(ditta))
                    .and(field("CDCOMME", String.class).eq(inline(""))
                    .and(field("CDCANT", String.class).eq(inline(""))))); 
        return s;
    }
    
    private boolean salva() {                
        // doSave runs only when checkData passes, and the result is true only when persist did not
        // fail. It is also true when nothing was dirty and persist wrote nothing.
        if (checkData()) {
            doSave(null);
            return !saveFailed;
        }
        return false;
    }

    public void setInput(String ditta, String codcli, boolean solaVisualizzazione) {
        // A repeat call with the same codcli returns at once, even if ditta or solaVisualizzazione
        // differ.
        if(this.codcli!=null && this.codcli.equals(codcli)) return;
        // Set only around the prompt, so it offers Yes and No but no Cancel.
        this.cambiataSelezione = true;
        int azione = promptToSaveOnClose();
        this.cambiataSelezione = false;
        // The save runs before codcli and ditta are replaced, so it
        // writes the customer being left.
        if(azione == ISaveablePart2.YES) {
            // The result is not checked: the new keys are applied and loadData replaces the
            // widgets either way.
            salva();
        }        
        this.codcli = codcli;
        this.ditta = ditta;
        // When solaVisualizzazione is true, both actions and every control under cmp are disabled.
        this.reload.setEnabled(!solaVisualizzazione);
        this.save.setEnabled(!solaVisualizzazione);
        recursiveSetEnabled(cmp, !solaVisualizzazione);
        loadData();
    }
    
    /**
     * Each composite is switched together with all its descendants, so each child carries the mode
     * in its own enabled state as well.
     */
    private static void recursiveSetEnabled(Control ctrl, boolean enabled) {
        if(ctrl instanceof Composite) {
            Composite comp = (Composite) ctrl;
            comp.setEnabled(enabled);
            for(Control child : comp.getChildren()) {
                recursiveSetEnabled(child, enabled);
            }
        } else {
            ctrl.setEnabled(enabled);
        }
    }

}
