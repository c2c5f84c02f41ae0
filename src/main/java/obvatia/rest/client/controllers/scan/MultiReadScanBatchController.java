/*
 * Creates, deletes and drives the processing of multiread scan batches. A batch is created from
 * the current session's business unit and workstation plus optional references from the request
 * body. Later calls name the batch by its ID in the path and hand it to the data layer or the
 * processing service. Every endpoint here sets doCommit = true, and validation also resets package
 * state.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultireadScanProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadProcedureResultDTO;
import obvatia.rest.client.dtos.MultireadProcessValidateParamsDTO;
import obvatia.rest.client.dtos.MultireadScanBatchParamsDTO;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/multiReadScanBatch")
@AbsTransactional
public class MultiReadScanBatchController implements GenericController {

    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private MultireadScanProcessing multireadScanProcessing;

    @PostMapping
    @AbsTransactional(doCommit = true)
    public long createMultiReadScanBatch(@RequestBody(required = false) MultireadScanBatchParamsDTO multireadScanBatchParams) throws ServerArchipelException {
        // The batch starts empty; only the session values and the positive IDs from the body are
        // filled in before it is stored.
        MultiReadScanBatch multireadScanBatch = new MultiReadScanBatch();

        // add essential info to multiread scan start
        multireadScanBatch.setBusinessUnit(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
        // Both values come from the current server session, so the batch is tied to whoever calls,
        // not to anything in the request.
        multireadScanBatch.setWorkstation(ServerSessionMgr.getCurrentSession().getWorkstation());

        // add request params into scan start if provided
        if (multireadScanBatchParams != null) {
            // Each ID counts only when above zero, so 0 or a negative value leaves that reference
            // unset; e.g. packingNoteID 0, uniqueORPackID 0 and cartID 7 set only the cart.
            if (multireadScanBatchParams.getPackingNoteID() > 0) {
                // The reference object is built from the ID alone, without loading the packing
                // note.
                multireadScanBatch.setPackingNote(new PackingNote(multireadScanBatchParams.getPackingNoteID()));
            }
            if (multireadScanBatchParams.getUniqueORPackID() > 0) {
                multireadScanBatch.setUniqueORPack(new UniqueORPack(multireadScanBatchParams.getUniqueORPackID()));
            }
            if (multireadScanBatchParams.getCartID() > 0) {
                multireadScanBatch.setCart(new Cart(multireadScanBatchParams.getCartID()));
            }
        }

        // The long that createInfo returns for the stored batch is passed straight back as the
        // response body.
        return pdMultiReadScanBatch.createInfo(multireadScanBatch);
    }

    @DeleteMapping("/{multiReadScanBatchID}")
    @AbsTransactional(doCommit = true)
    public void deleteMultiReadScanBatch(@PathVariable long multiReadScanBatchID) throws ServerArchipelException {
        // Removes the batch named in the path; the path placeholder and parameter share the name
        // multiReadScanBatchID.
        pdMultiReadScanBatch.remove(multiReadScanBatchID);

    }

    @PostMapping("/{multireadScanBatchID}/validateAndProcessBatch")
    @AbsTransactional(doCommit = true, resetPackageState = true)
    public MultireadProcedureResultDTO validateAndProcessBatch(@PathVariable long multireadScanBatchID, @RequestBody MultireadProcessValidateParamsDTO processValidateParams) throws ServerArchipelException {
        // Validation and processing both happen in the service; resetPackageState = true is set
        // here only, in addition to the commit.
        return multireadScanProcessing.validateAndProcessBatch(multireadScanBatchID, processValidateParams);
    }

    @PostMapping("/{multireadScanBatchID}/completeBundleOutscan")
    @AbsTransactional(doCommit = true)
    public void doCompleteBundleOutscan(@PathVariable long multireadScanBatchID) throws ServerArchipelException {
        // Marks the bundle outscan of this batch as complete through the data layer and commits.
        pdMultiReadScanBatch.doCompleteBundleOutscan(multireadScanBatchID);
    }

    @PostMapping("/{multireadScanBatchID}/startUpPhaseProcessing")
    @AbsTransactional(doCommit = true)
    public void doStartUpPhaseProcessing(@PathVariable long multireadScanBatchID) throws ServerArchipelException {
        // The startUpPhaseProcessing path calls doUpPhaseProcessing on the data layer for the
        // batch and commits.
        pdMultiReadScanBatch.doUpPhaseProcessing(multireadScanBatchID);
    }
}
