/*
 * Serves soil count lines to the client through SoilCountService, which does the loading, mapping
 * and saving and works in SoilCountLineWSDTO throughout. The endpoints load existing lines by ID,
 * get or create a count for a distribution point, customer and date, save edited lines, and
 * process them. Only the save and process calls carry doCommit = true.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.billing.SoilCountService;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilCountLineWSDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/soilCounts")
@AbsTransactional
public class SoilCountController implements GenericController {

    private SoilCountService soilCountService;

    @GetMapping
    public List<SoilCountLineWSDTO> getSoilCountLines(@RequestParam List<Long> soilCountLineIDList) throws ServerArchipelException {
        // The IDs come as a repeated or comma-separated query parameter, so
        // soilCountLineIDList=3,4 binds to [3, 4].
        return soilCountService.loadAndMapSoilCountLinesToDTOs(soilCountLineIDList);
    }

    @PostMapping("/load")
    public List<SoilCountLineWSDTO> getOrCreateSoilCount(@RequestParam long distributionPointID, @RequestParam long customerID, @RequestParam long countDate) throws ServerArchipelException {
        // All three values are required query parameters and go to the service unchanged, and
        // countDate stays a long here.
        return soilCountService.getOrCreateSoilCount(distributionPointID, customerID, countDate);
    }

    @PostMapping
    @AbsTransactional(doCommit = true)
    public List<SoilCountLineWSDTO> saveCounts(@RequestBody List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        // Unlike processCounts, which returns nothing, saving sends back the list of lines the
        // service returns.
        return soilCountService.saveCounts(soilCountLineWSDTOs);
    }

    @PostMapping("/process")
    @AbsTransactional(doCommit = true)
    public void processCounts(@RequestBody List<SoilCountLineWSDTO> soilCountLineWSDTOs) throws ServerArchipelException {
        soilCountService.processCounts(soilCountLineWSDTOs);
    }

}
