/*
 * Returns the size definitions of one product: the data layer loads them by product ID and the
 * mapper turns them into resources for the client.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit bean name keeps this controller apart from any other Spring bean that would get the
 * same default name from the same simple class name.
 */
@RestController("SizeDefinitionControllerForV10Client")
@RequestMapping("/client/sizeDefinitions")
@AbsTransactional
public class SizeDefinitionController implements GenericController {

    private SizeDefinitionMapper sizeDefinitionMapper;
    private PDSizeDefinition pdSizeDefinition;

    @GetMapping
    public List<SizeDefinitionResource> getSizeDefinitionsForProduct(@RequestParam long productID){
        return sizeDefinitionMapper.getResourcesFromPersistentObjects(pdSizeDefinition.getSizeDefinitionsForProduct(productID));
    }

}
