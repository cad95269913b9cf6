// Stand-in for the maker's connection library: the signed-on user's profile (locale, licence modules, data library, ERP version).
package it.smi.palmax.connection.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Profile {
	private final String userName;
	private Locale locale = Locale.getDefault();
	private String dateFormat = "dd/MM/yyyy";
	private List<String> activeModules = new ArrayList<>();
	private Set<String> expiredModules = new HashSet<>();
	private String licenseVersion;
	private String dataLibraryName;
	private final Map<String, String> dataLibrariesVatNumbers = new HashMap<>();
	private String asSerial = "";
	private Integer galileoVersion = 0;
	private int jPatch;
	private String galileoPatch = "", nsr = "";

	public Profile(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public List<String> getActiveModules() {
		return activeModules;
	}

	public void setActiveModules(List<String> activeModules) {
		this.activeModules = activeModules == null ? new ArrayList<>() : activeModules;
	}

	public void setExpiredModules(Set<String> expiredModules) {
		this.expiredModules = expiredModules == null ? new HashSet<>() : expiredModules;
	}

	public boolean isModuleActive(String module) {
		return activeModules.contains(module);
	}

	public boolean isExpired(String module) {
		return expiredModules.contains(module);
	}

	public String getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(String licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public String getDataLibraryName() {
		return dataLibraryName;
	}

	public void setDataLibraryName(String dataLibraryName) {
		this.dataLibraryName = dataLibraryName;
	}

	public Map<String, String> getDataLibrariesVatNumbers() {
		return dataLibrariesVatNumbers;
	}

	public String getAsSerial() {
		return asSerial;
	}

	public void setAsSerial(String asSerial) {
		this.asSerial = asSerial;
	}

	public Integer getGalileoVersion() {
		return galileoVersion;
	}

	public void setGalileoVersion(Integer galileoVersion) {
		this.galileoVersion = galileoVersion;
	}

	public int getJPatch() {
		return jPatch;
	}

	public void setJPatch(int jPatch) {
		this.jPatch = jPatch;
	}

	public String getGalileoPatch() {
		return galileoPatch;
	}

	public void setGalileoPatch(String galileoPatch) {
		this.galileoPatch = galileoPatch;
	}

	public String getNsr() {
		return nsr;
	}

	public void setNsr(String nsr) {
		this.nsr = nsr;
	}
}
