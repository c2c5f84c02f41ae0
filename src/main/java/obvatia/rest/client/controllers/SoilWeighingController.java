/*
 * Looks up a container by its ID code for soil weighing and builds a validation DTO around it. The
 * container is loaded and given its department description, then mapped into the DTO.
 * ContainerService then fills the validation fields, and the last weighing transaction of the
 * listed types is attached.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.bl.delivery.Container;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilWeighingContainerValidationInfoDTO;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.WeighingTransactionMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/soilWeighing")
@AbsTransactional
public class SoilWeighingController implements GenericController {

    private PDContainer pdContainer;
    private ContainerService containerService;
    private ContainerMapper containerMapper;
    private WeighingTransactionMapper weighingTransactionMapper;
    private PDWeighingTransaction pdWeighingTransaction;

    /**
     * The path keeps the literal prefix idCode: in the segment, so the client requests
     * /client/soilWeighing/idCode:<code>.
     */
    @GetMapping("/idCode:{idCode}")
    public SoilWeighingContainerValidationInfoDTO getContainerByIDCode(@PathVariable String idCode) throws ServerArchipelException {
        Container container = pdContainer.getContainerByIDCode(idCode, false);
        if (container == null) {
            // An unknown ID code yields a null return, which Spring sends as an empty body rather
            // than as an error.
            return null;
        }

        // This runs before the container is mapped, so the description it sets on the container is
        // included in the resource.
        containerService.loadDepartmentDescriptionOnContainer(container);


        //Fill validations
        SoilWeighingContainerValidationInfoDTO containerValidationInfo = new SoilWeighingContainerValidationInfoDTO();
        containerValidationInfo.setContainer(containerMapper.getResourceFromPO(container));
        // This comes after setContainer, so the DTO it receives already carries the mapped
        // container.
        containerService.fillContainerValidationInfoForSoilWeighing(containerValidationInfo);
        // Only transactions with these three type codes count when the last weighing for the
        // container is looked up.
        List<Integer> weighingTransactionTypeList = List.of(1, 2, 3);

        containerValidationInfo.setLastWeighingTransaction(weighingTransactionMapper.getResourceFromPO(pdWeighingTransaction.getLastWeighingTransactionForContainer(container.getID(), weighingTransactionTypeList)));

        return containerValidationInfo;
    }

}
