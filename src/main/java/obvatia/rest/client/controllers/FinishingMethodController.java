/*
 * Exposes one read-only GET endpoint that lists the finishing methods of a single product. The
 * data-access object loads them by product ID and the mapper turns them into client resources. The
 * class-level transactional annotation has no doCommit flag, and no endpoint here writes data.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("FinishingMethodControllerForV10Client")
@RequestMapping("/client/finishingMethods")
@AbsTransactional
public class FinishingMethodController implements GenericController {

    private FinishingMethodMapper finishingMethodMapper;
    private PDFinishingMethod pdFinishingMethod;

    @GetMapping
    public List<FinishingMethodResource> getFinishingMethodsForProduct(@RequestParam long productID) {
        // The productID query parameter is required, so a request without it fails Spring's
        // parameter binding before this line runs.
        return finishingMethodMapper.getResourcesFromPersistentObjects(pdFinishingMethod.getFinishingMethodsForProduct(productID));
    }
}
