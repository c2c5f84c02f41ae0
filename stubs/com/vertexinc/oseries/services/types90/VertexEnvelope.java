/* Stand-in for the Vertex O Series tax calculation client (com.vertexinc.oseries), which no registry
 * serves: the tax engine is not rebuilt; a quotation request gets an envelope without a quotation. */
package com.vertexinc.oseries.services.types90;

/** A request or answer of the tax service; the stand-in answers carry no quotation. */
public class VertexEnvelope {

	private QuotationResponseType quotationResponse;

	public QuotationResponseType getQuotationResponse() { return quotationResponse; }
	public void setQuotationResponse(QuotationResponseType quotationResponse) { this.quotationResponse = quotationResponse; }
}
