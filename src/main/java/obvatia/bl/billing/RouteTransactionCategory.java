/*
 * Groups route transaction types under one category, with a flag for showing its tab and
 * descriptions per language. getDescription picks the description for a language and falls back to
 * the first one stored. addDescription appends, creating the list again if it was set to null.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * A category (tab) of route transaction types, with descriptions per language.
 */
public class RouteTransactionCategory extends PersistentObject {

	private String factoryDescription;
	private boolean showTab_YN;
	/**
	 * Null until set, unlike allDescriptions, which starts as an empty list.
	 */
	private List<RouteTransactionType> routeTransactionTypes;
	private List<DescriptionObject> allDescriptions = new ArrayList<>();

	public RouteTransactionCategory() {
	}

	public RouteTransactionCategory(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public boolean isShowTab_YN() {
		return showTab_YN;
	}

	public void setShowTab_YN(boolean showTab_YN) {
		this.showTab_YN = showTab_YN;
	}

	public List<RouteTransactionType> getRouteTransactionTypes() {
		return routeTransactionTypes;
	}

	public void setRouteTransactionTypes(List<RouteTransactionType> routeTransactionTypes) {
		this.routeTransactionTypes = routeTransactionTypes;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public void addDescription(DescriptionObject description) {
		// setAllDescriptions may have stored null, so the list is created again before adding.
		if (allDescriptions == null) {
			allDescriptions = new ArrayList<>();
		}
		allDescriptions.add(description);
	}

	/** The description in the given language, else the first one there is. */
	public String getDescription(Language language) {
		// No descriptions gives null, not the factory description.
		if (allDescriptions == null || allDescriptions.isEmpty()) {
			return null;
		}
		for (DescriptionObject d : allDescriptions) {
			// Languages match by ID, not by object identity; entries without a language never
			// match.
			if (language != null && d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
				return d.getDescription();
			}
		}
		// No match, or a null language, gives the first entry. For example, entries for languages
		// 1 and 2, asked for language 3, return the text for language 1.
		return allDescriptions.get(0).getDescription();
	}

}
