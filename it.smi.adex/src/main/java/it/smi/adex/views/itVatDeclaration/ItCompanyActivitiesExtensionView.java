/*
 * Shows Galileo activity codes in a grid, each mapped to a quarter type with two mutually
 * exclusive flags for interests and subcontracting. defineMetadata first calls getIfQuarterly, and
 * the resulting isQuarterly field decides whether the quarter type and flag columns are editable
 * and whether the whole view is read-only. updateCellAttribute and isEditable clear and lock both
 * flags on any row whose quarter type is blank or N. checkData walks the provider's modified and
 * inserted records, rejecting any with both flags set. It also removes the default record from the
 * deleted set.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.itVatDeclaration.ItCompanyActivitiesExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ItTypeQuarterEnum;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.palmax.event.EventManager;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * This is the view for 'Extension per Attivita' Galileo-Aziende' view .
 *
 */
public class ItCompanyActivitiesExtensionView extends AbstractExtensionMapView<ItTypeQuarterEnum> {

public final String						ID								= "it.smi.adex.v.ITVatDeclarationCompanyActivitiesExtensionView";
private final static Logger				log								= Logger.getLogger(ItCompanyActivitiesExtensionView.class);
/**
 * Both message boxes take their parent from Display.getCurrent() at construction, so the view has
 * to be created on the SWT UI thread.
 */
private final MessageBox				mb								= new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
private final MessageBox				infoMb							= new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_INFORMATION | SWT.OK);

public static final String				ATT_AZN							= "SMTAB00F.XCODTB";
public static final String				DESC_ATT_AZN					= "DESC_GAL";																	// DESC_GAL

public static final String				TIPO_TRIMESTRE					= "CGLQA00F.TIPTRM";
public static final String				DESC_TIPO_TRIMESTRE				= "DESC_TIPO_TRIMESTRE";
public static final String				INTERESSI						= "CGLQA00F.FLAGINT";
public static final String				SUBFORNITURA					= "CGLQA00F.FLAGSUB";

public static final String				FOUND							= "FOUND";

/**
 * Compared against the trimmed ATT_AZN value in checkData, so a padded code such as "DFT  " still
 * counts as the default record.
 */
private final String					DEFAULT_CODE					= "DFT";
/**
 * Stays false until defineMetadata runs getIfQuarterly, and falls back to false when that lookup
 * fails.
 */
private boolean							isQuarterly;
// DATA PROVIDER
private AbstractExtensionProvider		provider						= new ItCompanyActivitiesExtensionProvider();

@Override
public void createPartControl(Composite parent) {
    super.createPartControl(parent);
    // Paired with removeObserver in dispose.
    EventManager.registerObserver(this);

}

@Override
protected Class<ItTypeQuarterEnum> getMappingClass() {
    return it.smi.adex.enums.ItTypeQuarterEnum.class;
}

@Override
protected void defineMetadata() {
    // Must run before any column is built, because isQuarterly selects which builders get
    // isEditable().
    getIfQuarterly();
    if (!isQuarterly) {
	infoMb.setText(getTitle());
	infoMb.setMessage(Messages.msgestensionesiapreinsolavisualizzazione);
	infoMb.open();
    }
    new AbstractExtensionView.ColumnBuilder(ATT_AZN)
	    .withTitle(Messages.codicegalileo)
	    .withDataType(DataType.STRING)
	    .withDefaulObjcet(null)
	    .isIdentity()
	    .withColumnWidth(125)
	    .add();

    new AbstractExtensionView.ColumnBuilder(DESC_ATT_AZN)
	    .withTitle(Messages.descrizionegalileo)
	    .withDataType(DataType.STRING)
	    .withDefaulObjcet(null)
	    .withColumnWidth(250)
	    .add();

    // The empty-string default is the same value that updateCellAttribute and isEditable treat as
    // having no quarter type, so new rows start with both flags locked.
    ColumnBuilder cbTypeQuarter = new AbstractExtensionView.ColumnBuilder(TIPO_TRIMESTRE)
	    .withTitle(Messages.ittipotrimestre)
	    .withDataType(DataType.STRING)
	    .withDefaulObjcet("")
	    .withColumnWidth(200)
	    .isMap();
    if (isQuarterly) {
	cbTypeQuarter.isEditable().add();
    } else {
	cbTypeQuarter.add();
    }

    new AbstractExtensionView.ColumnBuilder(DESC_TIPO_TRIMESTRE)
	    .withTitle(Messages.itdescrizionetipotrimestre)
	    .withDataType(DataType.STRING)
	    .withDefaulObjcet(null)
	    .isNotLoadable()
	    .withColumnWidth(250)
	    .add();

    ColumnBuilder cbInterests = new AbstractExtensionView.ColumnBuilder(INTERESSI)
	    .withTitle(Messages.itinteressi)
	    .withDataType(DataType.BOOL)
	    .withDefaulObjcet(false)
	    .withColumnWidth(150);

    if (isQuarterly) {
	cbInterests.isEditable().add();
    } else {
	cbInterests.add();
    }

    ColumnBuilder cbSubforniture = new AbstractExtensionView.ColumnBuilder(SUBFORNITURA)
	    .withTitle(Messages.itsubfornitura)
	    .withDataType(DataType.BOOL)
	    .withDefaulObjcet(false)
	    .withColumnWidth(150);

    if (isQuarterly) {
	cbSubforniture.isEditable().add();
    } else {
	cbSubforniture.add();
    }

    new AbstractExtensionView.ColumnBuilder(FOUND)
	    .withTitle(Messages.trovato)
	    .withDataType(DataType.BOOL)
	    .withDefaulObjcet(false)
	    .isWorkfield()
	    .add();
}

@Override
public void updateCellAttribute(SimpleRecord sr, int index, ViewerCell cell) {
    // String.valueOf turns a null field into "null", which matches neither "" nor N's value, so a
    // null quarter type does not trigger the reset.
    if (String.valueOf(sr.get(TIPO_TRIMESTRE)).equals("")
	    || String.valueOf(sr.get(TIPO_TRIMESTRE)).equals(ItTypeQuarterEnum.N.getValue())) {
	for (ColumnMetadata cm : sr.getMetadata().getColumns()) {

	    if (cm.getFullFieldName().equals(INTERESSI)) {
		((GridItem) cell.getItem()).setChecked(sr.getMetadata().getMetadataIndex(INTERESSI), false);
		sr.set(INTERESSI, false);
	    }

	    if (cm.getFullFieldName().equals(SUBFORNITURA)) {
		((GridItem) cell.getItem()).setChecked(sr.getMetadata().getMetadataIndex(SUBFORNITURA), false);
		sr.set(SUBFORNITURA, false);
	    }
	}
    }
}

@Override
public boolean isEditable(ColumnMetadata cm, SimpleRecord sr) {
    // Uses the same test as updateCellAttribute. For example, with TIPTRM equal to "", the
    // INTERESSI and SUBFORNITURA columns return false, while every other column returns true here.
    if (String.valueOf(sr.get(TIPO_TRIMESTRE)).equals("")
	    || String.valueOf(sr.get(TIPO_TRIMESTRE)).equals(ItTypeQuarterEnum.N.getValue())) {
	if (cm.getFullFieldName().equals(INTERESSI)) {
	    return false;
	}
	if (cm.getFullFieldName().equals(SUBFORNITURA)) {
	    return false;
	}
    }
    return true;
}

@Override
protected boolean checkData() {
    // Modified and inserted records get the same check. The first record with both flags true
    // shows the error and returns false, so no further records are examined.
    HashSet<SimpleRecord> modfy = provider.getModified();
    if (!modfy.isEmpty()) {
	for (SimpleRecord sr : modfy) {
	    Boolean interressi = (Boolean) sr.get(INTERESSI);
	    Boolean subforniture = (Boolean) sr.get(SUBFORNITURA);

	    // For example, INTERESSI=true with SUBFORNITURA=false passes, while true and true fail.
	    if (interressi && subforniture) {
		mb.setText(getTitle());
		mb.setMessage(Messages.possibilitadiselezionediunsolocheck);
		mb.open();
		return false;
	    }
	}
    }
    HashSet<SimpleRecord> insert = provider.getInserted();
    if (!insert.isEmpty()) {
	for (SimpleRecord sr : insert) {
	    Boolean interressi = (Boolean) sr.get(INTERESSI);
	    Boolean subforniture = (Boolean) sr.get(SUBFORNITURA);

	    if (interressi && subforniture) {
		mb.setText(getTitle());
		mb.setMessage(Messages.possibilitadiselezionediunsolocheck);
		mb.open();
		return false;
	    }
	}
    }

    HashSet<SimpleRecord> deleted = provider.getDeleted();

    if (!deleted.isEmpty()) {
	// the default record cannot be deleted: drop it from the deleted set
	Iterator<SimpleRecord> iterator = deleted.iterator();
	while (iterator.hasNext()) {
	    SimpleRecord sr = iterator.next();
	    String codice = String.valueOf(sr.get(ATT_AZN)).trim();
	    if (codice.equals(DEFAULT_CODE)) {
		infoMb.setText(getTitle());
		infoMb.setMessage(Messages.itimpossibilitadieliminareilrecorddidefault);
		infoMb.open();
		iterator.remove();
	    }
	}
	return true;
    }
    return true;
}

@Override
public AbstractExtensionProvider getProvider() {
    return provider;
}

@Override
protected boolean isReadOnly() {
    // True whenever getIfQuarterly reported non-quarterly or failed, which matches the information
    // message shown in defineMetadata.
    return !isQuarterly;
}

@Override
public void dispose() {
    // Unregisters before super.dispose().
    EventManager.removeObserver(this);
    super.dispose();
}

/**
 * On any exception it logs the error, shows an error box, and forces isQuarterly to false, so a
 * failed lookup always yields the read-only layout.
 */
private void getIfQuarterly() {
    try {
	this.isQuarterly = ITVatDeclarationUtils.isQuarterDV();
    } catch (Exception e) {
	log.error("Errore in reperimento tipo liquidazione dalla tabella DV: " + e.getMessage());
	mb.setText(getTitle());
	mb.setMessage(Messages.iterroredv);
	mb.open();
	this.isQuarterly = false;
    }
}

}
