/*
 * Fills the view with one image, centred on a white background. The image is chosen by a country
 * code read from a company-data table: "ES" and "GB" each select their own image, and any other
 * result selects the default one. The image is released when its composite is disposed.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class WelcomeView extends ViewPart {
	private static final Logger log = Logger.getLogger(WelcomeView.class);
    
    @Override
    public void createPartControl(Composite parent) {
    	parent.setLayout(new GridLayout());
        parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        Composite imageComposite = new Composite(parent, SWT.NONE);

        Image welcomeImage = null;
        

        
        // Each comparison calls reperimentoCodiceIso again, so the query may run twice. Because
        // errors and missing rows return "", equals never sees null and those cases fall through
        // to the default image.
        if(reperimentoCodiceIso().equals("ES")){
        	welcomeImage = Images.getDescriptor("icons/welcome_esp_new.jpg").createImage();
        }else if(reperimentoCodiceIso().equals("GB")){
        	welcomeImage = Images.getDescriptor("icons/welcome_GB.jpg").createImage();
        }else{
        	welcomeImage = Images.getDescriptor("icons/welcome.jpg").createImage();
        }
        
        
                
        imageComposite.setBackgroundImage(welcomeImage);
        // A final copy is needed so the anonymous listener can dispose the image together with the
        // composite. SWT images are not freed automatically.
        final Image backgroundImage = welcomeImage;
        imageComposite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                backgroundImage.dispose();
            }
        });
		// Size hints equal to the image bounds keep the composite exactly the size of the image,
		// centred and not stretched.
		GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		layoutData.heightHint = welcomeImage.getBounds().height;
		layoutData.widthHint = welcomeImage.getBounds().width;
		imageComposite.setLayoutData(layoutData);
    }
    
    @Override
    public void setFocus() { }
    
    /*
     * Recupera il codice ISO dall'anagrafica dell'azienda.
     * 
     * @return il codice ISO
     */
    private String reperimentoCodiceIso() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The table name is resolved through SqlLibrary. Only the first row matching NRRGPA = 3 is
		// read, and its two-character value is trimmed before it is returned.
		String sql = "SELECT SUBSTR(DATIPA, 225, 2) AS ISO" +
		             " FROM " + SqlLibrary.getInstance().getFileLibraryName("ABAZI00F") +
		             " WHERE NRRGPA = 3 FETCH FIRST 1 ROWS ONLY";
		try {
			ps = StatementFactory.newPreparedStatement(sql);
			rs = ps.executeQuery();
			// No matching row gives an empty string, the same result as a failed query.
			if (!rs.next()) return "";
			return rs.getString("ISO").trim();
		} catch (SQLException e) {
			log.error("Errore in reperimento dati azienda (ABAZI00F): " + e);
			return "";
		} finally {
			// The result set is closed before its statement. Errors while closing are only logged
			// and do not change the returned value.
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				rs = null;
				ps = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - reperimento dati azienda (ABAZI00F): " + e);
			}
		}

    }
}
