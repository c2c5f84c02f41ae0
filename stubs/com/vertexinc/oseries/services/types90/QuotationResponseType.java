/* Stand-in for the Vertex O Series tax calculation client (com.vertexinc.oseries), which no registry
 * serves: the tax engine is not rebuilt; a quotation request gets an envelope without a quotation. */
package com.vertexinc.oseries.services.types90;

public class QuotationResponseType {
}
