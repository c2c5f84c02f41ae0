/*
 * Removes one flag from a unique item in a committing transaction; both IDs come from the request
 * path.
 */
package obvatia.rest.client.controllers.garments;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/uniqueItemFlags")
@AbsTransactional
public class UniqueItemFlagController implements GenericController {

	private PDUniqueItemFlag pdUniqueItemFlag;

	@DeleteMapping("/{uniqueItemID}/{flagID}")
	@AbsTransactional(doCommit = true)
	public void removeUniqueItemFlag(@PathVariable long uniqueItemID, @PathVariable long flagID) throws ServerArchipelException {
		// The item ID and flag ID are passed through unchanged to the data-access removal.
		pdUniqueItemFlag.removeUniqueItemFlag(uniqueItemID, flagID);
	}

}
