// Stand-in for Pentaho classic reporting: the element type of bands, used to select a report's bands.
package org.pentaho.reporting.engine.classic.core.filter.types.bands;

public final class BandType {
	public static final BandType INSTANCE = new BandType();

	private BandType() {
	}
}
