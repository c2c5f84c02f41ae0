/*
 * Lists recent customers for multiread soil scanning at one workstation, passing the workstation
 * code straight to the scan data layer.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/multiReadSoilScan")
@AbsTransactional
public class MultiReadSoilScanController implements GenericController {

    private PDScan pdScan;

    @GetMapping
    public List<MultiReadSoilScanRecentCustomerDTO> getRecentCustomers(@RequestParam String workstationCode) throws ServerArchipelException {
        // The DTO list comes directly from the data layer, with no mapper in between.
        return pdScan.getRecentCustomersForMultiReadSoilScan(workstationCode);
    }
}
