/*
 * Maps a UniqueItem to a RewashScannedItemDTO by first running the generic base mapping and then
 * adding rewash data. createScannedItemDTO supplies the concrete type for the base class's type
 * parameter. mapUniqueItemToDTO then adds the washing process, lifespan counters, product colour
 * and fabric, and status and stay descriptions.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.mappers.WashingProcessMapper;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

@Service
public class RewashScannedItemDTOMapper extends AbstractScannedItemDTOMapper<RewashScannedItemDTO> {

    private WashingProcessMapper washingProcessMapper;

    @Override
    public RewashScannedItemDTO mapUniqueItemToDTO(UniqueItem uniqueItem) throws ServerArchipelException {

        RewashScannedItemDTO rewashScannedItem = super.mapUniqueItemToDTO(uniqueItem);

        // The washing process is optional. Without one, the resource stays null and the mapper is
        // never called with null.
        if (uniqueItem.getWashingProcess() != null) {
            rewashScannedItem
                    .setWashingProcessResource(washingProcessMapper.getResourceFromPO(uniqueItem.getWashingProcess()));
        }

        ItemLifespanDTO itemLifespan = new ItemLifespanDTO();
        itemLifespan.setWashesTotal(uniqueItem.getWashesTotal());
        // getProduct, getColor, getFabric, getStatus and getStay are used without null checks, so
        // a null in any of them ends the mapping with a NullPointerException.
        itemLifespan.setProductMaxWashes(uniqueItem.getProduct().getMaxWashes());
        // Without fixed info, both week fields keep their default of 0.
        if (uniqueItem.getUniqueItemFixedInfo() != null) {
            // LocalDate.now() reads the system default time zone, and Date.valueOf turns that day
            // into a java.sql.Date before the weeks are counted.
            itemLifespan.setWeeksSinceLastIssueDate(ABSDateUtils.getNoWeeksInBetween(Date.valueOf(LocalDate.now()),
                    uniqueItem.getUniqueItemFixedInfo().getLastIssueDate()));
            // Integer division truncates, so 20 days gives 2 weeks and 6 days gives 0.
            itemLifespan.setWeeksInCircPrevIssue(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7);
        }
        itemLifespan.setRepairsTotal(uniqueItem.getRepairsTotal());
        itemLifespan.setRewashTotal(uniqueItem.getRewashTotal());
        rewashScannedItem.setItemLifespan(itemLifespan);

        ProductInfoDTO productInfo = new ProductInfoDTO();
        productInfo.setColor(uniqueItem.getProduct().getColor().getDescription());
        productInfo.setFabric(uniqueItem.getProduct().getFabric().getDescription());
        rewashScannedItem.setProductInfo(productInfo);

        rewashScannedItem.setStatusDescription(uniqueItem.getStatus().getDescription());
        rewashScannedItem.setStayDescription(uniqueItem.getStay().getDescription());

        return rewashScannedItem;
    }

    @Override
    protected RewashScannedItemDTO createScannedItemDTO() {
        return new RewashScannedItemDTO();
    }

}
