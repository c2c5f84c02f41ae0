// Stand-in for the Vertex batch services (address cleaning, BCI tax responses): outside code that no
// registry serves. It answers unavailable: no address is cleaned and no tax response is returned.
package external.vertex;

import java.util.Collections;
import java.util.List;

public class VertexBatchClient {

	/** The cleaned address (street, city, zip, country), or null: the service is unavailable. */
	public String[] cleanAddress(String street, String city, String zip, String country) {
		return null;
	}

	/** The tax responses (invoice number, tax amount) waiting for the plant: none, the service is unavailable. */
	public List<Object[]> fetchTaxResponses(String plantCode) {
		return Collections.emptyList();
	}
}
