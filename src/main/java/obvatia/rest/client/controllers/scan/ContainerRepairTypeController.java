/*
 * Lists the active container repair types as resources through one read-only GET endpoint without
 * doCommit.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDContainerRepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ContainerRepairTypeResource;
import obvatia.rest.client.mappers.scan.ContainerRepairTypeMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for ContainerRepairTypes
 */
@RestController
@RequestMapping(value = "/client/containerRepairTypes")
@AbsTransactional
public class ContainerRepairTypeController implements GenericController {

    private ContainerRepairTypeMapper containerRepairTypeMapper;
    private PDContainerRepairType pdContainerRepairType;

    @GetMapping
    public List<ContainerRepairTypeResource> getRepairTypes() throws ServerArchipelException {
        // Which types count as active is decided by the data-access call. The controller only maps
        // the returned objects to resources and returns them as they are.
        return containerRepairTypeMapper.getResourcesFromPersistentObjects(pdContainerRepairType.getActiveContainerRepairTypes());
    }
}
