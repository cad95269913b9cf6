/*
 * Defines a single-value index chart. The value, threshold and both display flags go to
 * AbstractIndexEnterpriseCrisisChart, getTitle returns the title as given, and getKey always
 * returns IDX_PATNET, whatever index is shown.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

public class IndexChart extends AbstractIndexEnterpriseCrisisChart {

    private final Double treshold;
    private final String title;
    private Double value;

    public IndexChart(Double treshold, String title, Double value,Boolean exceedTreshold, Boolean decimalShow) {
    	super(value, treshold,exceedTreshold, decimalShow);
        this.treshold = treshold;
        this.title = title;
        this.value = value;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getKey() {
        return "IDX_PATNET";
    }

}
