/*
 * Looks up a clean-return bundle by scanned ID code and hands a confirmed bundle to
 * CleanReturnBundleService. The GET endpoint only reads, and it fills a response whose parts
 * depend on how many bundles match and which widgets the client shows. The POST endpoint maps the
 * resource back and carries doCommit = true.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.CleanReturnBundleService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleHistory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.CleanReturnBundleResponseDTO;
import obvatia.rest.client.entities.scan.UniqueBundleResource;
import obvatia.rest.client.mappers.UniqueBundleHistoryMapper;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for  Clean return bundle.
 */
@RestController
@RequestMapping(value = "/client/cleanReturnBundle")
@AbsTransactional
public class CleanReturnBundleController implements GenericController {

    private PDUniqueBundle pdUniqueBundle;
    private PDUniqueBundleHistory pdUniqueBundleHistory;
    private UniqueBundleMapper uniqueBundleMapper;
    private UniqueBundleHistoryMapper uniqueBundleHistoryMapper;
    private CleanReturnBundleService cleanReturnBundleService;

    @GetMapping(value = "/{idCode}")
    public CleanReturnBundleResponseDTO scanBundle(@PathVariable String idCode,
                                                   @RequestParam boolean hasHistoryWidget,
                                                   @RequestParam boolean hasContentsWidget) throws ServerArchipelException {
        List<UniqueBundle> uniqueBundleList = pdUniqueBundle.getDataForCleanReturnBundle(idCode);
        CleanReturnBundleResponseDTO responseDTO = new CleanReturnBundleResponseDTO();
        // With no match, the response is returned with none of its fields set.
        if(uniqueBundleList.isEmpty()){
            return responseDTO;
        }

        // Only a unique match gets bundle data. Two or more bundles with the same code set just
        // the duplicate flag and leave everything else unset.
        if(uniqueBundleList.size() == 1){
            UniqueBundle uniqueBundle = uniqueBundleList.get(0);
            responseDTO.setUniqueBundle(uniqueBundleMapper.getResourceFromPO(uniqueBundle));
            // The delivery-note link is queried by the code again rather than read from the loaded
            // bundle.
            responseDTO.setBundleLinkedToDeliveryNote(pdUniqueBundle.isBundleLinkedToDeliveryNote(idCode));
            if (hasHistoryWidget) {
                // The history query receives the code plus a history object carrying only
                // transaction type 55. It is built only when the history widget is shown, which
                // saves the query otherwise.
                UniqueBundleHistory newCleanReturnBundleHistory = new UniqueBundleHistory();
                newCleanReturnBundleHistory.setTransactionType(new TransactionType(55L));
                List<UniqueBundleHistory> uniqueBundleHistoryList = pdUniqueBundleHistory.getUniqueBundleHistoryForIDCode(idCode, newCleanReturnBundleHistory);
                responseDTO.setUniqueBundleHistory(uniqueBundleHistoryMapper.getResourcesFromPersistentObjects(uniqueBundleHistoryList));
            }
            // Contents are loaded only for a bundle whose contents type is "U" and only when the
            // contents widget is shown. The constant-first equals keeps a null type from throwing.
            if(("U".equals((uniqueBundle.getContentsType())) && hasContentsWidget)){
                responseDTO.setUniqueBundleContents(pdUniqueBundle.getUniqueBundleContents(idCode));
            }
        } else {
            responseDTO.setDuplicateIDCode(true);
        }
        return responseDTO;
    }

    @PostMapping(value = "/process")
    @AbsTransactional(doCommit = true)
    public void processScannedBundle(@RequestBody UniqueBundleResource uniqueBundle) throws ServerArchipelException {
        // The whole bundle resource from the client is mapped to a persistent object, and no
        // lookup by code happens here.
        cleanReturnBundleService.processCleanReturnBundle(uniqueBundleMapper.getPOFromResource(uniqueBundle));
    }

}
