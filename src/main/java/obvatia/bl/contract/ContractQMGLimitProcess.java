/*
 * Works out and stores the limits that a contract QM group puts on one contract product, all
 * through SQL on DbUtils, with no instance state. GROUP_PLPCS is a correlated subquery on the
 * alias L, and LIMIT_OF_PLPC supplies the from clause that defines L. The checks therefore build
 * one statement of the form "select L.<max column>, (sum over the group's lines) from the limit of
 * this product line". The store methods first write the limit through storeLimit. They then push
 * the per-line values (amounts, fixed rental quantities or rental adjustments) into the columns
 * that the checks sum.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvatia.bl.AmountPerDay;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The limits of a contract product for the customers of a contract QM group (table CONTRACTPRODUCTQMGLIMIT): the maximum standard
 * delivery amount, fixed rental quantity and circulating inventory that the group's customers may have together. The checks
 * answer (maximum, what the group's customers have besides the lines being changed); maximum -1: the product has no limit.
 */
@Service
public class ContractQMGLimitProcess {

    /**
     * Column names of CONTRACTPRODUCTQMGLIMIT, spliced into the select list by check and
     * checkCirculatingInventory and written together by storeLimit.
     */
    private static final String MAX_SDA = "MAXSTANDARDDELIVERYAMOUNT";
    private static final String MAX_FRQ = "MAXFIXEDRENTALQTY";
    private static final String MAX_CIQ = "MAXCIRCINVQTY";

    /** The product lines (PLPC) of the group's customers under the contract product of the limit L. */
    private static final String GROUP_PLPCS = "select CP2.PRODUCTLISTPERCUSTOMER_ID from CONTRACTPRODUCTPLPC CP2"
            + " join PRODUCTLISTPERCUSTOMER P2 on P2.PRODUCTLISTPERCUSTOMER_ID = CP2.PRODUCTLISTPERCUSTOMER_ID"
            + " join CONTRACTCUSTOMER CC2 on CC2.CUSTOMER_LINK_ID = P2.CUSTOMER_ID"
            + " join CONTRACTCUSTOMERQMGROUP Q2 on Q2.CONTRACTCUSTOMER_ID = CC2.CONTRACTCUSTOMER_ID"
            + " where CP2.CONTRACTPRODUCT_ID = L.CONTRACTPRODUCT_ID and Q2.CONTRACTQMGROUP_ID = L.CONTRACTQMGROUP_ID";

    /** The limit of the product line's contract product in its customer's QM group. */
    private static final String LIMIT_OF_PLPC = " from CONTRACTPRODUCTQMGLIMIT L join CONTRACTPRODUCTPLPC CP on CP.CONTRACTPRODUCT_ID = L.CONTRACTPRODUCT_ID"
            + " join PRODUCTLISTPERCUSTOMER P on P.PRODUCTLISTPERCUSTOMER_ID = CP.PRODUCTLISTPERCUSTOMER_ID"
            + " join CONTRACTCUSTOMER CC on CC.CUSTOMER_LINK_ID = P.CUSTOMER_ID"
            + " join CONTRACTCUSTOMERQMGROUP Q on Q.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID and Q.CONTRACTQMGROUP_ID = L.CONTRACTQMGROUP_ID"
            + " where P.PRODUCTLISTPERCUSTOMER_ID = ?";

    /**
     * A standard delivery line is active when today lies in [DATEACTIVE, DATEINACTIVE): the start
     * day counts, the end day does not, and a missing date leaves that side open. The text starts
     * with a space because it is appended right after "and".
     */
    private static final String ACTIVE_SDL = " (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= current_date) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > current_date)";

    public List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProductAndTab(long contractProductID, int tabNo, long qmGID)
            throws ServerArchipelException {
        PDStandardDeliveryLine pdStandardDeliveryLine = Main.getBean(PDStandardDeliveryLine.class);
        List<StandardDeliveryLine> lines = new ArrayList<>();
        // This statement has no alias L, so both L references in GROUP_PLPCS become placeholders;
        // they occur in the order contract product, then QM group, which matches the arguments.
        // Lines come back grouped by product line and then by ID.
        for (Long id : DbUtils.queryLongs("select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID in ("
                + GROUP_PLPCS.replace("L.CONTRACTPRODUCT_ID", "?").replace("L.CONTRACTQMGROUP_ID", "?") + ") and" + ACTIVE_SDL
                + " order by SDL.PRODUCTLISTPERCUSTOMER_ID, SDL.STANDARDDELIVERYLINE_ID", contractProductID, qmGID)) {
            // Each ID is loaded on its own through PDStandardDeliveryLine, so there is one extra
            // load per line found.
            StandardDeliveryLine line = new StandardDeliveryLine(id);
            pdStandardDeliveryLine.load(line);
            lines.add(line);
        }
        return lines;
    }

    /** Stores the limit and the customers' standard delivery amounts (per day) of the lines; the limit's ID. */
    public long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit limit)
            throws ServerArchipelException {
        long limitID = storeLimit(limit);
        PDStandardDeliveryLine pdStandardDeliveryLine = Main.getBean(PDStandardDeliveryLine.class);
        for (StandardDeliveryLine line : sdlList) {
            // The per-day amounts are written first, and AMOUNT is then set to their sum (days of
            // 10, 10 and 5 give 25). The group check sums AMOUNT, so it sees the new values.
            pdStandardDeliveryLine.updateAmountPerDay(line);
            int amount = 0;
            for (AmountPerDay day : line.getAllAmounts()) {
                amount += day.getAmount();
            }
            DbUtils.update("update STANDARDDELIVERYLINE set AMOUNT = ? where STANDARDDELIVERYLINE_ID = ?", amount, line.getID());
        }
        return limitID;
    }

    /** Stores the limit and the customers' fixed rental quantities of the lines; the limit's ID. */
    public long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit limit)
            throws ServerArchipelException {
        long limitID = storeLimit(limit);
        // Only FIXEDRENTQUANTITY is written, taken from the line objects as given; the fixed
        // rental check sums this column.
        for (StandardDeliveryLine line : sdlList) {
            DbUtils.update("update STANDARDDELIVERYLINE set FIXEDRENTQUANTITY = ? where STANDARDDELIVERYLINE_ID = ?", line.getFixedRentQuantity(), line.getID());
        }
        return limitID;
    }

    /**
     * Stores the limit; the circulating inventory of each line's distribution point is adjusted (with the reason code) to the
     * line's fixed rental quantity where it differs. The limit's ID.
     */
    public long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit limit)
            throws ServerArchipelException {
        long limitID = storeLimit(limit);
        for (StandardDeliveryLine line : sdlList) {
            // A line without a distribution-point product line has no adjustments to compare, so
            // it is skipped.
            if (line.getProductListPerDistrPoint() == null) {
                continue;
            }
            long plpdID = line.getProductListPerDistrPoint().getID();
            // The current circulating inventory is the sum of all adjustments of the distribution
            // point's line, 0 when there are none. The new row carries only the difference. With a
            // fixed quantity of 20 and adjustments summing to 15, a row of 5 is inserted and the
            // sum becomes 20. A fixed quantity of 10 against 15 inserts -5.
            int difference = line.getFixedRentQuantity() - (int) DbUtils.queryLong(0,
                    "select coalesce(sum(QUANTITY), 0) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID);
            if (difference != 0) {
                // A reason code of 0 or less is stored as null. Every row inserted here is dated
                // today and has the remark "QMG limit".
                DbUtils.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, REASONCODE_ID,"
                        + " REMARK, TIMESTAMP) values (SEQ_RENTALQTYADJUSTMENT.nextval, ?, ?, ?, ?, ?, current_timestamp)", today(), plpdID, difference,
                        reasonCodeId > 0 ? reasonCodeId : null, "QMG limit");
            }
        }
        return limitID;
    }

    /** Today's adjustment of the distribution point's line with the remark gets the quantity; without one, one is made. */
    public void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException {
        // The update runs first, and the insert runs only when no row was touched. A second call
        // on the same day with the same remark therefore overwrites the quantity instead of adding
        // a row. If several rows match, all of them get the quantity.
        int updated = DbUtils.update("update RENTALQTYADJUSTMENT set QUANTITY = ?, TIMESTAMP = current_timestamp where PRODUCTLISTPERDISTRIBPOINT_ID = ?"
                + " and ADJUSTMENTDATE = ? and REMARK = ?", qty, plpd.getID(), today(), remark);
        if (updated == 0) {
            DbUtils.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, REMARK, TIMESTAMP)"
                    + " values (SEQ_RENTALQTYADJUSTMENT.nextval, ?, ?, ?, ?, current_timestamp)", today(), plpd.getID(), qty, remark);
        }
    }

    public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds)
            throws ServerArchipelException {
        // The product line's ID comes from the DTO. The given lines are left out of the sum, so
        // the second value covers only the group's other active lines.
        return check(dtoPlpc.getID(), MAX_SDA, "coalesce(sum(SDL.AMOUNT), 0)", currentSdlIds);
    }

    public DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds)
            throws ServerArchipelException {
        return check(dtoPlpc.getID(), MAX_FRQ, "coalesce(sum(SDL.FIXEDRENTQUANTITY), 0)", currentSdlIds);
    }

    public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException {
        return checkCirculatingInventory(dtoPlpc.getID(), rqaID);
    }

    public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd)
            throws ServerArchipelException {
        // The product line is found through the distribution point's row. Without one the ID is
        // -1, which checkCirculatingInventory passes to the limit lookup as the product line.
        long plpcID = DbUtils.queryLong(-1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpd.getID());
        return checkCirculatingInventory(plpcID, rqaID);
    }

    /** Web orders: the transaction's product line (its old PLPC). */
    public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
        // Nothing is excluded here, so the sum covers every active line of the group.
        return check(plpcOf(routeTransaction), MAX_SDA, "coalesce(sum(SDL.AMOUNT), 0)", Collections.emptyList());
    }

    public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
        return checkCirculatingInventory(plpcOf(routeTransaction), null);
    }

    public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException {
        return check(plpcOf(routeTransaction), MAX_FRQ, "coalesce(sum(SDL.FIXEDRENTQUANTITY), 0)", Collections.emptyList());
    }

    private long storeLimit(ContractProductQMGLimit limit) throws ServerArchipelException {
        // Without a contract product, -1 is used both in the lookup and in a new row.
        long contractProductID = limit.getContractProduct() != null ? limit.getContractProduct().getID() : -1;
        // An ID already on the limit is used directly. Otherwise the row of the same contract
        // product and QM group is looked up and reused, and a row is inserted only when none is
        // found.
        long id = limit.getID() > 0 ? limit.getID()
                : DbUtils.queryLong(-1, "select CONTRACTPRODUCTQMGLIMIT_ID from CONTRACTPRODUCTQMGLIMIT where CONTRACTPRODUCT_ID = ? and CONTRACTQMGROUP_ID = ?",
                        contractProductID, limit.getContractQMGroupID());
        if (id <= 0) {
            // The new ID is drawn from the sequence before the insert, because the update below
            // and the limit object both need it.
            id = DbUtils.queryLong(-1, "select SEQ_CONTRACTPRODUCTQMGLIMIT.nextval from dual");
            DbUtils.update("insert into CONTRACTPRODUCTQMGLIMIT (CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTPRODUCT_ID, CONTRACTQMGROUP_ID, TIMESTAMP)"
                    + " values (?, ?, ?, current_timestamp)", id, contractProductID, limit.getContractQMGroupID());
        }
        // The three maximums are written by one update for new and old rows alike, so a freshly
        // inserted row gets them too.
        DbUtils.update("update CONTRACTPRODUCTQMGLIMIT set MAXSTANDARDDELIVERYAMOUNT = ?, MAXFIXEDRENTALQTY = ?, MAXCIRCINVQTY = ?, TIMESTAMP = current_timestamp"
                + " where CONTRACTPRODUCTQMGLIMIT_ID = ?", limit.getMaxStandardDeliveryAmount(), limit.getMaxFixedRentalQty(), limit.getMaxCircInvQty(), id);
        // The ID is written back to the limit, so storing the same object again updates that row
        // without a lookup.
        limit.setID(id);
        return id;
    }

    /** (maximum, sum over the group's active standard delivery lines but the given ones); (-1, 0) without a limit. */
    private DTOTwoIntegers check(long plpcID, String maxColumn, String sum, List<Long> excludedSdlIds) throws ServerArchipelException {
        // Builds " and SDL.STANDARDDELIVERYLINE_ID not in (?, ?, ...)" with one placeholder per
        // ID. A null or empty list adds nothing, so no empty "in ()" reaches the database.
        StringBuilder excluded = new StringBuilder();
        List<Object> params = new ArrayList<>();
        params.add(plpcID);
        if (excludedSdlIds != null) {
            for (Long id : excludedSdlIds) {
                excluded.append(excluded.length() == 0 ? " and SDL.STANDARDDELIVERYLINE_ID not in (?" : ", ?");
                params.add(id);
            }
        }
        if (excluded.length() > 0) {
            excluded.append(")");
        }
        // The sum subquery comes before LIMIT_OF_PLPC in the text, so its exclusion placeholders
        // precede the product line's; reorder moves the product line ID to the end.
        List<Object[]> rows = DbUtils.queryRows("select L." + maxColumn + ", (select " + sum + " from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID in ("
                + GROUP_PLPCS + ") and" + ACTIVE_SDL + excluded + ")" + LIMIT_OF_PLPC, reorder(params));
        // No row means the product line has no limit in its group, which gives (-1, 0). Both
        // values are cast from long to int.
        return rows.isEmpty() ? new DTOTwoIntegers(-1, 0) : new DTOTwoIntegers((int) DbUtils.asLong(rows.get(0)[0]), (int) DbUtils.asLong(rows.get(0)[1]));
    }

    /** The subquery's excluded IDs come before the product line's ID in the statement. */
    private static Object[] reorder(List<Object> params) {
        List<Object> ordered = new ArrayList<>(params.subList(1, params.size()));
        ordered.add(params.get(0));
        return ordered.toArray();
    }

    /** (maximum circulating inventory, the group's rental quantities but the adjustment's); (-1, 0) without a limit. */
    private DTOTwoIntegers checkCirculatingInventory(long plpcID, Long excludedRqaID) throws ServerArchipelException {
        // Without an adjustment to leave out, -1 fills the "<>" placeholder. The arguments follow
        // the statement's order: adjustment ID, then product line ID.
        long rqaID = excludedRqaID == null ? -1 : excludedRqaID;
        List<Object[]> rows = DbUtils.queryRows("select L." + MAX_CIQ + ", (select coalesce(sum(R.QUANTITY), 0) from RENTALQTYADJUSTMENT R"
                + " join PRODUCTLISTPERDISTRIBPOINT D on D.PRODUCTLISTPERDISTRIBPOINT_ID = R.PRODUCTLISTPERDISTRIBPOINT_ID"
                + " where D.PRODUCTLISTPERCUSTOMER_ID in (" + GROUP_PLPCS + ") and R.RENTALQTYADJUSTMENT_ID <> ?)" + LIMIT_OF_PLPC, rqaID, plpcID);
        return rows.isEmpty() ? new DTOTwoIntegers(-1, 0) : new DTOTwoIntegers((int) DbUtils.asLong(rows.get(0)[0]), (int) DbUtils.asLong(rows.get(0)[1]));
    }

    private static long plpcOf(RouteTransaction routeTransaction) {
        // Gives -1 when the transaction has no old product line; that value is then what the limit
        // lookup matches.
        return routeTransaction.getOldPlpc() != null ? routeTransaction.getOldPlpc().getID() : -1;
    }

    private static Date today() {
        // Today in the server's default time zone, as java.sql.Date for the date columns.
        return Date.valueOf(LocalDate.now());
    }
}
