// Stand-in for the maker's usage library: one maintenance trace (description, number, insert and update times).
package it.smi.usage;

import java.util.Date;

public final class MamTrace {

	private final String description;
	private final int number;
	private final Date inserted;
	private final Date updated;

	private MamTrace(Builder b) {
		description = b.description;
		number = b.number;
		inserted = b.inserted;
		updated = b.updated;
	}

	public static Builder builder(String description, int number) {
		return new Builder(description, number);
	}

	@Override
	public String toString() {
		return number + ":" + description + "(" + inserted + "," + updated + ")";
	}

	public static final class Builder {
		private final String description;
		private final int number;
		private Date inserted;
		private Date updated;

		private Builder(String description, int number) {
			this.description = description;
			this.number = number;
		}

		public Builder withInsertTime(Date time) {
			inserted = time;
			return this;
		}

		public Builder withUpdateTime(Date time) {
			updated = time;
			return this;
		}

		public MamTrace build() {
			return new MamTrace(this);
		}
	}
}
