/*
 * Shows the code-mapping grid backed by TransferMappingProvider and lets the user switch the area
 * it covers with radio buttons. Each switch builds a new provider for that area, carries over the
 * existing metadata and installs it as the content provider. defineMetadata declares the grid
 * columns, whose keys are the field names the provider computes and persist reads.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.OperationTransfer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class TransferMappingView extends AbstractExtensionMapView<OperationTransfer> {
	
	static final String COD_PA = "FTPAC55F.TABPAMB";
	static final String TAB_CI = "FTPAC55F.TABGACI";
	static final String K_COD = "CSTAB.COD";
	public static final String ID = "it.smi.adex.v.TransferMapping";
	public static final String FOUND = "FOUND";
	static final String AREA = "AREA";

	
	/**
	 * Starts on the CLIENTE area, which matches the radio button preselected in createPartControl.
	 */
	private AbstractExtensionProvider provider = new TransferMappingProvider(TransferMappingProvider.CLIENTE);



	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		final Button rdbCliente = (Button)this.getWidgetByName("cliente");
		rdbCliente.setSelection(true);
		
		final Button rdbFornitore = (Button)this.getWidgetByName("fornitore");
		
		final Button rdbTerzista = (Button)this.getWidgetByName("terzista");
		// Hidden, so in this view the user can choose only the first two areas.
		rdbTerzista.setVisible(false);

		rdbCliente.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setFilter(TransferMappingProvider.CLIENTE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});

		rdbFornitore.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				setFilter(TransferMappingProvider.FORNITORE);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});
		
		rdbTerzista.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				setFilter(TransferMappingProvider.TERZISTA);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});		
	}


	protected void setFilter(String area) {

		// A provider's area is fixed when it is built, so changing the filter means replacing the
		// provider; passing the old metadata keeps the column definitions made in defineMetadata.
		this.provider = new TransferMappingProvider(area, this.provider.getMetadata());
		this.setContentProvider(this.provider);
		

	}

	@Override
	protected void defineMetadata() {

		// The keys K_COD, COD_PA, TAB_CI and AREA must match the strings that persist reads from
		// each record.
		this.addMetadataCol(
				new ColumnMetadata(
						"Codice Galileo",
						K_COD,
						DataType.STRING,
						false, true, null, true, false, 200
				),
				0,false			
		);
		
		this.addMetadataCol(
				new ColumnMetadata(
						"Descrizione Galileo",
						"CSTAB.DESC_GAL",
						DataType.STRING,
						false, true, null, true, false, 250
				),
				0,false			
		);

		this.addMetadataCol(
				new ColumnMetadata(
						"Codice XML",
						COD_PA, 
						DataType.STRING, 
						true, true, null, true, false, 200
				),
				0,true			
		);

		this.addMetadataCol(
				new ColumnMetadata(
						"Descrizione codice XML",
						"DESC_PA",
						DataType.STRING,
						false, false, null, true, false, 250
				),
				0,false			
		);
		
		this.addMetadataCol(
				new ColumnMetadata(
						"Codice IVA\rper righe a sola quantità",
						TAB_CI,
						DataType.STRING,
						true, true, "", false, false, 100
				),
				2,false	
		);

		this.addMetadataCol(
				new ColumnMetadata("Area", AREA ,DataType.STRING, false, true, null,true, true, 0),
				0 ,false
		);

		// Holds the provider's calculated FOUND field, which alreadyExists reads to tell stored
		// mappings from new ones.
		this.addMetadataCol(
				new ColumnMetadata("trovato", FOUND ,DataType.BOOL, false, true, false, false, true, 10),
				0 ,false
		);

	}
	
	
	@Override
	protected Class<OperationTransfer> getMappingClass() {
		return OperationTransfer.class;
	}

	@Override
	protected boolean checkData() {
		// There is no validation, so every edit is accepted.
		return true;
	}



	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

}
