/*
 * Holds, for each sector constant, five BigDecimal thresholds along with a position index and a
 * description. The constants are fixed when the enum loads. Callers read a threshold through its
 * getter, which rounds it to two decimals. A sector is found by constant name through fromCode or
 * by description through fromName. Both lookups return null for null or unmatched input.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum ValueLimitPrefPageType implements WithDescriptionAndValue {
				
	/**
	 * The arguments are the index, the description, then the five thresholds in field order.
	 * Neighbouring sectors often repeat the same thresholds, for example S2 to S4.
	 */
	S1(0, Messages.agricolturasilvicolturaepesca, new BigDecimal(2.8), new BigDecimal(9.4), new BigDecimal(92.1), new BigDecimal(0.3), new BigDecimal(5.6)),
	S2(1, Messages.estrazione, new BigDecimal(3.0), new BigDecimal(7.6), new BigDecimal(93.7), new BigDecimal(0.5), new BigDecimal(4.9)),
	S3(2, Messages.manifattura, new BigDecimal(3.0), new BigDecimal(7.6), new BigDecimal(93.7), new BigDecimal(0.5), new BigDecimal(4.9)),
	S4(3, Messages.produzioneenergiaegas, new BigDecimal(3.0), new BigDecimal(7.6), new BigDecimal(93.7), new BigDecimal(0.5), new BigDecimal(4.9)),
	S5(4, Messages.fornituraacquaretifonarieerifiuti, new BigDecimal(2.6), new BigDecimal(6.7), new BigDecimal(84.2), new BigDecimal(1.9), new BigDecimal(6.5)),
	S6(5, Messages.trasmissionenegriaegas, new BigDecimal(2.6), new BigDecimal(6.7), new BigDecimal(84.2), new BigDecimal(1.9), new BigDecimal(6.5)),
	S7(6, Messages.costruzionediedifici, new BigDecimal(3.8), new BigDecimal(4.9), new BigDecimal(108), new BigDecimal(0.4), new BigDecimal(3.8)),
	S8(7, Messages.ingegneriacivile, new BigDecimal(2.8), new BigDecimal(5.3), new BigDecimal(101.1), new BigDecimal(1.4), new BigDecimal(5.3)),
	S9(8, Messages.costruzionispecializzate, new BigDecimal(2.8), new BigDecimal(5.3), new BigDecimal(101.1), new BigDecimal(1.4), new BigDecimal(5.3)),
	S10(9, Messages.commercioingrossoedettaglioautoveicoli, new BigDecimal(2.1), new BigDecimal(6.3), new BigDecimal(101.4), new BigDecimal(0.6), new BigDecimal(2.9)),
	S11(10, Messages.commercioingrosso, new BigDecimal(2.1), new BigDecimal(6.3), new BigDecimal(101.4), new BigDecimal(0.6), new BigDecimal(2.9)),
	S12(11, Messages.distribuzioneenergiaegas, new BigDecimal(2.1), new BigDecimal(6.3), new BigDecimal(101.4), new BigDecimal(0.6), new BigDecimal(2.9)),
	S13(12, Messages.commerciodettaglio, new BigDecimal(1.5), new BigDecimal(4.2), new BigDecimal(89.8), new BigDecimal(1.0), new BigDecimal(7.8)),
	S14(13, Messages.baeeristoranti, new BigDecimal(1.5), new BigDecimal(4.2), new BigDecimal(89.8), new BigDecimal(1.0), new BigDecimal(7.8)),
	S15(14, Messages.trasportoemagazzinaggio, new BigDecimal(1.5), new BigDecimal(4.1), new BigDecimal(86.0), new BigDecimal(1.4), new BigDecimal(10.2)),
	S16(15, Messages.hotel, new BigDecimal(1.5), new BigDecimal(4.1), new BigDecimal(86.0), new BigDecimal(1.4), new BigDecimal(10.2)),
	S17(16, Messages.servizialleimprese, new BigDecimal(1.8), new BigDecimal(5.2), new BigDecimal(95.4), new BigDecimal(1.7), new BigDecimal(11.9)),
	S18(17, Messages.serviziallepersone, new BigDecimal(2.7), new BigDecimal(2.3), new BigDecimal(69.8), new BigDecimal(0.5), new BigDecimal(14.6));
	
	/**
	 * Runs from 0 to 17 and follows declaration order, so it equals ordinal() for every constant.
	 */
	private int index;
	private String description;
	private BigDecimal sogliasostenibilita;
	private BigDecimal sogliaadeguatezza;
	private BigDecimal sogliaritorno;
	private BigDecimal soglialiquidita;
	private BigDecimal sogliaindebitamento;
	
	/**
	 * Stores each argument as given; scaling happens only in the getters.
	 */
	private ValueLimitPrefPageType(
			int index, 
			String description,
			BigDecimal sogliasostenibilita,
			BigDecimal sogliaadeguatezza,
			BigDecimal sogliaritorno,
			BigDecimal soglialiquidita,
			BigDecimal sogliaindebitamento) {
		
		this.index = index;
		this.description = description;
		this.sogliasostenibilita = sogliasostenibilita;
		this.sogliaadeguatezza = sogliaadeguatezza;
		this.sogliaritorno = sogliaritorno;
		this.soglialiquidita = soglialiquidita;
		this.sogliaindebitamento = sogliaindebitamento;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Always null here, so lookups go through fromCode or fromName instead of a value.
	 */
	public String getValue() {
		return null;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary expansion of the literal, so 2.8 is held as a
	 * long value close to 2.8. setScale with HALF_UP turns it into 2.80, and a whole number such
	 * as 108 becomes 108.00.
	 */
	public BigDecimal getSogliaSostenibilita() {
		return sogliasostenibilita.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getSogliaAdeguatezza() {
		return sogliaadeguatezza.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getSogliaRitorno() {
		return sogliaritorno.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getSogliaLiquidita() {
		return soglialiquidita.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getSogliaIndebitamento() {
		return sogliaindebitamento.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Compares the trimmed input with the constant name from toString, so " S5 " returns S5; the
	 * description is not consulted.
	 */
	public static ValueLimitPrefPageType fromCode(String value) {
		if (value == null)
			return null;
		for (ValueLimitPrefPageType s : ValueLimitPrefPageType.values()) {
			if (s.toString().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive match on the description without trimming; the first match in
	 * declaration order is returned.
	 */
	public static ValueLimitPrefPageType fromName(String name) {
		if (name == null)
			return null;
		for (ValueLimitPrefPageType s : ValueLimitPrefPageType.values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
