/*
 * Holds error descriptions as public static strings M001 to M031 and maps a code string to its
 * text. getMessage checks the id against each code in turn and returns that field's current value.
 * Because the fields are not final, assigning a new string to one changes what getMessage returns
 * from then on.
 */
package it.smi.adex.utils.communicationInvoiceData;

/**
 * Raggruppa le descrizioni degli errori riscontrati
 * 
 */
public class Message {

	/**
	 * Each field name is also the literal that getMessage tests, so a new code needs both a field
	 * and a matching switch.
	 */
	public static String M001 = "Partita IVA non coerente.";

	public static String M002 = "Nome e cognome incompleti.";

	public static String M003 = "Partita IVA e/o codice fiscale mancanti.";

	public static String M004 = "Indirizzo cedente/cessionario incompleto.";

	public static String M005 = "Indirizzo stabile organizzazione cedente/cessionario incompleto.";

	public static String M006 = "Partita IVA rappresentante fiscale non coerente.";

	public static String M007 = "Nome e cognome rappresentante fiscale incompleti.";

	public static String M008 = "Manca l'indicazione del tipo documento causale.";

	public static String M009 = "Partita IVA o CAP mancanti.";

	public static String M010 = "Non trovato fornitore servizi extra-cee del documento originale. Selezionare un altro fornitore.";

	public static String M011 = "CAP del cedente fatture emesse mancante.";

	public static String M012 = "Nazione del cedente fatture emesse diverso da IT.";

	public static String M013 = "Tipo documento e/o data documento e/o nr. documento e/o data registrazione mancanti.";

	public static String M014 = "Tipo natura mancante o errato con aliquota IVA a zero.";

	public static String M015 = "Presente tipo natura e aliquota IVA diversa da zero in una fattura ricevuta.";

	public static String M016 = "Aliquota non espressa in percentuale.";

	public static String M017 = "Imposta ed aliquota non coerenti.";

	public static String M018 = "Data registrazione antecedente a data documento.";

	public static String M019 = "Tipo documento acquisti intracomunitari non coerente con codice ISO.";

	public static String M020 = "Nome/cognome e denominazione rappresentante fiscale mancanti.";

	public static String M021 = "Partita IVA del cedente mancante.";

	public static String M022 = "Presenti più documenti con stesso numero e stessa data.";

	public static String M023 = "Nazione in bianco. Controllare anagrafica.";

	public static String M024 = "Documento d'acquisto intracomunitario di beni e servizi. Impostare tipo documento beni (TD10) o servizi (TD11)";

	public static String M025 = "Provincia errata.";

	public static String M026 = "Lunghezza partita IVA errata.";

	public static String M027 = "Partita IVA errata.";

	public static String M028 = "Codice fiscale errato.";

	public static String M029 = "Tipo natura non coerente con Esigibilità IVA";

	public static String M030 = "Tipo documento non coerente con i dati anagrafici";

	public static String M031 = "Presente tipo natura e aliquota IVA diversa da zero in una fattura emessa.";

	/**
	 * Each switch has a single case: on a match it returns, otherwise control falls to the next
	 * one. Matching is exact and case-sensitive, so "m001" or "M099" passes every switch. A null
	 * id throws NullPointerException at the first switch, as any switch on a String does.
	 */
	public static String getMessage(String id) {

		switch (id) {
		case "M001":
			return M001;
		}

		switch (id) {
		case "M002":
			return M002;
		}

		switch (id) {
		case "M003":
			return M003;
		}

		switch (id) {
		case "M004":
			return M004;
		}
		switch (id) {
		case "M005":
			return M005;
		}
		switch (id) {
		case "M006":
			return M006;
		}
		switch (id) {
		case "M007":
			return M007;
		}
		switch (id) {
		case "M008":
			return M008;
		}
		switch (id) {
		case "M009":
			return M009;
		}
		switch (id) {
		case "M010":
			return M010;
		}
		switch (id) {
		case "M011":
			return M011;
		}
		switch (id) {
		case "M012":
			return M012;
		}
		switch (id) {
		case "M013":
			return M013;
		}
		switch (id) {
		case "M014":
			return M014;
		}
		switch (id) {
		case "M015":
			return M015;
		}
		switch (id) {
		case "M016":
			return M016;
		}
		switch (id) {
		case "M017":
			return M017;
		}
		switch (id) {
		case "M018":
			return M018;
		}
		switch (id) {
		case "M019":
			return M019;
		}
		switch (id) {
		case "M020":
			return M020;
		}
		switch (id) {
		case "M021":
			return M021;
		}
		switch (id) {
		case "M022":
			return M022;
		}
		switch (id) {
		case "M023":
			return M023;
		}
		switch (id) {
		case "M024":
			return M024;
		}
		switch (id) {
		case "M025":
			return M025;
		}
		switch (id) {
		case "M026":
			return M026;
		}
		switch (id) {
		case "M027":
			return M027;
		}
		switch (id) {
		case "M028":
			return M028;
		}
		switch (id) {
		case "M029":
			return M029;
		}
		switch (id) {
		case "M030":
			return M030;
		}
		switch (id) {
		case "M031":
			return M031;
		}

		// Unknown ids come back unchanged, so callers get the code itself, never null; for example
		// getMessage("X1") returns "X1".
		return id;
	}

}
