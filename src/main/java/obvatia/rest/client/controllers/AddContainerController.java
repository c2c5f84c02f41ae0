/*
 * Serves the client screen for adding containers: one endpoint lists the container types a
 * customer may choose from, and another creates a container from the posted resource. Types are
 * read through the customer and general container type DAOs and turned into resources by
 * ContainerTypeMapper. Creation goes through ContainerMapper and ContainerService inside a
 * committing transaction.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.bl.delivery.Container;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerContainerType;
import obvatia.dal.delivery.PDContainerType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.ContainerTypeResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.ContainerTypeMapper;
import obvatia.rest.controllers.GenericController;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/addContainer")
@AbsTransactional
public class AddContainerController implements GenericController {
    private PDCustomerContainerType pdCustomerContainerType;
    private PDContainerType pdContainerType;
    private ContainerTypeMapper containerTypeMapper;
    private ContainerMapper containerMapper;
    private ContainerService containerService;

    /**
     * Tries the customer's active container types first and falls back to the full type list when
     * that yields nothing. A customerID of 0 or below skips the customer lookup entirely, so the
     * list starts empty and the fallback always runs. A positive ID with no active types also ends
     * in the fallback.
     */
    @GetMapping("/containerTypes")
    public List<ContainerTypeResource> getContainerTypes(@RequestParam long customerID)
            throws ServerArchipelException {

        List<ContainerTypeResource> containerTypes = new ArrayList<>();

        if (customerID > 0) {
            containerTypes = containerTypeMapper.getResourcesFromPersistentObjects(
                    pdCustomerContainerType.loadAllActiveContainerTypes(customerID));
        }

        if (containerTypes.isEmpty()) {
            containerTypes = containerTypeMapper.getResourcesFromPersistentObjects(
                    pdContainerType.getAllContainerTypes(true));
        }

        return containerTypes;
    }

    /**
     * Sets the HTTP status to 201 Created by hand. The response is the resource mapped back from
     * the same Container instance handed to addContainer, so changes the service makes to that
     * instance show in the response.
     */
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ContainerResource addContainer(@RequestBody ContainerResource containerResource, HttpServletResponse response)
            throws ServerArchipelException {
        Container container = containerMapper.getPOFromResource(containerResource);
        containerService.addContainer(container);
        response.setStatus(HttpStatus.CREATED.value());
        return containerMapper.getResourceFromPO(container);
    }
}
