/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfSearchFilter {

	private final List<SearchFilter> searchFilter = new ArrayList<>();

	public List<SearchFilter> getSearchFilter() { return searchFilter; }
}
