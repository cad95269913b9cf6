/*
 * Parses a bundled XML menu with SAX each time the viewer input changes, and builds a tree of menu
 * entries for a JFace tree viewer from it. Each item element becomes a String array holding a
 * label and an optional id. The inner handler keeps a stack indexed by the level attribute to find
 * each item's parent. It records the link in forward (parent to children) and in reverse (child to
 * parent), and drops items that application settings switch off, together with their deeper
 * descendants. The viewer callbacks only read those two maps.
 */
package it.smi.adex.contentproviders;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.i18n.Translated;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.framework.FrameworkUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuContentProvider implements ITreeContentProvider {
	/**
	 * Maps each parent array to its visible children in document order, with top-level items under
	 * the null key. Arrays compare by identity, so lookups work only with the exact instances this
	 * provider handed out.
	 */
	final HashMap<String[], ArrayList<String[]>> forward = new HashMap<String[], ArrayList<String[]>>();
	/**
	 * Child-to-parent links; a top-level item maps to null.
	 */
	final HashMap<String[], String[]> reverse = new HashMap<String[], String[]>();

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
		// During application shutdown nothing is parsed and both maps keep their current contents.
		if(SettingsUtils.isForcedClose()) {
			System.out.println("... non carico il meù perchè sono in chiusura dell'applicazione");
			return;
		}		
		
		// Both maps are emptied first, so a new input rebuilds the menu instead of appending to
		// the previous one.
		forward.clear();
		reverse.clear();

		final SAXParserFactory factory = SAXParserFactory.newInstance();
		InputStream is = null;

		try {
			// External general and parameter entities are turned off on the factory before any
			// parser is created from it, so the menu file cannot pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final URL url = FileLocator
					.resolve(FrameworkUtil.getBundle(getClass()).getEntry("/resources/menu.xml"));
			is = url.openStream();

			final SAXParser saxParser = factory.newSAXParser();
			// Any failure here, including a hierarchy error raised by the handler, is only
			// printed. Items added before the failure stay in the maps, which leaves a partial
			// menu.
			saxParser.parse(is, new MenuSaxHandler(Messages.class));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// The close sits outside the try, so the stream is released whether or not parsing
		// succeeded.
		if (is != null)
			try {
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}

	}

	@Override
	public Object[] getElements(final Object inputElement) {

		// Top-level items are the children of the null root key. When the map is empty (shutdown
		// skipped loading, or nothing was added) the viewer gets an empty array.
		return forward.isEmpty() ? new Object[0] : forward.get(null).toArray();

	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		// A parent gets a list only once at least one child is added to it, so a missing list
		// means a leaf.
		final ArrayList<String[]> children = forward.get(parentElement);
		return children == null ? new Object[0] : children.toArray();
	}

	@Override
	public Object getParent(final Object element) {
		return reverse.get(element);
	}

	@Override
	public boolean hasChildren(final Object element) {
		// True only for items that received at least one visible child; hidden children never
		// create a list.
		if (forward.get(element) != null) {
			return true;
		}
		return false;
	}

	private class MenuSaxHandler extends DefaultHandler {

		/**
		 * Path from the root to the last added item: index 0 holds the null root and index n holds
		 * the last item of level n, so after a level-n item is pushed the size is n+1.
		 */
		private final Stack<String[]> itemsStack = new Stack<String[]>();
		private final Map<String, String> labelsMap;
		/**
		 * Together with lastUnauthorizedLevel, records that a hidden item is still open; while
		 * this is false, items deeper than that level are skipped.
		 */
		private boolean lastAuthorization = true;
		private int lastUnauthorizedLevel = 0;

		public MenuSaxHandler(final Class<? extends Translated> messages) {
			// Used for label attributes that start with '#'; with no messages class the map is
			// empty and labels stay as written.
			labelsMap = messages != null ? Translated.getLabels(messages) : Collections.<String, String> emptyMap();
		}

		@Override
		public void startDocument() throws SAXException {
			itemsStack.clear();
			// The null sentinel becomes the parent of level-1 items.
			itemsStack.push(null);
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName,
				final Attributes attributes) throws SAXException {
			if ("item".equals(qName)) {
				final int level = Integer.valueOf(attributes.getValue("level"));
				String label = attributes.getValue("label");
				// A label such as '#key' is replaced by the text stored under 'key'; if there is
				// none, the label keeps its '#'.
				if (label.startsWith("#"))
					label = labelsMap.getOrDefault(label.substring(1), label);
				final String id = attributes.getValue("id");
				final String area = attributes.getValue("area");

				// The invoicing entry's label depends on which of the two invoicing settings are
				// on. With neither on, the label is left alone and the item is hidden further
				// down.
				if (id != null && id.equals("ART55")) {
					// sostituzione della label del menù di nfatturazione
					if (SettingsUtils.getInstance().isArt55Enabled() && SettingsUtils.getInstance().isPrivatiEnabled())
						label = Messages.fatturazioneelettronicaxml;
					else if (SettingsUtils.getInstance().isArt55Enabled())
						label = Messages.fatturazionepa;
					else if (SettingsUtils.getInstance().isPrivatiEnabled())
						label = Messages.fatturazioneprivati;
				}

				if (id != null && id.equals("ART55CANTIERI")) {
					// sostituzione della label del menù di nfatturazione
					if (SettingsUtils.getInstance().isArt55CantieriEnabled()
							&& SettingsUtils.getInstance().isPrivatiCantieriEnabled())
						label = Messages.fatturazioneelettronicaxmlcantieri;
					else if (SettingsUtils.getInstance().isArt55CantieriEnabled())
						label = Messages.fatturazionepacantieri;
					else if (SettingsUtils.getInstance().isPrivatiCantieriEnabled())
						label = Messages.fatturazioneprivaticantieri;
				}

				// An entry is [label] or [label, id], and this same array is the node object the
				// viewer receives.
				final String[] entry = id == null ? new String[] { label } : new String[] { label, id };

				try {
					// lo stato di autorizzazione prevale su tutto
					if (level <= lastUnauthorizedLevel || lastAuthorization) { // se mi trovo in un livello accessibile
																				// (poiché non sottostante a uno
																				// inaccessibile)
						lastAuthorization = true;
						SettingsUtils.getInstance();

						// This return and the area and mapping returns below leave the
						// authorization state unchanged.
						if (id != null && id.equals("it.smi.adex.p.ArticlesExtension")
								&& SettingsUtils.isModaActive())
							return;

						// Each id check that hides an item stores its level, so the item's whole
						// subtree is skipped as well.
						if (id != null && id.equals("ART55") && !SettingsUtils.getInstance().isArt55Enabled()
								&& !SettingsUtils.getInstance().isPrivatiEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("ART55CANTIERI")
								&& !SettingsUtils.getInstance().isArt55CantieriEnabled()
								&& !SettingsUtils.getInstance().isPrivatiCantieriEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("SELFBILLING") && !SettingsUtils.getInstance().isSelfBillingEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("LETTINTENT") && !SettingsUtils.getInstance().isLettIntentEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("CERTUNI") && !SettingsUtils.getInstance().isCertUniEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("PEPPOL") && !SettingsUtils.getInstance().isPEPPOLEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("MOD770") && !SettingsUtils.getInstance().isMod770Enabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("COMDATFAT") && !SettingsUtils.getInstance().isComDatiFatEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("INVIMMDATIIVA") && !SettingsUtils.getInstance().isImmediateVatEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("FATELEPASS") && !SettingsUtils.getInstance().isFatElePassEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("LIQIVAGB") && !SettingsUtils.getInstance().isVatDeclarationGbEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("CRISIIMPRESA") && !SettingsUtils.getInstance().isEnterpriseCrisisEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("LIQIVAIT") && !SettingsUtils.getInstance().isVatDeclarationItEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						if (id != null && id.equals("MOD347") && !SettingsUtils.getInstance().isMod347Enabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						final boolean fatturazionePA = SettingsUtils.getInstance().isArt55Enabled()
								|| SettingsUtils.getInstance().isArt55CantieriEnabled();
						final boolean privati = SettingsUtils.getInstance().isPrivatiEnabled()
								|| SettingsUtils.getInstance().isPrivatiCantieriEnabled();
						final boolean art55 = fatturazionePA || privati;

						// utilizzare il menu ricezione fatture (se richiesto da settings)
						if (id != null && id.equals("INFAT")
								&& (!art55 || !privati || (privati && !SettingsUtils.getInstance().isReverseInvoicesIntegrationEnabled()))) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						// rendere accessibile il menu Gestione Fattura Passiva (se richiesto da settings)
						if (id != null && id.equals("FATPASS")
								&& !SettingsUtils.getInstance().isReceivedInovicesWithoutXCEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}

						//disabilita FPESAP se non abilitato nei settings
						if (id != null && id.equals("FPESAP") && !SettingsUtils.getInstance().isFatElePassSAPEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}
						
						//disabilita SELFBILLING se non abilitato nei settings
						if (id != null && id.equals("SELFBILLING") && !SettingsUtils.getInstance().isSelfBillingEnabled()) {
							lastAuthorization = false;
							lastUnauthorizedLevel = level;
							return;
						}
						
					    //nasconde le voci dell'area SELFBILLING se non abilitato nei settings
						if (area != null && area.equals("SELFBILLING") && !SettingsUtils.getInstance().isSelfBillingEnabled()) {
							return;
						}	

						if (id != null
								&& (id.equals("it.smi.adex.p.DocumentTypeMapping")
										|| id.equals("it.smi.adex.p.CustomerDocumentTypeMapping"))
								&& SettingsUtils.isModaActive())
							return;

					} else
						// voce sottostante a un livello non autorizzato
						return;
				} catch (final Exception e) {
					// A failure while reading settings is only printed, and the item is then added
					// as if it were allowed.
					e.printStackTrace();
				}

				// An item may go at most one level deeper than the previous one. With the stack
				// [null, A] (size 2), a level-3 item throws and stops the parse, while a level-2
				// item becomes A's child.
				if (level > itemsStack.size())
					throw new SAXException(
							"Gerarchia incosistente alla voce: " + label + (id == null ? "" : id));
				// Popping until the size equals the level leaves the nearest preceding item of the
				// level above on top; a level-1 item pops back to the null root.
				while (level < itemsStack.size())
					itemsStack.pop();
				final String[] parent = itemsStack.peek();
				ArrayList<String[]> children = forward.get(parent);
				if (children == null) {
					children = new ArrayList<String[]>();
					forward.put(parent, children);
				}
				children.add(entry);
				// Pushing the new entry makes it the candidate parent of the next, deeper item.
				reverse.put(entry, parent);
				itemsStack.push(entry);
			}
		}
	}

}
