/*
 * Exposes two write endpoints for repair histories, both marked doCommit = true. Confirming
 * variable charges maps the posted resources to RepairHistory objects and hands them to
 * ScanService. Removal sends the raw IDs straight to the data-access object, with no mapper or
 * service step.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RepairHistoryResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.RepairHistoryMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/repairHistories")
@AbsTransactional
public class RepairHistoryController implements GenericController {

    private RepairHistoryMapper repairHistoryMapper;
    private ScanService scanService;
    private PDRepairHistory pdRepairHistory;

    @PostMapping("/confirmVariableCharges")
    @AbsTransactional(doCommit = true)
    public void confirmVariableCharges(@RequestBody List<RepairHistoryResource> repairHistoriesResource) throws ServerArchipelException {
        // Resources are mapped back to RepairHistory objects with LoadActions.NO_ACTION before the
        // service sees them, because ScanService works on RepairHistory and not on the REST
        // resources.
        List<RepairHistory> repairHistories = repairHistoryMapper.getPersistentObjectsFromResources(repairHistoriesResource,LoadActions.NO_ACTION);
        scanService.confirmVariableCharges(repairHistories);
    }

    @PostMapping("/removeRepairHistories")
    @AbsTransactional(doCommit = true)
    public void removeRepairHistories(@RequestBody List<Long> repairHistoriesIDsList) throws ServerArchipelException {
        // IDs from the JSON array body, for example [12, 15], go to PDRepairHistory unchanged, and
        // an empty array arrives as an empty list.
        pdRepairHistory.removeRepairHistories(repairHistoriesIDsList);
    }
    
}
