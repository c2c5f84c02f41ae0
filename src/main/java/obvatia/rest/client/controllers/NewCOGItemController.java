/*
 * Backs the new COG item dialog with a set of GET lookups: customer search, product search, size
 * definitions, finishing methods and reason codes. Each endpoint passes its parameters straight to
 * a data-access object. Customers, size definitions, finishing methods and reason codes are then
 * converted by their mapper, while products already come back as DTOs. The lookups narrow step by
 * step: size definitions need a customer and a product, and finishing methods also need a size
 * definition and a wearer employment.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.dal.rest.PDProductRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ProductDTO;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ReasonCodeResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.mappers.CustomerMapper;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.ReasonCodeMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/newCOGItem")
@AbsTransactional
public class NewCOGItemController implements GenericController {

    private PDCustomerRest pdCustomerRest;
    private CustomerMapper customerMapper;
    private PDProductRest pdProductRest;
    private ProductMapper productMapper;
    private SizeDefinitionMapper sizeDefinitionMapper;
    private PDSizeDefinition pdSizeDefinition;
    private FinishingMethodMapper finishingMethodMapper;
    private PDFinishingMethod pdFinishingMethod;
    private ReasonCodeMapper reasonCodeMapper;
    private PDReasonCode pdReasonCode;

    @GetMapping("/customers/smartSearch")
    public List<CustomerResource> getCollectionForSmartSearch(@RequestParam String searchValue, @RequestParam int fetchSize, @RequestParam int pageNumber) throws ServerArchipelException {
        // Paging is left to the data-access call through fetchSize and pageNumber, and no bounds
        // are checked here.
        return customerMapper.getResourcesFromPersistentObjects(pdCustomerRest.getCollectionForNewCOGItemCustomerSmartSearch(searchValue, fetchSize, pageNumber));
    }

    @GetMapping("/customers/default")
    public List<CustomerResource> getDefaultCollectionForSmartSearch() throws ServerArchipelException {
        // Takes no request parameters, so nothing from the request shapes this list.
        return customerMapper.getResourcesFromPersistentObjects(pdCustomerRest.getDefaultCollectionForNewCOGItemCustomerSmartSearch());
    }

    @GetMapping("/products/smartSearch")
    public List<ProductDTO> getCollectionForProductsSmartSearch(@RequestParam List<String> attributes, @RequestParam String searchValue, @RequestParam int fetchSize, @RequestParam int pageNumber, @RequestParam Map<String,String> filters) throws ServerArchipelException {
        return pdProductRest.getCollectionForNewCOGItemSmartSearch(attributes, searchValue, fetchSize, pageNumber, filters);
    }

    @GetMapping("/products/default")
    public List<ProductDTO> getDefaultCollectionForProductsSmartSearch(@RequestParam long customerID) throws ServerArchipelException {
        return pdProductRest.getDefaultCollectionForNewCOGItemSmartSearch(customerID);
    }

    @GetMapping("/sizeDefinitions")
    public List<SizeDefinitionResource> getSizeDefinitionsForCustomerAndProduct(@RequestParam long customerID, @RequestParam long productID) {
        return sizeDefinitionMapper.getResourcesFromPersistentObjects(pdSizeDefinition.getSizeDefinitionsForNewCOGItem(customerID, productID));
    }

    @GetMapping("/finishingMethods")
    public List<FinishingMethodResource> getFinishingMethodsForProduct(@RequestParam long customerID, @RequestParam long productID, @RequestParam long sizeDefinitionID, @RequestParam long wearerEmploymentID) {
        return finishingMethodMapper.getResourcesFromPersistentObjects(pdFinishingMethod.getFinishingMethodsForNewCOGItem(customerID, productID, sizeDefinitionID, wearerEmploymentID));
    }

    @GetMapping("/reasonCodes")
    public List<ReasonCodeResource> getReasonCodesForNewIDCode() {
        // The dialog key is fixed here rather than taken from the request, so the request has no
        // say in which dialog's reason codes are read.
        return reasonCodeMapper.getResourcesFromPersistentObjects(pdReasonCode.getGarmentReasonCodesForDialog("Inf_AddUniqueCOGitem"));
    }
}
