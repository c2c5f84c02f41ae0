package obvatia.rest.gateway.dtos;

import java.util.List;

/**
 * This class is a response DTO that has to be sent to the request packing note information
 * 
 * 
 */
public class PackingNoteResponseDTO extends GatewayRequestDTO
{
	/**
	 * This class extends GatewayRequestDTO even though it is a response.
	 */
	private Long departmentNumber;
	private String deliveryPointCode;
	private Long distributionPointNumber;
	/**
	 * A primitive long, while the add request uses a nullable Long, so a missing date reads as 0
	 * here.
	 */
	private long deliveryDate;
	private String businessUnitCode;
	private String plantDepartmentCode;
	private String transportArticleCode;
	private String remark;
	private String referenceNumber;
	private String statusCode;
	private String statusDescription;
	/**
	 * A primitive int, so an unset origin reads as 0.
	 */
	private int origin;
	/**
	 * The list is stored and returned as the same reference, without copying.
	 */
	private List<PackingNoteLineDTO> packingNoteLines;
	
	public List<PackingNoteLineDTO> getPackingNoteLines ()
	{
		return packingNoteLines;
	}
	public void setPackingNoteLines (List<PackingNoteLineDTO> packingNoteLines)
	{
		this.packingNoteLines = packingNoteLines;
	}
	
	/**
	 * @return the departmentNumber
	 */
	public Long getDepartmentNumber() {
		return departmentNumber;
	}
	/**
	 * @param departmentNumber the departmentNumber to set
	 */
	public void setDepartmentNumber(Long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}
	/**
	 * @return the distributionPointNumber
	 */
	public Long getDistributionPointNumber() {
		return distributionPointNumber;
	}
	/**
	 * @param distributionPointNumber the distributionPointNumber to set
	 */
	public void setDistributionPointNumber(Long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}
	/**
	 * @return the deliveryPointCode
	 */
	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}
	/**
	 * @param deliveryPointCode the deliveryPointCode to set
	 */
	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}
	/**
	 * @return the deliveryDate
	 */
	public long getDeliveryDate() {
		return deliveryDate;
	}
	/**
	 * @param deliveryDate the deliveryDate to set
	 */
	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	/**
	 * @return the businessUnitCode
	 */
	public String getBusinessUnitCode() {
		return businessUnitCode;
	}
	/**
	 * @param businessUnitCode the businessUnitCode to set
	 */
	public void setBusinessUnitCode(String businessUnitCode) {
		this.businessUnitCode = businessUnitCode;
	}
	/**
	 * @return the plantDepartmentCode
	 */
	public String getPlantDepartmentCode() {
		return plantDepartmentCode;
	}
	/**
	 * @param plantDepartmentCode the plantDepartmentCode to set
	 */
	public void setPlantDepartmentCode(String plantDepartmentCode) {
		this.plantDepartmentCode = plantDepartmentCode;
	}
	/**
	 * @return the transportArticleCode
	 */
	public String getTransportArticleCode() {
		return transportArticleCode;
	}
	/**
	 * @param transportArticleCode the transportArticleCode to set
	 */
	public void setTransportArticleCode(String transportArticleCode) {
		this.transportArticleCode = transportArticleCode;
	}
	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	/**
	 * @return the referenceNumber
	 */
	public String getReferenceNumber() {
		return referenceNumber;
	}
	/**
	 * @param referenceNumber the referenceNumber to set
	 */
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}
	/**
	 * @return the statusDescription
	 */
	public String getStatusDescription() {
		return statusDescription;
	}
	/**
	 * @param statusDescription the statusDescription to set
	 */
	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return statusCode;
	}
	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * @return the origin
	 */
	public int getOrigin ()
	{
		return origin;
	}
	
	/**
	 * @param origin the origin to set
	 */
	public void setOrigin (int origin)
	{
		this.origin = origin;
	}
}
