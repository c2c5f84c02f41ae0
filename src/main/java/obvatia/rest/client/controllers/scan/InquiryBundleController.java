/*
 * Answers a client inquiry on a bundle ID code with one response DTO whose content depends on
 * request flags. The bundles matching the code are loaded first, and their count decides between
 * an empty response, a duplicate marker, or the full widget build. In the full build the delivery
 * widget, when requested, supplies the DTO object itself, and history, contents and the mapped
 * bundle are then set on it.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleHistory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.InquiryBundleResponseDTO;
import obvatia.rest.client.mappers.UniqueBundleHistoryMapper;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/inquiryBundle")
@AbsTransactional
public class InquiryBundleController implements GenericController {

    private PDUniqueBundle pdUniqueBundle;
    private PDUniqueBundleHistory pdUniqueBundleHistory;
    private UniqueBundleMapper uniqueBundleMapper;
    private UniqueBundleHistoryMapper uniqueBundleHistoryMapper;

    @GetMapping("/{idCode}")
    public InquiryBundleResponseDTO scanBundle(@PathVariable String idCode, @RequestParam boolean hasHistoryWidget,
                                               @RequestParam boolean hasDeliveryWidget,
                                               @RequestParam boolean hasContentsWidget) throws ServerArchipelException {
        // The size of this list picks the outcome: no match returns a blank DTO, one match builds
        // the widgets, two or more only mark a duplicate.
        List<UniqueBundle> uniqueBundleList = pdUniqueBundle.getDataForInquiryBundle(idCode);
        InquiryBundleResponseDTO responseDTO = new InquiryBundleResponseDTO();

        if (uniqueBundleList.isEmpty()) {
            // No bundle carries the code, so the new DTO goes back with nothing set, not even the
            // duplicate flag.
            return responseDTO;
        } else if (uniqueBundleList.size() == 1) {
            UniqueBundle uniqueBundle = uniqueBundleList.get(0);

            // create delivery widget
            if (hasDeliveryWidget) {
                // Replaces the DTO created above with the one the data layer builds; history,
                // contents and the mapped bundle below are set on this new object, so running this
                // step later would discard them.
                responseDTO = pdUniqueBundle.getDataForInquiryBundleForDeliveryWidget(idCode);
            }

            // create history widget
            if (hasHistoryWidget) {
                List<UniqueBundleHistory> uniqueBundleHistoryList =
                        pdUniqueBundleHistory.getUniqueBundleHistoryForIDCode(idCode, null);
                responseDTO.setUniqueBundleHistory(uniqueBundleHistoryMapper.
                        getResourcesFromPersistentObjects(uniqueBundleHistoryList));
            }

            // create contents widget
            if ("U".equals(uniqueBundle.getContentsType()) // type is U
                    && hasContentsWidget) { // widget is active
                // Reached only for a single match whose contents type is exactly "U"; calling
                // equals on the literal keeps a null type from throwing.
                responseDTO.setUniqueBundleContents(pdUniqueBundle.getUniqueBundleContents(idCode));
            }

            // map dto
            responseDTO.setUniqueBundle(uniqueBundleMapper.getResourceFromPO(uniqueBundle));
        } else {
            // Two or more bundles share the code, so no widget is built and no bundle is mapped;
            // only the duplicate flag is set.
            responseDTO.setDuplicateIDCode(true);
        }

        return responseDTO;
    }
}
