package obvatia.rest.client.entities;

import obvatia.bl.customer.TransportArticle;

/**
 * Resource form of TransportArticle, with its description in the session language.
 */
public class TransportArticleResource extends PersistentResource<TransportArticle> {
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
