/*
 * Maps the M row of the F24M000F table, keyed by the PROGTST column, onto a Java object and
 * describes the same row as a fixed-width text layout. A record is built either empty with the
 * no-argument constructor, or loaded by key through getFromDB, which fills every field via
 * setData(ResultSet). The isNew flag set by the constructors decides whether saveIt runs an INSERT
 * or an UPDATE, and every SQL string is built from getTable and the shared getWhereInstruction.
 * The nested enum gives each column's width and value type for ManagementF24CreateTextJob, which
 * consumes it through its TableField interface.
 */
package it.smi.adex.entity;

import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Persistent entity for one M row; it inherits ifNull and the save entry point that calls saveIt
 * from FiscalityEntity.
 */
public class ManagementF24RecordM extends FiscalityEntity {
	/**
	 * A per-instance logger, used only by getFromDB to report failed reads before rethrowing.
	 */
	private final Logger log = Logger.getLogger(ManagementF24RecordM.class);

	/**
	 * Logical file name passed to SqlLibrary; the SQL never uses it directly, only the name
	 * getFileLibrary resolves from it.
	 */
	private final String TABLE = "F24M000F";
	
	/**
	 * Each field from here to paymentDate maps to one data column read in setData(ResultSet) and
	 * written in the UPDATE; rowType is the TPRIGA value, "M" unless a loaded row says otherwise.
	 */
	private String rowType;
	private String taxpayerTaxCode;
	private String moduleProgressive;
	private String userSpace;
	private String userSpaceFor24;
	private String currency;
	/**
	 * Stored in the ESECAV column, not in a column named after the year.
	 */
	private BigDecimal fiscalYear;
	private BigDecimal flagSignatory;
	private String taxCodeSignatory;
	private BigDecimal typeSignatory;
	private String surnameSignatory;
	private String nameSignatory;
	private String genderSignatory;
	private BigDecimal birthDateSignatory;
	private String birthPlaceSignatory;
	private String provinceOfBirthSignatory;
	private String municipalityOfResidenceSignatory;
	private String provinceOfResidenceSignatory;
	private BigDecimal residenceCapSignatory;
	private String residenceAdressSignatory;
	private String municipalityOfResidenceTaxPayer;
	private String provinceOfResidenceTaxPayer;
	private BigDecimal residenceCapTaxPayer;
	private String residenceAdressTaxPayer;
	private String phoneTaxPayer;
	private String surnameTaxPayerPhysicalPerson;
	private String nameTaxPayerPhysicalPerson;
	private BigDecimal birthDateTaxPayerPhysicalPerson;
	private String genderTaxPayerPhysicalPerson;
	private String birthPlaceTaxPayerPhysicalPerson;
	private String provinceOfBirthTaxPayerPhysicalPerson;
	private String denominationTaxPayerNotPhysicalPerson;
	private String coobligatedIdentificationCode;
	private String coobligatedTaxCode;
	private String iban;
	private String emailAddress;
	/**
	 * Maps to VALUTARPL, while currency maps to VALUTA.
	 */
	private String currencySummary;
	private BigDecimal totalDebt;
	/**
	 * Maps to DATAVERS and is the only data field besides rowType that the INSERT writes.
	 */
	private BigDecimal paymentDate;
	
	/**
	 * Value of the PROGTST key; setData(ResultSet) never reads it, so it is set only by the
	 * constructor taking a progID or by setProgressiveID.
	 */
	private BigDecimal progressiveID;
	
	/**
	 * Chooses the branch in saveIt: true runs the three-column INSERT, false runs the full UPDATE;
	 * saveIt itself never changes it.
	 */
	private boolean isNew;
	
	// Fixed-width layout of the M record: field length and value type
	public enum ManagementF24RecordMEnum implements ManagementF24CreateTextJob.TableField {
		/**
		 * The constants are declared in this order: 46 entries, of which 7 are FILLER and 39 match
		 * the 39 columns in the UPDATE SET list; the lengths add up to 1898 characters.
		 */
		TPRIGA(1, String.class),
		CDFISFOR(16, String.class),
		PROGMOD(8, BigDecimal.class),
		SPINFAGG(3, String.class),
		FILLER01(25, String.class),
		SPINFF24(20, String.class),
		FILLER02(16, String.class),
		FILLER03(1, String.class),
		VALUTA(1, String.class),
		ESECAV(1, BigDecimal.class),
		FLAGVS(1, BigDecimal.class),
		CODVS(16, String.class),
		TIPOVS(1, BigDecimal.class),
		COGNOVS(24, String.class),
		NOMEVS(20, String.class),
		SESSOVS(1, String.class),
		/**
		 * The types here belong to the text layout and do not follow the entity's field types:
		 * DTNSVS, DTNAPF and DATAVERS are Date and TOTDEB is String, while the matching fields are
		 * BigDecimal.
		 */
		DTNSVS(8, Date.class),
		COMNSVS(40, String.class),
		PROVNSVS(2, String.class),
		COMUVS(40, String.class),
		PROVVS(2, String.class),
		CAPVS(5, BigDecimal.class),
		INDIVS(35, String.class),
		COMUCT(40, String.class),
		PROVCT(2, String.class),
		CAPCT(5, BigDecimal.class),
		INDICT(35, String.class),
		TELCT(12, String.class),
		FILLER04(56, String.class),
		COGNOPF(24, String.class),
		NOMEPF(20, String.class),
		DTNAPF(8, Date.class),
		SESSOPF(1, String.class),
		COMNSPF(25, String.class),
		PRONSPF(2, String.class),
		DENOM(55, String.class),
		CODCOOB(2, String.class),
		CFCOOB(16, String.class),
		/**
		 * At 1150 characters this filler accounts for more than half of the 1898-character total.
		 */
		FILLER05(1150, String.class),
		IBAN(27, String.class),
		FILLER06(41, String.class),
		EMAIL(60, String.class),
		VALUTARPL(4, String.class),
		TOTDEB(15, String.class),
		DATAVERS(10, Date.class),
		FILLER07(1, String.class);
		
		private int length;
		private Class<?> type;
		
		/**
		 * Enum constructors run once per constant at class load, so length and type are fixed for
		 * each entry.
		 */
		ManagementF24RecordMEnum(int length, Class<?> type) {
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

	/**
	 * Gives a record with no key and no database read, so the next save takes the INSERT branch.
	 */
	public ManagementF24RecordM() {
		this.setRowType("M");
		this.isNew = true;
	}
	
	/**
	 * Stores the key first so a later saveIt or deleteRecord addresses the same row, even though
	 * getFromDB receives progID directly.
	 */
	public ManagementF24RecordM(BigDecimal progID) throws SQLException {
		this.setProgressiveID(progID);
		// Default type only: when a row is found, setData(ResultSet) replaces it with the trimmed
		// TPRIGA value.
		this.setRowType("M");
		// Any failure while reading is logged inside getFromDB and rethrown, so only a record
		// that does not exist is treated as new and the next save takes the insert branch.
		this.isNew = getFromDB(progID) ? false : true;
	}
	
	/**
	 * The 39 positional parameters must stay in the order setData(ResultSet) passes its columns;
	 * most are Strings, so swapping two of them still compiles but stores values in the wrong
	 * fields.
	 */
	private void setData(String rowType, String taxpayerTaxCode, String moduleProgressive, String userSpace, String userSpaceFor24,
						 String currency, BigDecimal fiscalYear, BigDecimal flagSignatory, String taxCodeSignatory, BigDecimal typeSignatory,
						 String surnameSignatory, String nameSignatory, String genderSignatory, BigDecimal birthDateSignatory, String birthPlaceSignatory,
						 String provinceOfBirthSignatory, String municipalityOfResidenceSignatory, String provinceOfResidenceSignatory, BigDecimal residenceCapSignatory,
						 String residenceAdressSignatory, String municipalityOfResidenceTaxPayer, String provinceOfResidenceTaxPayer, BigDecimal residenceCapTaxPayer,
						 String residenceAdressTaxPayer, String phoneTaxPayer, String surnameTaxPayerPhysicalPerson, String nameTaxPayerPhysicalPerson,
						 BigDecimal birthDateTaxPayerPhysicalPerson, String genderTaxPayerPhysicalPerson, String birthPlaceTaxPayerPhysicalPerson,
						 String provinceOfBirthTaxPayerPhysicalPerson, String denominationTaxPayerNotPhysicalPerson, String coobligatedIdentificationCode,
						 String coobligatedTaxCode, String iban, String emailAddress, String currencySummary, BigDecimal totalDebt, BigDecimal paymentDate) {
		this.setRowType(rowType);
		this.setTaxpayerTaxCode(taxpayerTaxCode);
		this.setModuleProgressive(moduleProgressive);
		this.setUserSpace(userSpace);
		this.setUserSpaceFor24(userSpaceFor24);
		this.setCurrency(currency);
		this.setFiscalYear(fiscalYear);
		this.setFlagSignatory(flagSignatory);
		this.setTaxCodeSignatory(taxCodeSignatory);
		this.setTypeSignatory(typeSignatory);
		this.setSurnameSignatory(surnameSignatory);
		this.setNameSignatory(nameSignatory);
		this.setGenderSignatory(genderSignatory);
		this.setBirthDateSignatory(birthDateSignatory);
		this.setBirthPlaceSignatory(birthPlaceSignatory);
		this.setProvinceOfBirthSignatory(provinceOfBirthSignatory);
		this.setMunicipalityOfResidenceSignatory(municipalityOfResidenceSignatory);
		this.setProvinceOfResidenceSignatory(provinceOfResidenceSignatory);
		this.setResidenceCapSignatory(residenceCapSignatory);
		this.setResidenceAdressSignatory(residenceAdressSignatory);
		this.setMunicipalityOfResidenceTaxPayer(municipalityOfResidenceTaxPayer);
		this.setProvinceOfResidenceTaxPayer(provinceOfResidenceTaxPayer);
		this.setResidenceCapTaxPayer(residenceCapTaxPayer);
		this.setResidenceAdressTaxPayer(residenceAdressTaxPayer);
		this.setPhoneTaxPayer(phoneTaxPayer);
		this.setSurnameTaxPayerPhysicalPerson(surnameTaxPayerPhysicalPerson);
		this.setNameTaxPayerPhysicalPerson(nameTaxPayerPhysicalPerson);
		this.setBirthDateTaxPayerPhysicalPerson(birthDateTaxPayerPhysicalPerson);
		this.setGenderTaxPayerPhysicalPerson(genderTaxPayerPhysicalPerson);
		this.setBirthPlaceTaxPayerPhysicalPerson(birthPlaceTaxPayerPhysicalPerson);
		this.setProvinceOfBirthTaxPayerPhysicalPerson(provinceOfBirthTaxPayerPhysicalPerson);
		this.setDenominationTaxPayerNotPhysicalPerson(denominationTaxPayerNotPhysicalPerson);
		this.setCoobligatedIdentificationCode(coobligatedIdentificationCode);
		this.setCoobligatedTaxCode(coobligatedTaxCode);
		this.setIban(iban);
		this.setEmailAddress(emailAddress);
		this.setCurrencySummary(currencySummary);
		this.setTotalDebt(totalDebt);
		this.setPaymentDate(paymentDate);
	}

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public String getTaxpayerTaxCode() {
		return taxpayerTaxCode;
	}

	public void setTaxpayerTaxCode(String taxpayerTaxCode) {
		this.taxpayerTaxCode = taxpayerTaxCode;
	}

	public String getModuleProgressive() {
		return moduleProgressive;
	}

	public void setModuleProgressive(String moduleProgressive) {
		this.moduleProgressive = moduleProgressive;
	}

	public String getUserSpace() {
		return userSpace;
	}

	public void setUserSpace(String userSpace) {
		this.userSpace = userSpace;
	}

	public String getUserSpaceFor24() {
		return userSpaceFor24;
	}

	public void setUserSpaceFor24(String userSpaceFor24) {
		this.userSpaceFor24 = userSpaceFor24;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getFiscalYear() {
		return fiscalYear;
	}

	public void setFiscalYear(BigDecimal fiscalYear) {
		this.fiscalYear = fiscalYear;
	}

	public BigDecimal getFlagSignatory() {
		return flagSignatory;
	}

	public void setFlagSignatory(BigDecimal flagSignatory) {
		this.flagSignatory = flagSignatory;
	}

	public String getTaxCodeSignatory() {
		return taxCodeSignatory;
	}

	public void setTaxCodeSignatory(String taxCodeSignatory) {
		this.taxCodeSignatory = taxCodeSignatory;
	}

	public BigDecimal getTypeSignatory() {
		return typeSignatory;
	}

	public void setTypeSignatory(BigDecimal typeSignatory) {
		this.typeSignatory = typeSignatory;
	}

	public String getSurnameSignatory() {
		return surnameSignatory;
	}

	public void setSurnameSignatory(String surnameSignatory) {
		this.surnameSignatory = surnameSignatory;
	}

	public String getNameSignatory() {
		return nameSignatory;
	}

	public void setNameSignatory(String nameSignatory) {
		this.nameSignatory = nameSignatory;
	}

	public String getGenderSignatory() {
		return genderSignatory;
	}

	public void setGenderSignatory(String genderSignatory) {
		this.genderSignatory = genderSignatory;
	}

	public BigDecimal getBirthDateSignatory() {
		return birthDateSignatory;
	}

	public void setBirthDateSignatory(BigDecimal birthDateSignatory) {
		this.birthDateSignatory = birthDateSignatory;
	}

	public String getBirthPlaceSignatory() {
		return birthPlaceSignatory;
	}

	public void setBirthPlaceSignatory(String birthPlaceSignatory) {
		this.birthPlaceSignatory = birthPlaceSignatory;
	}

	public String getProvinceOfBirthSignatory() {
		return provinceOfBirthSignatory;
	}

	public void setProvinceOfBirthSignatory(String provinceOfBirthSignatory) {
		this.provinceOfBirthSignatory = provinceOfBirthSignatory;
	}

	public String getMunicipalityOfResidenceSignatory() {
		return municipalityOfResidenceSignatory;
	}

	public void setMunicipalityOfResidenceSignatory(String municipalityOfResidenceSignatory) {
		this.municipalityOfResidenceSignatory = municipalityOfResidenceSignatory;
	}

	public String getProvinceOfResidenceSignatory() {
		return provinceOfResidenceSignatory;
	}

	public void setProvinceOfResidenceSignatory(String provinceOfResidenceSignatory) {
		this.provinceOfResidenceSignatory = provinceOfResidenceSignatory;
	}

	public BigDecimal getResidenceCapSignatory() {
		return residenceCapSignatory;
	}

	public void setResidenceCapSignatory(BigDecimal residenceCapSignatory) {
		this.residenceCapSignatory = residenceCapSignatory;
	}

	public String getResidenceAdressSignatory() {
		return residenceAdressSignatory;
	}

	public void setResidenceAdressSignatory(String residenceAdressSignatory) {
		this.residenceAdressSignatory = residenceAdressSignatory;
	}

	public String getMunicipalityOfResidenceTaxPayer() {
		return municipalityOfResidenceTaxPayer;
	}

	public void setMunicipalityOfResidenceTaxPayer(String municipalityOfResidenceTaxPayer) {
		this.municipalityOfResidenceTaxPayer = municipalityOfResidenceTaxPayer;
	}

	public String getProvinceOfResidenceTaxPayer() {
		return provinceOfResidenceTaxPayer;
	}

	public void setProvinceOfResidenceTaxPayer(String provinceOfResidenceTaxPayer) {
		this.provinceOfResidenceTaxPayer = provinceOfResidenceTaxPayer;
	}

	public BigDecimal getResidenceCapTaxPayer() {
		return residenceCapTaxPayer;
	}

	public void setResidenceCapTaxPayer(BigDecimal residenceCapTaxPayer) {
		this.residenceCapTaxPayer = residenceCapTaxPayer;
	}

	public String getResidenceAdressTaxPayer() {
		return residenceAdressTaxPayer;
	}

	public void setResidenceAdressTaxPayer(String residenceAdressTaxPayer) {
		this.residenceAdressTaxPayer = residenceAdressTaxPayer;
	}

	public String getPhoneTaxPayer() {
		return phoneTaxPayer;
	}

	public void setPhoneTaxPayer(String phoneTaxPayer) {
		this.phoneTaxPayer = phoneTaxPayer;
	}

	public String getSurnameTaxPayerPhysicalPerson() {
		return surnameTaxPayerPhysicalPerson;
	}

	public void setSurnameTaxPayerPhysicalPerson(String surnameTaxPayerPhysicalPerson) {
		this.surnameTaxPayerPhysicalPerson = surnameTaxPayerPhysicalPerson;
	}

	public String getNameTaxPayerPhysicalPerson() {
		return nameTaxPayerPhysicalPerson;
	}

	public void setNameTaxPayerPhysicalPerson(String nameTaxPayerPhysicalPerson) {
		this.nameTaxPayerPhysicalPerson = nameTaxPayerPhysicalPerson;
	}

	public BigDecimal getBirthDateTaxPayerPhysicalPerson() {
		return birthDateTaxPayerPhysicalPerson;
	}

	public void setBirthDateTaxPayerPhysicalPerson(BigDecimal birthDateTaxPayerPhysicalPerson) {
		this.birthDateTaxPayerPhysicalPerson = birthDateTaxPayerPhysicalPerson;
	}

	public String getGenderTaxPayerPhysicalPerson() {
		return genderTaxPayerPhysicalPerson;
	}

	public void setGenderTaxPayerPhysicalPerson(String genderTaxPayerPhysicalPerson) {
		this.genderTaxPayerPhysicalPerson = genderTaxPayerPhysicalPerson;
	}

	public String getBirthPlaceTaxPayerPhysicalPerson() {
		return birthPlaceTaxPayerPhysicalPerson;
	}

	public void setBirthPlaceTaxPayerPhysicalPerson(String birthPlaceTaxPayerPhysicalPerson) {
		this.birthPlaceTaxPayerPhysicalPerson = birthPlaceTaxPayerPhysicalPerson;
	}

	public String getProvinceOfBirthTaxPayerPhysicalPerson() {
		return provinceOfBirthTaxPayerPhysicalPerson;
	}

	public void setProvinceOfBirthTaxPayerPhysicalPerson(String provinceOfBirthTaxPayerPhysicalPerson) {
		this.provinceOfBirthTaxPayerPhysicalPerson = provinceOfBirthTaxPayerPhysicalPerson;
	}

	public String getDenominationTaxPayerNotPhysicalPerson() {
		return denominationTaxPayerNotPhysicalPerson;
	}

	public void setDenominationTaxPayerNotPhysicalPerson(String denominationTaxPayerNotPhysicalPerson) {
		this.denominationTaxPayerNotPhysicalPerson = denominationTaxPayerNotPhysicalPerson;
	}

	public String getCoobligatedIdentificationCode() {
		return coobligatedIdentificationCode;
	}

	public void setCoobligatedIdentificationCode(String coobligatedIdentificationCode) {
		this.coobligatedIdentificationCode = coobligatedIdentificationCode;
	}

	public String getCoobligatedTaxCode() {
		return coobligatedTaxCode;
	}

	public void setCoobligatedTaxCode(String coobligatedTaxCode) {
		this.coobligatedTaxCode = coobligatedTaxCode;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getCurrencySummary() {
		return currencySummary;
	}

	public void setCurrencySummary(String currencySummary) {
		this.currencySummary = currencySummary;
	}

	public BigDecimal getTotalDebt() {
		return totalDebt;
	}

	public void setTotalDebt(BigDecimal totalDebt) {
		this.totalDebt = totalDebt;
	}

	public BigDecimal getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(BigDecimal paymentDate) {
		this.paymentDate = paymentDate;
	}

	public BigDecimal getProgressiveID() {
		return progressiveID;
	}

	public void setProgressiveID(BigDecimal progressiveID) {
		this.progressiveID = progressiveID;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Asks the SqlLibrary singleton for the name mapped to F24M000F on every call; each SQL
	 * builder goes through getTable to here.
	 */
	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}

	/**
	 * Ignores this instance's state and returns a fresh record built from the current row of rs;
	 * because PROGTST is not read, the copy has no progressiveID and isNew stays true until the
	 * caller sets them.
	 */
	public ManagementF24RecordM create(ResultSet rs) throws SQLException {
		ManagementF24RecordM m2InputRecord = new ManagementF24RecordM();  
    	m2InputRecord.setData(rs);
    	return m2InputRecord;
	}
	
	/**
	 * Reads at most the first matching row. Returns true only when a row was found and copied into
	 * this instance. Exceptions are logged and rethrown, so a failed read is never taken for a
	 * missing row.
	 */
	private boolean getFromDB(BigDecimal progID) throws SQLException {
		// Stays false unless rs.next() finds a row, which is how the constructor tells a missing
		// row from a found one.
		boolean getted = false;
		// Placeholder index, incremented before each bind so the first parameter is 1.
		int n = 0;
		try {
			// Gives SELECT * FROM <resolved name> WHERE PROGTST = ?, with the key bound below and
			// never spliced into the text.
			try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + 
																			getTable() + 
																			getWhereInstruction())) {
				readSt.setBigDecimal(++n, ifNull(progID));
				try (ResultSet rs = readSt.executeQuery()) {
					// Only the first row is copied; any further rows with the same PROGTST are
					// ignored.
					if(rs.next()) {
						getted = true;
						setData(rs);
					}
				} 
			}
		} catch (Exception e) {
			// Objects.toString turns a null message into an empty string so the concat calls below
			// cannot throw NullPointerException.
			String errorMsg = Objects.toString(e.getMessage(), "");
			// By default Throwable.getLocalizedMessage returns getMessage, so unless the driver
			// overrides it the same text appears twice.
			if(e instanceof SQLException) 
				errorMsg = errorMsg.concat(Objects.toString(((SQLException)e).getLocalizedMessage(), ""));
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(errorMsg), e);
			// Because the try block can only throw SQLException or unchecked exceptions, Java's
			// precise rethrow lets this method declare just SQLException while catching Exception.
			throw e;
		}
		return getted;
	}
	
	/**
	 * Every String column is trimmed, so a NULL in any of them makes trim throw
	 * NullPointerException; BigDecimal columns are passed as read and may be null.
	 */
	public void setData(ResultSet rs) throws SQLException {
		// Column order follows the parameter list of the private setData, e.g. ESECAV lands in
		// fiscalYear and DATAVERS in paymentDate.
		this.setData(rs.getString("TPRIGA").trim(),
					rs.getString("CDFISFOR").trim(), 
					rs.getString("PROGMOD").trim(), 
					rs.getString("SPINFAGG").trim(), 
					rs.getString("SPINFF24").trim(),
					rs.getString("VALUTA").trim(), 
					rs.getBigDecimal("ESECAV"), 
					rs.getBigDecimal("FLAGVS"), 
					rs.getString("CODVS").trim(),
					rs.getBigDecimal("TIPOVS"), 
					rs.getString("COGNOVS").trim(), 
					rs.getString("NOMEVS").trim(), 
					rs.getString("SESSOVS").trim(), 
					rs.getBigDecimal("DTNSVS"),
					rs.getString("COMNSVS").trim(), 
					rs.getString("PROVNSVS").trim(), 
					rs.getString("COMUVS").trim(), 
					rs.getString("PROVVS").trim(), 
					rs.getBigDecimal("CAPVS"),
					rs.getString("INDIVS").trim(), 
					rs.getString("COMUCT").trim(), 
					rs.getString("PROVCT").trim(),
					rs.getBigDecimal("CAPCT"), 
					rs.getString("INDICT").trim(),
					rs.getString("TELCT").trim(), 
					rs.getString("COGNOPF").trim(), 
					rs.getString("NOMEPF").trim(), 
					rs.getBigDecimal("DTNAPF"),
					rs.getString("SESSOPF").trim(), 
					rs.getString("COMNSPF").trim(), 
					rs.getString("PRONSPF").trim(), 
					rs.getString("DENOM").trim(), 
					rs.getString("CODCOOB").trim(),
					rs.getString("CFCOOB").trim(), 
					rs.getString("IBAN").trim(), 
					rs.getString("EMAIL").trim(), 
					rs.getString("VALUTARPL").trim(), 
					rs.getBigDecimal("TOTDEB"),
					rs.getBigDecimal("DATAVERS"));
	}
	
	/**
	 * Runs one statement; the caller must set isNew correctly first, since an INSERT on an
	 * existing key or an UPDATE on a missing one is sent as is.
	 */
	@Override
	void saveIt() throws Exception
	{	
		int n = 0;
		if (this.isNew) {
			// Only PROGTST, TPRIGA and DATAVERS are written here; values set in other fields of a
			// new record reach the table only through a later save on the UPDATE branch.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction())) {
				ps.setBigDecimal(++n, ifNull(this.progressiveID));
				ps.setString(++n, ifNull(this.rowType));
				ps.setBigDecimal(++n, ifNull(this.paymentDate));
				ps.execute();
			} catch(Exception e) { 
				throw e;
			}
		}
		else {
			// Binds 40 parameters: the 39 SET columns in the order of getUpdateInstruction, then
			// the key for the WHERE clause.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction())) {
				// n starts at 0, so TPRIGA is parameter 1 and each following bind moves by one, in
				// step with the column list.
				ps.setString(++n, ifNull(this.rowType));
				ps.setString(++n, ifNull(this.taxpayerTaxCode));
				ps.setString(++n, ifNull(this.moduleProgressive));
				ps.setString(++n, ifNull(this.userSpace));
				ps.setString(++n, ifNull(this.userSpaceFor24));
				ps.setString(++n, ifNull(this.currency));
				ps.setBigDecimal(++n, ifNull(this.fiscalYear));
				ps.setBigDecimal(++n, ifNull(this.flagSignatory));
				ps.setString(++n, ifNull(this.taxCodeSignatory));					
				ps.setBigDecimal(++n, ifNull(this.typeSignatory));
				ps.setString(++n, ifNull(this.surnameSignatory));				
				ps.setString(++n, ifNull(this.nameSignatory));				
				ps.setString(++n, ifNull(this.genderSignatory));				
				ps.setBigDecimal(++n, ifNull(this.birthDateSignatory));				
				ps.setString(++n, ifNull(this.birthPlaceSignatory));					
				ps.setString(++n, ifNull(this.provinceOfBirthSignatory));					
				ps.setString(++n, ifNull(this.municipalityOfResidenceSignatory));				
				ps.setString(++n, ifNull(this.provinceOfResidenceSignatory));					
				ps.setBigDecimal(++n, ifNull(this.residenceCapSignatory));				
				ps.setString(++n, ifNull(this.residenceAdressSignatory));
				ps.setString(++n, ifNull(this.municipalityOfResidenceTaxPayer));					
				ps.setString(++n, ifNull(this.provinceOfResidenceTaxPayer));					
				ps.setBigDecimal(++n, ifNull(this.residenceCapTaxPayer));					
				ps.setString(++n, ifNull(this.residenceAdressTaxPayer));
				ps.setString(++n, ifNull(this.phoneTaxPayer));					
				ps.setString(++n, ifNull(this.surnameTaxPayerPhysicalPerson));					
				ps.setString(++n, ifNull(this.nameTaxPayerPhysicalPerson));					
				ps.setBigDecimal(++n, ifNull(this.birthDateTaxPayerPhysicalPerson));					
				ps.setString(++n, ifNull(this.genderTaxPayerPhysicalPerson));					
				ps.setString(++n, ifNull(this.birthPlaceTaxPayerPhysicalPerson));					
				ps.setString(++n, ifNull(this.provinceOfBirthTaxPayerPhysicalPerson));					
				ps.setString(++n, ifNull(this.denominationTaxPayerNotPhysicalPerson));				
				ps.setString(++n, ifNull(this.coobligatedIdentificationCode));
				ps.setString(++n, ifNull(this.coobligatedTaxCode));
				ps.setString(++n, ifNull(this.iban));
				ps.setString(++n, ifNull(this.emailAddress));
				ps.setString(++n, ifNull(this.currencySummary));
				ps.setBigDecimal(++n, ifNull(this.totalDebt));
				ps.setBigDecimal(++n, ifNull(this.paymentDate));
				// Bound last as parameter 40 because the WHERE clause comes after the SET list;
				// moving it would shift the key into DATAVERS.
				ps.setBigDecimal(++n, ifNull(this.progressiveID));
				ps.execute();
			} catch (Exception e) { 
				throw e;
			}
		}
	}
	
	/**
	 * Deletes every row whose PROGTST equals this record's key; the number of rows removed is
	 * ignored and isNew is left as it was.
	 */
	public void deleteRecord() throws SQLException {
		int n = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteInstruction())) {
			ps.setBigDecimal(++n, ifNull(this.progressiveID));
			ps.executeUpdate();
		} catch(SQLException e) {
			// Wraps the driver error with the key in the message and keeps the original as the
			// cause.
			throw new SQLException("Errore in cancellazione file F24M per progID: " + this.progressiveID, e);
		} 
	}

	/**
	 * The resolved name from SqlLibrary, not the TABLE constant, is what the SQL uses.
	 */
	@Override
	String getTable()
	{
		return getFileLibrary();
	}
	
	/**
	 * Shared by the SELECT, UPDATE and DELETE, so all three address rows by the same single key
	 * column; the leading space lets it be appended right after the table name.
	 */
	public String getWhereInstruction() {
		return " WHERE PROGTST = ?";
	}
	
	/**
	 * The three placeholders match the three binds in saveIt's INSERT branch: progressiveID,
	 * rowType, paymentDate.
	 */
	public String getInsertInstruction() {
		return "INSERT INTO ".concat(getTable())
				.concat("(PROGTST, TPRIGA, DATAVERS) VALUES(")
				.concat("?, ?, ?)");
	}
	
	/**
	 * The SET order here is the bind contract with saveIt: adding, removing or moving a column
	 * means changing the binds in the same position.
	 */
	public String getUpdateInstruction() {
		return "UPDATE ".concat(getTable()).concat(" SET ")
				.concat("TPRIGA = ?, CDFISFOR = ?, PROGMOD = ?, SPINFAGG = ?, SPINFF24 = ?, VALUTA = ?, ESECAV = ?, FLAGVS = ?, CODVS = ?, ")
				.concat("TIPOVS = ?, COGNOVS = ?, NOMEVS = ?, SESSOVS = ?, DTNSVS = ?, COMNSVS = ?, PROVNSVS = ?, ")
				.concat("COMUVS = ?, PROVVS = ?, CAPVS = ?, INDIVS = ?, COMUCT = ?, PROVCT = ?, CAPCT = ?, INDICT = ?, TELCT = ?, ")
				.concat("COGNOPF = ?, NOMEPF = ?, DTNAPF = ?, SESSOPF = ?, COMNSPF = ?, PRONSPF = ?, DENOM = ?, CODCOOB = ?, CFCOOB = ?, ")
				.concat("IBAN = ?, EMAIL = ?, VALUTARPL = ?, TOTDEB = ?, DATAVERS = ?")
				.concat(getWhereInstruction());
	}
	
	/**
	 * Reuses the shared WHERE text, so the key is bound as the only parameter.
	 */
	public String getDeleteInstruction() { 
		return "DELETE FROM ".concat(getTable()).concat(getWhereInstruction());
	}
}
