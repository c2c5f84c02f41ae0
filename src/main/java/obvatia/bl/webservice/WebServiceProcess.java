/*
 * Holds the code and description of a process row, while the nested enum fixes each process's ID
 * and controller path in code. IDs 1 to 9 are taken in order, so a new constant needs an unused ID
 * that matches its row.
 */
package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;

/**
 * A process of the gateway REST API (customers, products, packing notes ...) that the web
 * service log records calls under; WEBSERVICEPROCESS holds one row per process, with the id of
 * its WebServiceProcessEnum constant.
 */
public class WebServiceProcess extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** The gateway API processes by the path of their controller. */
	public enum WebServiceProcessEnum {
		CUSTOMERS(1L, "/gateway/customers"),
		PRODUCTS(2L, "/gateway/products"),
		PACKING_NOTES(3L, "/gateway/packingNotes"),
		DELIVERY_VARIATIONS(4L, "/gateway/deliveryVariations"),
		DELIVERY_POINTS(5L, "/gateway/deliveryPoints"),
		AUTOMATED_ROUTE_DOCUMENTS(6L, "/gateway/automatedRouteDocuments"),
		FLEX_FIELD_TEMPLATES(7L, "/gateway/flexFieldTemplates"),
		ROUTE_CONTROLS(8L, "/gateway/routeControls"),
		CONTRACTS_PER_CUSTOMER(9L, "/gateway/contractsPerCustomer");

		/**
		 * A fixed key, not the ordinal, so reordering constants keeps each ID.
		 */
		private final long webServiceProcessId;
		/**
		 * A path that starts with /gateway, with no host part.
		 */
		private final String url;

		WebServiceProcessEnum(long webServiceProcessId, String url) {
			this.webServiceProcessId = webServiceProcessId;
			this.url = url;
		}

		public long getWebServiceProcessId() {
			return webServiceProcessId;
		}

		public String getUrl() {
			return url;
		}
	}

	private String code;
	private String description;

	/**
	 * Leaves the ID at PersistentObject's default until it is set elsewhere.
	 */
	public WebServiceProcess() {
	}

	public WebServiceProcess(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
