/*
 * Supports bundle assembly from single reads. One endpoint returns what is known about a scanned
 * unique item, and another builds a bundle from chosen contents. The lookup fetches a query record
 * by ID code and lets the assembly service turn it into the response DTO. It then converts the
 * record's stay, product, size definition, finishing method and customer objects into client
 * resources. The POST maps the bundle resource to a persistent object, passes it with the content
 * IDs to assembly processing in a committing transaction, and returns the bundle's ID.
 */
package obvatia.rest.client.controllers.bundles;

import obvatia.bl.bundle.UniqueBundleAssemblyService;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.bundle.UniqueBundleAssemblyProcessing;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDUniqueItemScanning;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.bundle.UniqueBundleWithContentsDTO;
import obvatia.rest.client.dtos.bundle.UniqueItemInfoForBundleAssemblyDTO;
import obvatia.rest.client.dtos.bundle.UniqueItemInfoForBundleAssemblyQueryDTO;
import obvatia.rest.client.mappers.CustomerMapper;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.client.mappers.StayMapper;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/singleReadUniqueBundleAssembly")
@AbsTransactional
public class SingleReadUniqueBundleAssemblyController implements GenericController {

	private PDUniqueItemScanning pdUniqueItemScanning;
	private UniqueBundleMapper uniqueBundleMapper;
	private UniqueBundleAssemblyProcessing uniqueBundleAssemblyProcessing;
	private UniqueBundleAssemblyService uniqueBundleAssemblyService;
	private StayMapper stayMapper;
	private ProductMapper productMapper;
	private SizeDefinitionMapper sizeDefinitionMapper;
	private FinishingMethodMapper finishingMethodMapper;
	private CustomerMapper customerMapper;

	@GetMapping("/idCode:{idCode}")
	public UniqueItemInfoForBundleAssemblyDTO getUniqueItemInfoByCode(@PathVariable String idCode) throws ServerArchipelException {
		// A null query result means the code matched nothing, and the endpoint then returns a null
		// body without calling the service.
		UniqueItemInfoForBundleAssemblyQueryDTO uniqueItemInfoQuery = pdUniqueItemScanning.getUniqueItemInfoForBundleAssembly(idCode);
		if (uniqueItemInfoQuery == null)
			return null;
		UniqueItemInfoForBundleAssemblyDTO uniqueItemInfo = uniqueBundleAssemblyService.buildUniqueItemForBundleAssembly(uniqueItemInfoQuery);
		// These setters run after the service has built the DTO, so each field ends up holding the
		// mapper's resource for the matching object on the query record.
		uniqueItemInfo.setStay(stayMapper.getResourceFromPO(uniqueItemInfoQuery.getStay()));
		uniqueItemInfo.setProduct(productMapper.getResourceFromPO(uniqueItemInfoQuery.getProduct()));
		uniqueItemInfo.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(uniqueItemInfoQuery.getSizeDefinition()));
		uniqueItemInfo.setFinishingMethod(finishingMethodMapper.getResourceFromPO(uniqueItemInfoQuery.getFinishingMethod()));
		uniqueItemInfo.setCustomer(customerMapper.getResourceFromPO(uniqueItemInfoQuery.getCustomer()));
		return uniqueItemInfo;
	}

	@PostMapping
	@AbsTransactional(doCommit = true)
	public long processUniqueBundleAssembly(@RequestBody UniqueBundleWithContentsDTO uniqueBundleWithContents) throws ServerArchipelException {
		// The same mapped object is passed to processing and read for the returned ID.
		UniqueBundle uniqueBundle = uniqueBundleMapper.getPOFromResource(uniqueBundleWithContents.getUniqueBundle());
		uniqueBundleAssemblyProcessing.processUniqueBundleAssembly(uniqueBundle, uniqueBundleWithContents.getBundleContentIDs());
		// The ID is read only after processing has run, so it is the value the bundle holds once
		// processing is done.
		return uniqueBundle.getID();
	}

}
