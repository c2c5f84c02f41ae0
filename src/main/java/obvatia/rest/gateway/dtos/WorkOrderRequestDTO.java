/*
 * Holds the work-order fields shared by the product size change and size/style exchange requests,
 * which both extend it, and itself extends GatewayRequestDTO.
 */
package obvatia.rest.gateway.dtos;

public class WorkOrderRequestDTO extends GatewayRequestDTO {

	private boolean woCustomerOwned;
	/**
	 * Starts at 0 like any int field, except that SizeStyleExchangeRequestDTO sets it to -1 in its
	 * constructor.
	 */
	private int woDeliverFrom;
	private String woReasonCode;
	private String woReferenceNumber;
	private String woRemark;

	public String getWoReferenceNumber() {
		return woReferenceNumber;
	}

	public void setWoReferenceNumber(String woReferenceNumber) {
		this.woReferenceNumber = woReferenceNumber;
	}

	public String getWoReasonCode() {
		return woReasonCode;
	}

	public void setWoReasonCode(String woReasonCode) {
		this.woReasonCode = woReasonCode;
	}

	public int getWoDeliverFrom() {
		return woDeliverFrom;
	}

	public void setWoDeliverFrom(int woDeliverFrom) {
		this.woDeliverFrom = woDeliverFrom;
	}

	public boolean isWoCustomerOwned() {
		return woCustomerOwned;
	}

	public void setWoCustomerOwned(boolean woCustomerOwned) {
		this.woCustomerOwned = woCustomerOwned;
	}

	public String getWoRemark() {
		return woRemark;
	}

	public void setWoRemark(String woRemark) {
		this.woRemark = woRemark;
	}
}
