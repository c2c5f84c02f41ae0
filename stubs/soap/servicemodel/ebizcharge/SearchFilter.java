/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

public class SearchFilter {

	private String fieldName;
	private String comparisonOperator;
	private String fieldValue;

	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	public String getComparisonOperator() { return comparisonOperator; }
	public void setComparisonOperator(String comparisonOperator) { this.comparisonOperator = comparisonOperator; }
	public String getFieldValue() { return fieldValue; }
	public void setFieldValue(String fieldValue) { this.fieldValue = fieldValue; }
}
