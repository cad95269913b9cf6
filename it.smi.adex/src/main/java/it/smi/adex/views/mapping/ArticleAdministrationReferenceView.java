/*
 * Grid view for editing the administration reference of one article per customer, backed by
 * ArticleAdministrationReferenceProvider. defineMetadata declares columns whose keys must match
 * the aliases the provider selects and computes. setFilter hands the chosen article to the
 * provider, then calls ricarica to fetch its rows.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Messages;
import it.smi.adex.data.DataType;
import it.smi.adex.enums.WithDescription;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class ArticleAdministrationReferenceView extends AbstractExtensionView {
	public static final String ID = "it.smi.adex.v.ArticleAdministrationReference";

	/**
	 * Keys double as record keys: ARTICOLO, FTPA455F.RIFAMMIN and FOUND are provider computed
	 * fields, and CGPCO00F.CONTCP is what persist binds as the customer code.
	 */
	public static final String ARTICOO = "ARTICOLO";
	public static final String CONTCP = "CGPCO00F.CONTCP";
	public static final String DSCOCP = "CGPCO00F.DSCOCP";
	public static final String CISOCA = "CGANA00F.CISOCA";
	public static final String PIVACA = "CGANA00F.PIVACA";
	public static final String CDFICA = "CGANA00F.CDFICA";
	public static final String RIF_AMM = "FTPA455F.RIFAMMIN";
	public static final String FOUND = "FOUND";
	private AbstractExtensionProvider provider = new ArticleAdministrationReferenceProvider();

	@Override
	protected void defineMetadata() {
		// Article and customer code are the identity columns, matching the CDARTIC and CODCLI
		// parts of the provider's update and delete conditions.
		new ColumnBuilder(ARTICOO).withTitle(Messages.codicearticolo)
				.withDataType(DataType.STRING).isIdentity()
				.withColumnWidth(120).add();
		new ColumnBuilder(CONTCP).withTitle(Messages.codiceclientegalileo)
				.withDataType(DataType.STRING).isIdentity()
				.withColumnWidth(140).add();
		new ColumnBuilder(DSCOCP).withTitle(Messages.descrizionecliente)
				.withDataType(DataType.STRING).withColumnWidth(320).add();
		new ColumnBuilder(CISOCA).withTitle(Messages.codiceiso)
				.withDataType(DataType.STRING).withColumnWidth(80).add();
		new ColumnBuilder(PIVACA).withTitle(Messages.partitaiva)
				.withDataType(DataType.STRING).withColumnWidth(150).add();
		new ColumnBuilder(CDFICA).withTitle(Messages.codicefiscalecliente)
				.withDataType(DataType.STRING).withColumnWidth(150).add();
		// The only editable column; the 20-character limit applies to the value written to
		// RIFAMMIN.
		new ColumnBuilder(RIF_AMM).withTitle(Messages.riferimentoamministrazione)
				.withDataType(DataType.STRING).isEditable()
				.withColumnWidth(200).withCharLimitOf(20).add();
		// Work field holding the provider's match flag, declared BOOL because alreadyExists casts
		// it to Boolean.
		new ColumnBuilder(FOUND).withTitle("Trovato")
		.withDataType(DataType.BOOL).withDefaulObjcet(false)
		.isWorkfield().add();

	}

	@Override
	protected boolean loadOnCreate() {
		return false;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String field) {
		return null;
	}

	@Override
	protected boolean checkData() {
		return true;
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}


	@Override
	protected boolean isReadOnly() {
		return false;
	}

	/**
	 * The article must be set before ricarica, since the provider's query and writes bind the last
	 * article set.
	 */
	public void setFilter(String cdARMA) {
		((ArticleAdministrationReferenceProvider) provider)
				.setArticle(cdARMA);
		ricarica();

	}

}
