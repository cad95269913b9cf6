/*
 * Reads the firm table with a jOOQ-built query and keeps the firms, sorted by code, in a static
 * list shared by all callers. GetAziende fills that list on first use or on request, LoadAziende
 * runs the query through a read-only statement, and the ResultSet constructor turns each row into
 * a Firm.
 */
package it.smi.adex.entity;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class Firm {
	
	public static final String Codice =  "DICOD";
	public static final String RagioneSociale = "DIRGS";
	public static final String TipoContab = "DIGSI";

	
	// Tipo di contabilità
	public static enum FirmType { SMI, SAP, ACG, NOT_DEFINED};
	
	public String codiceAzienda;
	public String descrizioneAzienda;
	public String denominazioneAzienda;
	public FirmType TipoAzienda;
	// Nomi delle tabelle relative alle aziende previste
	private static final String TabellaAzienda= "BDITT00F";

	static Factory f = new Factory(SQLDialect.DB2); 
	static final ArrayList<Firm> listaAziende = new ArrayList<Firm>();
	
	public Firm(ResultSet rs)
	{
		try {
			codiceAzienda = rs.getString(Codice);
			descrizioneAzienda = rs.getString(RagioneSociale);
			String digsi = rs.getString(TipoContab);
			// A null DIGSI value becomes an empty string, so it falls to NOT_DEFINED; "P", for
			// example, gives SAP.
			switch (digsi == null ? "" : digsi)
			{
				case "A": TipoAzienda = FirmType.ACG; break; 
				case "S": TipoAzienda = FirmType.SMI; break; 
				case "P": TipoAzienda = FirmType.SAP; break; 
				default : TipoAzienda = FirmType.NOT_DEFINED; break;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// With code "01" and description "Alfa  " this gives "01 - Alfa".
		denominazioneAzienda = codiceAzienda + " - " +  descrizioneAzienda.trim();
		
	}
	
	public Firm()
	{
		
	}
	
	public static ArrayList<Firm> GetAziende (boolean reset)
	{
		// An empty table leaves the cache empty, so every call queries again; callers get the
		// shared list itself.
		if  (reset || listaAziende.size() == 0)
		{
			
			// LoadAziende only appends, so clearing here stops rows being duplicated.
			listaAziende.clear();
			LoadAziende();
		}

		return listaAziende;
	}
	
	private static void LoadAziende ( )  {
	
		Statement st = null;
		ResultSet rs = null;
		try{
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(buildReadQuery().getSQL());
			while (rs.next()) {					
				Firm ac= new Firm(rs);
				listaAziende.add(ac);
			}

		}catch (SQLException e){
			e.printStackTrace();
		}finally{
			// Closing in finally releases both resources even when the query fails part way.
			StatementFactory.close(rs,st);
		}
		return ;
	}
	
	private static Select<Record> buildReadQuery() {
		// SqlLibrary supplies the library-qualified table name.
		Table<Record>  AziendaTab = Factory.table(SqlLibrary.getInstance().getFileLibraryName(TabellaAzienda));

		// Composizione della query di selezione
		Select<Record> s;
		s = f.select(Factory.field(Codice),
				// Colonna in lettura
				Factory.field(RagioneSociale),				
				Factory.field(TipoContab)
				).from(AziendaTab)			  			  
				.orderBy(Factory.field(Codice));
		return s;
	}
		

}
