/*
 * Lists the unique items rejected from a multiread outscan pool for one batch, served by the
 * multiread exception-reason data layer without mapping.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/rejectedMultiReadOutscanPoolUniqueItem")
@AbsTransactional
public class RejectedMultiReadOutscanPoolUniqueItemController implements GenericController {

    private PDMultiReadExceptionReason pdMultiReadExceptionReason;

    @GetMapping
    public List<RejectedMultiReadOutscanPoolUniqueItemDTO> getRejectedMultiReadOutscanPoolUniqueItems(@RequestParam long multireadScanBatchID) throws ServerArchipelException {
        // The batch ID query parameter is forwarded unchanged and the DTO list returned as the
        // data layer builds it.
        return pdMultiReadExceptionReason.getRejectedMultiReadOutscanPoolUniqueItems(multireadScanBatchID);
    }
}
