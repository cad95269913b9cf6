/*
 * Shows an editable SWT grid that maps each article to a PA type and value, backed by one
 * ArticlesExtensionProviderNew. defineMetadata declares the columns under the qualified names the
 * provider's query yields, and the declaration order fixes the positions that the provider's
 * persist reads. checkData runs over the provider's pending modified and inserted records before
 * they are saved. At the first record with a blank type or value it shows an error box and returns
 * false.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ArticlesType;

import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class ArticlesExtensionViewNew extends AbstractExtensionMapView<ArticlesType> {

	public static final String ID = "it.smi.adex.v.ArticlesExtensionViewNew";

	/**
	 * These keys carry the table alias used in the provider's select. defineMetadata uses them to
	 * declare columns and checkData uses them to look up values.
	 */
	public static final String COD_ARTICOLO = "MGART00F.CDARMA";
	public static final String DESC_ARTICOLO = "MGART00F.DSARMA";

	public static final String TIPO_PARTE_ART = "MGART00F.TPSTMA";

	public static final String COD_TIPO_PA = "FTPAY55F.CDTIPOPA";
	public static final String DESC_TIPO_PA = "DESC_PA";
	public static final String TESTO_TIPO = "FTPAY55F.CDVALOPA";

	public static final String FOUND_FTPAY = "FOUND";

	/**
	 * The provider is created once per view and getProvider always returns this same instance, so
	 * pending edits build up in its sets until they are persisted.
	 */
	private final AbstractExtensionProvider provider;
	
	public ArticlesExtensionViewNew() {
		super();
		provider = new ArticlesExtensionProviderNew();
	}
	
	@Override
	protected void defineMetadata(){

		// Declaration order sets column positions: 0 article code, 3 type code, 5 value. The
		// provider's update and insert statements bind these by index.
		addMetadataCol(new ColumnMetadata("Codice Galileo", 		COD_ARTICOLO, 		DataType.STRING, 	false, 	true, 	null,   	true, false,	150), 0, false);
		addMetadataCol(new ColumnMetadata("Descrizione Galileo", 	DESC_ARTICOLO, 		DataType.STRING, 	false, 	true,   null, 	true, false,	300), 0, false);
        addMetadataCol(new ColumnMetadata("Tipo Parte", 			TIPO_PARTE_ART, 	DataType.STRING, 	false, 	true, 	null, 		true, false,	50), 0, false);


        addMetadataCol(new ColumnMetadata("Tipo Articolo PA", 		COD_TIPO_PA, 		DataType.STRING, 	true, 	true, 	"",  		true, false,	100), 0, true);
        addMetadataCol(new ColumnMetadata("Descrizione Tipo", 		DESC_TIPO_PA, 		DataType.STRING, 	false, 	false, 	null, 		true, false,	250), 0, false);
        addMetadataCol(new ColumnMetadata("Valore Tipo Articolo PA",TESTO_TIPO, 		DataType.STRING, 	true, 	true, 	"",  		false, false,	200), 35, false);
        
        // FOUND is declared as BOOL. The provider's alreadyExists casts this column's value to
        // Boolean.
        addMetadataCol(new ColumnMetadata("trovato", FOUND_FTPAY, DataType.BOOL,false,true,Boolean.FALSE,false,true, 10),0, false);

    }
	
	@Override
	public boolean checkData(){
		
		// SWT's Display.getCurrent() returns null off the UI thread, so this must be called from
		// the UI thread.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK );

		AbstractExtensionProvider provider = getProvider();
		
		// both the type and the text are required
		HashSet<SimpleRecord> hash = provider.getModified();
		if(!hash.isEmpty()){
			for (SimpleRecord item:hash) {
				// Values are trimmed before the check, so whitespace-only text such as "  " counts
				// as blank. Each value is cast to String, so it must be a String.
				if ( ((String)item.get(COD_TIPO_PA)).trim().isEmpty() ||
						((String)item.get(TESTO_TIPO)).trim().isEmpty() ) {
					mb.setText(getTitle());
					mb.setMessage("Inserire sia il tipo che il testo");
					mb.open();
					// Validation stops at the first bad record, so only one message appears
					// however many records fail.
					return false;
				}
			}
		}

		// Inserted records get the same check. Deleted records are not checked.
		hash = provider.getInserted();
		if(!hash.isEmpty()){
			for (SimpleRecord item:hash) {
				if ( ((String)item.get(COD_TIPO_PA)).trim().isEmpty() ||
						((String)item.get(TESTO_TIPO)).trim().isEmpty() ) {
					mb.setText(getTitle());
					mb.setMessage("Inserire sia il tipo che il testo");
					mb.open();
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected Class<ArticlesType> getMappingClass() {
		return ArticlesType.class;
	}

}
