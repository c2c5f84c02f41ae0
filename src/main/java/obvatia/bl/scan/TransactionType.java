package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TransactionType extends PersistentObject {

	private String description;

	public TransactionType() {
		super();
	}

	public TransactionType(final long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
