/*
 * Renders one grid column's cell text from a SimpleRecord and, depending on the appl code, adds
 * status icons or row colours. update() formats the record value at this column's position, using
 * date formatting for DATE columns, and skips placeholder records reported by the content
 * provider. For appl "A" it resolves the indices of four named columns from the first record's
 * metadata and shows icons on two of them. For "L", "C" and "P" it delegates to a status-colouring
 * method that reads a fixed status field. The colouring methods return whether the record counts
 * as matured.
 */
package it.smi.adex.widgets;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class GridCellLabelProvider extends CellLabelProvider
{
	/**
	 * Index of the value inside each SimpleRecord that this provider shows; it matches the
	 * metadata column index.
	 */
	protected int position;
	protected GenericsContentProvider provider;
	protected ColumnMetadata metadata;
	protected String appl;
	/**
	 * Column indices resolved lazily from the record metadata; valid only once idxColInit is true.
	 */
	private int idxColNRFT;
	private int idxColDocumentType ;
	private int idxColServTra;
	private int idxColExtID;
	/**
	 * Field names used to look up the indices above; the short constructor fills in default names.
	 */
	private String idColNRFT;
	private String idColDocumentType;
	private String idColServTra;
	private String idColExtID;
	private boolean idxColInit=false;
	/**
	 * Icons shared by every instance, created on first use and then reused by all providers.
	 */
	private static Image servImage;
	private static Image alertImage;
	
    public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl)
	{
		super();
		this.position = position;
		this.provider = provider;
		this.metadata = metadata;
		this.appl = appl;
		this.idColNRFT ="NRFTFM";
		this.idColDocumentType="TIPODOC";
		this.idColServTra="SERVTRA";
		this.idColExtID="EXTID";
	} 
    
    public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl,String idColNRFT,String  idColDocumentType,String  idColServTra,String  idColExtID)
	{
		super();
		this.position = position;
		this.provider = provider;
		this.metadata = metadata;
		this.appl = appl;
		this.idColNRFT =idColNRFT;
		this.idColDocumentType=idColDocumentType;
		this.idColServTra=idColServTra;
		this.idColExtID=idColExtID;
	}

	/**
	 * Placeholder records get neither text nor image, so their cells keep whatever the grid shows
	 * by default.
	 */
	@Override
	public void update(ViewerCell cell)
	{
		if (cell.getElement() instanceof SimpleRecord)
		{
			if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
				return;
			SimpleRecord sr = (SimpleRecord) cell.getElement();
			Object elem = sr.get(position);
			if (metadata.getDataType() == DataType.DATE)
				cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
			else
				cell.setText(elem != null ? elem.toString() : "");
			// The indices are taken from the first record only and reused afterwards, so every
			// record shown by this provider must share that column layout.
			if(appl.equals("A"))
			{
				// Gli indici delle colonne vengono risolti una sola volta, al primo record
				if(!idxColInit)
				{
					idxColInit =true;
					idxColNRFT =(sr.getMetadata()).getMetadataIndex(this.idColNRFT);
					idxColDocumentType =sr.getMetadata().getMetadataIndex(this.idColDocumentType);
					idxColServTra =sr.getMetadata().getMetadataIndex(this.idColServTra);
					idxColExtID =sr.getMetadata().getMetadataIndex(this.idColExtID);
				}
				// The service icon appears only when the double-provider setting is on, this is
				// the NRFT column, the external ID is not blank and the service value matches
				// DISCOVERY_XChange; for example, an external ID of "  " trims to empty and clears
				// the image.
				if(SettingsUtils.isDoubleProvider() && position == idxColNRFT)
				{
					Image image = null;
					// The external ID and service values are cast to String, so those columns must
					// hold strings or null.
					String id = (String) sr.get(idxColExtID);
					if(id!=null && !id.trim().isEmpty())
						
					{
						String serv = (String) sr.get(idxColServTra);
						if(serv!=null && SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.getValue().equals(serv) )
						{
							if(servImage ==null)
								servImage = Images.getDescriptor("icons/discoveryXC.png").createImage(); 
							image = servImage;
						}
						else
							image =null;
					}
					else
					{
						image =null;
					}
					// An image is set on every call, including null, so a recycled cell never
					// keeps an icon from a previous record.
					cell.setImage(image);
				}
				if(position == idxColDocumentType)
				{
					Image image = null;
					if(elem!=null)
					{
						// Surrounding spaces are ignored, so " TD98 " also gets the alert icon.
						if(elem.toString().trim().equals("TD98") || elem.toString().trim().equals("TD99") )
						{
							if(alertImage ==null)
								alertImage = Images.getDescriptor("icons/ihigh_obj.gif").createImage(); 
							image = alertImage;
						}
						else
							image =null;
					}
					else
					{
						image =null;
					}
					cell.setImage(image);
				}
			}
			else if(appl.equals("L"))
			{
				setColorLettereIntento(cell);
			}
			else if(appl.equals("C"))
			{
				setColorSingleCertification(cell);
			}
			else if(appl.equals("P"))
			{
				setColorPEPPOL(cell);
			}
		}
	}

	/**
	 * Uses the default field names "STATO" and "EXTID".
	 */
	protected final boolean setColorArticolo55(ViewerCell cell, boolean colora)
	{
		return setColorArticolo55(cell, colora, "STATO", "EXTID");
	}

	/**
	 * Maps the status letter to a background colour and returns true for the matured states G, A,
	 * M and Z, and for V or C only when the record already has an external ID. The colour is
	 * applied to this cell only, and only when colora is true; the flag is returned either way.
	 * Unknown letters give a null colour and false.
	 */
	protected final boolean setColorArticolo55(ViewerCell cell, boolean colora, String idColStateField, String idColIDEsterno)
	{
		SimpleRecord sr = (SimpleRecord) cell.getElement();
		Object elem = sr.get(idColStateField);
		Color color = null;
		boolean ret = false;
		if (elem.equals("B")) // Da inviare ok
			color = Colors.get("FFFFFF"); // Bianco
		else if (elem.equals("T") || elem.equals("E")) // Lotto in stabilizzazione || // Lotto in elaborazione
			color = Colors.get("ADD8E6"); // Azzurro
		else if (elem.equals("R")) // Rifiutato
			color = Colors.get("FF0000"); // Rosso
		else if (elem.equals("G")) // Zona grigia (invio al Provider fallito)
		{
			color = Colors.get("FFD700"); // Giallo
			ret = true; // Maturato
		}
		else if (elem.equals("A")) // Zona arancio, il funzionamento dipende dal provider
		{
			color = Colors.get("FF7F00"); // Arancione
			ret = true; // Maturato
		}
		else if (elem.equals("M")) // Maturato
		{
			color = Colors.get("32CD32"); // Verde
			ret = true;
		}
		else if (elem.equals("Z")) // Zona grigia (invio al Provider fallito)
		{
			color = Colors.get("FFD700"); // Giallo
			ret = true; // Maturato
		}
		else if (elem.equals("V") || elem.equals("C")) // Zona verde, il funzionamento dipende dal provider
		{
			color = Colors.get("32CD32"); // Verde
			// Maturato solo se il record ha già un ID esterno
			if (this.isSent(((SimpleRecord) cell.getElement()).get(idColIDEsterno)))
				ret = true; // Maturato
			else
				ret = false; // Non maturato
		}
		if (colora)
		{
			cell.setBackground(null);
			cell.setBackground(color);
		}
		return ret;
	}

	/**
	 * Blank or whitespace-only IDs count as not sent; a non-null value must be a String or the
	 * cast throws.
	 */
	private boolean isSent(Object extID)
	{
		if (extID == null)
			return false;
		return !(((String) extID).trim().isEmpty());
	}

	/**
	 * Colours the whole row through its GridItem, not just this cell. Status "A" is always
	 * matured; "V" is matured only when the IX PEPPOL service setting is on. Unlisted statuses
	 * reset the row to the default background.
	 */
	protected final boolean setColorPEPPOL(ViewerCell cell)
	{
		Object elem = ((SimpleRecord) cell.getElement()).get("STATO");
		Color color = null;
		boolean ret = false;
		if (elem.equals("B")) // Da inviare ok
			color = Colors.get("FFFFFF"); // Bianco
		else if (elem.equals("T")) // Lotto in stabilizzazione
			color = Colors.get("ADD8E6"); // Azzurro
		else if (elem.equals("R")) // Rifiutato
			color = Colors.get("FF0000"); // Rosso
		else if (elem.equals("A")) // Zona arancio
		{
			color = Colors.get("FF7F00"); // Arancio
			ret = true; // Maturato
		}
		else if (elem.equals("V")) // Zona verde
		{
			color = Colors.get("32CD32"); // Verde
			if (SettingsUtils.getInstance().useIXServicePEPPOL())
			{
				ret = true; // Maturato
			}
			else
				ret = false; // Non maturato
		}
		((GridItem) cell.getViewerRow().getItem()).setBackground(color);
		return ret;
	}

	/**
	 * Reads "STATBB" and colours the whole row; only "A" returns true.
	 */
	protected final boolean setColorLettereIntento(ViewerCell cell)
	{
		Object elem = ((SimpleRecord) cell.getElement()).get("STATBB");
		Color color = null;
		boolean ret = false;
		if (elem.equals("E")) // Lotto in elaborazione
			color = Colors.get("FFFFFF"); // Bianco
		else if (elem.equals("A")) // Update fallito
		{
			color = Colors.get("FF0000"); // Rosso
			ret = true; // Maturato
		}
		else if (elem.equals("I")) // INVIATO
			color = Colors.get("FF7F00"); // Arancio
		else if (elem.equals("C")) // OK
			color = Colors.get("32CD32"); // Verde
		((GridItem) cell.getViewerRow().getItem()).setBackground(color);
		return ret;
	}

	/**
	 * Reads "STATAA" and colours the row. An empty string means not yet sent. The result is always
	 * false.
	 */
	protected final boolean setColorSingleCertification(ViewerCell cell)
	{
		Object elem = ((SimpleRecord) cell.getElement()).get("STATAA");
		Color color = null;
		boolean ret = false;
		if (elem.equals("")) // Da inviare
			color = Colors.get("FFFFFF"); // Bianco
		else if (elem.equals("I")) // INVIATO
			color = Colors.get("FF7F00"); // Arancione
		else if (elem.equals("C")) // CHIUSO
			color = Colors.get("32CD32"); // Verde
		else if (elem.equals("A")) // RIFIUTATO
			color = Colors.get("FF0000"); // Rosso
		((GridItem) cell.getViewerRow().getItem()).setBackground(color);
		return ret;
	}

	/**
	 * Like setColorSingleCertification, but the status key carries a table prefix and status "V"
	 * is also mapped to yellow. The result is always false.
	 */
	protected final boolean setColorMod770(ViewerCell cell)
	{
		Object elem = ((SimpleRecord) cell.getElement()).get("C770A16F.STATAA");
		Color color = null;
		boolean ret = false;
		if (elem.equals("")) // Da inviare
			color = Colors.get("FFFFFF"); // Bianco
		else if (elem.equals("I")) // INVIATO
			color = Colors.get("FF7F00"); // Arancione
		else if (elem.equals("C")) // CHIUSO
			color = Colors.get("32CD32"); // Verde
		else if (elem.equals("A")) // RIFIUTATO
			color = Colors.get("FF0000"); // Rosso
		else if (elem.equals("V"))
			color = Colors.get("FFD700"); // Giallo
		((GridItem) cell.getViewerRow().getItem()).setBackground(color);
		return ret;
	}

	/**
	 * Replaces the provider used for placeholder-record checks in update().
	 */
	public void setContentProvider(GenericsContentProvider provider)
	{
		this.provider = provider;
	}
	
	/**
	 * Same status-to-colour mapping as setColorSingleCertification on "STATAA"; always returns
	 * false.
	 */
	protected final boolean setColorCommunicationInvoiceData(ViewerCell cell)
	{
		Object elem = ((SimpleRecord) cell.getElement()).get("STATAA");
		Color color = null;
		boolean ret = false;
		if (elem.equals("")) 		// Da inviare
			color = Colors.get("FFFFFF"); 	// Bianco
		else if (elem.equals("I")) 	// INVIATO
			color = Colors.get("FF7F00"); 	// Arancione
		else if (elem.equals("C")) 	// CHIUSO
			color = Colors.get("32CD32"); 	// Verde
		else if (elem.equals("A")) 	// RIFIUTATO
			color = Colors.get("FF0000"); 	// Rosso
		((GridItem) cell.getViewerRow().getItem()).setBackground(color);
		return ret;
	}
}
