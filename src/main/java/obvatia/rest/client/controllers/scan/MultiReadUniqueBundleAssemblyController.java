/*
 * Serves the assembly of a unique bundle from a multiread scan batch: reading the batch's bundle
 * contents, reading the bundle linked to the batch, and making one content entry primary. Reads
 * use the two data-layer objects directly, and only makePrimary commits.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.MultireadUniqueBundleContentDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/multiReadUniqueBundleAssembly")
@AbsTransactional
public class MultiReadUniqueBundleAssemblyController implements GenericController {

    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private PDMultiReadScanBatch pdMultiReadScanBatch;

    @GetMapping
    public List<MultireadUniqueBundleContentDTO> getMultiReadUniqueBundleContent(@RequestParam long multiReadScanBatchID,
                                                                                 @RequestParam boolean includeExceptions) throws ServerArchipelException {
        // includeExceptions is passed through unchanged; the data layer decides which rows it
        // adds.
        return pdMultiReadScanBatchContents.getMultiReadUniqueBundleContent(multiReadScanBatchID, includeExceptions);
    }

    @GetMapping("/uniqueBundle")
    public long getUniqueBundle(@RequestParam long multiReadScanBatchID) throws ServerArchipelException {
        // Returns the long that the data layer reports as the batch's unique bundle.
        return pdMultiReadScanBatch.getUniqueBundle(multiReadScanBatchID);
    }

    @PostMapping("/{multireadScanBatchID}/makePrimary")
    @AbsTransactional(doCommit = true)
    public int makePrimary(@PathVariable long multireadScanBatchID,
                                                   @RequestBody MultireadUniqueBundleContentDTO multireadUniqueBundleContentDTO) throws ServerArchipelException {
        // The batch ID comes from the path and the chosen entry from the body; the int result of
        // the procedure is returned as is, and the change is committed.
        return pdMultiReadScanBatch.doMultiReadProcedureMakePrimary(multireadScanBatchID,
                multireadUniqueBundleContentDTO);
    }
}
