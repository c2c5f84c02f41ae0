/*
 * Lists the repair type groups that concern service charges, loaded by the data layer and mapped
 * to client resources.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.RepairTypeGroup;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDRepairTypeGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.RepairTypeGroupResource;
import obvatia.rest.client.mappers.scan.RepairTypeGroupMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/repairTypeGroups")
@AbsTransactional
public class RepairTypeGroupController implements GenericController {

    private PDRepairTypeGroup pdRepairTypeGroup;
    private RepairTypeGroupMapper repairTypeGroupMapper;

    @GetMapping("/serviceCharges")
    public List<RepairTypeGroupResource> getServiceChargesRepairTypeGroups() throws ServerArchipelException {
        // Takes no parameters, so every caller gets the same group list from the data layer.
        List<RepairTypeGroup> repairTypeGroupList = pdRepairTypeGroup.getServiceChargesRepairTypeGroups();
        // Maps the whole list in one call; an empty list from the data layer gives an empty
        // response.
        return repairTypeGroupMapper.getResourcesFromPersistentObjects(repairTypeGroupList);
    }
}
