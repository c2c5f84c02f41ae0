/*
 * Stores the validation of a bundle through the bundle data object.
 */
package obvatia.bl.scan;

import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Processes a validated unique bundle. */
@Service
public class UniqueBundleProcessing {

	private PDUniqueBundle pdUniqueBundle;

	/** Marks the bundle as validated with its (counted) quantity. */
	public void processValidatedBundle(UniqueBundle uniqueBundle) throws ServerArchipelException {
		// Only the bundle's ID and quantity are passed on; this call does not write the bundle's
		// other fields.
		pdUniqueBundle.updateValidatedUniqueBundle(uniqueBundle.getID(), uniqueBundle.getQuantity());
	}
}
