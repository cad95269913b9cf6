/*
 * Ordered checklist of steps. Each entry carries a localized label, the fully qualified name of
 * its view class, a two-letter activity code and a file name. Declaration order runs from
 * FRONTESPIZIO through the six SEZIONE entries to RIEPILOGO, and values() returns them in that
 * order.
 */
package it.smi.adex.enums;

import it.smi.adex.Messages;

public enum ManagementF24CheckListElement {
	FRONTESPIZIO(Messages.datifrontespizio, "it.smi.adex.v.ManagementF24PersonalData", "DA", "F24A000F"),
	SEZIONE_ERARIO(Messages.sezioneerario, "it.smi.adex.v.ManagementF24RevenueSection", "SE", "F24V100F"),
	SEZIONE_INPS(Messages.sezioneinps, "it.smi.adex.v.ManagementF24InpsSection", "SI", "F24V200F"),
	SEZIONE_REGIONI(Messages.sezioneregioni, "it.smi.adex.v.ManagementF24RegionsSection", "SR", "F24V300F"),
	SEZIONE_IMU(Messages.sezioneimuedaltritributilocali, "it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxes", "SM", "F24V400F"),
	SEZIONE_INAIL(Messages.sezioneinail, "it.smi.adex.v.ManagementF24InailSection", "SN", "F24V500F"),
	SEZIONE_ALTRI(Messages.sezionealtrientiprevidenzialiedassicurativi, "it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodies", "SA", "F24V600F"),
	/**
	 * RIEPILOGO is the only entry with an empty file name, so code using getFileName must allow
	 * "". Its label reuses the message that Mod347ChecklistElement SUMMARY uses.
	 */
	RIEPILOGO(Messages.riepilogo347, "it.smi.adex.v.ManagementF24Summary", "RP", "");
	
	private String text;
	private String viewId;
	private String activityName;
	private String fileName;
	
	private ManagementF24CheckListElement(String text, String viewId, String activityName, String fileName) {
		this.text = text;
		this.viewId = viewId;
		this.activityName = activityName;
		this.fileName = fileName;
	}


	public String getText() {
		return text;
	}

	public String getViewId() {
		return viewId;
	}

	public String getActivityName() {
		return activityName;
	}
	
	public String getFileName() {
		return fileName;
	}


}
