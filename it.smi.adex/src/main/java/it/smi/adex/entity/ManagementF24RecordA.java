/*
 * Represents one type-A row of the F24A000F table, keyed by PROGID, and describes a fixed-width
 * layout for that row through a nested enum of field widths and Java types. A record is built
 * empty, built from a ResultSet through create, or loaded by id, which sets isNew from whether the
 * row exists. Column values reach the fields through setData(ResultSet), which hands them by
 * position to the private setData. saveIt inserts only the key, status A, extraction number, date
 * and row type while isNew is set, and otherwise rewrites every data column with status B. The
 * read, update and delete statements all match on PROGID against the name returned by getTable.
 */
package it.smi.adex.entity;

import it.smi.adex.enums.ManagementF24StatusEnum;
import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Holds the row type, the supplier columns, six period values and the two progressive numbers of
 * one row, and overrides isNew, saveIt and getTable from FiscalityEntity.
 */
public class ManagementF24RecordA extends FiscalityEntity {
	
	/**
	 * Each constant pairs a field with its width in characters and its Java type, exposed through
	 * the text job's TableField interface; values() returns them in declaration order. The widths
	 * add up to 1898. Laid end to end in that order, TPRIGA takes position 1, FILLER01 positions 2
	 * to 15 and CODFOR positions 16 to 20. The six period columns ANNOACC to MESERITE read in
	 * setData have no constant here.
	 */
	public enum ManagementF24RecordAEnum implements ManagementF24CreateTextJob.TableField {
	    
		TPRIGA(1, String.class),
		FILLER01(14, String.class), 
		CODFOR(5, String.class),
		TPFORN(2, String.class),
		CDFISFOR(16, String.class),
		COGNOPF(24, String.class),
		NOMEPF(20, String.class),
		SESSOPF(1, String.class),
		DTNAPF(8, Date.class),
		COMNSPF(40, String.class),
		PRONSPF(2, String.class),
		COMUPF(40, String.class),
		PROVPF(2, String.class),
		INDIPF(35, String.class),
		CAPPF(5, BigDecimal.class),
		DENOM(60, String.class),
		COMUSL(40, String.class),
		PROVSL(2, String.class),
		INDISL(35, String.class),
		CAPSL(5, BigDecimal.class),
		COMUSO(40, String.class),
		PROVSO(2, String.class),
		INDISO(35, String.class),
		CAPSO(5, BigDecimal.class),
		FILLER02(1, String.class),
		FILLER03(81, String.class),
		PROGTEL(3, BigDecimal.class),
		NUMINV(3, BigDecimal.class),
		SPINFAGG(100, String.class),
		FILLER04(1270, String.class),
		FILLER05(1, String.class);
	
	    /**
	     * Set once by the constructor; neither length nor type has a setter.
	     */
	    private int length;
	    private Class<?> type;
	    
	    private ManagementF24RecordAEnum(int length, Class<?> type) {
	        this.length = length;
	        this.type = type;
	    }
	
	    @Override
	    public int getLength() {
	        return length;
	    }
	
	    @Override
	    public Class<?> getType() {
	        return type;
	    }
	}
	
	private final Logger log = Logger.getLogger(ManagementF24RecordA.class);
	
	/**
	 * Logical table name. getFileLibrary passes it to SqlLibrary to get the name used in every SQL
	 * string, and the read-error log message prints it as is.
	 */
	private final String TABLE = "F24A000F";
	
	// chiave e stato
	private String rowType; // TIPO DI RIGA
	
	// parte valorizzata
	private String supplyCode; // CODICE FORNITURA
	private String supplierType; // TIPO DI FORNITORE
	private String supplierFiscalCode; // CODICE FISCALE DEL FORNITORE
	private String supplierSurnamePhysicalPerson; // COGNOME
	private String supplierNamePhysicalPerson; // NOME
	private String supplierGenderPhysicalPerson; // SESSO
	private BigDecimal supplierDateOfBirthPhysicalPerson; // DATA NASCITA
	private String supplierBirthPlacePhysicalPerson; // COMUNE(O STATO ESTERO) DI NASCITA 
	private String supplierProvinceOfBirthPhysicalPerson; // PROVINCIA DI NASCITA
	private String supplierMunicipalityOfResidencePhysicalPerson; // COMUNE DI DOMICILIO FISCALE
	private String supplierProvinceOfResidencePhysicalPerson; // PROVINCIA DI DOMICILIO FISCALE
	private String supplierResidenceAdressPhysicalPerson; // INDIRIZZO DI DOMICILIO FISCALE
	private BigDecimal supplierResidenceCapPhysicalPerson; // CAP DI DOMICILIO FISCALE
	private String supplierDenominationNotPhysicalPerson; // DENOMINAZIONE
	private String supplierMunicipalityRegisteredOfficeNotPhysicalPerson; // COMUNE DI COMUNE SEDE LEGALE
	private String supplierProvinceRegisteredOfficeNotPhysicalPerson; // PROVINCIA DI COMUNE SEDE LEGALE
	private String supplierAdressRegisteredOfficeNotPhysicalPerson; // INDIRIZZO DELLA SEDE LEGALE
	private BigDecimal supplierCapRegisteredOfficeNotPhysicalPerson; // CAP DI COMUNE SEDE LEGALE
	private String supplierMunicipalityTaxDomicileNotPhysicalPerson; // COMUNE DI DOMICILIO FISCALE
	private String supplierProvinceTaxDomicileNotPhysicalPerson; // PROVINCIA DI DOMICILIO FISCALE
	private String supplierAdressTaxDomicileNotPhysicalPerson; // INDIRIZZO DI DOMICILIO FISCALE
	private BigDecimal supplierCapTaxDomicileNotPhysicalPerson; // CAP DI DOMICILIO FISCALE
	/**
	 * Read with getString and trimmed, as is totalNumberOfTelematicSend, unlike the CAP and
	 * birth-date values, which are taken as BigDecimal.
	 */
	private String progressiveTelematicSend; // PROGRESSIVO INVIO TELEMATICO
	private String totalNumberOfTelematicSend; // NUMERO COMPLESSIVO DI INVII TELEMATICI
	private String userSpace; // SPAZIO PER INFO AGGIUNTIVE
	/**
	 * These six period values are filled by setData(ResultSet) from ANNOACC, ANNOLIPE, MESELIPE,
	 * TRIMLIPE, ANNORITE and MESERITE in that order, and the update writes them back to the same
	 * columns.
	 */
	private BigDecimal vatDepositYear;
	private BigDecimal vatDeclarationYear;
	private BigDecimal vatDeclarationMonth;
	private BigDecimal vatDeclarationQuarter;
	private BigDecimal withholdingsYear;
	private BigDecimal withholdingsMonth;
	
	/**
	 * Key for the read, update and delete statements; setData(ResultSet) never changes it, so it
	 * keeps whatever was set by the constructor or setProgressiveID.
	 */
	private BigDecimal progressiveID; // PROGRESSIVO ID DELLA TABELLA
	/**
	 * Written only by the insert, into PROGESTR. setData(ResultSet) does not read it, so a loaded
	 * record holds null here unless it is set.
	 */
	private BigDecimal progExtraction; // PROGRESSIVO ESTRAZIONE
	
	/**
	 * Decides whether saveIt runs the insert or the update.
	 */
	private boolean isNew;
	
	/**
	 * Used by create. rowType defaults to A, isNew is true, and progressiveID stays null until
	 * set.
	 */
	public ManagementF24RecordA() {
		setRowType("A");
		isNew = true;
	}
	
	/**
	 * The row type is set before the load so that, when a row is found, its TPRIGA value replaces
	 * the default. getFromDB logs read errors and rethrows them, so only a missing row
	 * leaves the record marked new, and a later save will then try an insert.
	 */
	public ManagementF24RecordA(BigDecimal progressiveID) throws SQLException {
		// The id is stored before the load, so saveIt and deleteRecord address the same PROGID
		// even when no row matched.
		setProgressiveID(progressiveID);
		setRowType("A");
		isNew = !getFromDB(progressiveID);
	}
	
	/**
	 * Assigns each argument through its setter. setData(ResultSet) passes column values by
	 * position, so adding a column means adding it at the same position in both this signature and
	 * that call.
	 */
	private void setData(String rowType, String supplyCode, String supplierType, String supplierFiscalCode,
						 String supplierSurnamePhysicalPerson, String supplierNamePhysicalPerson, 
						 String supplierGenderPhysicalPerson, BigDecimal supplierDateOfBirthPhysicalPerson,
						 String supplierBirthPlacePhysicalPerson, String supplierProvinceOfBirthPhysicalPerson,
						 String supplierMunicipalityOfResidencePhysicalPerson, String supplierProvinceOfResidencePhysicalPerson,
						 String supplierResidenceAdressPhysicalPerson, BigDecimal supplierResidenceCapPhysicalPerson,
						 String supplierDenominationNotPhysicalPerson, String supplierMunicipalityRegisteredOfficeNotPhysicalPerson,
						 String supplierProvinceRegisteredOfficeNotPhysicalPerson, String supplierAdressRegisteredOfficeNotPhysicalPerson,
						 BigDecimal supplierCapRegisteredOfficeNotPhysicalPerson, String supplierMunicipalityTaxDomicileNotPhysicalPerson,
						 String supplierProvinceTaxDomicileNotPhysicalPerson, String supplierAdressTaxDomicileNotPhysicalPerson,
						 BigDecimal supplierCapTaxDomicileNotPhysicalPerson, String progressiveTelematicSend,
						 String totalNumberOfTelematicSend, String userSpace, BigDecimal vatDepositYear,
						 BigDecimal vatDeclarationYear, BigDecimal vatDeclarationMonth, BigDecimal vatDeclarationQuarter,
						 BigDecimal withholdingsYear, BigDecimal withholdingsMonth) {
		
		setRowType(rowType);
		setSupplyCode(supplyCode);
		setSupplierType(supplierType);
		setSupplierFiscalCode(supplierFiscalCode);
		setSupplierSurnamePhysicalPerson(supplierSurnamePhysicalPerson);
		setSupplierNamePhysicalPerson(supplierNamePhysicalPerson);
		setSupplierGenderPhysicalPerson(supplierGenderPhysicalPerson);
		setSupplierDateOfBirthPhysicalPerson(supplierDateOfBirthPhysicalPerson);
		setSupplierBirthPlacePhysicalPerson(supplierBirthPlacePhysicalPerson);
		setSupplierProvinceOfBirthPhysicalPerson(supplierProvinceOfBirthPhysicalPerson);
		setSupplierMunicipalityOfResidencePhysicalPerson(supplierMunicipalityOfResidencePhysicalPerson);
		setSupplierProvinceOfResidencePhysicalPerson(supplierProvinceOfResidencePhysicalPerson);
		setSupplierResidenceAdressPhysicalPerson(supplierResidenceAdressPhysicalPerson);
		setSupplierResidenceCapPhysicalPerson(supplierResidenceCapPhysicalPerson);
		setSupplierDenominationNotPhysicalPerson(supplierDenominationNotPhysicalPerson);
		setSupplierMunicipalityRegisteredOfficeNotPhysicalPerson(supplierMunicipalityRegisteredOfficeNotPhysicalPerson);
		setSupplierProvinceRegisteredOfficeNotPhysicalPerson(supplierProvinceRegisteredOfficeNotPhysicalPerson);
		setSupplierAdressRegisteredOfficeNotPhysicalPerson(supplierAdressRegisteredOfficeNotPhysicalPerson);
		setSupplierCapRegisteredOfficeNotPhysicalPerson(supplierCapRegisteredOfficeNotPhysicalPerson);
		setSupplierMunicipalityTaxDomicileNotPhysicalPerson(supplierMunicipalityTaxDomicileNotPhysicalPerson);
		setSupplierProvinceTaxDomicileNotPhysicalPerson(supplierProvinceTaxDomicileNotPhysicalPerson);
		setSupplierAdressTaxDomicileNotPhysicalPerson(supplierAdressTaxDomicileNotPhysicalPerson);
		setSupplierCapTaxDomicileNotPhysicalPerson(supplierCapTaxDomicileNotPhysicalPerson);
		setProgressiveTelematicSend(progressiveTelematicSend);
		setTotalNumberOfTelematicSend(totalNumberOfTelematicSend);
		setUserSpace(userSpace);
		setVatDepositYear(vatDepositYear);
		setVatDeclarationYear(vatDeclarationYear);
		setVatDeclarationMonth(vatDeclarationMonth);
		setVatDeclarationQuarter(vatDeclarationQuarter);
		setWithholdingsYear(withholdingsYear);
		setWithholdingsMonth(withholdingsMonth);
		
	}

	public String getRowType() {
		return rowType;
	}

	/**
	 * Also written to TPRIGA, by the insert as well as the update.
	 */
	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public String getSupplyCode() {
		return supplyCode;
	}

	public void setSupplyCode(String supplyCode) {
		this.supplyCode = supplyCode;
	}

	public String getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(String supplierType) {
		this.supplierType = supplierType;
	}

	public String getSupplierFiscalCode() {
		return supplierFiscalCode;
	}

	public void setSupplierFiscalCode(String supplierFiscalCode) {
		this.supplierFiscalCode = supplierFiscalCode;
	}

	public String getSupplierSurnamePhysicalPerson() {
		return supplierSurnamePhysicalPerson;
	}

	public void setSupplierSurnamePhysicalPerson(String supplierSurnamePhysicalPerson) {
		this.supplierSurnamePhysicalPerson = supplierSurnamePhysicalPerson;
	}

	public String getSupplierNamePhysicalPerson() {
		return supplierNamePhysicalPerson;
	}

	public void setSupplierNamePhysicalPerson(String supplierNamePhysicalPerson) {
		this.supplierNamePhysicalPerson = supplierNamePhysicalPerson;
	}

	public String getSupplierGenderPhysicalPerson() {
		return supplierGenderPhysicalPerson;
	}

	public void setSupplierGenderPhysicalPerson(String supplierGenderPhysicalPerson) {
		this.supplierGenderPhysicalPerson = supplierGenderPhysicalPerson;
	}

	public BigDecimal getSupplierDateOfBirthPhysicalPerson() {
		return supplierDateOfBirthPhysicalPerson;
	}

	public void setSupplierDateOfBirthPhysicalPerson(BigDecimal supplierDateOfBirthPhysicalPerson) {
		this.supplierDateOfBirthPhysicalPerson = supplierDateOfBirthPhysicalPerson;
	}

	public String getSupplierBirthPlacePhysicalPerson() {
		return supplierBirthPlacePhysicalPerson;
	}

	public void setSupplierBirthPlacePhysicalPerson(String supplierBirthPlacePhysicalPerson) {
		this.supplierBirthPlacePhysicalPerson = supplierBirthPlacePhysicalPerson;
	}

	public String getSupplierProvinceOfBirthPhysicalPerson() {
		return supplierProvinceOfBirthPhysicalPerson;
	}

	public void setSupplierProvinceOfBirthPhysicalPerson(String supplierProvinceOfBirthPhysicalPerson) {
		this.supplierProvinceOfBirthPhysicalPerson = supplierProvinceOfBirthPhysicalPerson;
	}

	public String getSupplierMunicipalityOfResidencePhysicalPerson() {
		return supplierMunicipalityOfResidencePhysicalPerson;
	}

	public void setSupplierMunicipalityOfResidencePhysicalPerson(String supplierMunicipalityOfResidencePhysicalPerson) {
		this.supplierMunicipalityOfResidencePhysicalPerson = supplierMunicipalityOfResidencePhysicalPerson;
	}

	public String getSupplierProvinceOfResidencePhysicalPerson() {
		return supplierProvinceOfResidencePhysicalPerson;
	}

	public void setSupplierProvinceOfResidencePhysicalPerson(String supplierProvinceOfResidencePhysicalPerson) {
		this.supplierProvinceOfResidencePhysicalPerson = supplierProvinceOfResidencePhysicalPerson;
	}

	public String getSupplierResidenceAdressPhysicalPerson() {
		return supplierResidenceAdressPhysicalPerson;
	}

	public void setSupplierResidenceAdressPhysicalPerson(String supplierResidenceAdressPhysicalPerson) {
		this.supplierResidenceAdressPhysicalPerson = supplierResidenceAdressPhysicalPerson;
	}

	public BigDecimal getSupplierResidenceCapPhysicalPerson() {
		return supplierResidenceCapPhysicalPerson;
	}

	public void setSupplierResidenceCapPhysicalPerson(BigDecimal supplierResidenceCapPhysicalPerson) {
		this.supplierResidenceCapPhysicalPerson = supplierResidenceCapPhysicalPerson;
	}

	public String getSupplierDenominationNotPhysicalPerson() {
		return supplierDenominationNotPhysicalPerson;
	}

	public void setSupplierDenominationNotPhysicalPerson(String supplierDenominationNotPhysicalPerson) {
		this.supplierDenominationNotPhysicalPerson = supplierDenominationNotPhysicalPerson;
	}

	public String getSupplierMunicipalityRegisteredOfficeNotPhysicalPerson() {
		return supplierMunicipalityRegisteredOfficeNotPhysicalPerson;
	}

	public void setSupplierMunicipalityRegisteredOfficeNotPhysicalPerson(
			String supplierMunicipalityRegisteredOfficeNotPhysicalPerson) {
		this.supplierMunicipalityRegisteredOfficeNotPhysicalPerson = supplierMunicipalityRegisteredOfficeNotPhysicalPerson;
	}

	public String getSupplierProvinceRegisteredOfficeNotPhysicalPerson() {
		return supplierProvinceRegisteredOfficeNotPhysicalPerson;
	}

	public void setSupplierProvinceRegisteredOfficeNotPhysicalPerson(
			String supplierProvinceRegisteredOfficeNotPhysicalPerson) {
		this.supplierProvinceRegisteredOfficeNotPhysicalPerson = supplierProvinceRegisteredOfficeNotPhysicalPerson;
	}

	public String getSupplierAdressRegisteredOfficeNotPhysicalPerson() {
		return supplierAdressRegisteredOfficeNotPhysicalPerson;
	}

	public void setSupplierAdressRegisteredOfficeNotPhysicalPerson(String supplierAdressRegisteredOfficeNotPhysicalPerson) {
		this.supplierAdressRegisteredOfficeNotPhysicalPerson = supplierAdressRegisteredOfficeNotPhysicalPerson;
	}

	public BigDecimal getSupplierCapRegisteredOfficeNotPhysicalPerson() {
		return supplierCapRegisteredOfficeNotPhysicalPerson;
	}

	public void setSupplierCapRegisteredOfficeNotPhysicalPerson(BigDecimal supplierCapRegisteredOfficeNotPhysicalPerson) {
		this.supplierCapRegisteredOfficeNotPhysicalPerson = supplierCapRegisteredOfficeNotPhysicalPerson;
	}

	public String getSupplierMunicipalityTaxDomicileNotPhysicalPerson() {
		return supplierMunicipalityTaxDomicileNotPhysicalPerson;
	}

	public void setSupplierMunicipalityTaxDomicileNotPhysicalPerson(
			String supplierMunicipalityTaxDomicileNotPhysicalPerson) {
		this.supplierMunicipalityTaxDomicileNotPhysicalPerson = supplierMunicipalityTaxDomicileNotPhysicalPerson;
	}

	public String getSupplierProvinceTaxDomicileNotPhysicalPerson() {
		return supplierProvinceTaxDomicileNotPhysicalPerson;
	}

	public void setSupplierProvinceTaxDomicileNotPhysicalPerson(String supplierProvinceTaxDomicileNotPhysicalPerson) {
		this.supplierProvinceTaxDomicileNotPhysicalPerson = supplierProvinceTaxDomicileNotPhysicalPerson;
	}

	public String getSupplierAdressTaxDomicileNotPhysicalPerson() {
		return supplierAdressTaxDomicileNotPhysicalPerson;
	}

	public void setSupplierAdressTaxDomicileNotPhysicalPerson(String supplierAdressTaxDomicileNotPhysicalPerson) {
		this.supplierAdressTaxDomicileNotPhysicalPerson = supplierAdressTaxDomicileNotPhysicalPerson;
	}

	public BigDecimal getSupplierCapTaxDomicileNotPhysicalPerson() {
		return supplierCapTaxDomicileNotPhysicalPerson;
	}

	public void setSupplierCapTaxDomicileNotPhysicalPerson(BigDecimal supplierCapTaxDomicileNotPhysicalPerson) {
		this.supplierCapTaxDomicileNotPhysicalPerson = supplierCapTaxDomicileNotPhysicalPerson;
	}

	public String getProgressiveTelematicSend() {
		return progressiveTelematicSend;
	}

	public void setProgressiveTelematicSend(String progressiveTelematicSend) {
		this.progressiveTelematicSend = progressiveTelematicSend;
	}

	public String getTotalNumberOfTelematicSend() {
		return totalNumberOfTelematicSend;
	}

	public void setTotalNumberOfTelematicSend(String totalNumberOfTelematicSend) {
		this.totalNumberOfTelematicSend = totalNumberOfTelematicSend;
	}

	public String getUserSpace() {
		return userSpace;
	}

	public void setUserSpace(String userSpace) {
		this.userSpace = userSpace;
	}

	public BigDecimal getVatDepositYear() {
		return vatDepositYear;
	}

	public void setVatDepositYear(BigDecimal vatDepositYear) {
		this.vatDepositYear = vatDepositYear;
	}

	public BigDecimal getVatDeclarationYear() {
		return vatDeclarationYear;
	}

	public void setVatDeclarationYear(BigDecimal vatDeclarationYear) {
		this.vatDeclarationYear = vatDeclarationYear;
	}

	public BigDecimal getVatDeclarationMonth() {
		return vatDeclarationMonth;
	}

	public void setVatDeclarationMonth(BigDecimal vatDeclarationMonth) {
		this.vatDeclarationMonth = vatDeclarationMonth;
	}

	public BigDecimal getVatDeclarationQuarter() {
		return vatDeclarationQuarter;
	}

	public void setVatDeclarationQuarter(BigDecimal vatDeclarationQuarter) {
		this.vatDeclarationQuarter = vatDeclarationQuarter;
	}

	public BigDecimal getWithholdingsYear() {
		return withholdingsYear;
	}

	public void setWithholdingsYear(BigDecimal withholdingsYear) {
		this.withholdingsYear = withholdingsYear;
	}

	public BigDecimal getWithholdingsMonth() {
		return withholdingsMonth;
	}

	public void setWithholdingsMonth(BigDecimal withholdingsMonth) {
		this.withholdingsMonth = withholdingsMonth;
	}

	public BigDecimal getProgressiveID() {
		return progressiveID;
	}

	/**
	 * Changing it after a load points the next update or delete at another PROGID without
	 * reloading any data.
	 */
	public void setProgressiveID(BigDecimal progressiveID) {
		this.progressiveID = progressiveID;
	}

	public BigDecimal getProgExtraction() {
		return progExtraction;
	}

	public void setProgExtraction(BigDecimal progExtraction) {
		this.progExtraction = progExtraction;
	}
	
	/**
	 * True for records from the no-arg constructor and from create. For the id constructor it is
	 * true when no row matched.
	 */
	@Override
	public boolean isNew() {
		return isNew;
	}

	/**
	 * The only shown way to move a record between the insert and update paths of saveIt after
	 * construction.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Resolves the name on each call through the SqlLibrary singleton. getTable delegates here, so
	 * every SQL string in this class uses this value.
	 */
	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}
	
	/**
	 * Fills a fresh record rather than this one. The copy keeps isNew true and a null
	 * progressiveID and progExtraction, since setData(ResultSet) reads neither PROGID nor
	 * PROGESTR. For saveIt to take the update path, the caller needs to set the id and call
	 * setNew(false) first.
	 */
	public ManagementF24RecordA create(final ResultSet rs) throws SQLException {
		final ManagementF24RecordA model = new ManagementF24RecordA();
		model.setData(rs);
		return model;
	}

	/**
	 * Returns the highest PROGID, or zero when the table is empty (MAX yields one row holding
	 * null) or no row comes back. It adds nothing, so stored ids 1, 2 and 7 give 7, and a caller
	 * needing a fresh id increments it.
	 */
	public BigDecimal getMaxProgressiveID() throws Exception {
		try (PreparedStatement getMaxProgressiveIDSt = StatementFactory.newReadOnlyPreparedStatement(getMaxProgressiveIDInstruction())) {
			
			BigDecimal progressiveID = BigDecimal.ZERO;
			try (ResultSet rs = getMaxProgressiveIDSt.executeQuery()) {
				if (rs.next()) {
					progressiveID = Optional.ofNullable(rs.getBigDecimal(1)).orElse(BigDecimal.ZERO);
				}
			}
				
			return progressiveID;
			
		} catch (Exception ex) {
			// String.valueOf turns a null message into the text null instead of failing. For SQL
			// errors the localized message is appended directly, with no separator.
			String error = String.valueOf(ex.getMessage());
			if (ex instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) ex).getLocalizedMessage()));
			}
			log.error("Errore in reperimento nuovo progressivo ID".concat(error), ex);
			// Rethrown unchanged after logging, so the caller still sees the original exception
			// type.
			throw ex;
		}
	}

	/**
	 * Returns false when no row has this PROGID. When the query fails, the error is logged and
	 * rethrown.
	 */
	private boolean getFromDB(BigDecimal progressiveID) throws SQLException {
		boolean recordFound = false;
		
		// Produces SELECT * FROM <table> WHERE PROGID = ?; the leading space in
		// getWhereInstruction keeps the table name and WHERE apart.
		try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(
				new StringBuilder("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString())) {
			
			int i = 0;

			readSt.setBigDecimal(++i, ifNull(progressiveID));
			
			try (ResultSet rs = readSt.executeQuery()) {
				// Only the first matching row is read. setData overwrites every mapped field,
				// including the default rowType.
				if (rs.next()) {
					recordFound = true;
					setData(rs);
				}
			} catch (Exception ex) {
				// Passed on so that the outer handler logs it once, with the table name.
				throw ex;
			}
			
		} catch (Exception ex) {
			String error = String.valueOf(ex.getMessage());
			if (ex instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) ex).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(error), ex);
			throw ex;
		}
		return recordFound;
	}

	/**
	 * Copies one result row into this record by column name, lining values up with the private
	 * setData parameters: the 27th value, ANNOACC, lands in vatDepositYear. Every string column is
	 * trimmed, which assumes none comes back null. DTNAPF, the three CAP columns and the six
	 * period columns are taken as BigDecimal, untrimmed. PROGID, STATO, PROGESTR and DATAESTR are
	 * not read.
	 */
	public void setData(final ResultSet rs) throws SQLException {
		setData(rs.getString("TPRIGA").trim(), rs.getString("CODFOR").trim(), rs.getString("TPFORN").trim(), 
				rs.getString("CDFISFOR").trim(), rs.getString("COGNOPF").trim(), rs.getString("NOMEPF").trim(), 
				rs.getString("SESSOPF").trim(), rs.getBigDecimal("DTNAPF"), rs.getString("COMNSPF").trim(),
				rs.getString("PRONSPF").trim(), rs.getString("COMUPF").trim(), rs.getString("PROVPF").trim(), 
				rs.getString("INDIPF").trim(), rs.getBigDecimal("CAPPF"), rs.getString("DENOM").trim(), 
				rs.getString("COMUSL").trim(), rs.getString("PROVSL").trim(), rs.getString("INDISL").trim(), 
				rs.getBigDecimal("CAPSL"), rs.getString("COMUSO").trim(), rs.getString("PROVSO").trim(), 
				rs.getString("INDISO").trim(), rs.getBigDecimal("CAPSO"), rs.getString("PROGTEL").trim(), 
				rs.getString("NUMINV").trim(), rs.getString("SPINFAGG").trim(), rs.getBigDecimal("ANNOACC"), 
				rs.getBigDecimal("ANNOLIPE"), rs.getBigDecimal("MESELIPE"), rs.getBigDecimal("TRIMLIPE"), 
				rs.getBigDecimal("ANNORITE"), rs.getBigDecimal("MESERITE"));
	}

	/**
	 * The insert creates a row holding only PROGID, status A, PROGESTR, DATAESTR and TPRIGA, so
	 * supplier data set on a new record is written only by a later save through the update branch.
	 * This method does not clear isNew itself.
	 */
	@Override
	void saveIt() throws Exception {
		if (isNew) {
			try (PreparedStatement insertSt = StatementFactory.newPreparedStatement(getInsertInstruction())) {
				int i = 0;

				// Bind order must match the column list in getInsertInstruction: PROGID, STATO,
				// PROGESTR, DATAESTR, TPRIGA.
				insertSt.setBigDecimal(++i, ifNull(progressiveID));
				insertSt.setString(++i, ifNull(ManagementF24StatusEnum.A.getValue()));
				insertSt.setBigDecimal(++i, ifNull(progExtraction));
				// DATAESTR is bound with setBigDecimal, so the date goes in as a number, not a SQL
				// date.
				insertSt.setBigDecimal(++i, ifNull(getToday()));
				insertSt.setString(++i, ifNull(rowType));
				
				insertSt.execute();

			} catch (Exception ex) {
				// Rethrown without logging, unlike getFromDB and getMaxProgressiveID, so the
				// caller has to report save failures.
				throw ex;
			}
		} else {
			try (PreparedStatement updateSt = StatementFactory.newPreparedStatement(getUpdateInstruction())) {
				int i = 0;

				// Every update sets status B, replacing the A written by the insert. The 33 SET
				// values follow in the column order of getUpdateInstruction, and the 34th binds
				// PROGID for the WHERE clause, so a new column goes in at the same position in
				// both places.
				updateSt.setString(++i, ifNull(ManagementF24StatusEnum.B.getValue()));
				updateSt.setString(++i, ifNull(rowType));
				updateSt.setString(++i, ifNull(supplyCode));
				updateSt.setString(++i, ifNull(supplierType));
				updateSt.setString(++i, ifNull(supplierFiscalCode));
				updateSt.setString(++i, ifNull(supplierSurnamePhysicalPerson));
				updateSt.setString(++i, ifNull(supplierNamePhysicalPerson));
				updateSt.setString(++i, ifNull(supplierGenderPhysicalPerson));
				updateSt.setBigDecimal(++i, ifNull(supplierDateOfBirthPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierBirthPlacePhysicalPerson));
				updateSt.setString(++i, ifNull(supplierProvinceOfBirthPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierMunicipalityOfResidencePhysicalPerson));
				updateSt.setString(++i, ifNull(supplierProvinceOfResidencePhysicalPerson));
				updateSt.setString(++i, ifNull(supplierResidenceAdressPhysicalPerson));
				updateSt.setBigDecimal(++i, ifNull(supplierResidenceCapPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierDenominationNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierMunicipalityRegisteredOfficeNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierProvinceRegisteredOfficeNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierAdressRegisteredOfficeNotPhysicalPerson));
				updateSt.setBigDecimal(++i, ifNull(supplierCapRegisteredOfficeNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierMunicipalityTaxDomicileNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierProvinceTaxDomicileNotPhysicalPerson));
				updateSt.setString(++i, ifNull(supplierAdressTaxDomicileNotPhysicalPerson));
				updateSt.setBigDecimal(++i, ifNull(supplierCapTaxDomicileNotPhysicalPerson));
				updateSt.setString(++i, ifNull(progressiveTelematicSend));
				updateSt.setString(++i, ifNull(totalNumberOfTelematicSend));
				updateSt.setString(++i, ifNull(userSpace));
				updateSt.setBigDecimal(++i, ifNull(vatDepositYear));
				updateSt.setBigDecimal(++i, ifNull(vatDeclarationYear));
				updateSt.setBigDecimal(++i, ifNull(vatDeclarationMonth));
				updateSt.setBigDecimal(++i, ifNull(vatDeclarationQuarter));
				updateSt.setBigDecimal(++i, ifNull(withholdingsYear));
				updateSt.setBigDecimal(++i, ifNull(withholdingsMonth));
				// The key comes last because WHERE follows SET. A PROGID with no matching row
				// updates nothing and raises no error here.
				updateSt.setBigDecimal(++i, ifNull(progressiveID));
				
				updateSt.execute();

			} catch (Exception ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * Deletes the row with this progressiveID. The count from executeUpdate is ignored, so a
	 * missing row is not an error, and isNew is left as it was.
	 */
	public void deleteRecord() throws SQLException {
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteInstruction())) {
			
			int i = 0;
			
			ps.setBigDecimal(++i, ifNull(progressiveID));
			
			ps.executeUpdate();
			
		} catch (SQLException ex) {
			// Wraps the failure with the PROGID in the message; String.valueOf prints null when
			// the id was never set. Only SQLException is caught, and nothing is logged here.
			throw new SQLException("Errore in cancellazione file F24A per progID: ".concat(String.valueOf(progressiveID)), ex);
		}
	}
	
	/**
	 * Delegates to getFileLibrary, so the resolved name, not the TABLE constant itself, appears in
	 * the SQL.
	 */
	@Override
	String getTable() {
		return getFileLibrary();
	}

	/**
	 * Query behind getMaxProgressiveID. It has no WHERE clause, so it covers every row of the
	 * table.
	 */
	public String getMaxProgressiveIDInstruction() {
        return new StringBuilder("SELECT MAX(PROGID) FROM ").append(getTable()).toString();
	}

	/**
	 * Shared by the read, update and delete statements. Its single placeholder is bound last in
	 * each of them.
	 */
	public String getWhereInstruction() {
		return new StringBuilder(" WHERE PROGID = ?").toString();
	}

	/**
	 * Has five placeholders, bound by saveIt in this column order. Columns not listed are left to
	 * the table's own defaults.
	 */
	public String getInsertInstruction() {
		return new StringBuilder("INSERT INTO ").append(getTable())
				.append("(PROGID, STATO, PROGESTR, DATAESTR, TPRIGA) ")
				.append("VALUES(?, ?, ?, ?, ?)").toString();
	}

	/**
	 * PROGESTR and DATAESTR are absent, so an update keeps the extraction number and date written
	 * by the insert.
	 */
	public String getUpdateInstruction() {
	    return new StringBuilder("UPDATE ").append(getTable())
	    		.append(" SET STATO = ?, TPRIGA = ?, CODFOR = ?, TPFORN = ?, CDFISFOR = ?, COGNOPF = ?, NOMEPF = ?, SESSOPF = ?,")
	    		.append(" DTNAPF = ?, COMNSPF = ?, PRONSPF = ?, COMUPF = ?, PROVPF = ?, INDIPF = ?, CAPPF = ?, DENOM = ?,")
	    		.append(" COMUSL = ?, PROVSL = ?, INDISL = ?, CAPSL = ?, COMUSO = ?, PROVSO = ?, INDISO = ?, CAPSO = ?,")
	    		.append(" PROGTEL = ?, NUMINV = ?, SPINFAGG = ?, ANNOACC = ?, ANNOLIPE = ?, MESELIPE = ?, TRIMLIPE = ?, ANNORITE = ?, MESERITE = ?")
	    		.append(getWhereInstruction()).toString();
	}

	/**
	 * Removes by key only. Joined with getWhereInstruction it reads DELETE FROM <table> WHERE
	 * PROGID = ?.
	 */
	public String getDeleteInstruction() {
		return new StringBuilder("DELETE FROM ").append(getTable()).append(getWhereInstruction()).toString();
	}

}
