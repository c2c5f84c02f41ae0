/* Stand-in for the Vertex O Series tax calculation client (com.vertexinc.oseries), which no registry
 * serves: the tax engine is not rebuilt; a quotation request gets an envelope without a quotation. */
package com.vertexinc.oseries.services.calculatetax90;

import com.vertexinc.oseries.services.types90.VertexEnvelope;

public interface CalculateTaxWS90 {

	VertexEnvelope calculateTax90(VertexEnvelope request);
}
