/*
 * Lists error messages as constants whose value is their own name. A stored code converts back
 * through fromValue, and a displayed message converts back through fromName. Null or unknown input
 * gives null.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum VatDepositErrorMsgEnum implements WithDescriptionAndValue {

	/**
	 * The description joins two messages with a newline, and fromName must receive that joined
	 * text exactly to find this constant.
	 */
	PROCEDURE_ERROR(Messages.laproceduradiestrazioneaccontoeandatainerrore + "\n" + Messages.esportareillogpermaggioridettagli),
	CDERR1(Messages.fattureemessemanoncontabilizzate),
	CDERR2(Messages.ddtstampatiefatturabilimanonancorafatturati),
	CDERR3(Messages.rivevimenticonfatturanoncontabilizzati),
	CDERR4(Messages.scontrinistampati);
	
	private final String description;
	
	private VatDepositErrorMsgEnum(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getValue() {
		return this.name();
	}
	
	/**
	 * The input is trimmed before comparing with the name, so "CDERR2 " gives CDERR2.
	 */
	public static VatDepositErrorMsgEnum fromValue(String value) {
		if (value == null)
			return null;
		for (VatDepositErrorMsgEnum s : VatDepositErrorMsgEnum.values()) {
			if (s.getValue().trim().equals(value.trim())) {
				return s;
			}
		}
		return null;
	}
	
	public static VatDepositErrorMsgEnum fromName(String name) {
		if (name == null)
			return null;
		for (VatDepositErrorMsgEnum s : VatDepositErrorMsgEnum.values()) {
			if (s.getDescription().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
