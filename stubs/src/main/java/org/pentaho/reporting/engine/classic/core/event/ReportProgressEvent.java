// Stand-in for Pentaho classic reporting: progress of a report run (activity 1 data, 2 layout, 3 output).
package org.pentaho.reporting.engine.classic.core.event;

import java.util.EventObject;

/**
 * Holds the activity, row, row count and page given at construction, all read-only.
 */
public class ReportProgressEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int activity;
	private final int row;
	private final int maximumRow;
	private final int page;

	public ReportProgressEvent(Object source, int activity, int row, int maximumRow, int page) {
		super(source);
		this.activity = activity;
		this.row = row;
		this.maximumRow = maximumRow;
		this.page = page;
	}

	public int getActivity() {
		return activity;
	}

	public int getRow() {
		return row;
	}

	public int getMaximumRow() {
		return maximumRow;
	}

	public int getPage() {
		return page;
	}
}
