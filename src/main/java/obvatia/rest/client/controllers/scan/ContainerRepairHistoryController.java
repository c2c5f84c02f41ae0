/*
 * Records a container repair through one POST endpoint with doCommit = true. The repair history
 * resource is mapped to its persistent object and passed, along with the new tare weight, to
 * ContainerRepairProcessing.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ContainerRepairProcessing;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerRepairHistoryInfoDTO;
import obvatia.rest.client.mappers.scan.ContainerRepairHistoryMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for ContainerRepairHistory
 */
@RestController
@RequestMapping(value = "/client/containerRepairHistory")
@AbsTransactional
public class ContainerRepairHistoryController implements GenericController {

    private ContainerRepairHistoryMapper containerRepairHistoryMapper;
    private ContainerRepairProcessing containerRepairProcessing;

    @PostMapping
    @AbsTransactional(doCommit = true)
    public void createContainerRepairHistory(@RequestBody ContainerRepairHistoryInfoDTO containerRepairHistoryInfoDTO) throws ServerArchipelException {
        // The new tare weight travels beside the history in the DTO and reaches the service as a
        // separate argument. The controller applies no checks of its own to either value.
        containerRepairProcessing.processContainerRepair(containerRepairHistoryMapper.getPOFromResource(containerRepairHistoryInfoDTO.getContainerRepairHistory()), containerRepairHistoryInfoDTO.getNewTareWeight());
    }

}
