// Stand-in for the maker's usage library: one usage record (product, version and the details the builder adds).
package it.smi.usage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsageInfo {

	private final Map<String, Object> fields;

	private UsageInfo(Map<String, Object> fields) {
		this.fields = fields;
	}

	public static Builder builder(String product, String version) {
		return new Builder(product, version);
	}

	/** The record as tab-separated name=value pairs. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		fields.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "\t").append(k).append('=')
				.append(v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v)));
		return sb.toString();
	}

	public static final class Builder {
		private final Map<String, Object> f = new LinkedHashMap<>();

		private Builder(String product, String version) {
			f.put("product", product);
			f.put("version", version);
		}

		public Builder withCustomizations(String[] names) {
			f.put("customizations", names);
			return this;
		}

		public Builder withExitPointCustomizations(String[] names) {
			f.put("exitPoints", names);
			return this;
		}

		public Builder withConnectedUser(String user) {
			f.put("user", user);
			return this;
		}

		public Builder withConnectionInfos(String serial, String library, String vatNumber) {
			f.put("serial", serial);
			f.put("library", library);
			f.put("vat", vatNumber);
			return this;
		}

		public Builder withGalileoInfos(Integer version, String patch, Integer jPatch, String nsr) {
			f.put("erpVersion", version);
			f.put("erpPatch", patch);
			f.put("jPatch", jPatch);
			f.put("nsr", nsr);
			return this;
		}

		public Builder withUserNumber(int users) {
			f.put("users", users);
			return this;
		}

		public Builder withMamTraces(List<MamTrace> traces) {
			f.put("mam", traces);
			return this;
		}

		public Builder withPcInfos(String hostName, String arch) {
			f.put("host", hostName);
			f.put("arch", arch);
			return this;
		}

		public Builder withSoInfos(String osName, String osVersion) {
			f.put("os", osName + " " + osVersion);
			return this;
		}

		public UsageInfo build() {
			return new UsageInfo(new LinkedHashMap<>(f));
		}
	}
}
