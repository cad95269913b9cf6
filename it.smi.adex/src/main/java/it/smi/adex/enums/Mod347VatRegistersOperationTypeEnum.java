/*
 * Describes seven VAT-register operation kinds, each with an index, a letter value and a Messages
 * label. A constant can be recovered from any of the three by a linear scan, and each lookup
 * returns null on a miss.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum Mod347VatRegistersOperationTypeEnum  implements WithDescriptionAndValue {
	
	/**
	 * Indexes start at 1 and follow declaration order, so index equals ordinal() plus one: A is 1
	 * and G is 7.
	 */
	A(1,"A",Messages.acquisti),
	B(2,"B",Messages.vendite),
	C(3,"C",Messages.incassicontoterzi),
	D(4,"D",Messages.acquistifuoriattivitacommerciale),
	E(5,"E",Messages.sovvenzionipubbliche),
	F(6,"F",Messages.venditeagenziadiviaggio),
	G(7,"G",Messages.acquistiagenziadiviaggio);
	
	private int index;
	private String value;
	private String description;

	private Mod347VatRegistersOperationTypeEnum(int index, String value, String description) {
		this.index = index;
		this.value = value;
		this.description = description;
	}
	
	public int getIndex() {
		return index;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Trims both sides before comparing; case still matters, so "b" returns null.
	 */
	public static Mod347VatRegistersOperationTypeEnum fromValue(String value) {
		if (value == null)
			return null;

		for (Mod347VatRegistersOperationTypeEnum s : Mod347VatRegistersOperationTypeEnum.values())
			if (s.getValue().trim().equals(value.trim()))
				return s;

		return null;
	}
	
	/**
	 * Uses exact label equality.
	 */
	public static Mod347VatRegistersOperationTypeEnum fromName(String name) {
		if (name == null)
			return null;

		for (Mod347VatRegistersOperationTypeEnum s : Mod347VatRegistersOperationTypeEnum.values())
			if (s.getDescription().equals(name))
				return s;

		return null;
	}

	/**
	 * Example: fromIndex(3) returns C, while 0 or 8 returns null because no constant carries those
	 * indexes.
	 */
	public static Mod347VatRegistersOperationTypeEnum fromIndex(int index) {
		
		for (Mod347VatRegistersOperationTypeEnum s : Mod347VatRegistersOperationTypeEnum.values())
			if (s.getIndex() == index)
				return s;

		return null;
	}

}
