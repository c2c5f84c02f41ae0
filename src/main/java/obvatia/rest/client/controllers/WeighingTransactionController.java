/*
 * Client endpoints for weighing transactions. Reads go straight to PDWeighingTransaction. Create,
 * modify, remove contents and cancel hand their mapped object or plain parameters to
 * WeighingTransactionService, and each carries doCommit = true. The listing returns the latest
 * transactions from the current workstation for the requested type codes. hasChildTransaction
 * answers whether a parent transaction has a child.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.WeighingTransaction;
import obvatia.bl.delivery.WeighingTransactionService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingTransactionResource;
import obvatia.rest.client.mappers.WeighingTransactionMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSCollectionsUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/weighingTransactions")
@AbsTransactional
public class WeighingTransactionController implements GenericController {

	private WeighingTransactionMapper weighingTransactionMapper;
	private PDWeighingTransaction pdWeighingTransaction;
	private WeighingTransactionService weighingTransactionService;
	
	@GetMapping
	public List<WeighingTransactionResource> getWeighingTransactions(@RequestParam List<Integer> weighingTransactionTypeList) 
			throws ServerArchipelException {
		// An empty type list returns an empty result without querying. A request with no such
		// parameter at all is rejected by Spring before this point, because @RequestParam is
		// required by default.
		if(ABSCollectionsUtils.isEmpty(weighingTransactionTypeList))
			return new ArrayList<>();
		// Passes only the type codes; no workstation ID comes from the request.
		List<WeighingTransaction> transactionsList = pdWeighingTransaction.getLatestWeighingTransactionsFromCurrentWorkstation(weighingTransactionTypeList);
		return weighingTransactionMapper.getResourcesFromPersistentObjects(transactionsList);
	}
	
	@PostMapping
	@AbsTransactional(doCommit = true)
	public long createWeighingTransaction(@RequestBody WeighingTransactionResource weighingTransactionResource)
			throws ServerArchipelException {
		// The resource is mapped first, and the long produced by the service's create call becomes
		// the response body.
		return weighingTransactionService.createWeighingTransaction(weighingTransactionMapper.getPOFromResource(weighingTransactionResource));
	}

	@PatchMapping("/{weighingTransactionID}")
	@AbsTransactional(doCommit = true)
	public void modifyWeighingTransaction(@PathVariable long weighingTransactionID, @RequestBody WeighingTransactionResource weighingTransactionResource)
			throws ServerArchipelException {
		// The service receives only the object mapped from the request body.
		weighingTransactionService.modifyWeighingTransaction(weighingTransactionMapper.getPOFromResource(weighingTransactionResource));
	}

	@PostMapping("/removeContents")
	@AbsTransactional(doCommit = true)
	public void removeContents(@RequestParam long weighingTransactionID, @RequestParam double grossWeight, @RequestParam long weighingCategoryID)
			throws ServerArchipelException {
		// All three values are required query parameters and reach the service unchanged;
		// grossWeight arrives as a double.
		weighingTransactionService.removeContents(weighingTransactionID, grossWeight, weighingCategoryID);
	}
	
	@PostMapping("/cancel")
	@AbsTransactional(doCommit = true)
	public void cancelWeighingTransaction(@RequestParam long weighingTransactionID, @RequestParam long containerID)
			throws ServerArchipelException {
		// Both the transaction ID and the container ID are required query parameters.
		weighingTransactionService.cancelWeighingTransaction(weighingTransactionID, containerID);
	}
	
	@GetMapping("/{parentTransactionID}/hasChildTransaction")
	public boolean hasChildTransaction(@PathVariable long parentTransactionID) throws ServerArchipelException {
		// Returns the data layer's boolean directly, with no mapping step.
		return pdWeighingTransaction.hasChildTransaction(parentTransactionID);				
	}
}
