/*
 * Feeds a customer smart search for soil counts. One endpoint gives the default list built from
 * recently used customer IDs, and the other pages through matches for a search text. Both query
 * PDCustomerRest and map the results to CustomerResource, each through its own mapper method.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.mappers.CustomerMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/soilCount/customers")
@AbsTransactional
public class SoilCountCustomerController implements GenericController {

    private PDCustomerRest pdCustomerRest;

    private CustomerMapper customerMapper;
    @GetMapping("/default")
    public List<CustomerResource>getDefaultCollectionForSmartSearch(@RequestParam(defaultValue = "") List<Long> recentCustomersIDs){
        return customerMapper.convertPersistenceObjectMapToPersistenceResourceList(pdCustomerRest.getDefaultCollectionForSoilCountCustomerSmartSearch(recentCustomersIDs));
    }
    @GetMapping("/smartSearch")
    public List<CustomerResource>getCollectionForSmartSearch(@RequestParam String searchValue, @RequestParam int fetchSize, @RequestParam int pageNumber) throws ServerArchipelException {
        // searchValue, fetchSize and pageNumber are handed unchanged to the data layer, which does
        // the paging.
        return customerMapper.getResourcesFromPersistentObjects(pdCustomerRest.getCollectionForSoilCountCustomerSmartSearch(searchValue,fetchSize,pageNumber));
    }

}
