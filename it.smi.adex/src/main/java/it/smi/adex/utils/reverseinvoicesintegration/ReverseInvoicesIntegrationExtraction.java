/*
 * Builds the database rows for one reverse-charge invoice read from VAT movements and fills the
 * FTPA* tables, recording progress and errors in FTPAX55F. extract runs the whole process. It
 * checks CGIGA00F for an earlier extraction, inserts the link row, loads preferences and reserves
 * a new progressive id with its FTPAI55F header row. It then fills one
 * ReverseInvoicesIntegrationXmlTags object from company, movement, supplier and document-type
 * queries, and writes header, invoice, linked-invoice, VAT-summary and line rows. Later steps read
 * values that earlier ones put on that object, so the order matters. Read-time anomalies are
 * queued on a shared Statement batch, while hard failures write an immediate anomaly and throw.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import it.smi.adex.Messages;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationErrorMsgEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.adex.wrapper.PersonalizedProgramReverseInvoicesIntegrationWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.impl.Factory;

/**
 * Classe che produce le strutture dati necessarie alla produzione del tracciato
 */
public class ReverseInvoicesIntegrationExtraction {

    /**
     * Used only to log a failed lookup of mixed reverse-charge VAT codes, which then continues
     * with an empty list.
     */
    private final Logger log = Logger.getLogger(ReverseInvoicesIntegrationExtraction.class);

    /**
     * Table names are passed to SqlLibrary.getFileLibraryName to build library-qualified SQL; the
     * other constants are literal values written to columns or compared with data. FPR122 and
     * FPR12 hold the same text: one is set on the tags object, the other is written to the
     * FORMTRAS header column.
     */
    private final String FTPAX55F = "FTPAX55F";
    private final String CGIGA00F = "CGIGA00F";
    private final String FTPAL55F = "FTPAL55F";
    private final String FTPAQ55F = "FTPAQ55F";
    private final String FTPAG55F = "FTPAG55F";
    /**
     * Written as VENDACQU of the FTPAF55F invoice row and passed as the last argument of
     * insertOrUpdateCGFIS00F at the end of extract.
     */
    private final String INTEGRAZIONE = "I";
    private final String FTPAF55F = "FTPAF55F";
    private final String FPR122 = "FPR12";
    /**
     * Placeholder document type set when no valid type can be determined; each assignment of it in
     * this class is paired with a MSG_DOCUMENTTYPE anomaly.
     */
    private final String TDXX = "TDXX";
    private final String CGIGC00F = "CGIGC00F";
    private final String CGMOV01F = "CGMOV01F";
    private final String CGLEG00F = "CGLEG00F";
    private final String FTPAN55F = "FTPAN55F";
    private final String CGMOV00F = "CGMOV00F";
    private final String CGMPI00F = "CGMPI00F";
    private final String FTPAI55F = "FTPAI55F";
    private final String SMTAB00F = "SMTAB00F";
    private final String FTPAE55F = "FTPAE55F";
    private final String CGINF00F = "CGINF00F";
    private final String CGANA01F = "CGANA01F";
    private final String CGPCO00F = "CGPCO00F";
    private final String CGANA00F = "CGANA00F";
    private final String ABFIS00F = "ABFIS00F";
    private final String CGDTB00F = "CGDTB00F";
    /**
     * Compared with the supplier country to force TD16, compared with the supplier seat nation to
     * blank province and CAP, and used as the default customer country.
     */
    private final String IT = "IT";
    private final String SM = "SM";
    private final String ABAZI00F = "ABAZI00F";
    private final String FPR12 = "FPR12";
    private final String FTPSET55F = "FTPSET55F";
    /**
     * existsCGLEG - contiene la riga di CGLEG dp avere effettuato una query con il
     * match sui 3 fields giusti
     */
    private final String existsCGLEG;
    /**
     * typeMoviments - utilizzato per determinare l'estensione dei file:
     * ACCOUNTINGMOVIMENTS movimenti contabili (CM), altrimenti movimenti di prima
     * nota (PI)
     */
    private final ReverseInvoicesIntegrationView.TypeMoviments typeMoviments;

    /**
     * Suffix appended to column base names so the same code reads either movement table: NRRG plus
     * CM gives NRRGCM, NRRG plus PI gives NRRGPI. Each constructor derives it from typeMoviments.
     */
    private final String extension;
    /**
     * Next PROGRIGA for anomalies queued by setAnomaly. extract resets it to 1, and each queued
     * anomaly takes the current value and then increments it, so one run numbers them 1, 2, 3 and
     * so on.
     */
    private BigDecimal rowId;

    // Chiave per recuperare tutte le informazioni associate all'estrapolazione di
    // fattura passiva
    private String vatRegister;
    /**
     * Bound either as NDOC text or as a numeric NRDO depending on the version check, so on the
     * older branch it has to parse as a number.
     */
    private String invoiceNumber;
    private BigDecimal progressiveId;
    private String documentType;
    private String accountingAccount;
    private String replaceAccount;
    private BigDecimal invoiceDate;
    private String numeratorInvoice;
    private String accountingCausal;
    private String operationYear;
    private BigDecimal operationNumber;
    /**
     * Copied unchanged into the CGIGA00F link row as PROGFPE and PROFATFPE.
     */
    private BigDecimal fpeProgressiveID;
    private BigDecimal fpeInvoiceID;
    /**
     * Set only by the elements constructor; when non-null and non-zero it replaces the movement
     * document date as DATAFATT in FTPAF55F.
     */
    private BigDecimal fpeReceivingDate;
    /**
     * Set only by the elements constructor; a non-empty linkedInvoiceNumber makes
     * insertLinkedInvoices use this pair instead of values read from movements or annotations.
     */
    private BigDecimal linkedInvoiceDate;
    private String linkedInvoiceNumber;
    /**
     * Name of the result-set column that holds the linked document number, chosen by a version
     * check in getVATMovement and getNotVatMovement just before it is read.
     */
    private String NRDOC;

    /**
     * Reads the key of one selected invoice from a record by column name and trims the text
     * fields. documentType, fpeReceivingDate and the linked-invoice pair stay null, so later steps
     * fall back to values derived from the movements. The caller's movement type selects the CM or
     * PI columns.
     */
    public ReverseInvoicesIntegrationExtraction(String existsCGLEG, SimpleRecord elem,
            final ReverseInvoicesIntegrationView.TypeMoviments typeMoviments) {
        this.existsCGLEG = existsCGLEG;
        this.typeMoviments = typeMoviments;
        extension = typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS) ? "CM" : "PI";
        this.progressiveId = elem.getBigDecimal("PROGID");
        this.vatRegister = elem.getString("TPGI").trim();
        this.accountingAccount = elem.getString("CONT").trim();
        this.replaceAccount = elem.getString("CONS").trim();
        // The document date is kept as the BigDecimal produced by UIUtils, the same form bound to
        // DTDO in every link-table query below.
        this.invoiceDate = UIUtils.fromNotNullDateToBigDecimal((Date) elem.get("DTDOC"));
        this.invoiceNumber = elem.get(ReverseInvoicesIntegrationView.NRDOC).toString();
        this.fpeProgressiveID = elem.getBigDecimal("PROGFPE");
        this.fpeInvoiceID = elem.getBigDecimal("PROFATFPE");
        this.accountingCausal = elem.getString("CAUS").trim();
        this.numeratorInvoice = elem.getString("NUMEFATT").trim();
        this.operationYear = elem.getString("AAPR").trim();
        this.operationNumber = elem.getBigDecimal("NONP");
    }

    /**
     * Builds the key from an elements object and fixes the movement type to accounting movements,
     * so the extension is CM. Unlike the record constructor, it also carries a document type, a
     * receiving date and a linked invoice, and each of these overrides the value the extraction
     * would otherwise derive.
     */
    public ReverseInvoicesIntegrationExtraction(String existsCGLEG, ReverseInvoicesIntegrationExtractionElements elem) {
        this.existsCGLEG = existsCGLEG;
        this.typeMoviments = ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS;
        extension = typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS) ? "CM" : "PI";
        this.progressiveId = elem.getProgressiveId();
        this.vatRegister = elem.getVatRegister();
        this.accountingAccount = elem.getAccountingAccount();
        this.replaceAccount = elem.getReplaceAccount();
        this.invoiceDate = elem.getInvoiceDate();
        this.invoiceNumber = elem.getInvoiceNumber();
        this.fpeProgressiveID = elem.getFpeProgressiveId();
        this.fpeInvoiceID = elem.getFpeInvoiceId();
        this.accountingCausal = elem.getAccountingCausal();
        this.numeratorInvoice = elem.getNumeratorInvoice();
        this.operationYear = elem.getOperationYear();
        this.operationNumber = elem.getOperationNumber();
        this.documentType = elem.getDocumentType();
        this.fpeReceivingDate = elem.getFpeReceivingDate();
        this.linkedInvoiceDate = elem.getLinkedInvoiceDate();
        this.linkedInvoiceNumber = elem.getLinkedInvoiceNumber();
    }

    // Esegue l'estrazione della fattura
    public void extract() throws Exception {
        // Text fields start empty and numeric ones at zero, so the isEmpty and compareTo checks
        // used later see a defined value when a lookup query finds no row.
        ReverseInvoicesIntegrationXmlTags tagsObject = new ReverseInvoicesIntegrationXmlTags("", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", BigDecimal.ZERO, "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", BigDecimal.ZERO,
                "", BigDecimal.ZERO, "", BigDecimal.ZERO, null, "", "", BigDecimal.ZERO, "", BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO);

        String numefatt = this.numeratorInvoice;

        // With no numerator, the placeholder Messages.nonattribuito becomes the document number,
        // and that same placeholder keeps the STOR update below from running.
        tagsObject.setDatiDocumentoNumero(StringUtils.isEmpty(numefatt) ? Messages.nonattribuito : numefatt);
        // Reset on every run so that queued anomalies start at PROGRIGA 1; row 0 is reserved for
        // the start marker written by setAnomalyStart.
        this.rowId = BigDecimal.ONE;

        int[] resultQueryDb = null;

        BigDecimal progid = this.progressiveId;

        // Every step below that calls setAnomaly shares this Statement. Nothing queued on it
        // reaches the database unless all steps finish and executeBatch runs at the end of this
        // block; an exception closes it with the queue unexecuted.
        try (Statement stBatch = StatementFactory.newStatement()) {
            // updateStorFields receives the incoming progressive id and runs before the duplicate
            // check, and only when a real numerator is present.
            if (!StringUtils.isEmpty(numefatt) && !numefatt.equals(Messages.nonattribuito))
                ReverseInvoicesIntegrationUtils.updateStorFields(progid, "S");
            // If the link table already holds a row with this key and an empty STOR, the run stops
            // here. No row is inserted, and the CGFIS00F update at the end is skipped as well.
            if (checkIfExtractedInvoice())
                return;

            // The link row is inserted before the progressive id is reserved, because
            // getAndSetMaxProgr stamps the new id onto the matching link row through
            // updateLinkFileWithGalileo.
            insertLinkFileWithGalileo();

            tagsObject.setTrasmittenteFormatoTrasmissione(FPR122);
            // Preferences must be loaded before getAndSetMaxProgr, which compares the PROGIPART
            // start value with the table maximum. They are also needed before
            // getSupplierExtensionData, which queries CGINF00F with the codes and row numbers
            // stored here.
            getPreferencesData(tagsObject);

            // Reperisco il progressivo della trasmissione
            progid = getAndSetMaxProgr(tagsObject, stBatch);

            // From here the steps form a dependency chain. getInvoiceData sets the account that
            // getSupplierExtensionData looks up. The supplier country and the goods list drive
            // getDocumentType, and the document type decides which natures insertVATSummary and
            // insertLinesDetail keep. The P1 program runs first with the new id.
            peronalizedProgramPreExtraction(progid);
            getCompanyData(tagsObject);
            getInvoiceData(tagsObject, stBatch);
            getSupplierExtensionData(tagsObject);
            getDocumentType(tagsObject, stBatch);
            updateHeaderFile(tagsObject);
            insertInvoiceFile(tagsObject);
            insertLinkedInvoices(tagsObject);
            insertVATSummary(tagsObject);
            insertLinesDetail(tagsObject);

            // Eseguo i batch
            resultQueryDb = stBatch.executeBatch();
        }

        // Verifico se tutte le query dei batch sono andate a buon fine, se sì
        // elimino l'anomalia
        if (resultQueryDb != null) {
            // executeBatch returns one count per queued statement, and negative values such as
            // Statement.EXECUTE_FAILED or SUCCESS_NO_INFO fail this check. With no anomalies
            // queued the array is empty and allMatch yields true, so the start marker is still
            // removed.
            boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> {
                return x >= 0;
            });

            if (allMatch) {
                // Deleting PROGRIGA 0 removes the start marker written by setAnomalyStart;
                // anomalies on row 1 and above stay for the user to see.
                removeAnomaly(tagsObject, BigDecimal.ZERO);
                ReverseInvoicesIntegrationUtils.updateRowProgAnomalies(tagsObject.getProgressivo());
            }
        }

        // At this point progid holds the value returned by getAndSetMaxProgr; the P2
        // post-extraction program is skipped only when that value is zero.
        if (progid.compareTo(BigDecimal.ZERO) != 0)
            personalizedProgramPostExtraction(progid);

        // Runs after the batch whether or not all counts were non-negative, but never after the
        // early return for an already extracted invoice or after an exception.
        ReverseInvoicesIntegrationUtils.insertOrUpdateCGFIS00F(this.vatRegister, this.accountingAccount,
                this.replaceAccount, this.invoiceDate, this.invoiceNumber, this.accountingCausal,
                INTEGRAZIONE);
    }

    /**
     * Passes the reserved progressive id to the customisation wrapper under code P1, before any
     * invoice data is read; personalizedProgramPostExtraction does the same with P2 after the
     * batch.
     */
    private void peronalizedProgramPreExtraction(final BigDecimal progid) {
        PersonalizedProgramReverseInvoicesIntegrationWrapper pgmPreExtraction = new PersonalizedProgramReverseInvoicesIntegrationWrapper();
        pgmPreExtraction.invoke("P1", progid);
    }

    private void personalizedProgramPostExtraction(BigDecimal progid) {
        PersonalizedProgramReverseInvoicesIntegrationWrapper pgmPostExtraction = new PersonalizedProgramReverseInvoicesIntegrationWrapper();
        pgmPostExtraction.invoke("P2", progid);
    }

    /**
     * Metodo che elimina le anomalie
     * 
     * @param oggettoTag
     * @param riga
     * @throws Exception
     */
    private void removeAnomaly(final ReverseInvoicesIntegrationXmlTags oggettoTag, final BigDecimal riga)
            throws Exception {
        // riga is concatenated into the SQL while PROGID is bound. extract passes zero, so only
        // the start marker of this progressive id is deleted. A failure is rethrown as a plain
        // Exception that names the table and the id.
        String removeAnomaly = "DELETE FROM "
                + SqlLibrary.getInstance().getFileLibraryName(FTPAX55F)
                + " WHERE PROGID = ? AND PROGRIGA = " + riga;
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(removeAnomaly);) {
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception("Errore in cancellazione file: " + FTPAX55F + ", per progressivo: "
                    + oggettoTag.getProgressivo() + ", " + e);
        }
    }

    /**
     * Metodo che aggiunge l'anomalia
     * 
     * @param oggettoTag
     * @param anomalia
     * @param stBatch
     * @throws Exception
     */
    public void setAnomaly(final ReverseInvoicesIntegrationXmlTags oggettoTag, final String anomalia,
            Statement stBatch) throws Exception {
        // Statement.addBatch takes complete SQL text, so the values are concatenated. Single
        // quotes in the message are doubled to keep the literal intact, so l'IVA becomes l''IVA.
        // The row is only queued here and is executed by the executeBatch at the end of extract.
        String insertAnomalies = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAX55F)
                + " (PROGID, PROGRIGA, TESTO)"
                + " VALUES (" + oggettoTag.getProgressivo() + "," + this.rowId + ", '"
                + anomalia.replace("'", "''") + "')";
        stBatch.addBatch(insertAnomalies);
        // Incrementing after queuing gives each batched anomaly of the run its own PROGRIGA.
        this.rowId = this.rowId.add(BigDecimal.ONE);
    }

    /**
     * Metodo che aggiunge l'anomalia di inizio estrazione (riga 0)
     * 
     * @param oggettoTag
     * @param anomalia
     * @throws Exception
     */
    public void setAnomalyStart(final ReverseInvoicesIntegrationXmlTags oggettoTag, final String anomalia)
            throws Exception {
        // Writes PROGRIGA 0 immediately rather than through the batch, so the marker remains if
        // the run later throws. extract deletes it only after a batch whose counts are all
        // non-negative.
        String insertAnomalies = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAX55F)
                + " (PROGID, PROGRIGA, TESTO)"
                + " VALUES (" + oggettoTag.getProgressivo() + "," + BigDecimal.ZERO + ", '"
                + anomalia.replace("'", "''") + "')";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertAnomalies);) {
            // Eseguo
            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception("Errore in inserimento anomalia di estrazione: " + FTPAX55F + ", " + e);
        }
    }

    /**
     * Metodo che inserisce il collegamento dati scaricati in Galileo
     * 
     * @throws Exception
     */
    private void insertLinkFileWithGalileo() throws Exception {
        // Inserts the link row keyed by register, account, replacement account, date, document
        // number pair and causal, plus the two FPE ids. PROGFTE and PROFATFTE are stamped
        // afterwards by updateLinkFileWithGalileo.
        String insertLinkFile = "INSERT INTO " +
                SqlLibrary.getInstance().getFileLibraryName(CGIGA00F)
                + " (TPGI, CONT, CONS, DTDO, NRDO, NDOC, CAUS, PROGFPE, PROFATFPE)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertLinkFile)) {
            BigDecimal dateToBigDecimal;

            ps.setString(++i, this.vatRegister);
            ps.setString(++i, this.accountingAccount);
            ps.setString(++i, this.replaceAccount);
            dateToBigDecimal = this.invoiceDate;
            ps.setBigDecimal(++i, dateToBigDecimal);

            // Version strings are compared lexicographically through toString. From V901504 on,
            // NRDO gets zero and NDOC the number as text. Before that, NRDO gets the number parsed
            // as a BigDecimal and NDOC is empty, so a non-numeric invoiceNumber throws
            // NumberFormatException. checkIfExtractedInvoice and updateLinkFileWithGalileo bind
            // the pair the same way so their WHERE clauses match this row.
            if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                    .compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
                ps.setBigDecimal(++i, BigDecimal.ZERO);
                ps.setString(++i, this.invoiceNumber);
            } else {
                ps.setBigDecimal(++i, new BigDecimal(this.invoiceNumber));
                ps.setString(++i, "");
            }
            ps.setString(++i, this.accountingCausal);
            ps.setBigDecimal(++i, this.fpeProgressiveID);
            ps.setBigDecimal(++i, this.fpeInvoiceID);

            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception("Errore in inserimento file di collegamento con Galileo: " + CGIGA00F + ", " + e);
        }
    }

    /**
     * Metodo che inserisce il dettaglio linee
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void insertLinesDetail(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Inserts one FTPAL55F row per goods/services entry, each with its own PreparedStatement,
        // and PROGFATT fixed at 1 to point at the single invoice row. LINEA comes from the
        // consecutive numbers assigned in getVATMovement. An empty list inserts nothing.
        String insertLineDetail = "";

        int i = 0;
        for (ReverseInvoicesIntegrationGoodsServicesData lineDetail : oggettoTag.getListaDatiBeniServizi()) {
            insertLineDetail = "INSERT INTO "
                    + SqlLibrary.getInstance().getFileLibraryName(FTPAL55F)
                    + " (PROGID, PROGFATT, LINEA, CDDTFM, DESCARTI, PREZZOUNI, PREZZOTOT, ALIQUOIVA, NATURARIG)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            i = 0;
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertLineDetail)) {
                ps.setBigDecimal(++i, oggettoTag.getProgressivo());
                ps.setBigDecimal(++i, BigDecimal.ONE);
                ps.setBigDecimal(++i, lineDetail.getDettaglioLineeNumeroLinea());
                ps.setString(++i, setCodiceDitta());
                // The nature is cleared when the rate is non-zero, unless the document is TD16 and
                // today is on or after the fixed cutoff date in the code. Example: rate 22 on a
                // TD18 document clears it, rate 0 always keeps it, and rate 22 on TD16 keeps it
                // only from the cutoff on.
                if (lineDetail.getDettaglioLineeAliquotaIVA().compareTo(BigDecimal.ZERO) != 0 && ((oggettoTag
                        .getDatiDocumentoTipoDocumento().equals(DocumentTypeReverseChargeEnum.TD16.getValue())
                        && LocalDate.now().compareTo(LocalDate.of(2022, 10, 1)) < 0)
                        || !oggettoTag.getDatiDocumentoTipoDocumento()
                                .equals(DocumentTypeReverseChargeEnum.TD16.getValue())))
                    lineDetail.setDettaglioLineeNatura("");
                ps.setString(++i, lineDetail.getDettaglioLineeDescrizione());
                ps.setBigDecimal(++i, lineDetail.getDettaglioLineePrezzoUnitario());
                ps.setBigDecimal(++i, lineDetail.getDettaglioLineePrezzoTotale());
                ps.setBigDecimal(++i, lineDetail.getDettaglioLineeAliquotaIVA());
                ps.setString(++i, lineDetail.getDettaglioLineeNatura());

                ps.executeUpdate();
            } catch (Exception e) {
                // The anomaly is written at once on PROGRIGA 1 before rethrowing, since the
                // exception leaving extract discards the queued batch.
                setAnomalyExtraction(oggettoTag, "inserimento dettaglio linee");
                throw new Exception("Errore in inserimento file: " + FTPAL55F + ", " + e);
            }
        }
    }

    /**
     * Metodo che inserisce i riepiloghi IVA
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void insertVATSummary(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Writes one FTPAQ55F summary row per line rather than one per rate. PROGRIGA reuses the
        // line number, and taxable amount, tax and normative reference come from the summary
        // fields that getVATMovement copied for each line.
        String insertVATSummary = "";
        int i = 0;

        for (ReverseInvoicesIntegrationGoodsServicesData lineVATSummary : oggettoTag.getListaDatiBeniServizi()) {
            insertVATSummary = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAQ55F)
                    + " (PROGID, PROGFATT, PROGRIGA, IVATOT, NATURATOT, IMPOIMPO, IMPOSTA, RIFENORM)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
            i = 0;
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertVATSummary)) {
                ps.setBigDecimal(++i, oggettoTag.getProgressivo());
                ps.setBigDecimal(++i, BigDecimal.ONE);
                ps.setBigDecimal(++i, lineVATSummary.getDettaglioLineeNumeroLinea());

                // Applies the same nature-clearing rule as insertLinesDetail, but to the summary
                // rate and nature; in extract this method runs before insertLinesDetail.
                if (lineVATSummary.getDatiRiepilogoAliquotaIVA().compareTo(BigDecimal.ZERO) != 0 && ((oggettoTag
                        .getDatiDocumentoTipoDocumento().equals(DocumentTypeReverseChargeEnum.TD16.getValue())
                        && LocalDate.now().compareTo(LocalDate.of(2022, 10, 1)) < 0)
                        || !oggettoTag.getDatiDocumentoTipoDocumento()
                                .equals(DocumentTypeReverseChargeEnum.TD16.getValue())))
                    lineVATSummary.setDatiRiepilogoNatura("");
                ps.setBigDecimal(++i, lineVATSummary.getDatiRiepilogoAliquotaIVA());
                ps.setString(++i, lineVATSummary.getDatiRiepilogoNatura());
                ps.setBigDecimal(++i, lineVATSummary.getDatiRiepilogoImponibileImporto());
                ps.setBigDecimal(++i, lineVATSummary.getDatiRiepilogoImposta());
                ps.setString(++i, lineVATSummary.getDatiRiepilogoRiferimentoNormativo());

                ps.executeUpdate();
            } catch (Exception e) {
                setAnomalyExtraction(oggettoTag, "inserimento informazioni riepilogo IVA");
                throw new Exception("Errore in inserimento file: " + FTPAQ55F + ", " + e);
            }
        }
    }

    /**
     * Metodo che inserisce le fatture collegate
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void insertLinkedInvoices(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Writes exactly one FTPAG55F row with LINEA 0 and PROGLINEA 1 on every run, whether or
        // not a linked document was actually found.
        String insertLinkInvoice = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAG55F)
                + " (PROGID, PROGFATT, LINEA, PROGLINEA,  IDDOCOLL, DATACOLL)"
                + " VALUES (?, ?, ?, ?, ?, ?) ";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertLinkInvoice)) {
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());
            ps.setBigDecimal(++i, BigDecimal.ONE);
            ps.setBigDecimal(++i, BigDecimal.ZERO);
            ps.setBigDecimal(++i, BigDecimal.ONE);

            // An explicit linked invoice from the elements constructor wins. Otherwise the id and
            // date are the ones taken from movement row 1, possibly overwritten by a CGLEG00F
            // match or by the row-1 annotations.
            if (StringUtils.isEmpty(this.linkedInvoiceNumber)) {
                ps.setString(++i, oggettoTag.getDatiFattureCollegateIdDocumento());
                ps.setBigDecimal(++i, oggettoTag.getDatiFattureCollegateData());
            } else {
                ps.setString(++i, this.linkedInvoiceNumber);
                ps.setBigDecimal(++i, this.linkedInvoiceDate);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "inserimento informazioni fattura collegata");
            throw new Exception("Errore in inserimento file: " + FTPAG55F + ", " + e);
        }
    }

    /**
     * Metodo che inserisce le informazioni della fattura nel file FTPAF55F
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void insertInvoiceFile(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Writes the single FTPAF55F invoice row with PROGFATT 1, the same value that the header,
        // line, summary and linked-invoice rows use to refer to it.
        String insertInvoice = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAF55F)
                + " (PROGID, PROGFATT, CDDTFM, TIPODOCU, DIVISA, DATAFATT, NUMEFATT, IMPOTOT, CDCFFM, VENDACQU, DTFTFM, NRFTFM, GIVAFM)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertInvoice)) {
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());
            ps.setBigDecimal(++i, BigDecimal.ONE);
            ps.setString(++i, setCodiceDitta());
            ps.setString(++i, oggettoTag.getDatiDocumentoTipoDocumento());
            ps.setString(++i, oggettoTag.getDatiDocumentoDivisa());
            // A non-null, non-zero receiving date, which only the elements constructor provides,
            // is written as DATAFATT in place of the document date from movement row 1.
            if (this.fpeReceivingDate != null && this.fpeReceivingDate.compareTo(BigDecimal.ZERO) != 0)
                ps.setBigDecimal(++i, this.fpeReceivingDate);
            else
                ps.setBigDecimal(++i, oggettoTag.getDatiDocumentoData()); // data fattura
            ps.setString(++i, oggettoTag.getDatiDocumentoNumero()); // numero fattura
            ps.setBigDecimal(++i, oggettoTag.getDatiDocumentoImportoTotaleDocumento());
            ps.setString(++i, oggettoTag.getConto());
            ps.setString(++i, INTEGRAZIONE);
            // DTFTFM and NRFTFM receive fixed constant values, not data from the invoice.
            ps.setBigDecimal(++i, new BigDecimal(99999999));
            ps.setBigDecimal(++i, new BigDecimal(9999999));
            ps.setString(++i, this.vatRegister);

            ps.executeUpdate();
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "inserimento informazioni fattura");
            throw new Exception("Errore in inserimento file: " + FTPAF55F + ", " + e);
        }
    }

    /**
     * Metodo che aggiorna i campi presenti nella testata in FTPAI55F con le
     * informazioni raccolte
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void updateHeaderFile(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Completes the FTPAI55F header row that getAndSetMaxProgr inserted with only PROGID and
        // STATOTRAS. PAOPRIV is fixed in the SQL and FORMTRAS takes the FPR12 constant. The binds
        // must follow the SET list column by column: 48 placeholders, then PROGID for the WHERE
        // clause.
        String updateHeader = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F)
                + " SET CDDITTA =?, PAOPRIV ='R',"
                + " IDPAETRA = ?, IDCODTRA = ?, PROGRESS = ?, FORMTRAS = ?, CODIDEST = ?, MAILPEC = ?,"
                + " IDPAECED = ?, IDCODCED = ?, CODFICED = ?, DENOMCED = ?, NOMECED = ?, COGNOCED = ?, REGIFISC = ?,"
                + " INDICED = ?, CAPCED = ?, COMUCED = ?, PROVCED = ?, NAZICED = ?,"
                + " INDISTAB = ?, CIVISTAB = ?, CAPSTAB = ?, COMUSTAB = ?, PROVSTAB = ?, NAZISTAB = ?,"
                + " UFFIREA = ?, NUMEREA = ?, CAPISOCI = ?, SOCIOUNI = ?, STATLIQU = ?,"
                + " TELECONT = ?, FAXCONT = ?,"
                + " IDPAERAP = ?, IDCODRAP = ?, DENOMRAP = ?, NOMERAP = ?, COGNORAP = ?,"
                + " IDPAECES = ?, IDCODCES = ?, CODFICES = ?, DENOMCES = ?, NOMECES = ?, COGNOCES = ?,"
                + " INDICES = ?, CAPCES = ?, COMUCES = ?, PROVCES = ?, NAZICES = ?"
                + " WHERE PROGID = ? ";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateHeader)) {
            ps.setString(++i, setCodiceDitta());
            ps.setString(++i, oggettoTag.getTrasmittenteIdPaese());
            ps.setString(++i, oggettoTag.getTrasmittenteIdCodice());
            ps.setString(++i, oggettoTag.getTrasmittenteProgressivoInvio());
            ps.setString(++i, FPR12);
            ps.setString(++i, oggettoTag.getTrasmittenteCodiceDestinatario());
            ps.setString(++i, oggettoTag.getTrasmittentePECDestinatario());
            ps.setString(++i, oggettoTag.getCedenteIdPaese());
            ps.setString(++i, oggettoTag.getCedenteIdCodice());
            ps.setString(++i, oggettoTag.getCedenteCodiceFiscale());
            ps.setString(++i, oggettoTag.getCedenteDenominazione());
            ps.setString(++i, oggettoTag.getCedenteNome());
            ps.setString(++i, oggettoTag.getCedenteCognome());
            ps.setString(++i, oggettoTag.getCedenteRegimeFiscale());
            ps.setString(++i, oggettoTag.getCedenteSedeIndirizzo());
            ps.setString(++i, oggettoTag.getCedenteSedeCAP());
            ps.setString(++i, oggettoTag.getCedenteSedeComune());
            ps.setString(++i, oggettoTag.getCedenteSedeProvincia());
            ps.setString(++i, oggettoTag.getCedenteSedeNazione());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneIndirizzo());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneNumeroCivico());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneCAP());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneComune());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneProvincia());
            ps.setString(++i, oggettoTag.getCedenteStabileOrganizzazioneNazione());
            ps.setString(++i, oggettoTag.getCedenteREAUfficio());
            ps.setString(++i, oggettoTag.getCedenteREANumeroREA());
            ps.setBigDecimal(++i, oggettoTag.getCedenteREACapitaleSociale());
            ps.setString(++i, oggettoTag.getCedenteREASocioUnico());
            ps.setString(++i, oggettoTag.getCedenteREAStatoLiquidazione());
            ps.setString(++i, oggettoTag.getCedenteTelefono());
            ps.setString(++i, oggettoTag.getCedenteFax());
            ps.setString(++i, oggettoTag.getRappresentanteFiscaleIdPaese());
            ps.setString(++i, oggettoTag.getRappresentanteFiscaleIdCodice());
            ps.setString(++i, oggettoTag.getRappresentanteFiscaleDenominazione());
            ps.setString(++i, oggettoTag.getRappresentanteFiscaleNome());
            ps.setString(++i, oggettoTag.getRappresentanteFiscaleCognome());
            ps.setString(++i, oggettoTag.getCessionarioIdPaese());
            ps.setString(++i, oggettoTag.getCessionarioIdCodice());
            ps.setString(++i, oggettoTag.getCessionarioCodiceFiscale());
            ps.setString(++i, oggettoTag.getCessionarioDenominazione());
            ps.setString(++i, oggettoTag.getCessionarioNome());
            ps.setString(++i, oggettoTag.getCessionarioCognome());
            ps.setString(++i, oggettoTag.getCessionarioSedeIndirizzo());
            ps.setString(++i, oggettoTag.getCessionarioSedeCAP());
            ps.setString(++i, oggettoTag.getCessionarioSedeComune());
            ps.setString(++i, oggettoTag.getCessionarioSedeProvincia());
            ps.setString(++i, oggettoTag.getCessionarioSedeNazione());
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());

            ps.executeUpdate();
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "inserimento informazioni testata documento");
            throw new Exception("Errore in aggiornamento file: " + FTPAI55F + ", " + e);
        }
    }

    /**
     * Returns the company code written as CDDITTA and CDDTFM: the current company from
     * YardEnvironment when SettingsUtils.isCantieriActive(false) is true, otherwise the fixed code
     * 01. It is evaluated on every call, including once per line in insertLinesDetail.
     */
    private String setCodiceDitta() throws SQLException {

        String codDitta = "";
        if (SettingsUtils.isCantieriActive(false)) {
            codDitta = YardEnvironment.getAzienda();
        } else {
            codDitta = "01";
        }
        return codDitta;
    }

    /**
     * Metodo che richiama le query di recupero info fattura
     * 
     * @param tagsObject
     * @param stBatch
     * @throws Exception
     */
    private void getInvoiceData(ReverseInvoicesIntegrationXmlTags tagsObject, Statement stBatch) throws Exception {
        // Order matters here. getVATMovement sets the account and linked-document data from
        // movement row 1, and getNotVatMovement may then overwrite them from a CGLEG00F match or
        // from the row-1 annotations.
        this.getVATMovement(tagsObject, this.rowId, stBatch);
        this.getNotVatMovement(tagsObject);
    }

    /**
     * Metodo che reperisce informazioni sul tipo documento
     * 
     * @param oggettoTag
     * @param stBatch
     * @throws Exception
     */
    private void getDocumentType(final ReverseInvoicesIntegrationXmlTags oggettoTag, Statement stBatch)
            throws Exception {
        // The document type is decided in this order. An explicit type from the elements
        // constructor wins. Otherwise an Italian supplier gets TD16, and an invoice with no kept
        // lines gets TDXX with an anomaly. In all other cases the single TIPODOCU configured in
        // CGIGC00F for the lines' VAT codes is used, subject to the country and version checks
        // below.
        if (!StringUtils.isEmpty(documentType))
            oggettoTag.setDatiDocumentoTipoDocumento(this.documentType);
        else {
            if (oggettoTag.getCedenteIdPaese().equals(IT))
                oggettoTag.setDatiDocumentoTipoDocumento(DocumentTypeReverseChargeEnum.TD16.getValue());
            else if (oggettoTag.getListaDatiBeniServizi().isEmpty()) {
                oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
                setAnomaly(oggettoTag, ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(),
                        stBatch);
            } else {
                boolean isoCee = getISOCee(oggettoTag.getCedenteIdPaese());

                // The VAT codes are quoted and joined into the IN list, so codes A1 and B2 give
                // IN('A1', 'B2'). GROUP BY returns one row per distinct non-empty TIPODOCU, so
                // more than one row means the lines map to different types.
                String selectDocumentType = "SELECT TIPODOCU" +
                        " FROM " + SqlLibrary.getInstance().getFileLibraryName(CGIGC00F) +
                        " WHERE CDGACI IN(" + oggettoTag.getListaDatiBeniServizi().stream().distinct()
                                .map(x -> {
                                    return "'" + x.getCodiceIVA() + "'";
                                }).collect(Collectors.joining(", "))
                        +
                        ") AND TIPODOCU <> '' GROUP BY TIPODOCU";
                try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDocumentType);
                        ResultSet rs = ps.executeQuery();) {
                    // last followed by getRow yields the row count, which requires a result set
                    // that can move backwards; beforeFirst then rewinds so next reads the single
                    // row.
                    rs.last();

                    if (rs.getRow() == 1) {
                        rs.beforeFirst();
                        if (rs.next()) {
                            final String documentType = rs.getString("TIPODOCU").trim();
                            // On exactly V50, TD16 is rejected whatever the country. On other
                            // versions, TD16 is rejected for countries flagged by getISOCee, and
                            // both TD16 and TD18 for unflagged ones. Example: an unflagged
                            // supplier whose codes map only to TD18 gets TDXX and a
                            // MSG_DOCUMENTTYPE anomaly.
                            if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                                    .compareTo(AbstractInstaller.SmiVersion.V50.toString()) == 0) {
                                if (documentType.equals(DocumentTypeReverseChargeEnum.TD16.getValue())) {
                                    oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
                                    setAnomaly(oggettoTag,
                                            ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(),
                                            stBatch);
                                } else
                                    setDocumentType(oggettoTag, stBatch, documentType);
                            } else {
                                if (isoCee && documentType.equals(DocumentTypeReverseChargeEnum.TD16.getValue())) {
                                    oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
                                    setAnomaly(oggettoTag,
                                            ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(),
                                            stBatch);
                                } else if (!isoCee && (documentType.equals(DocumentTypeReverseChargeEnum.TD16.getValue())
                                        || documentType.equals(DocumentTypeReverseChargeEnum.TD18.getValue()))) {
                                    oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
                                    setAnomaly(oggettoTag,
                                            ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(),
                                            stBatch);
                                } else
                                    setDocumentType(oggettoTag, stBatch, documentType);
                            }
                        }
                    } else {
                        // No configured type and several distinct types both end in TDXX with a
                        // queued anomaly.
                        oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
                        setAnomaly(oggettoTag, ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(),
                                stBatch);
                    }
                } catch (Exception e) {
                    // A failure in the query, or while queuing an anomaly, is recorded immediately
                    // and rethrown with the SQL text attached.
                    setAnomalyExtraction(oggettoTag, "reperimento tipo documento");
                    throw new Exception("Errore in esecuzione: " + selectDocumentType + ", " + e);
                }
            }
        }
    }

    /*
     * Metodo per impostare il tipo documento a seconda di alcuni controlli
     */
    private void setDocumentType(ReverseInvoicesIntegrationXmlTags oggettoTag, Statement stBatch, String documentType)
            throws Exception {
        // Accepts any non-empty type passed in; a blank value falls into the TDXX branch with a
        // queued anomaly.
        if (StringUtils.isNotEmpty(documentType))
            oggettoTag.setDatiDocumentoTipoDocumento(documentType);
        else {
            oggettoTag.setDatiDocumentoTipoDocumento(TDXX);
            setAnomaly(oggettoTag, ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription(), stBatch);
        }
    }

    /**
     * Metodo richiamato per ottenere il flag riferito al valore UE al Paese
     * dell'iso code
     * 
     * @param isoCode
     * @return
     * @throws Exception
     */
    public boolean getISOCee(final String isoCode) throws Exception {
        // Looks the ISO code up in SMTAB00F under table type 01IO. It returns true only when the
        // character at index 149 of XDATTB is C, and a missing row yields false, the same result
        // as an unflagged country.
        boolean isoCee = false;
        int i = 0;
        String selectIsoCee = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) +
                " WHERE XTIPTB = '01IO' AND XCODTB = ?";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectIsoCee)) {
            ps.setString(++i, isoCode);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    isoCee = rs.getString("XDATTB").substring(149, 150).equals("C") ? true : false;
            }
        } catch (Exception e) {
            throw new Exception("Errore in reperimento CEE, esecuzione: " + selectIsoCee + ", " + e);
        }
        return isoCee;
    }

    /**
     * Metodo che reperisce info in movimenti non iva collegati alla fattura
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void getNotVatMovement(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // existsCGLEG only acts as a switch here: when it is empty, the CGLEG00F lookup is skipped
        // and the row-1 annotations are read directly.
        if (StringUtils.isNotEmpty(this.existsCGLEG)) {
            // The left join links CGLEG00F entries for this operation to CGMOV00F rows, so CONTCM
            // comes back null when no movement row matched.
            String selectCgleg = "SELECT * FROM "
                    + SqlLibrary.getInstance().getFileLibraryName(CGLEG00F) + " LEFT JOIN "
                    + SqlLibrary.getInstance().getFileLibraryName(CGMOV00F)
                    + " ON DTOPCM = DTO100 AND NONPCM = NON100 AND TPGICM = TPG100 AND AAPRCM = AAP100 AND NRR100 = NRRGCM"
                    + " WHERE AAP200 = ? AND TPG200 = ? AND NON200 = ?";
            int i = 0;
            // I commenti vengono letti solo se non è stato trovato un unico movimento
            // collegato valido o se non ci sono movimenti collegati
            boolean isAdded = true;
            try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCgleg);) {
                ps.setString(++i, this.operationYear);
                ps.setString(++i, this.vatRegister);
                ps.setBigDecimal(++i, this.operationNumber);

                try (ResultSet rs = ps.executeQuery()) {
                    rs.last();

                    // Exactly one row with a matched movement replaces the account and the linked
                    // id and date, and skips the annotations. Several rows also skip the
                    // annotations but change nothing, so the values from getVATMovement remain.
                    // Zero rows, or one row without a movement, fall back to getAnnotates.
                    if (rs.getRow() == 1) {
                        rs.beforeFirst();
                        if (rs.next() && rs.getString("CONTCM") != null) {
                            isAdded = false;
                            oggettoTag.setConto(rs.getString("CONTCM").trim());
                            oggettoTag.setDatiFattureCollegateData(rs.getBigDecimal("DTDOCM"));

                            // From V901504 the number is read from NDOCCM, before that from
                            // NRDOCM; calling toString on the fetched object works for a text
                            // column and a numeric column alike.
                            if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                                    .compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0)
                                NRDOC = "NDOCCM";
                            else
                                NRDOC = "NRDOCM";
                            oggettoTag.setDatiFattureCollegateIdDocumento(rs.getObject(NRDOC).toString());
                        }
                    } else if (rs.getRow() > 1)
                        isAdded = false;
                }
            } catch (Exception e) {
                setAnomalyExtraction(oggettoTag, "reperimento informazioni movimento collegato");
                throw new Exception("Errore in esecuzione: " + selectCgleg + ", " + e);
            }
            if (isAdded)
                getAnnotates(oggettoTag);
        } else
            getAnnotates(oggettoTag);
    }

    /**
     * Metodo che reperisce info in commenti 1 collegati alla fattura
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void getAnnotates(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Reads every CGMOV01F comment of movement row 1 and applies the tagged ones in result
        // order, so a later line with the same prefix overwrites an earlier one. NRDOC: takes
        // characters 6 to 25 as the linked id, CDFOR: takes the rest of the text as the account,
        // and other prefixes are ignored.
        String selectAnnotates = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(CGMOV01F) +
                " WHERE AAPRCC = ? AND TPGICC= ? AND NONPCC =? AND NRRGCC = 1";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectAnnotates)) {
            ps.setString(++i, this.operationYear);
            ps.setString(++i, this.vatRegister);
            ps.setBigDecimal(++i, this.operationNumber);

            try (ResultSet rs = ps.executeQuery()) {
                String annotate = "";

                while (rs.next()) {
                    annotate = rs.getString("DSAGCC");

                    // DTDOC: builds a number from characters 12-15, 9-10 and 6-7 in that order. A
                    // text laid out as two-digit day, separator, two-digit month, separator,
                    // four-digit year therefore becomes a yyyymmdd number. Non-digits in those
                    // positions make new BigDecimal throw into the catch below.
                    if (annotate.substring(0, 6).equals("NRDOC:"))
                        oggettoTag.setDatiFattureCollegateIdDocumento(annotate.substring(6, 26));
                    else if (annotate.substring(0, 6).equals("DTDOC:"))
                        oggettoTag.setDatiFattureCollegateData(
                                new BigDecimal(
                                        annotate.substring(12, 16) + annotate.substring(9, 11)
                                                + annotate.substring(6, 8)));
                    else if (annotate.substring(0, 6).equals("CDFOR:"))
                        oggettoTag.setConto(annotate.substring(6).trim());
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento informazioni in commenti di riga 1 del movimento IVA");
            throw new Exception("Errore in esecuzione: " + selectAnnotates + ", " + e);
        }
    }

    /**
     * Metodo che reperisce i codici IVA utilizzati per i movimenti in casistica di
     * esigibilità mista
     * 
     * @return
     */
    @SneakyThrows
    private List<String> getVatCodesForMixedRevCharge() {
        // Collects the VAT codes of rows after the first that join to CGIGC00F with FLINCRCM equal
        // to S. getVATMovement keeps only lines with these codes, but an empty list turns that
        // filter off, so an invoice without such codes keeps all its VAT rows.
        List<String> listVatCodesMixedRevCharge = new ArrayList<>();
        String selectVatCodes = "";
        if (this.typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS)) {
            selectVatCodes = "SELECT * FROM " +
                    SqlLibrary.getInstance().getFileLibraryName(CGMOV00F) +
                    " INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGIGC00F) +
                    " ON CDIVCM = CDGACI"
                    +
                    " WHERE AAPRCM = ? AND TPGICM = ? AND NONPCM = ? AND NRRGCM > 1 AND FLINCRCM = ?";
        } else {
            selectVatCodes = "SELECT * FROM " +
                    SqlLibrary.getInstance().getFileLibraryName(CGMPI00F) +
                    " INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGIGC00F) +
                    " ON CDIVPI = CDGACI"
                    + " WHERE AAPRPI = ? AND TPGIPI = ? AND NONPPI = ? AND NRRGPI > 1 AND FLINCRCM = ?";
        }

        int i = 0;
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectVatCodes)) {
            ps.setString(++i, this.operationYear);
            ps.setString(++i, this.vatRegister);
            ps.setBigDecimal(++i, this.operationNumber);
            ps.setString(++i, "S");

            try (ResultSet rs = ps.executeQuery()) {
                // The code column is CDIV plus the extension, for example CDIVCM for accounting
                // movements or CDIVPI otherwise.
                while (rs.next())
                    listVatCodesMixedRevCharge.add(rs.getString("CDIV" + extension).trim());
            }
        } catch (SQLException e) {
            // An SQL error is logged and yields an empty list, which means no filtering rather
            // than no lines. Other checked exceptions are rethrown unchecked through
            // @SneakyThrows.
            log.error("Errore in reperimento codici IVA utilizzati per il Reverse Charge misto, query " + selectVatCodes
                    + ", causato da " + e.getMessage(), e);
            listVatCodesMixedRevCharge.clear();
        }
        return listVatCodesMixedRevCharge;
    }

    /**
     * Metodo che reperisce le informazioni relative ai movimenti IVA di una fattura
     * 
     * @param oggettoTag
     * @param riga
     * @param stBatch
     * @throws Exception
     */
    private void getVATMovement(final ReverseInvoicesIntegrationXmlTags oggettoTag, BigDecimal riga, Statement stBatch)
            throws Exception {
        // Row 1 of the movement is the header; later rows with a non-empty VAT code are the
        // taxable lines. The LEFT JOINs add the SMTAB00F 01CI row for the code and the FTPAN55F
        // row, and either may be missing, leaving their columns null.
        List<ReverseInvoicesIntegrationGoodsServicesData> listGoodsServices = new ArrayList<>();
        List<String> listVatCodesForMixedRevCharge = getVatCodesForMixedRevCharge();
        String selectMovement = "";
        if (this.typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS)) {
            selectMovement = "SELECT * FROM "
                    + SqlLibrary.getInstance().getFileLibraryName(CGMOV00F) + " LEFT JOIN "
                    + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F)
                    + " ON XTIPTB = '01CI' AND XCODTB = CDIVCM"
                    + "\tLEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(FTPAN55F)
                    + " ON TABGACI = CDIVCM"
                    + " WHERE AAPRCM =? AND TPGICM=? AND NONPCM=? AND (NRRGCM=1 OR (NRRGCM>1 AND CDIVCM<>''))";
        } else {
            selectMovement = "SELECT * FROM "
                    + SqlLibrary.getInstance().getFileLibraryName(CGMPI00F) + " LEFT JOIN "
                    + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F)
                    + " ON XTIPTB = '01CI' AND XCODTB = CDIVPI"
                    + "\tLEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(FTPAN55F)
                    + " ON TABGACI = CDIVPI"
                    + " WHERE AAPRPI =? AND TPGIPI=? AND NONPPI=? AND (NRRGPI=1 OR (NRRGPI>1 AND CDIVPI<>''))";
        }
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMovement)) {
            ps.setString(++i, this.operationYear);
            ps.setString(++i, this.vatRegister);
            ps.setBigDecimal(++i, this.operationNumber);

            BigDecimal lineNumber = BigDecimal.ZERO;
            BigDecimal rowNumber = BigDecimal.ZERO;
            BigDecimal vatRate = BigDecimal.ZERO;
            BigDecimal documentTotalAmount = BigDecimal.ZERO;

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    rowNumber = rs.getBigDecimal("NRRG" + extension);

                    // Row 1 supplies the document date and the supplier account: CONSCM when not
                    // blank, else CONTCM, while PI movements read CONTPI. It also supplies the
                    // linked document date and number.
                    if (rowNumber.compareTo(BigDecimal.ONE) == 0) {
                        oggettoTag.setDatiDocumentoData(rs.getBigDecimal("DTRG" + extension));

                        if (this.typeMoviments.equals(ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS))
                            oggettoTag
                                    .setConto(rs.getString("CONSCM").trim().isEmpty() ? rs.getString("CONTCM").trim()
                                            : rs.getString("CONSCM").trim());
                        else
                            oggettoTag.setConto(rs.getString("CONTPI"));

                        // qui recupero i dati della fattura collegata
                        oggettoTag.setDatiFattureCollegateData(rs.getBigDecimal("DTDO" + extension));

                        if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                                .compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0)
                            NRDOC = "NDOC" + extension;
                        else
                            NRDOC = "NRDO" + extension;
                        oggettoTag.setDatiFattureCollegateIdDocumento(rs.getObject(NRDOC).toString());

                    } else if (listVatCodesForMixedRevCharge.isEmpty() || listVatCodesForMixedRevCharge
                            .contains(rs.getString("CDIV" + extension).trim())) {

                        ReverseInvoicesIntegrationGoodsServicesData tagsGoodsServices = new ReverseInvoicesIntegrationGoodsServicesData();
                        lineNumber = lineNumber.add(BigDecimal.ONE);

                        tagsGoodsServices.setDettaglioLineeNumeroLinea(lineNumber);
                        tagsGoodsServices.setDettaglioLineePrezzoUnitario(rs.getBigDecimal("IMPO" + extension));
                        // Unit price and total price both take the IMPO amount of the same
                        // movement row.
                        tagsGoodsServices.setDettaglioLineePrezzoTotale(tagsGoodsServices.getDettaglioLineePrezzoUnitario());
                        tagsGoodsServices.setCodiceIVA(rs.getString("CDIV" + extension).trim());

                        if (rs.getString("XDATTB") != null) {
                            // The description is characters 8 to 27 of XDATTB. The rate is
                            // characters 28 to 31 divided by 100, so 2200 becomes 22, then passed
                            // through the formatter and parsed back. A missing table row gives an
                            // empty description and rate zero.
                            tagsGoodsServices.setDettaglioLineeDescrizione(rs.getString("XDATTB").substring(8, 28).trim());
                            try {
                                BigDecimalFormatter formatter = new BigDecimalFormatter("####.##");

                                vatRate = new BigDecimal(formatter.format(
                                        new BigDecimal(rs.getString("XDATTB")
                                                .substring(28, 32)).divide(new BigDecimal(100))));
                            } catch (Exception e) {
                                throw new Exception("Errore in calcolo aliquota IVA" + e);
                            }
                            tagsGoodsServices.setDettaglioLineeAliquotaIVA(vatRate);
                        } else {
                            tagsGoodsServices.setDettaglioLineeDescrizione("");
                            tagsGoodsServices.setDettaglioLineeAliquotaIVA(BigDecimal.ZERO);
                        }

                        // A zero rate needs a nature code from FTPAN55F, and when none is found a
                        // MSG_NATURECODE anomaly is queued. Non-zero rates take the nature as
                        // found, even if empty, and the insert methods may clear it later.
                        if (tagsGoodsServices.getDettaglioLineeAliquotaIVA().compareTo(BigDecimal.ZERO) == 0) {
                            tagsGoodsServices.setDettaglioLineeNatura(Optional.ofNullable(rs
                                    .getString("TABPACI")).orElse("").trim());
                            if (tagsGoodsServices.getDettaglioLineeNatura().isEmpty())
                                setAnomaly(oggettoTag, ReverseInvoicesIntegrationErrorMsgEnum.MSG_NATURECODE
                                        .getDescription(),
                                        stBatch);
                        } else
                            tagsGoodsServices.setDettaglioLineeNatura(Optional.ofNullable(rs
                                    .getString("TABPACI")).orElse("").trim());

                        // The summary fields mirror the line: the rate and nature are copied, the
                        // taxable amount equals the line amount, and the tax is the IMPS column
                        // with the extension.
                        tagsGoodsServices.setDatiRiepilogoAliquotaIVA(tagsGoodsServices.getDettaglioLineeAliquotaIVA());
                        tagsGoodsServices.setDatiRiepilogoNatura(tagsGoodsServices.getDettaglioLineeNatura());
                        tagsGoodsServices
                                .setDatiRiepilogoImponibileImporto(tagsGoodsServices.getDettaglioLineePrezzoUnitario());
                        tagsGoodsServices.setDatiRiepilogoImposta(rs.getBigDecimal("IMPS" + extension));
                        tagsGoodsServices
                                .setDatiRiepilogoRiferimentoNormativo(Optional.ofNullable(rs
                                        .getString("RIFNORM")).orElse("").trim());

                        documentTotalAmount = documentTotalAmount.add(
                                tagsGoodsServices.getDatiRiepilogoImponibileImporto()
                                        .add(tagsGoodsServices.getDatiRiepilogoImposta()));

                        listGoodsServices.add(tagsGoodsServices);
                    }
                }
                // Total and list are stored even when empty; an empty list sends getDocumentType
                // into its no-lines TDXX branch unless the supplier country is IT.
                oggettoTag.setDatiDocumentoImportoTotaleDocumento(documentTotalAmount);
                oggettoTag.setListaDatiBeniServizi(listGoodsServices);
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento informazioni fattura");
            throw new Exception("Errore in esecuzione: " + selectMovement + ", " + e);
        }
    }

    /**
     * Metodo che calcola il nuovo progressivo partendo dal massimo presente in
     * FTPAI55F, inserisce la riga di testata e aggiorna il collegamento con
     * Galileo
     * 
     * @param oggettoTag
     * @param stBatch
     * @return il progressivo assegnato
     * @throws Exception
     */
    private BigDecimal getAndSetMaxProgr(final ReverseInvoicesIntegrationXmlTags oggettoTag, Statement stBatch)
            throws Exception {
        // Eseguo la query per reperire il max progid e me lo salvo dentro oggettoTag
        String selectMaxProg = "SELECT MAX(PROGID) AS MAXPROGID FROM "
                + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F);
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxProg);) {
            try (ResultSet rs = ps.executeQuery()) {
                BigDecimal progId = BigDecimal.ZERO;

                // MAX over an empty table still returns one row with a null value, hence the
                // fallback to zero.
                if (rs.next())
                    progId = Optional.ofNullable(rs.getBigDecimal("MAXPROGID"))
                            .orElse(BigDecimal.ZERO);

                // The new id is one above the larger of the preference start value and the current
                // maximum. Start 100 with maximum 40 gives 101, start 10 with maximum 40 gives 41,
                // and an empty table counts as maximum zero.
                if (oggettoTag.getProgressivo().compareTo(progId) >= 0)
                    oggettoTag.setProgressivo(oggettoTag.getProgressivo().add(BigDecimal.ONE));
                else
                    oggettoTag.setProgressivo(progId.add(BigDecimal.ONE));

                // The same id, as text, becomes the transmission progressive that updateHeaderFile
                // writes to PROGRESS.
                oggettoTag.setTrasmittenteProgressivoInvio(oggettoTag.getProgressivo().toString().trim());
            }
        } catch (Exception e) {
            throw new Exception("Errore in reperimento informazioni dal file: " + FTPAI55F + ", " + e);
        }

        // Ricavato il max progid, inserisco la riga con il nuovo progressivo
        String insertProgId = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(FTPAI55F)
                + " (PROGID, STATOTRAS) VALUES (?, ?)";
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertProgId);) {
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());
            // The header row starts with only PROGID and STATOTRAS T; updateHeaderFile later fills
            // the other columns of this row by PROGID.
            ps.setString(++i, "T");
            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception(
                    "Errore in inserimento progressivo ID, nel file: " + FTPAI55F + ", " + e);
        }

        // The link row inserted earlier in extract receives the new id here, then the PROGRIGA 0
        // start marker is written; both steps run immediately, outside the batch.
        updateLinkFileWithGalileo(oggettoTag);

        setAnomalyStart(oggettoTag, ReverseInvoicesIntegrationErrorMsgEnum.MSG_EXTRACTION.getDescription());

        return oggettoTag.getProgressivo();
    }

    /**
     * Metodo che reperisce informazioni presenti nei dati aggiuntivi riferiti al
     * cedente prestatore
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void getSupplierExtensionData(final ReverseInvoicesIntegrationXmlTags oggettoTag)
            throws Exception {
        // (Denominazione)CGPCO00F
        String selectCgpco = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(CGPCO00F) +
                " WHERE CONTCP = ?";
        // All lookups here use the account set by getInvoiceData, and later blocks may overwrite
        // fields set by earlier ones. CGPCO00F gives the denomination, CGANA01F a name, address
        // and contacts, and CGANA00F the country, VAT code, fiscal code and, depending on person
        // type, the address.
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCgpco);) {
            ps.setString(1, oggettoTag.getConto());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    oggettoTag.setCedenteDenominazione(rs.getString("DSCOCP").trim());
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento descrizione conto");
            throw new Exception("Errore in reperimento informazioni dal file: " + CGPCO00F + ", " + e);
        }

        // (Nome-Cognome)CGANA01F
        String selectCgana01 = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(CGANA01F) +
                " WHERE CONTCB = ?";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCgana01);) {
            ps.setString(1, oggettoTag.getConto());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Persona Fisica
                    oggettoTag.setCedenteNome(rs.getString("NOMSCB").trim());
                    oggettoTag.setCedenteCognome(rs.getString("COGSCB").trim());
                    oggettoTag.setCedenteSedeIndirizzo(rs.getString("INDSCB").trim());
                    // CAP, province, phone and fax are cut to their first 5, 2, 12 and 12
                    // characters before trimming; the CGANA00F branches below use the same cuts.
                    oggettoTag.setCedenteSedeCAP(rs.getString("CAPSCB").substring(0, 5).trim());
                    oggettoTag.setCedenteSedeComune(rs.getString("LOCSCB").trim());
                    oggettoTag.setCedenteSedeProvincia(rs.getString("PROSCB").substring(0, 2).trim());
                    // getNation turns the nation code into the code stored in the SMTAB00F nation
                    // table, or an empty string when no entry matches.
                    oggettoTag.setCedenteSedeNazione(getNation(rs.getString("NAZSCB").trim()));

                    oggettoTag.setCedenteTelefono(rs.getString("NTELCB").substring(0, 12).trim());
                    oggettoTag.setCedenteFax(rs.getString("NFAXCB").substring(0, 12).trim());
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento dati persona fisica");
            throw new Exception("Errore in reperimento informazioni dal file: " + CGANA01F + ", " + e);
        }

        // CGANA00F
        String selectCgana = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(CGANA00F) +
                " WHERE CONTCA = ?";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCgana);) {
            ps.setString(1, oggettoTag.getConto());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String naturalPerson = rs.getString("PEFSCA").trim();

                    // The country id prefers CISOCA and translates NAZICA only when CISOCA is
                    // blank; getDocumentType later compares this value with IT.
                    oggettoTag
                            .setCedenteIdPaese(
                                    rs.getString("CISOCA").trim().isEmpty() ? getNation(rs.getString("NAZICA").trim())
                                            : rs.getString("CISOCA").trim());
                    oggettoTag.setCedenteIdCodice((rs.getString("PIVACA").trim()));
                    oggettoTag.setCedenteCodiceFiscale((rs.getString("CDFICA").substring(0, 16).trim()));

                    // PEFSCA of X or 2 takes the natural-person path. The denomination from
                    // CGPCO00F is cleared, and the CGANA00F address and contacts replace the
                    // CGANA01F ones only if address, CAP, town or province is empty. Otherwise
                    // name and surname are cleared and the CGANA00F address always replaces the
                    // earlier one.
                    if (naturalPerson.equals("X") || naturalPerson.equals("2")) {
                        // Persona fisica
                        oggettoTag.setCedenteDenominazione("");

                        if (StringUtils.isEmpty(oggettoTag.getCedenteSedeIndirizzo())
                                || StringUtils.isEmpty(oggettoTag.getCedenteSedeCAP())
                                || StringUtils.isEmpty(oggettoTag.getCedenteSedeComune())
                                || StringUtils.isEmpty(oggettoTag.getCedenteSedeProvincia())) {
                            oggettoTag.setCedenteSedeIndirizzo(rs.getString("INDICA").trim());
                            oggettoTag.setCedenteSedeCAP(rs.getString("CAPOCA").substring(0, 5).trim());
                            oggettoTag.setCedenteSedeComune(rs.getString("LOCACA").trim());
                            oggettoTag.setCedenteSedeProvincia(rs.getString("PROVCA").substring(0, 2).trim());
                            oggettoTag.setCedenteSedeNazione(getNation(rs.getString("NAZICA").trim()));

                            oggettoTag.setCedenteTelefono(rs.getString("NTELCA").substring(0, 12).trim());
                            oggettoTag.setCedenteFax(rs.getString("NFAXCA").substring(0, 12).trim());
                        }
                    } else {
                        oggettoTag.setCedenteNome("");
                        oggettoTag.setCedenteCognome("");
                        // Leggo l'indirizzo di CGANA00F
                        oggettoTag.setCedenteSedeIndirizzo(rs.getString("INDICA").trim());
                        oggettoTag.setCedenteSedeCAP(rs.getString("CAPOCA").substring(0, 5).trim());
                        oggettoTag.setCedenteSedeComune(rs.getString("LOCACA").trim());
                        oggettoTag.setCedenteSedeProvincia(rs.getString("PROVCA").substring(0, 2).trim());
                        oggettoTag.setCedenteSedeNazione(getNation(rs.getString("NAZICA").trim()));

                        oggettoTag.setCedenteTelefono(rs.getString("NTELCA").substring(0, 12).trim());
                        oggettoTag.setCedenteFax(rs.getString("NFAXCA").substring(0, 12).trim());
                    }

                    // An empty seat nation falls back to CISOCA; any nation other than IT blanks
                    // the province and forces the CAP to 00000.
                    if (oggettoTag.getCedenteSedeNazione().isEmpty())
                        oggettoTag.setCedenteSedeNazione(rs.getString("CISOCA").trim());
                    else {
                        if (!oggettoTag.getCedenteSedeNazione().equals(IT)) {
                            oggettoTag.setCedenteSedeProvincia("");
                            oggettoTag.setCedenteSedeCAP("00000");
                        }
                    }
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento dati anagrafici");
            throw new Exception("Errore in reperimento informazioni dal file: " + CGANA00F + ", " + e);
        }

        // CGDTB00F (PROGBB 000) flag dati aggiuntivi presente --> recupero partita iva
        Factory factory = new Factory(SQLDialect.DB2);
        SelectConditionStep sqlPivaest = factory.select(Factory.field("PIV1BB"))
                .from(SqlLibrary.getInstance().getFileLibraryName(CGDTB00F))
                .where(Factory.field("CONTBB").eq(oggettoTag.getConto()))
                .and(Factory.field("ANNOBB").eq(0))
                .and(Factory.field("MESEBB").eq(0))
                .and(Factory.field("TPIVBB").eq(""))
                .and(Factory.field("PROGBB").eq(0));
        String piva = "";
        try (PreparedStatement selectPiva = StatementFactory.newReadOnlyPreparedStatement(sqlPivaest.getSQL(true))) {
            ResultSet rsPiva = selectPiva.executeQuery();
            if (rsPiva.next()) {
                piva = rsPiva.getString(1);
            }
        } catch (SQLException e) {
            setAnomalyExtraction(oggettoTag,
                    "reperimento partita IVA presente nell'estensione");
            throw new Exception("Errore in recupero del flag dati aggiuntivi :" + e.getMessage());
        }
        if (StringUtils.isNotEmpty(piva)) {
            // Sostituisco l'id codice del cedente con la partita IVA reperita dall'estensione
            oggettoTag.setCedenteIdCodice(piva.trim());
        }

        // Reperimento Regime Fiscale e dati REA (scheda notizie) CGINF00F
        int i = 0;
        // Reads the fiscal-regime and REA rows at the CGINF00F codes and row numbers configured in
        // the preferences; the loop matches each returned row back to its purpose by code and row
        // number.
        String selectCginf = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(CGINF00F) +
                " WHERE CONTCF = ? AND" +
                " ((CDTBCF =? AND NRRGCF =?) OR" +
                " (CDTBCF =? AND (NRRGCF = ? OR NRRGCF = ? OR NRRGCF = ? OR NRRGCF = ? OR NRRGCF = ?)))";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCginf);) {
            ps.setString(++i, oggettoTag.getConto());
            ps.setString(++i, oggettoTag.getRegimeFiscaleCodice());
            ps.setBigDecimal(++i, oggettoTag.getRegimeFiscaleRiga());
            ps.setString(++i, oggettoTag.getREACodice());
            ps.setBigDecimal(++i, oggettoTag.getREARigaUfficio());
            ps.setBigDecimal(++i, oggettoTag.getREARigaNumero());
            ps.setBigDecimal(++i, oggettoTag.getREARigaCapitaleSociale());
            ps.setBigDecimal(++i, oggettoTag.getREARigaSocioUnico());
            ps.setBigDecimal(++i, oggettoTag.getREARigaStatoLiquidazione());

            try (ResultSet rs = ps.executeQuery()) {
                String tableCode = "";
                BigDecimal tableRow = BigDecimal.ZERO;
                String informations = "";
                while (rs.next()) {
                    tableCode = rs.getString("CDTBCF").trim();
                    tableRow = rs.getBigDecimal("NRRGCF");
                    informations = rs.getString("INFOCF");

                    // The fiscal regime is the first four characters of INFOCF; when no row sets
                    // it, the preference default is applied after the loop.
                    if (tableCode.equals(oggettoTag.getRegimeFiscaleCodice())
                            && tableRow.compareTo(oggettoTag.getRegimeFiscaleRiga()) == 0) {
                        oggettoTag.setCedenteRegimeFiscale(informations.substring(0, 4).trim());
                    }
                    if (tableCode.equals(oggettoTag.getREACodice())) {
                        // Because of the else-if chain, a row number shared by two REA settings
                        // fills only the first of office, number, share capital, sole member and
                        // liquidation state. Office and liquidation state take 2 characters, the
                        // number 20, sole member 29, and share capital is zero for blank text or
                        // else its first 14 characters parsed.
                        if (tableRow.compareTo(oggettoTag.getREARigaUfficio()) == 0)
                            oggettoTag.setCedenteREAUfficio(informations.substring(0, 2).trim());
                        else if (tableRow.compareTo(oggettoTag.getREARigaNumero()) == 0)
                            oggettoTag.setCedenteREANumeroREA(informations.substring(0, 20).trim());
                        else if (tableRow.compareTo(oggettoTag.getREARigaCapitaleSociale()) == 0)
                            oggettoTag.setCedenteREACapitaleSociale(
                                    new BigDecimal(informations.trim().isEmpty() ? "0" : informations.substring(0, 14).trim()));
                        else if (tableRow.compareTo(oggettoTag.getREARigaSocioUnico()) == 0)
                            oggettoTag.setCedenteREASocioUnico(informations.substring(0, 29).trim());
                        else if (tableRow.compareTo(oggettoTag.getREARigaStatoLiquidazione()) == 0)
                            oggettoTag.setCedenteREAStatoLiquidazione(informations.substring(0, 2).trim());
                    }
                }

                // Se il regime fiscale non è valorizzato imposto quello di default delle
                // preferenze
                if (StringUtils.isEmpty(oggettoTag.getCedenteRegimeFiscale()))
                    oggettoTag.setCedenteRegimeFiscale(oggettoTag.getRegimeFiscaleCodiceDefault());
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento informazioni schede notizie");
            throw new Exception("Errore in reperimento informazioni dal file: " + CGINF00F + ", " + e);
        }

        // Recupero stabile organizzazione e rappresentante fiscale (FTPAE55F)
        String selectFtpae = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(FTPAE55F) +
                " WHERE CODCLI = ?";
        // The first FTPAE55F row for the account, if there is one, supplies the
        // stable-organisation address and the fiscal representative; without a row those header
        // fields keep their initial values.
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectFtpae);) {
            ps.setString(1, oggettoTag.getConto());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    oggettoTag.setCedenteStabileOrganizzazioneIndirizzo((rs.getString("INDISTAO")).trim());
                    oggettoTag.setCedenteStabileOrganizzazioneNumeroCivico((rs.getString("CIVISTAO")).trim());
                    oggettoTag.setCedenteStabileOrganizzazioneCAP((rs.getString("CAPSTAO")).trim());
                    oggettoTag.setCedenteStabileOrganizzazioneComune((rs.getString("COMUSTAO")).trim());
                    oggettoTag.setCedenteStabileOrganizzazioneProvincia((rs.getString("PROVSTAO")).trim());
                    oggettoTag.setCedenteStabileOrganizzazioneNazione((rs.getString("NAZISTAO")).trim());
                    oggettoTag.setRappresentanteFiscaleIdPaese((rs.getString("IDFISRAF")).trim());
                    oggettoTag.setRappresentanteFiscaleIdCodice((rs.getString("IDCODRAF")).trim());
                    oggettoTag.setRappresentanteFiscaleDenominazione((rs.getString("DENOMRAF")).trim());
                    oggettoTag.setRappresentanteFiscaleNome((rs.getString("NOMERAF")).trim());
                    oggettoTag.setRappresentanteFiscaleCognome((rs.getString("COGNRAF")).trim());
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento informazioni estensione fiscality");
            throw new Exception("Errore in reperimento informazioni dal file: " + FTPAE55F + ", " + e);
        }
    }

    /**
     * Metodo che reperisce informazioni riferite all'azienda
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void getCompanyData(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // ABAZI00F
        String selectAbazi = "SELECT NRRGPA, DATIPA FROM " +
                SqlLibrary.getInstance().getFileLibraryName(ABAZI00F) +
                " WHERE NRRGPA IN (1,3)";
        // Rows 1 and 3 of ABAZI00F are read as fixed-layout text. The currency is characters 86 to
        // 88 of row 1, upper-cased. The customer country is characters 224 to 225 of row 3 and
        // fills both the id country and the seat nation. IT is the default when that value is
        // empty.
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectAbazi);) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getBigDecimal("NRRGPA").compareTo(BigDecimal.ONE) == 0)
                        oggettoTag.setDatiDocumentoDivisa(rs.getString("DATIPA").substring(86, 89).trim().toUpperCase());
                    else if (rs.getBigDecimal("NRRGPA").compareTo(new BigDecimal(3)) == 0) {
                        oggettoTag.setCessionarioIdPaese(rs.getString("DATIPA").substring(224, 226).trim());
                        oggettoTag.setCessionarioSedeNazione(rs.getString("DATIPA").substring(224, 226).trim());
                    }
                }

                if (StringUtils.isEmpty(oggettoTag.getCessionarioIdPaese())) {
                    oggettoTag.setCessionarioIdPaese(IT);
                    oggettoTag.setCessionarioSedeNazione(IT);
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento divisa e ISO");
            throw new Exception("Errore in reperimento informazioni dal file: " + ABAZI00F + ", " + e);
        }

        // ABFIS00F
        String selectAbfis = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(ABFIS00F)
                + " FETCH FIRST 1 ROWS ONLY";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectAbfis);) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the first ABFIS00F row is read; the VAT number is left-padded with
                    // zeros to 11 digits, so 123456789 becomes 00123456789.
                    String vatNumber = rs.getString("PIVAFI").trim();
                    if (vatNumber.length() < 11)
                        vatNumber = "00000000000".substring(0, 11 - vatNumber.length()) + vatNumber;

                    oggettoTag.setCessionarioIdCodice(vatNumber);
                    oggettoTag.setCessionarioCodiceFiscale((rs.getString("CDFIFI").trim()));

                    // PEFIFI equal to S reads name, surname and the INDRFI, CAPRFI, COMRFI and
                    // PRORFI columns; any other value reads the denomination and the INDLFI,
                    // CAPLFI, COMLFI and PROLFI columns. The CAP is left-padded to five
                    // characters, so 123 becomes 00123.
                    if (rs.getString("PEFIFI").equals("S")) {
                        oggettoTag.setCessionarioNome(rs.getString("NOMEFI").trim());
                        oggettoTag.setCessionarioCognome(rs.getString("COGNFI").trim());
                        oggettoTag.setCessionarioSedeIndirizzo(rs.getString("INDRFI").trim());
                        String cap = rs.getString("CAPRFI").trim();
                        if (cap.length() < 5)
                            cap = "0000".substring(0, 5 - cap.length()) + cap;
                        oggettoTag.setCessionarioSedeCAP(cap);
                        oggettoTag.setCessionarioSedeComune(rs.getString("COMRFI").trim());
                        oggettoTag.setCessionarioSedeProvincia(rs.getString("PRORFI").trim());
                    } else {
                        oggettoTag.setCessionarioDenominazione(rs.getString("DENOFI").trim());
                        oggettoTag.setCessionarioSedeIndirizzo(rs.getString("INDLFI").trim());
                        String cap = rs.getString("CAPLFI").trim();
                        if (cap.length() < 5)
                            cap = "0000".substring(0, 5 - cap.length()) + cap;
                        oggettoTag.setCessionarioSedeCAP(cap);
                        oggettoTag.setCessionarioSedeComune(rs.getString("COMLFI").trim());
                        oggettoTag.setCessionarioSedeProvincia(rs.getString("PROLFI").trim());
                    }
                }
            }
        } catch (Exception e) {
            setAnomalyExtraction(oggettoTag, "reperimento informazioni azienda");
            throw new Exception("Errore in reperimento informazioni dal file: " + ABFIS00F + ", " + e);
        }
    }

    /**
     * Metodo che reperisce la preferenza dell'utente associata alla trasmissione
     * Fatture
     */
    private void getPreferencesData(final ReverseInvoicesIntegrationXmlTags oggettoTag)
            throws Exception {
        // SQL sulla tabella FTPSET55F
        String selectFtpset = "SELECT * FROM " +
                SqlLibrary.getInstance().getFileLibraryName(FTPSET55F) +
                " FETCH FIRST 1 ROWS ONLY";
        // Only the first FTPSET55F row is read. Besides transmitter and recipient data, it
        // supplies the CGINF00F codes and row numbers used by getSupplierExtensionData, and the
        // PROGIPART start value that getAndSetMaxProgr compares with the table maximum.
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectFtpset);) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    oggettoTag.setTrasmittenteIdPaese(rs.getString("IDPAETRA").trim());
                    oggettoTag.setTrasmittenteIdCodice(rs.getString("IDCODTRA").trim());
                    oggettoTag.setTrasmittenteCodiceDestinatario(rs.getString("CDCANINFAT").trim());
                    oggettoTag.setTrasmittentePECDestinatario(rs.getString("CDPECINFAT").trim());
                    oggettoTag.setRegimeFiscaleCodiceDefault(rs.getString("RFINFAT").trim());
                    oggettoTag.setRegimeFiscaleCodice(rs.getString("SCNOTREGF").trim());
                    oggettoTag.setRegimeFiscaleRiga(rs.getBigDecimal("RSCNOTREGF"));
                    oggettoTag.setREACodice(rs.getString("SCNOTREASB").trim());
                    oggettoTag.setREARigaUfficio(rs.getBigDecimal("RSCNOTREAU"));
                    oggettoTag.setREARigaNumero(rs.getBigDecimal("RSCNOTREAN"));
                    oggettoTag.setREARigaCapitaleSociale(rs.getBigDecimal("RSCNOTREAC"));
                    oggettoTag.setREARigaSocioUnico(rs.getBigDecimal("RSCNOTREAS"));
                    oggettoTag.setREARigaStatoLiquidazione(rs.getBigDecimal("RSCNOTREAL"));

                    oggettoTag.setProgressivo(rs.getBigDecimal("PROGIPART"));
                }
            }
        } catch (Exception e) {
            throw new Exception("Errore in reperimento informazioni dal file: " + FTPSET55F + ", " + e);
        }
    }

    /**
     * Metodo utilizzato per ottenere le sigle internazionali relative ad una nazione
     * 
     * @param nation
     * @return
     * @throws Exception
     */
    private String getNation(final String nation) throws Exception {
        // XCODTB is trimmed in the SQL so padded codes still match. The first matching row's
        // characters 28 and 29 are returned trimmed, and no match returns an empty string.
        String selectFtpset = "SELECT * FROM "
                + SqlLibrary.getInstance().getFileLibraryName(SMTAB00F)
                + " WHERE XTIPTB = '01NZ' AND  TRIM(XCODTB)= ? ";
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectFtpset);) {

            ps.setString(1, nation);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    return rs.getString("XDATTB").substring(28, 30).trim();
            }
        } catch (Exception e) {
            throw new Exception("Errore in reperimento informazioni dal file: " + SMTAB00F + ", " + e);
        }

        return "";
    }

    /**
     * Metodo che controlla se la fattura è già stata estratta o meno
     * 
     * @return
     * @throws Exception
     */
    private boolean checkIfExtractedInvoice() throws Exception {
        // Counts link rows with an empty STOR and the same seven-part key that
        // insertLinkFileWithGalileo writes. The number pair is bound with the same version rule so
        // the comparison matches how a row would be stored; any non-zero count means already
        // extracted.
        String countExtractedInvoice = "SELECT COUNT(*) FROM "
                + SqlLibrary.getInstance().getFileLibraryName(CGIGA00F)
                + " WHERE STOR = '' AND TPGI = ? AND CONT = ? AND CONS = ? AND DTDO = ? AND NRDO = ? AND NDOC = ? AND CAUS = ?";
        boolean isExtracted = false;
        int i = 0;
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(countExtractedInvoice)) {
            BigDecimal dateToBigDecimal;
            ps.setString(++i, this.vatRegister);
            ps.setString(++i, this.accountingAccount);
            ps.setString(++i, this.replaceAccount);
            dateToBigDecimal = this.invoiceDate;
            ps.setBigDecimal(++i, dateToBigDecimal);

            if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                    .compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
                ps.setBigDecimal(++i, BigDecimal.ZERO);
                ps.setString(++i, this.invoiceNumber);
            } else {
                ps.setBigDecimal(++i, new BigDecimal(this.invoiceNumber));
                ps.setString(++i, "");
            }
            ps.setString(++i, this.accountingCausal);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    isExtracted = (rs.getInt(1) != 0) ? true : false;
            }
        } catch (Exception e) {
            throw new Exception("Errore in esecuzione query per verifica fattura già estratta, " + e);
        }
        return isExtracted;
    }

    /**
     * Metodo che aggiorna il collegamento per scaricare informazioni da galileo
     * 
     * @param oggettoTag
     * @throws Exception
     */
    private void updateLinkFileWithGalileo(final ReverseInvoicesIntegrationXmlTags oggettoTag) throws Exception {
        // Writes the new progressive id and invoice number 1 into PROGFTE and PROFATFTE. It
        // targets rows with an empty STOR and the same key, the same condition
        // checkIfExtractedInvoice counts, and binds the number pair with the same version rule.
        String updateLinkFile = "UPDATE " +
                SqlLibrary.getInstance().getFileLibraryName(CGIGA00F) +
                " SET PROGFTE = ?, PROFATFTE = ?" +
                " WHERE STOR = '' AND TPGI = ? AND CONT = ? AND CONS = ? AND DTDO = ? AND NRDO = ? AND NDOC = ? AND CAUS = ?";

        int i = 0;
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateLinkFile)) {
            BigDecimal dateToBigDecimal;
            ps.setBigDecimal(++i, oggettoTag.getProgressivo());
            ps.setBigDecimal(++i, BigDecimal.ONE);

            ps.setString(++i, this.vatRegister);
            ps.setString(++i, this.accountingAccount);
            ps.setString(++i, this.replaceAccount);
            dateToBigDecimal = this.invoiceDate;
            ps.setBigDecimal(++i, dateToBigDecimal);

            // Versione di Galileo v90 - 1504
            if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString()
                    .compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) {
                ps.setBigDecimal(++i, BigDecimal.ZERO);
                ps.setString(++i, this.invoiceNumber);
            } else {
                ps.setBigDecimal(++i, new BigDecimal(this.invoiceNumber));
                ps.setString(++i, "");
            }

            ps.setString(++i, this.accountingCausal);

            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception("Errore in aggiornamento file di collegamento con Galileo: " + CGIGA00F + ", " + e);
        }
    }

    /**
     * Metodo che aggiunge l'anomalia durante la fase di estrazione
     * 
     * @param oggettoTag
     * @param anomalia
     * @throws Exception
     */
    public void setAnomalyExtraction(final ReverseInvoicesIntegrationXmlTags oggettoTag, final String anomalia)
            throws Exception {
        // Writes PROGRIGA 1 immediately rather than through the batch, because every caller throws
        // right after it and that exception discards the queue. Quotes are doubled as in
        // setAnomaly. If this insert fails, its own exception replaces the one the caller was
        // about to throw.
        String insertAnomalies = "INSERT INTO " +
                SqlLibrary.getInstance().getFileLibraryName(FTPAX55F)
                + " (PROGID, PROGRIGA, TESTO)" +
                " VALUES (" + oggettoTag.getProgressivo() + "," + BigDecimal.ONE + ", '"
                + anomalia.replace("'", "''") + "')";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertAnomalies);) {
            ps.executeUpdate();
        } catch (Exception e) {
            throw new Exception("Errore in inserimento anomalia di estrazione: " + FTPAX55F + ", " + e);
        }
    }
}
