// Stand-in for the Vertex tax area lookup service: outside code that no registry serves. It answers
// unavailable: no tax area is found for any address.
package external.vertex;

import java.net.URL;
import java.util.Collections;
import java.util.List;

public class VertexTaxAreaClient {

	private final URL url;

	public VertexTaxAreaClient(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	/** The tax areas (tax area id, confidence 0-100) that the service finds for the address: none, the service is unavailable. */
	public List<Object[]> lookupTaxAreas(String street, String city, String zip, String country) {
		return Collections.emptyList();
	}
}
