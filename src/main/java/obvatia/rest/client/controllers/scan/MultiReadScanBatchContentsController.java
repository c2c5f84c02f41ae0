/*
 * Reads and updates the contents of a multiread scan batch, converting between persistent objects
 * and client resources through one mapper. Reads only go from data layer to mapper, and updates go
 * from mapper to data layer.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.MultiReadScanBatchContentsResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.scan.MultiReadScanBatchContentsMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/multiReadScanBatchContents")
@AbsTransactional
public class MultiReadScanBatchContentsController implements GenericController {

    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private MultiReadScanBatchContentsMapper multireadScanBatchContentsMapper;

    @GetMapping
    public List<MultiReadScanBatchContentsResource> getMultiReadScanBatchContents(@RequestParam long multiReadScanBatchID) throws ServerArchipelException {
        // Loads every content row of the given batch and maps the list to resources in one call;
        // the batch ID is a required query parameter.
        return multireadScanBatchContentsMapper.getResourcesFromPersistentObjects
                (pdMultiReadScanBatchContents.getMultiReadScanBatchContents(multiReadScanBatchID));
    }

    @PatchMapping("/updateORPackBatchContents")
    @AbsTransactional(doCommit = true)
    public void updateORPackBatchContents(@RequestBody List<MultiReadScanBatchContentsResource> multiReadScanBatchContentsResources) throws ServerArchipelException {
        // Converts the request body to persistent objects with LoadActions.NO_ACTION before
        // handing them to the data layer; doCommit = true makes the update persist when the call
        // returns without error.
        pdMultiReadScanBatchContents.updateORPackBatchContents(multireadScanBatchContentsMapper.getPersistentObjectsFromResources(multiReadScanBatchContentsResources, LoadActions.NO_ACTION
        ));
    }
}
