/*
 * Maps a scanned UniqueItem to the checkpoint view: the generic base mapper fills the shared
 * fields, then checkpoint details are added. Locker text is added for non-pool items only, and the
 * return route comes from the item's planned outbound date and route. Lifespan counters and
 * residual value are always attached, with the currency looked up through PDCustomer only when the
 * item has a customer. ScanValidationService supplies the route's day colour.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.garment.Locker;
import obvatia.bl.scan.ScanValidationService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class CheckpointScannedItemDTOMapper extends AbstractScannedItemDTOMapper<CheckpointScannedItemDTO> {

    private ScanValidationService scanValidationService;
    private PDCustomer pdCustomer;

    @Override
    public CheckpointScannedItemDTO mapUniqueItemToDTO(UniqueItem uniqueItem) throws ServerArchipelException {

        CheckpointScannedItemDTO checkpointScannedItem = super.mapUniqueItemToDTO(uniqueItem);

        if (uniqueItem instanceof UniqueItemNonPool) {
            UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
            Locker locker = uniqueItemNonPool.getWearerEmployment().getLocker();
            if (locker != null) {
                // Empty parts are dropped before joining with a hyphen, so bank B2 with locker 17
                // gives B2-17 and an empty bank gives just 17.
                String bankLocker = Stream.of(locker.getBank(), locker.getLocker()).filter(s -> !ABSStringUtils.isEmpty(s)).collect(Collectors.joining("-"));
                checkpointScannedItem.setBankLocker(bankLocker);
            }
        }

        // Uses the planned outbound date and route, unlike the clean-scan mapper, which reads the
        // last outbound ones; with no route record no return route is set.
        if (uniqueItem.getUniqueItemRoute() != null) {
            checkpointScannedItem.setReturnRoute(new ReturnRouteDTO());
            checkpointScannedItem.getReturnRoute().setDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
            // Route number, description and day colour need a planned route, so without one the
            // return route carries only a date.
            if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                checkpointScannedItem.getReturnRoute().setRouteNumber(uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                checkpointScannedItem.getReturnRoute().setRouteDescription(uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getDescription());
                checkpointScannedItem.getReturnRoute().setDayColor(scanValidationService.getDayColor(uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getDrivingDay().getID()));
            }
        }

        ItemLifespanDTO itemLifespan = new ItemLifespanDTO();
        itemLifespan.setWashesTotal(uniqueItem.getWashesTotal());
        itemLifespan.setProductMaxWashes(uniqueItem.getProduct().getMaxWashes());
        if (uniqueItem.getUniqueItemFixedInfo() != null) {
            // Counts weeks between today and the last issue date; today comes from the system
            // clock as a date with no time part.
            itemLifespan.setWeeksSinceLastIssueDate(ABSDateUtils.getNoWeeksInBetween(Date.valueOf(LocalDate.now()), uniqueItem.getUniqueItemFixedInfo().getLastIssueDate()));
            // Days are divided by 7, so 21 days in circulation gives 3 weeks.
            itemLifespan.setWeeksInCircPrevIssue(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7);
        }
        itemLifespan.setRepairsTotal(uniqueItem.getRepairsTotal());
        itemLifespan.setRewashTotal(uniqueItem.getRewashTotal());
        checkpointScannedItem.setItemLifespan(itemLifespan);
        
        ResidualValueDTO residualValue = new ResidualValueDTO();
        residualValue.setResidualValue(uniqueItem.getResidualValue());
        residualValue.setResidualValueAmount(uniqueItem.getResidualValueAmount());
        if (uniqueItem.getCustomer() != null) {
        	// Without a customer the currency code stays unset, while the residual value and
        	// amount are still filled.
        	residualValue.setCurrencyCode(pdCustomer.getCustomerCurrency(uniqueItem.getCustomer().getID()).getCode());
        }
        checkpointScannedItem.setResidualValueInfo(residualValue);
        
        return checkpointScannedItem;
    }

    @Override
    protected CheckpointScannedItemDTO createScannedItemDTO() {
        return new CheckpointScannedItemDTO();
    }

}
