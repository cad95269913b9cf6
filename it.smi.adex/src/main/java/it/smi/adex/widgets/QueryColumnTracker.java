/*
 * Edits the filter and sort of one Nebula grid column through a small composite laid over that
 * column: a text field holds a filter expression and a push button cycles the sort direction.
 * applyTracker turns the text and sort state into ColumnFilter and ColumnSort entries on the grid
 * viewer's GenericsContentProvider and reports whether data must be reloaded. refreshTracker does
 * the reverse, rebuilding the text and button from the provider. Each tracker is stored on its
 * column under the "__TRACKER" data key, which is how keyboard traversal finds the trackers of
 * neighbouring columns. Dates go to the provider as yyyyMMdd numbers held in BigDecimal.
 */
package it.smi.adex.widgets;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider.ColumnFilter;
import it.smi.adex.contentproviders.generics.GenericsContentProvider.ColumnSort;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.widgets.grid.FormDataExt;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class QueryColumnTracker extends Composite {

	protected GridColumn column;
	protected boolean showable = true;

	protected QueryColumnTrackerManager columnTrackerManager;

	/* filter operator prefixes */
	private static final EnumMap<FilterOperator, String> initialOperators = new EnumMap<FilterOperator, String>(
			FilterOperator.class);

	static {
		// Prefixes typed at the start of the filter text; applyTracker strips them to pick the
		// operator and refreshTracker writes them back in front of the value.
		initialOperators.put(FilterOperator.EqualTo, "=");
		initialOperators.put(FilterOperator.DifferentFrom, "<>");
		initialOperators.put(FilterOperator.GreaterOrEqualTo, ">=");
		initialOperators.put(FilterOperator.GreaterThan, ">");
		initialOperators.put(FilterOperator.LessOrEqualTo, "<=");
		initialOperators.put(FilterOperator.LessThan, "<");
	}

	/**
	 * Preference order used when the text has no prefix and the data type offers none of Between,
	 * InSet or Like: the first operator here that the type supports is chosen.
	 */
	private static final ArrayList<FilterOperator> filterOrder = new ArrayList<FilterOperator>();

	static {
		filterOrder.add(FilterOperator.EqualTo);
		filterOrder.add(FilterOperator.DifferentFrom);
		filterOrder.add(FilterOperator.GreaterOrEqualTo);
		filterOrder.add(FilterOperator.GreaterThan);
		filterOrder.add(FilterOperator.LessOrEqualTo);
		filterOrder.add(FilterOperator.LessThan);
	}

	/**
	 * parseFilterString tries these patterns in the order dd/MM/yy, dd/MM/yyyy, ddMMyy, ddMMyyyy;
	 * iso8DateFormat is the stored form and localeDateFormat8 the displayed one.
	 */
	public static SimpleDateFormat localeDateFormat8 = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.ITALIAN);

	private static SimpleDateFormat localeDateFormat6 = new SimpleDateFormat(
			"dd/MM/yy", Locale.ITALIAN);

	private static SimpleDateFormat shortDateFormat8 = new SimpleDateFormat(
			"ddMMyyyy", Locale.ITALIAN);

	private static SimpleDateFormat shortDateFormat6 = new SimpleDateFormat(
			"ddMMyy", Locale.ITALIAN);

	public static SimpleDateFormat iso8DateFormat = new SimpleDateFormat(
			"yyyyMMdd");

	static {
		/* century truncation problem :( */
		try {
			// With the two-digit year window starting on 1 Jan 1940, "010139" reads as 2039 and
			// "010140" as 1940.
			Date start = shortDateFormat8.parse("01011940");
			localeDateFormat6.set2DigitYearStart(start);
			shortDateFormat6.set2DigitYearStart(start);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private StyledText text;
	Button sortButton;

	/**
	 * Cycled NONE, ASC, DESC by the sort button, overwritten by refreshTracker and read by
	 * applyTracker.
	 */
	private SortKind sortKind = SortKind.NONE;

	private boolean breakField;

	/**
	 * Shared by every tracker and created only once, from the grid font of the first tracker that
	 * asks for it.
	 */
	private static Font textFont;

	protected Point oldSelection;

	public QueryColumnTracker(GridColumn gridColumn, int style,
			QueryColumnTrackerManager trk) {
		super(gridColumn.getParent(), style);
		// Must run before createContents, because getTextFont reads the grid through column.
		setGridColumn(gridColumn);

		FormDataExt fde = new org.eclipse.nebula.widgets.grid.FormDataExt();
		// The composite is excluded through its layout data; its bounds are set directly by
		// positionTracker.
		fde.exclude = true;
		setLayoutData(fde);

		columnTrackerManager = trk;

		createContents();
		addListeners();
	}

	private void addListeners() {

		final TraverseListener superTrave = new TraverseListener() {

			@Override
			public void keyTraversed(final TraverseEvent e) {
				// Return applies all trackers through the manager. The arrow keys first move
				// between this tracker's text and button, then to another column. Setting detail
				// to TRAVERSE_NONE stops SWT's own traversal.
				switch (e.detail) {
				case SWT.TRAVERSE_RETURN:
					columnTrackerManager.applyTrackers();
					e.detail = SWT.TRAVERSE_NONE;
					break;
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					if (e.widget == sortButton && text.isEnabled())
						text.setFocus();
					else
						traverseFocus(false);
					e.detail = SWT.TRAVERSE_NONE;
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					if (e.widget == text && sortButton.isEnabled())
						sortButton.setFocus();
					else
						traverseFocus(true);
					e.detail = SWT.TRAVERSE_NONE;
					break;
				}

			}

			// Walks the other columns once each, wrapping around, and skips columns with no
			// tracker or a hidden one. Going backward, start is raised by total so start - i stays
			// non-negative before the modulo: with 4 columns and the current one at 0, backward
			// visits 3, 2, 1, and forward from 3 visits 0, 1, 2.
			private void traverseFocus(final boolean forward) {
				final GridColumn[] cols = column.getParent().getColumns();
				int start = column.getParent().indexOf(column);
				final int total = cols.length;
				if (!forward)
					start += total;
				// visit every other column once, wrapping around
				for (int i = 1; i < total; i++) {
					final int index = (forward ? start + i : start - i) % total;
					final QueryColumnTracker qct = (QueryColumnTracker) cols[index]
							.getData("__TRACKER");
					if ((qct != null) && qct.isVisible()) {
						// Going backward, focus lands on the button if it is enabled, otherwise on
						// the text, and the search stops even if the text is disabled.
						if (!forward) {
							if (qct.sortButton.isEnabled())
								qct.sortButton.setFocus();
							else
								qct.text.setFocus();
							return;
						}
						// Going forward, a tracker whose controls are both disabled is passed
						// over.
						if (qct.text.isEnabled())
							qct.text.setFocus();
						else if (qct.sortButton.isEnabled())
							qct.sortButton.setFocus();
						else
							continue;
						return;
					}
				}

			}

		};
		text.addTraverseListener(superTrave);
		sortButton.addTraverseListener(superTrave);

		// Each click moves one step through NONE, ASC, DESC and back to NONE, with a matching
		// arrow image. Nothing is applied until applyTracker runs.
		sortButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Button btnSort = (Button) e.widget;
				switch (sortKind) {
				case NONE:
					sortKind = SortKind.ASC;
					btnSort.setImage(Images
							.get("icons/small_arrow_up.gif"));
					break;
				case ASC:
					sortKind = SortKind.DESC;
					btnSort.setImage(Images
							.get("icons/small_arrow_down.gif"));
					break;
				case DESC:
					sortKind = SortKind.NONE;
					btnSort.setImage(null);
					break;
				}
			}
		});
	}

	/**
	 * Converts one typed value to the object stored in a filter. STRING is kept as is. For DATE,
	 * "0" or empty gives BigDecimal.ZERO; otherwise the first pattern that parses wins and the
	 * date becomes a yyyyMMdd number, e.g. "05/03/24" gives 20240305. DECIMAL becomes a
	 * BigDecimal. BOOL accepts "0" or "1", or "false" or "true" in any case, and returns "0" or
	 * "1". Every failure, null included, throws IllegalArgumentException, which applyTracker
	 * catches.
	 */
	private static Object parseFilterString(String str, DataType type)
			throws IllegalArgumentException {
		if (str == null)
			throw new IllegalArgumentException();
		switch (type) {
		case STRING:
			return str;
		case DATE:
			if (("0".equals(str) || str.isEmpty())) {
				return BigDecimal.ZERO;
			} else {
				Date date = null;
				try {
					date = localeDateFormat6.parse(str);
				} catch (ParseException e) {
					try {
						date = localeDateFormat8.parse(str);
					} catch (ParseException e1) {
						try {
							date = shortDateFormat6.parse(str);
						} catch (ParseException e2) {
							try {
								date = shortDateFormat8.parse(str);
							} catch (ParseException e3) {
								throw new IllegalArgumentException("'" + str
										+ "'" + " is not a valid " + type);
							}
						}
					}
				}
				try {
					return new BigDecimal(iso8DateFormat.format(date));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("'" + str + "'"
							+ " is not a valid " + type);
				}
			}
		case DECIMAL:
			try {
				return new BigDecimal(str);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("'" + str + "'"
						+ " is not a valid " + type);
			}
		case BOOL:
			if (str.equals("0") || (str.toLowerCase().equals("false")))
				return "0";
			if (str.equals("1") || (str.toLowerCase().equals("true")))
				return "1";
			throw new IllegalArgumentException("'" + str + "'"
					+ " is not a valid " + type);

		default:
			throw new IllegalArgumentException("Conversion to " + type
					+ " not implemented");
		}
	}

	/**
	 * Reverses parseFilterString for display. Null and the date ZERO become empty; 20240305
	 * becomes "05/03/2024", so a two-digit year typed earlier comes back with four digits.
	 */
	private static String formatFilterObject(Object obj, DataType type) {
		if (obj == null)
			return "";
		switch (type) {
		case STRING:
		case DECIMAL:
			return obj.toString();
		case DATE:
			if (BigDecimal.ZERO.equals(obj))
				return "";
			BigDecimal bd = (BigDecimal) obj;
			try {
				return localeDateFormat8.format(iso8DateFormat.parse(bd
						.toString()));
			} catch (ParseException e) {
				throw new IllegalArgumentException("'" + obj + "'"
						+ " is not a valid " + type);
			}
		case BOOL:
			if ("0".equals(obj))
				return "0";
			else if ("1".equals(obj))
				return "1";
			throw new IllegalArgumentException("'" + obj + "'"
					+ " is not a valid " + type);

		default:
			throw new IllegalArgumentException("Conversion to " + type
					+ " not implemented");
		}
	}

	/**
	 * Updates the provider's sorter and filter for this column. Returns true when either one was
	 * added, removed or changed, so the caller knows to reload.
	 */
	boolean applyTracker() {
		final ColumnMetadata cm = ColumnMetadata.get(column);
		final ColumnViewer viewer = GridWrapper.get(column.getParent())
				.getViewer();
		final GenericsContentProvider gcp = (GenericsContentProvider) viewer
				.getContentProvider();
		final String ffn = cm.getFullFieldName();
		boolean shallReload = false;

		if (sortKind == SortKind.NONE) {
			shallReload |= gcp.removeSorter(ffn);
		} else {
			final ColumnSort cs = new ColumnSort(cm.getFullFieldName(),
					sortKind == SortKind.ASC, false);
			final ColumnSort oldCs = gcp.addSorter(cs);
			// A new sorter, or one whose direction changed, needs a reload; re-adding the same
			// direction does not.
			shallReload |= (oldCs == null)
					|| (cs.isAscendent() != oldCs.isAscendent());
		}

		final String value = text.getText();
		if (!value.isEmpty()) {
			FilterOperator initialFilter = null;
			int start = 0;
			// Every prefix is tested and a later match overwrites an earlier one. For ">=10" both
			// ">" and ">=" match, and the one that comes later in FilterOperator's declaration
			// order, the order EnumMap iterates, is kept.
			for (final Map.Entry<FilterOperator, String> e : initialOperators
					.entrySet()) {
				if (value.startsWith(e.getValue())) {
					initialFilter = e.getKey();
					start = e.getValue().length();
				}
			}
			try {
				ColumnFilter cf = null;
				ColumnFilter oldCf;
				if (initialFilter != null) {
					cf = new ColumnFilter(cm.getFullFieldName(),
							initialFilter,
							new Object[] { parseFilterString(value.substring(start),
									cm.getDataType()) });
				} else {
					final EnumSet<FilterOperator> possibleFilters = cm
							.getDataType().getFilters();

					// A range needs exactly two parts: "1:5" gives [1, 5], while "1:5:9" throws,
					// and so does "1:", because split drops the trailing empty string.
					if (possibleFilters.contains(FilterOperator.Between)
							&& value.contains(":")) {
						final String values[] = value.split(":");
						if (values.length != 2) {
							throw new IllegalArgumentException();
						}
						final ArrayList<Object> objs = new ArrayList<Object>();
						for (final String s : values) {
							objs.add(parseFilterString(s, cm.getDataType()));
						}
						cf = new ColumnFilter(cm.getFullFieldName(),
								FilterOperator.Between, objs.toArray());
					} else if (possibleFilters.contains(FilterOperator.InSet)
							&& value.contains(";")) {
						// Each ";"-separated part is parsed on its own, so "a;b;c" gives three set
						// members.
						final String values[] = value.split(";");
						final ArrayList<Object> objs = new ArrayList<Object>();
						for (final String s : values) {
							objs.add(parseFilterString(s, cm.getDataType()));
						}
						cf = new ColumnFilter(cm.getFullFieldName(),
								FilterOperator.InSet, objs.toArray());
					} else if (possibleFilters.contains(FilterOperator.Like)) {
						// Text without "%" is wrapped to match anywhere, e.g. "abc" becomes
						// "%abc%"; text with "%" is used as the pattern unchanged.
						if (value.contains("%")) {
							cf = new ColumnFilter(cm.getFullFieldName(),
									FilterOperator.Like, new Object[] { value });
						} else {
							cf = new ColumnFilter(cm.getFullFieldName(),
									FilterOperator.Like, new Object[] { "%" + value + "%" });
						}
					} else {
						final Object objValue = parseFilterString(value,
								cm.getDataType());
						for (final FilterOperator fop : filterOrder) {
							if (possibleFilters.contains(fop)) {
								cf = new ColumnFilter(cm.getFullFieldName(),
										fop, new Object[] { objValue });
								break;
							}
						}
					}
				}
				oldCf = gcp.addFilter(cf);
				// Values are compared element by element with equals. Because BigDecimal equality
				// counts scale, changing "1" to "1.0" also triggers a reload.
				shallReload |= (oldCf == null)
						|| (oldCf.getOper() != cf.getOper())
						|| (!Arrays.equals(cf.getValues(), oldCf.getValues()));
			} catch (IllegalArgumentException iax) {
				// A bad filter is only printed. The previous filter stays in the provider, and any
				// sorter change made above still counts toward the result.
				System.out.println("errore nel filtro: " + iax.getMessage());
			}
		} else {
			// Empty text clears the column's filter; the result is true only if one existed.
			shallReload |= (gcp.removeFilter(cm.getFullFieldName()));
		}
		return shallReload;
	}

	/**
	 * Moves the "__TRACKER" registration from the old column to the new one, so traversal no
	 * longer finds this tracker on the old column.
	 */
	public void setGridColumn(GridColumn gridColumn) {
		if (column != null)
			column.setData("__TRACKER", null);
		this.column = gridColumn;
		column.setData("__TRACKER", this);
	}

	/**
	 * Focuses the text first, then the button, but only while the manager is open and this tracker
	 * is visible. False means nothing took focus.
	 */
	public boolean setFocus() {
		if ((columnTrackerManager.isOpen()) && (isVisible())) {
			if (text.isEnabled()) {
				text.setFocus();
				return true;
			}
			if (sortButton.isEnabled()) {
				sortButton.setFocus();
				return true;
			}
		}
		return false;
	}

	/**
	 * Create contents of the composite.
	 */
	protected void createContents() {
		// Two columns with no margins or spacing: the text stretches to fill the width and the
		// button keeps a fixed 20 x 21 size.
		final GridLayout layout = GridLayoutFactory.fillDefaults()
				.numColumns(2).spacing(0, 0).create();
		setLayout(layout);

		text = new StyledText(this, SWT.SINGLE | SWT.BORDER | SWT.FLAT);

		final GridData textLayoutData = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		text.setLayoutData(textLayoutData);
		text.setFont(getTextFont());

		sortButton = new Button(this, SWT.PUSH | SWT.FLAT);
		sortButton.setLayoutData(new GridData(20, 21));
	}

	private Font getTextFont() {
		if (textFont == null) {
			final Font f = column.getParent().getFont();
			// Same face as the grid's first font data, fixed at 8 points.
			textFont = new Font(column.getParent().getDisplay(), f
					.getFontData()[0].getName(), 8, SWT.NONE);
		}
		return textFont;
	}

	/**
	 * Lays the tracker along the bottom of the column's visible bounds at its preferred height, 1
	 * px in from the left, 3 px narrower and 2 px above the bottom. For bounds (10, 0, 100, 40)
	 * and a height of 22 the result is (11, 16, 97, 22). Returns false when the column has no
	 * visible bounds or an error occurs.
	 */
	public boolean positionTracker() {
		try {
			final Rectangle rct = column.getVisibleBounds();
			if (rct == null)
				return false;
			final int height = computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			rct.x++;
			rct.y = rct.y + rct.height - height - 2;
			rct.width -= 3;
			rct.height = height;
			setBounds(rct);
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void refreshTracker() {
		final ColumnMetadata cm = ColumnMetadata.get(column);
		final ColumnViewer viewer = GridWrapper.get(column.getParent())
				.getViewer();
		final GenericsContentProvider gcp = (GenericsContentProvider) viewer
				.getContentProvider();
		final ColumnFilter cf = gcp.getFilter(cm.getFullFieldName());
		if (cf == null) {
			text.setText("");
		} else {
			final StringBuilder sb = new StringBuilder();
			// Rebuilds the text so that applyTracker would read it back. Comparisons get their
			// prefix, so GreaterThan on 20240305 shows ">05/03/2024". Like shows the stored
			// pattern, so typed "abc" comes back as "%abc%". Between and InSet values are joined
			// with ":" or ";" and the trailing separator is dropped.
			switch (cf.getOper()) {
			case EqualTo:
			case GreaterThan:
			case LessThan:
			case DifferentFrom:
			case LessOrEqualTo:
			case GreaterOrEqualTo:
				sb.append(initialOperators.get(cf.getOper()));
				sb.append(formatFilterObject(cf.getValues()[0],
						cm.getDataType()));
				break;
			case Like:
				sb.append(cf.getValues()[0]);
				break;
			case Between:
				for (final Object o : cf.getValues()) {
					sb.append(formatFilterObject(o, cm.getDataType())).append(
							":");
				}
				if (sb.length() > 1) {
					sb.setLength(sb.length() - 1);
				}
				break;
			case InSet:
				for (final Object o : cf.getValues()) {
					sb.append(formatFilterObject(o, cm.getDataType())).append(
							";");
				}
				if (sb.length() > 1) {
					sb.setLength(sb.length() - 1);
				}
				break;
			}
			text.setText(sb.toString());
		}

		// The sort state and button image are reset from the provider's sorter, so clicks that
		// were never applied are discarded.
		final ColumnSort cs = gcp.getSorter(cm.getFullFieldName());

		if (cs == null) {
			sortButton.setImage(null);
			sortKind = SortKind.NONE;
		} else {
			sortKind = cs.isAscendent() ? SortKind.ASC : SortKind.DESC;
			sortButton
					.setImage(Images
							.get(cs.isAscendent() ? "icons/small_arrow_up.gif"
									: "icons/small_arrow_down.gif"));
		}
	}

	public Control getControl() {
		return text;
	}

	protected void updateSortButton() {
	}

	public void setText(String txt) {
		text.setText(txt);
	}

	public String getText() {
		return text.getText();
	}

	public static enum SortKind {
		NONE, ASC, DESC
	};

	/**
	 * Only stores the value; the button image is changed only by the click handler and
	 * refreshTracker.
	 */
	public void setSortKind(SortKind sortKind) {
		this.sortKind = sortKind;
		updateSortButton();
	}

	public SortKind getSortKind() {
		return sortKind;
	}

	public Control getWidget() {
		return text;
	}

	public boolean isBreakField() {
		return breakField;
	}

	/**
	 * Enables or disables the two child controls, which traversal and setFocus check; the
	 * composite's own enabled state is left unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
		sortButton.setEnabled(enabled);
	}

}
