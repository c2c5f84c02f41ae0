/*
 * Bean carrying only a transaction type's description, beside the id, user and timestamp inherited
 * from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.scan.TransactionType;

/**
 * Resource form of TransactionType.
 */
public class TransactionTypeResource extends PersistentResource<TransactionType> {
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
