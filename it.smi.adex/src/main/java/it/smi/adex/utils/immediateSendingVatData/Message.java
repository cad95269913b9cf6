/*
 * Maps short message codes such as "M007" to localized texts read from the Messages class. Each
 * field copies its Messages value once, when this class is initialized. getMessage resolves a code
 * through a string switch that reads those fields at call time, and hands back any code it does
 * not know unchanged.
 */
package it.smi.adex.utils.immediateSendingVatData;

import it.smi.adex.Messages;

public class Message {
	
	/**
	 * These fields are neither final nor private, so assigning a new string to one changes what
	 * getMessage returns for that code from then on. A later change to the matching Messages field
	 * is not picked up, because the value was copied at initialization.
	 */
	public static String M001 = Messages.datiemittentedocumentomancanti;
	
	public static String M002 = Messages.daticontropartedocumentomancanti;
	
	public static String M003 = Messages.numerofatturamancante;
	public static String M004 = Messages.datafatturamancante;
	public static String M005 = Messages.tipofatturamancante;
	public static String M006 = Messages.imponibilefatturerettificateeimpostafatturerettificateentrambipresentioppureassenti;
	public static String M007 = Messages.tipooperazionemancante;
	public static String M008 = Messages.descrizioneoperazionemancante;
	public static String M009 = Messages.nomeodenominazionecontropartemancante;

	/**
	 * Codes run from M001 to M031 without gaps, and each has exactly one case in getMessage, so a
	 * new code needs both a field here and a matching case below.
	 */
	public static String M010 = Messages.mancatiponoexenta;
	public static String M011 = Messages.mancatiponoexentaservizi;
	public static String M012 = Messages.dataregistrazionemancante;
	
	public static String M013 = Messages.ivadetrattamancante;
	public static String M014 = Messages.totalefatturamancante;
	
	public static String M015 = Messages.imponibilefatturaimpostafatturaeimpostarecargopossonoesserepresentisolosetipofatturaugualeaf4r1r2r3r4or5;
	
	
	public static String M016 = Messages.imponibilefatturaeimpostafatturasonoobbligatorisetiporettificas;
	
	public static String M017 = Messages.imponibilegruppoivavalorizzatosolosetipooperazione1ugualea06;

	public static String M018 = Messages.datiimmobilipossonoesserepresentisolosetipooperazione1ugualea12o13oppuresevalorizzatitipooperazione2oppuretipooperazione3;

	public static String M019 = Messages.importononsoggettoregolalocalizzazioneoimportononsoggettoregolalocalizzazioneservizialmenounovalorizzatosetipooperazione108;

	public static String M020 = Messages.reversecharge1peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M021 = Messages.reversecharge2peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M022 = Messages.reversecharge3peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M023 = Messages.reversecharge4peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M024 = Messages.reversecharge5peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M025 = Messages.reversecharge6peracquistialiquotaivaimponibileivaeimpostaivatuttietrepresentiotuttietreassenti;

	public static String M026 = Messages.ivaloripertipooperazione2eotipooperazione3nonsonoammessi;

	public static String M027 = Messages.datifattureraggruppatepossonoesserepresentisolopertipofatturaugualeaf3; 

	public static String M028 = Messages.datifatturerettificatepossonoesserepresentisolopertipofatturaugualeaf4r1r2r3r4or5;

	public static String M029 = Messages.imponibileivanonreperito;

	public static String M030 = Messages.importoesentesenzatipoesenzione;

	public static String M031 = Messages.ivalorideltipofatturaeodeltipoidemittentenonsonoammessipertipooperazione09;




	
	/**
	 * Matching is exact and case-sensitive: "M007" returns M007's text, while "m007" or " M007"
	 * falls to the default. A null code throws NullPointerException, because a switch on a String
	 * calls hashCode on it.
	 */
	public static String getMessage(String code) {
		switch(code) {
		case "M001": return M001;
		case "M002": return M002;   
		case "M003": return M003;
		case "M004": return M004;
		case "M005": return M005;
		case "M006": return M006;
		case "M007": return M007;
		case "M008": return M008;
		case "M009": return M009;  
		case "M010": return M010;  
		case "M011": return M011; 
		case "M012": return M012;
		case "M013": return M013;
		case "M014": return M014;
		case "M015": return M015;
		case "M016": return M016;
		case "M017": return M017;
		case "M018": return M018;
		case "M019": return M019;
		case "M020": return M020;
		case "M021": return M021;
		case "M022": return M022;
		case "M023": return M023;
		case "M024": return M024;
		case "M025": return M025;
		case "M026": return M026;
		case "M027": return M027;
		case "M028": return M028;
		case "M029": return M029;
		case "M030": return M030;
		case "M031": return M031;

        // An unknown code comes back as is, so getMessage("M099") returns "M099" in place of a
        // text.
        default: return code;
		}
	}

}
