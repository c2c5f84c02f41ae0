/*
 * Looks up a container by its ID code for clean return weighing and, when one is found, returns
 * the validation details that CleanReturnWeighingService builds for it.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.CleanReturnWeighingService;
import obvatia.bl.delivery.Container;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.CleanReturnWeighingContainerValidationInfoDTO;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/cleanReturnWeighing")
@AbsTransactional
public class CleanReturnWeighingController implements GenericController {
    private PDContainer pdContainer;
    private CleanReturnWeighingService cleanReturnWeighingService;

    /**
     * The path holds the literal text containerIDCode: before the variable, so
     * /client/cleanReturnWeighing/containerIDCode:ABC1 binds containerIDCode to ABC1. When no
     * container matches, the method returns null and the service is not called.
     */
    @GetMapping("/containerIDCode:{containerIDCode}")
    public CleanReturnWeighingContainerValidationInfoDTO getContainerByIDCode(@PathVariable String containerIDCode)
                    throws ServerArchipelException {

        Container container = pdContainer.getContainerByIDCode(containerIDCode, true);

        if (container == null) {
            return null;
        }

        return cleanReturnWeighingService.loadAdditionalDetails(container);
    }
}
