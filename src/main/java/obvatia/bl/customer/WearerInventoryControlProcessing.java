/*
 * Copies the maximum inventory per product and finishing method from a contract onto the active
 * wearer inventories of the contract's customers. It runs one SQL update per customer and logs the
 * total number of rows changed.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The wearer inventory control (WIC) of the contracts: the maximum inventory that a contract sets
 * per product and finishing method (table CONTRACTPRODUCTWIC) applies to the wearers' inventories
 * at the contract's customers.
 */
@Service
public class WearerInventoryControlProcessing extends GenericService {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Sets the maximum inventory of the active wearer inventories of the customers (IDs; null: all
     * customers of the contract) to the contract's maximum; whether an inventory changed. The
     * dialog code names the screen that asked for it in the log.
     */
    public boolean updateWearerInventoryGroupForCompliancy(String dialogCode, long contractID, List<String> customerIDs) throws ServerArchipelException {
        List<Long> customers = new ArrayList<>();
        if (customerIDs == null) {
            customers.addAll(DbUtils.queryLongs("select CUSTOMER_LINK_ID from CONTRACTCUSTOMER where CONTRACT_ID = ?", contractID));
        } else {
            for (String id : customerIDs) {
                // IDs are trimmed before parsing, so " 42 " works; a non-numeric ID throws
                // NumberFormatException before anything is updated. An empty list updates nothing
                // and gives false.
                customers.add(Long.parseLong(id.trim()));
            }
        }
        int updated = 0;
        // A correlated subquery that finds the contract's row for the inventory's own product and
        // finishing method; it must yield at most one row per inventory.
        String maximum = "select W.MAXINVENTORY from CONTRACTPRODUCTWIC W where W.CONTRACT_ID = ? and W.PRODUCT_ID = WEARERINVENTORY.PRODUCT_ID "
                + "and W.FINISHINGMETHOD_ID = WEARERINVENTORY.FINISHINGMETHOD_ID";
        for (Long customerID : customers) {
            // The exists test keeps inventories without a matching contract row from being set to
            // null; the bind order is contract, timestamp, contract, customer, following the
            // placeholders.
            updated += DbUtils.update("update WEARERINVENTORY set MAXINVENTORY = (" + maximum + "), TIMESTAMP = ? where exists (" + maximum + ") "
                    + "and (DATEINACTIVE is null or DATEINACTIVE > current_date) and WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE "
                    + "join WEARER WR on WR.WEARER_ID = WE.WEARER_ID where WR.CUSTOMER_ID = ?)", contractID, Timestamp.valueOf(LocalDateTime.now()), contractID, customerID);
        }
        logger.info("{}: wearer inventory maximums of contract {} applied to {} inventories", dialogCode, contractID, updated);
        // Per-customer counts are summed, so 3 and 0 changed rows give 3 and true.
        return updated > 0;
    }
}
