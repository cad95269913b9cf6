/*
 * An Eclipse view that shows the enterprise crisis charts, grouped into four tabs.
 * createPartControl first runs createCharts, which asks EnterpriseCrisisChartUtils for the chart
 * list and stores each JFreeChart in the field that matches its concrete chart class. It then runs
 * layoutContents, which builds a tab folder whose tabs each get a one-column container holding two
 * or three chart composites. This order matters because the tab builders read the fields that
 * createCharts fills. A chart class missing from the list leaves its field null.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.utils.charts.enterprisecrisis.AbstractEnterpriseCrisisChart;
import it.smi.adex.utils.charts.enterprisecrisis.CapitalAdeguacyChart;
import it.smi.adex.utils.charts.enterprisecrisis.DebtChart;
import it.smi.adex.utils.charts.enterprisecrisis.DscrChart;
import it.smi.adex.utils.charts.enterprisecrisis.EmployeesLatePaymentChart;
import it.smi.adex.utils.charts.enterprisecrisis.EnterpriseCrisisChartUtils;
import it.smi.adex.utils.charts.enterprisecrisis.FinancialChargesChart;
import it.smi.adex.utils.charts.enterprisecrisis.FinancialStabilityChart;
import it.smi.adex.utils.charts.enterprisecrisis.LiquidityChart;
import it.smi.adex.utils.charts.enterprisecrisis.NetAssetsChart;
import it.smi.adex.utils.charts.enterprisecrisis.SuppliersLatePaymentChart;
import it.smi.palmax.chart.utils.ChartComposite;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.JFreeChart;

public class EnterpriseCrisisChartsView extends ViewPart{

	public static final String ID = "it.smi.adex.v.EnterpriseCrisisChartsView";
		  
	/**
	 * GridData instance set on the folder only; each chart composite gets its own GridData with
	 * the same settings.
	 */
	final GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
	
	/**
	 * Stay null until createCharts assigns them, and are only read afterwards by the tab builders.
	 */
	private JFreeChart netAssetsChart = null;
	private JFreeChart dscrChart = null;
	private JFreeChart suppliersLatePaymentChart = null;
	private JFreeChart employeesLatePaymentChart = null;
	private JFreeChart financialStabilityChart = null;
	private JFreeChart liquidityChart = null;
	private JFreeChart financialChargesChart = null;
	private JFreeChart capitalAdeguacyChart = null;
	private JFreeChart debtChart = null;

	@Override
	public void createPartControl(Composite parent) {
		
		createCharts();
		
		layoutContents(parent);
	}
	
	@Override
	public void setFocus() {
	}
	
	private void createCharts(){
		
		List<AbstractEnterpriseCrisisChart> charts = EnterpriseCrisisChartUtils.getCharts(null, true);
		
		// Each chart is matched by class in this if-else chain. Classes that are not listed are
		// ignored, and when two charts have the same class the later one overwrites the earlier
		// one.
		for(AbstractEnterpriseCrisisChart c : charts){
			if(c instanceof NetAssetsChart){
				netAssetsChart = c.getChart();
			} else if(c instanceof DscrChart){
				dscrChart = c.getChart();
			} else if(c instanceof SuppliersLatePaymentChart){
				suppliersLatePaymentChart = c.getChart();
			} else if(c instanceof EmployeesLatePaymentChart){
				employeesLatePaymentChart = c.getChart();
			} else if(c instanceof FinancialStabilityChart){
				financialStabilityChart = c.getChart();
			} else if(c instanceof LiquidityChart){
				liquidityChart = c.getChart();
			} else if(c instanceof FinancialChargesChart){
				financialChargesChart = c.getChart();
			} else if(c instanceof CapitalAdeguacyChart){
				capitalAdeguacyChart = c.getChart();
			} else if(c instanceof DebtChart){
				debtChart = c.getChart();
			}
		}
	}

	private void layoutContents(Composite parent) {

		// Tabs are added in call order, so their order on screen follows the four calls below.
		CTabFolder folder = new CTabFolder(parent, SWT.TOP);
		folder.setLayoutData(gridData);
		
		createNetAssetsAndDscrTab(folder);
		
		createLatePaymentTab(folder);
		
		createFinancialIndexTab(folder);
		
		createCapitalIndexTab(folder);
		
		
	}

	private void createNetAssetsAndDscrTab(CTabFolder folder) {

		Composite container = getNewContainer(folder);

		//Chart_1 : Net Assets
		getChartComposite(container, netAssetsChart);

		//Chart_2 : DSCR
		getChartComposite(container, dscrChart);

		CTabItem cTabItemNetAssets = new CTabItem(folder, SWT.NONE);
		cTabItemNetAssets.setText(Messages.patrimonionettoedscr);
		cTabItemNetAssets.setControl(container);
		// Only this first tab is selected, so the view opens showing net assets and DSCR.
		folder.setSelection(cTabItemNetAssets);
	}
	
	private void createLatePaymentTab(CTabFolder folder) {

		Composite container = getNewContainer(folder);

		//Chart_1 : Suppliers
		getChartComposite(container, suppliersLatePaymentChart);

		//Chart_2 : employees
		getChartComposite(container, employeesLatePaymentChart);

		CTabItem cTabItemLatePayment = new CTabItem(folder, SWT.NONE);
		cTabItemLatePayment.setText(Messages.ritardoneipagamenti);
		cTabItemLatePayment.setControl(container);
	}
	
	private void createFinancialIndexTab(CTabFolder folder) {

		Composite container = getNewContainer(folder);

		//Chart_1 : Financial Stability
		getChartComposite(container, financialStabilityChart);

		//Chart_2 : Liquidity
		getChartComposite(container, liquidityChart);

		//Chart_3 : Financial Charges
		getChartComposite(container, financialChargesChart);

		// The variable name is reused, but this item is the financial index tab.
		CTabItem cTabItemLatePayment = new CTabItem(folder, SWT.NONE);
		cTabItemLatePayment.setText(Messages.indicifinanziari);
		cTabItemLatePayment.setControl(container);
	}
	
	private void createCapitalIndexTab(CTabFolder folder) {

		Composite container = getNewContainer(folder);

		//Chart_1 : Capital Adeguacy
		getChartComposite(container, capitalAdeguacyChart);

		//Chart_2 : Debt
		getChartComposite(container, debtChart);

		// The variable name is reused, but this item is the capital index tab.
		CTabItem cTabItemLatePayment = new CTabItem(folder, SWT.NONE);
		cTabItemLatePayment.setText(Messages.indicipatrimoniali);
		cTabItemLatePayment.setControl(container);
	}
	
	private Composite getNewContainer(CTabFolder folder){
		
		Composite container = new Composite(folder, SWT.NONE);
		// A single column stacks the charts of a tab vertically, one above another.
		container.setLayout(new GridLayout(1, false));
		
		return container;
	}
	
	private ChartComposite getChartComposite(Composite parent, JFreeChart chart){
		
		ChartComposite chartComp = new ChartComposite(parent, SWT.BORDER, chart);
		// Filling and grabbing in both directions makes the charts in a tab share its full width
		// and its spare height.
		chartComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// Lets the user zoom the chart on its domain axis as well as its range axis.
		chartComp.setDomainZoomable(true);
		chartComp.setRangeZoomable(true);
		chartComp.setRangeZoomable(true);
		
		return chartComp;
	}
	
}
