package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.dal.garment.PDSalesWearer;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class SalesWearerProcessing implements MethodObject {

	private PDSalesWearer pdSalesWearer;
	
	/**
	 * Creates sales wearers from the customer's wearers and returns how many were created.
	 */
	public int addCustomerWearersToSalesWearers(long customerId) throws ServerArchipelException {
		Customer customer = new Customer(customerId);
		
		List<SalesWearer> salesWearers = pdSalesWearer.getSalesWearersToCreateFromWearers(customer);
		
		Set<String> existingSalesWearerUppercaseNames = pdSalesWearer.getExistingSalesWearerNamesInUppercase(customerId);
		
		int newSalesWearersCreated = 0;
		
		for (SalesWearer salesWearer : salesWearers) {
			// Names are matched case-insensitively against existing ones; the set is not updated,
			// so two new wearers with the same name are both created.
			if (!existingSalesWearerUppercaseNames.contains(salesWearer.getName().toUpperCase())) {
				pdSalesWearer.create(salesWearer);
				newSalesWearersCreated++;
			}
		}
		
		return newSalesWearersCreated;
	}

}
