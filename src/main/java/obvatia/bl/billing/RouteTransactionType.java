package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The type of a route transaction.
 */
public class RouteTransactionType extends PersistentObject {

	private String code;
	private String factoryDescription;

	public RouteTransactionType() {
	}

	public RouteTransactionType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

}
