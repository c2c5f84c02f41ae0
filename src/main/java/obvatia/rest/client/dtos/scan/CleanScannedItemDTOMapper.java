/*
 * Maps a scanned UniqueItem to the clean-scan view. Non-pool items get the base fields plus the
 * last outbound route, the joined bank-locker text and the delivery-from-stock flag. Every other
 * item gets only the base mapping, leaving those three fields at their defaults.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.garment.Locker;
import obvatia.bl.scan.ScanValidationService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.ABSStringUtils;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class CleanScannedItemDTOMapper extends AbstractScannedItemDTOMapper<CleanScannedItemDTO> {

    private ScanValidationService scanValidationService;

    @Override
    public CleanScannedItemDTO mapUniqueItemToDTO(UniqueItem uniqueItem) throws ServerArchipelException {
        if (uniqueItem instanceof UniqueItemNonPool) {
            UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

            CleanScannedItemDTO cleanScannedItem = super.mapUniqueItemToDTO(uniqueItem);

            // Reads the last outbound date and route, not the planned ones used at the checkpoint;
            // route number, description and day colour need a last route, otherwise only the date
            // is set.
            if (uniqueItem.getUniqueItemRoute() != null) {
                cleanScannedItem.setReturnRoute(new ReturnRouteDTO());
                cleanScannedItem.getReturnRoute().setDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItem.getUniqueItemRoute().getLastOutDate()));
                if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                    cleanScannedItem.getReturnRoute().setRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                    cleanScannedItem.getReturnRoute().setRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
                    cleanScannedItem.getReturnRoute().setDayColor(scanValidationService.getDayColor(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDrivingDay().getID()));
                }
            }

            Locker locker = uniqueItemNonPool.getWearerEmployment().getLocker();
            if (locker != null) {
                // Empty bank or locker parts are dropped before joining with a hyphen, so a locker
                // of 17 with no bank yields 17.
                String bankLocker = Stream.of(locker.getBank(), locker.getLocker()).filter(s -> !ABSStringUtils.isEmpty(s)).collect(Collectors.joining("-"));
                cleanScannedItem.setBankLocker(bankLocker);
            }

            cleanScannedItem.setDeliveryFromStock(uniqueItemNonPool.isDeliveryFromStock());

            return cleanScannedItem;
        } else {
            // Items that are not non-pool skip the extra fields, so returnRoute and bankLocker
            // stay null and deliveryFromStock stays false.
            return super.mapUniqueItemToDTO(uniqueItem);
        }
    }

    @Override
    protected CleanScannedItemDTO createScannedItemDTO() {
        return new CleanScannedItemDTO();
    }

}
