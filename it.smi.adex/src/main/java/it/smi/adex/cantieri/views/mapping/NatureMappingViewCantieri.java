/*
 * Defines the editable view that maps internal nature codes to Nature values, backed by a
 * NatureMappingProviderCantieri. defineMetadata declares columns whose names match the fields the
 * provider computes. The keys returned by Nature.getValidNatures drive getMapIndex and
 * checkValidMapValue.
 */
package it.smi.adex.cantieri.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.Nature;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.views.mapping.AbstractExtensionMapView;
import it.smi.adex.views.mapping.AbstractExtensionProvider;

import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.pentaho.reporting.libraries.base.util.StringUtils;

public class NatureMappingViewCantieri extends AbstractExtensionMapView<Nature> {

	public static final String ID = "it.smi.adex.cantieri.v.NatureMapping";
	
	public static final String COD_NAT = "XCODTB";
	public static final String COD_PA = "TABPACI";
	public static final String RIF_NORM = "RIFNORM";
	public static final String FOUND = "FOUND";
	public static final String DESC_NAT = "DESC_GAL";
	public static final String ALIQU = "ALIQU";
	public static final String DESC_PA = "DESC_PA";
	
	
	

	/**
	 * Created together with the view, so the provider's constructor reads YardEnvironment at that
	 * moment.
	 */
	AbstractExtensionProvider nmp = new NatureMappingProviderCantieri();

	@Override
	protected Class<Nature> getMappingClass() {

		return Nature.class;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	public void defineMetadata() {
		
		addMetadataCol(new ColumnMetadata("Codice Galileo", COD_NAT, DataType.STRING, false, true, null, true, false, 200), 0 , false);
		addMetadataCol(new ColumnMetadata("Descrizione Galileo", DESC_NAT, DataType.STRING, false, true, null, true, false, 250), 0 , false);
		// This is the only column that passes true as the last argument of addMetadataCol, and it
		// holds the public administration code.
		addMetadataCol(new ColumnMetadata("Codice pubblica amministrazione", COD_PA, DataType.STRING, true, true, null, true, false, 200), 0 , true);
		addMetadataCol(new ColumnMetadata("Descrizione pubblica amministrazione", DESC_PA, DataType.STRING, false, false, null, true, false, 250), 0 , false);
		addMetadataCol(new ColumnMetadata("Riferimento normativo", RIF_NORM, DataType.STRING, true, true, "", false, false,  625), 100 , false);
		addMetadataCol(new ColumnMetadata("trovato", FOUND, DataType.BOOL, false, true, false, false, true, 10), 0 , false);
	}
	
	@Override
	public boolean checkData() {
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return nmp;
	}

	public void setFilter(GenericsContentProvider.ColumnFilter columnFilter) {
		nmp.addFilter(columnFilter);
		// Reloads immediately so the added filter takes effect on the displayed rows.
		ricarica();
	}
	
	@Override
	protected Object[] getKeysMap() {
		return Nature.getValidNatures();
	}

	@Override
	protected int getMapIndex(String value) {
		// 0 means no match, otherwise the key position shifted by one
		OptionalInt nat = IntStream.range(0, keys.length).filter(i -> ((Nature) keys[i]).getValue().equals(value))
				.findFirst();
		// For example, a value equal to keys[2].getValue() returns 3.
		if (nat.isPresent()) {
			return nat.getAsInt() + 1;
		}
		return 0;
	}

	@Override
	public void checkValidMapValue(String val) throws IllegalArgumentException {
		
		// An empty value is accepted and leaves the code unmapped. Any other value must equal some
		// key's value exactly, case included.
		if (StringUtils.isEmpty(val))
			return;
		
		for (Object key : keys) {
			if (val.equals(((Nature) key).getValue()))
				return;
		}

		throw new IllegalArgumentException("valore non valido");
	}
	
	@Override
	protected WithDescription getMappingDescription(String val) {
		// Turns the stored code back into a Nature that carries its description.
		return Nature.fromValue(val);
	}

}
