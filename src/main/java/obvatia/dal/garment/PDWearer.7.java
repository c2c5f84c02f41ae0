package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.mua.request.UpdateWearerProfileRequestDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

    /**
     * Returns null when the employment has no matching wearer, and also after the exception
     * handler runs.
     */
    public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select w.wearer_id, w.fullname, w.wearernumber, w.customeremployeenumber\n" +
                                  "from weareremployment we, wearer w\n" +
                                  "where we.wearer_id = w.wearer_id\n" +
                                  "and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            // The read order must follow the select list column by column.
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setCustomerEmployeeNumber(rs.getString(idx++));
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    /**
     * Builds a fragment for a select list, not a whole statement. When it is not empty it ends
     * with its own trailing comma, so the caller must place it directly before another column.
     * When both modules are off it is empty.
     */
    private String getGLPercStatement(int budgetProtectionGLPPerc) {
        // With the loss-charge module on, the fragment starts as "loss-charge % / 100 *". The
        // factor after it is either the garment loss percentage or the literal 1. For example, a
        // loss charge of 50 and a garment loss of 20 gives 50 / 100 * 20 = 10. When no loss-charge
        // row matches, NVL substitutes 1, giving 0.01 times the factor.
        String statement = hasModuleLossChargePercentage()
                                ? "         NVL((select LPC\r\n" +
                                  "             from (select PCP.LOSSCHARGEPERCENTAGE LPC\r\n" +
                                  "                     from PRODUCTLISTPERCUSTOMER P\r\n" +
                                  "                     join PLPCCHARGEPERCENTAGE PCP\r\n" +
                                  "                       on P.PRODUCTLISTPERCUSTOMER_ID =\r\n" +
                                  "                          PCP.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                                  "                    where P.CUSTOMER_ID = W.CUSTOMER_ID\r\n" +
                                  "                      and P.PRODUCT_ID = WI.PRODUCT_ID\r\n" +
                                  "                      and (P.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" +
                                  "                          P.SIZEDEFINITION_ID = ?)\r\n" +
                                  "                      and P.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n" +
                                  "                    order by P.SIZEDEFINITION_ID DESC)\r\n" +
                                  "            where ROWNUM <= 1),\r\n" +
                                  "           1) / 100 * \n"
                                : "";
        // This branch is taken even when the loss-charge module is off. The fragment is then just
        // the garment loss percentage, which is 0 when no gl row exists. The query using it must
        // supply a gl source.
        if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
            statement += "       NVL((select gl.GARMENTLOSSPERCENTAGE from gl where gl.WEARERINVENTORY_ID = wi.WEARERINVENTORY_ID and rownum <=1), 0), ";
        } else if (hasModuleLossChargePercentage()) {
            // The literal 1 completes the "... / 100 *" product, so the result is the plain
            // loss-charge percentage divided by 100.
            statement += "1,";
        }

        return statement;
    }

    /**
     * Matches on customer, product, size and finishing method together. Returns 0.0 when no price
     * matches. If several prices match, findAny on a parallel stream may return any of them.
     */
    private double getReplacementPrice(List<DTOCustomerProductSizeFinishingMethodPrice> prices, WearerInventoryDTO wi) {
        return prices.parallelStream()
                .filter(price -> price.getCustomerID() == wi.getCustomerID()
                        && price.getProductID() == wi.getProductID()
                        && price.getSizeID() == wi.getSizeID()
                        && price.getFinishingMethodID() == wi.getFinishingMethodID())
                .findAny()
                .map(DTOCustomerProductSizeFinishingMethodPrice::getPrice)
                .orElse(0.0);
    }

    /**
     * Finds a wearer of the customer whose employee number is empty or shared with another wearer
     * of the same customer. Only the first row returned is used. Returns null when every number is
     * present and unique, or on error.
     */
    public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement =
                    "select w.wearer_id, w.wearernumber\n" +
                            "  from wearer w\n" +
                            " where w.customer_id = ?\n" +
                            "   and (w.customeremployeenumber is null \n" +
                            "        or exists(select 1\n" +
                            "                    from wearer w2\n" +
                            "                   where w2.customer_id = w.customer_id\n" +
                            "                     and w2.customeremployeenumber = w.customeremployeenumber\n" +
                            "                     and w2.wearer_id <> w.wearer_id))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * The inner join on GENDER means a wearer whose SEX has no matching gender code yields null,
     * as does any error.
     */
    public Wearer getWearerByWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,\n" +
                    "       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, W.DUMMYFORPOOL,\n" +
                    "       W.DATEACTIVE, W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE,\n" +
                    "       W.SYSTEMUSER_ID, W.TIMESTAMP, W.FIRSTNAME, W. EMAILADDRESS, W.PASSWORD,\n" +
                    "       W.CONVERTEDPASSWORD, W.LANGUAGE_ID, W.EMAILSTATUS, W.EMBLEMNAMEOPTION\n" +
                    "  from WEAREREMPLOYMENT WE, WEARER W, GENDER G\n" +
                    " where WE.WEARER_ID = W.WEARER_ID\n" +
                    "   and WE.WEAREREMPLOYMENT_ID = ?\n" +
                    "   and W.SEX = G.CODE\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setCustomer(new Customer(rs.getLong(idx++)));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setSearchName(rs.getString(idx++));
                wearer.setEmblemName(rs.getString(idx++));
                wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                wearer.setGender(new Gender(rs.getLong(idx++)));
                wearer.getGender().setCode(rs.getString(idx++));
                wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
                // Keeps the loaded value next to the current one, so a later change of the pool
                // flag can be compared against it.
                wearer.setPrevDummyForPool(wearer.isDummyForPool());
                wearer.setDateActive(rs.getDate(idx++));
                wearer.setDateInactive(rs.getDate(idx++));
                wearer.setRemark(rs.getString(idx++));

                // getLong returns 0 for SQL NULL, so wasNull is what distinguishes "no flag" from
                // an id of 0.
                long idFlag = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wearer.setFlag(null);
                } else {
                    wearer.setFlag(new Flag(idFlag));
                }

                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
                    wearer.setFlagStartDate(null);
                } else {
                    wearer.setFlagStartDate(date);
                }

                wearer.setSystemUserID(rs.getLong(idx++));
                wearer.setTimestamp(rs.getTimestamp(idx++));
                wearer.setFirstName(rs.getString(idx++));
                wearer.setEmailAddress(rs.getString(idx++));
                wearer.setPassword(rs.getString(idx++));
                wearer.setConvertedPassword(rs.getString(idx++));
                wearer.setLanguageID(rs.getLong(idx++));
                wearer.setEmailStatus(rs.getInt(idx++));
                wearer.setEmblemNameOption(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * Only the first matching employment is read. The list is either empty or holds the export
     * code followed by the function code.
     */
    public List<String> getWearerFunctionForGarmentDispenserExport(long customerID, long wearerNumber)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> wearerFunction = new ArrayList<>();

        try {
            String sqlStatement = "select WF.EXPORTGDCODE, WF.CODE\n" +
                                  "  from WEARER W\n" +
                                  "  join WEAREREMPLOYMENT WE\n" +
                                  "    on WE.WEARER_ID = W.WEARER_ID\n" +
                                  "  join WEARERFUNCTION WF\n" +
                                  "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n" +
                                  " where W.CUSTOMER_ID = ?\n" +
                                  "   and W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, wearerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                wearerFunction.add(rs.getString(index++));
                wearerFunction.add(rs.getString(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerFunction;
    }

    /**
     * Returns null, not an empty list, when no customer ids are given. On a database error the
     * handler runs and the result may still be null.
     */
    public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> customerIDList, Date minRouteDate)
            throws ServerArchipelException {

        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return null;
        }

        Connection con = Transaction.getConnection();
        // Only the first employment (SEQUENCENUMBER 1) is considered. A wearer qualifies when
        // inactive by the route date and one of three holds: its circulating inventory sums to 0,
        // it still has inventory but went inactive more than 90 days before the route date, or it
        // has no inventory rows at all. The last case is separate because a sum over no rows is
        // null, not 0.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InactiveWearerDTO inactiveWearerDTO = null;
        List<InactiveWearerDTO> inactiveWearerList = null;

        try {
            String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER" +
                    "\r\n  from WEAREREMPLOYMENT  WEMP," +
                    "\r\n       WEARER            W," +
                    "\r\n       DISTRIBUTIONPOINT DIP," +
                    "\r\n       DEPARTMENT        DEP" +
                    "\r\n where WEMP.WEARER_ID = W.WEARER_ID" +
                    "\r\n   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
                    "\r\n   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                    "\r\n   and WEMP.SEQUENCENUMBER = 1" +
                    "\r\n   and DEP.CUSTOMER_ID = W.CUSTOMER_ID" +
                    "\r\n   and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "\r\n   and W.DATEINACTIVE <= ?" +
                    "\r\n   and (((select sum(WI.CIRCINVENTORY)" +
                    "\r\n            from WEARERINVENTORY WI" +
                    "\r\n           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) = 0)" +
                    "\r\n       " +
                    "\r\n       or ((select sum(WI.CIRCINVENTORY)" +
                    "\r\n               from WEARERINVENTORY WI" +
                    "\r\n              where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0 and" +
                    "\r\n       W.DATEINACTIVE < (? -90)) or" +
                    "\r\n       (not exists" +
                    "\r\n        (select 1" +
                    "\r\n            from WEARERINVENTORY W2" +
                    "\r\n           where W2.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)))" +
                    "\r\n order by W.WEARERNUMBER asc\r\n";

            stmt = con.prepareStatement(sqlStatement);

            // Both placeholders receive the same route date. The first is the inactive cut-off and
            // the second is the base of "minus 90 days". Their order must follow the order of ? in
            // the SQL.
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);

            rs = stmt.executeQuery();

            inactiveWearerList = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;

                inactiveWearerDTO = new InactiveWearerDTO();
                inactiveWearerDTO.setId(rs.getLong(index++));
                inactiveWearerDTO.setCustomerID(rs.getLong(index++));
                inactiveWearerDTO.setWearerNumber(rs.getLong(index++));

                inactiveWearerList.add(inactiveWearerDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return inactiveWearerList;
    }

    /**
     * Starts from all given customer ids and removes each one the query returns. What remains are
     * the customers whose count of active or recently inactive first employments does not exceed
     * maxWearersPDA. An empty input gives an empty list.
     */
    public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> customerIDList, Date minRouteDate, int maxWearersPDA)
            throws ServerArchipelException {

        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return new ArrayList<>();
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A copy is made so the caller's list is not altered by the removals below.
        List<Long> customerIDsWithoutMaxWearersReached = new ArrayList<>(customerIDList);

        try {
            String sqlStatement = "select W.CUSTOMER_ID" +
                    "\r\n  from WEARER W, WEAREREMPLOYMENT WEMP" +
                    "\r\n where " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "\r\n   and WEMP.WEARER_ID = W.WEARER_ID" +
                    "\r\n   and WEMP.SEQUENCENUMBER = 1" +
                    "\r\n   and ((W.DATEINACTIVE > ?) or" +
                    "\r\n       (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= (? -90) and" +
                    "\r\n       (select sum(WI.CIRCINVENTORY)" +
                    "\r\n            from WEARERINVENTORY WI" +
                    "\r\n           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))" +
                    "\r\n having count(W.WEARER_ID) > ?" +
                    "\r\n group by W.CUSTOMER_ID" +
                    "\r\n order by W.CUSTOMER_ID asc\r\n";

            stmt = con.prepareStatement(sqlStatement);

            // The first three placeholders are the route date, in SQL order. The last one is the
            // maximum used by the having clause.
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setInt(index, maxWearersPDA);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // removeAll with a singleton drops every occurrence, so duplicate ids in the input
                // are all removed.
                customerIDsWithoutMaxWearersReached.removeAll(Collections.singleton(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerIDsWithoutMaxWearersReached;
    }

    /**
     * Matches employments whose inventory has the unique item's product and size and whose
     * delivery-load line is not yet fully scanned. Only the first row is read, so the list holds
     * at most one wearer, the one with the lowest sort position.
     */
    public ArrayList<Wearer> getWearersForTemporaryAssignment(long customerID, long deliveryLoadID, long uniqueItemID)
            throws ServerArchipelException {

        ArrayList<Wearer> wearerList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FIRSTNAME, WE.WEAREREMPLOYMENT_ID" +
                    "\r\n  from WEARER," +
                    "\r\n       WEAREREMPLOYMENT   WE," +
                    "\r\n       WEARERINVENTORY    WI," +
                    "\r\n       DELIVERYLOADDETAIL DLD," +
                    "\r\n       UNIQUEITEM         UI" +
                    "\r\n where WEARER.CUSTOMER_ID = ?" +
                    "\r\n   and WE.WEARER_ID = WEARER.WEARER_ID" +
                    "\r\n   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
                    "\r\n   and WI.PRODUCT_ID = UI.PRODUCT_ID" +
                    "\r\n   and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID" +
                    "\r\n   and DLD.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                    "\r\n   and DLD.DELIVERYLOAD_ID = ?" +
                    "\r\n   and UI.UNIQUEITEM_ID = ?" +
                    "\r\n   and DLD.TODELIVERQUANTITY >" +
                    "\r\n       (select count(DLDS.DELIVERYLOADDETAILSCAN_ID)" +
                    "\r\n          from DELIVERYLOADDETAILSCAN DLDS" +
                    "\r\n         where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)" +
                    "\r\n order by DLD.SORTPOSITION, WEARER.WEARERNUMBER\r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, deliveryLoadID);
            stmt.setLong(index++, uniqueItemID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;

                wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFirstName(rs.getString(index++));

                wearer.setWearerEmployments(new ArrayList<>());
                wearer.getWearerEmployments().add(new WearerEmployment(rs.getLong(index++)));

                wearerList.add(wearer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerList;
    }

    /**
     * Both updates run on the transaction's connection, so they commit or roll back together with
     * the caller's work.
     */
    public void updateMUAWearerProfileInfo(UpdateWearerProfileRequestDTO muaUpdateWearerProfileRequestDTO)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WEARER\r\n   set EMAILADDRESS = ? " +
                    (muaUpdateWearerProfileRequestDTO.getLanguageID() > 0 ? ", LANGUAGE_ID = ?" : "") +
                    ", TIMESTAMP = ?, SYSTEMUSER_ID = ?" +
                    "\r\n where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getEmail());
            if (muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) {
                stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getLanguageID());
            }
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

            stmt.executeUpdate();
            // The first statement is closed here because the variable is reused for the second
            // update. The finally block closes only the last one.
            stmt.close();

            sqlStatement = "update MUAWEARERPROFILE \n" +
                       "   set PHONENUMBER             = ?,\n" +
                       "       PIN                     = ?,\n" +
                       "       REPAIRCOMPLETED         = ?,\n" +
                       "       NEWGARMENTSDELIVERED    = ?,\n" +
                       "       NEWGARMENTSDELAYED      = ?,\n" +
                       "       GARMENTSREPLACEMENT     = ?,\n" +
                       "       SENDNOTIFICATIONTOEMAIL = ?, \n" +
                       "       WELCOMESTATUS\t\t\t      = ?,\n" +
                       "       TIMESTAMP               = ?, \n" +
                       "       SYSTEMUSER_ID           = ?  \n" +
                       " where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getContactPhoneNumber());
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getPin());
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isRepairCompleted() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelivered() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelayed() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isGarmentsReplacement() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isSendNotificationToEmail() ? "Y" : "N");
            // WELCOMESTATUS is always written as 2 on a profile update, whatever its previous
            // value.
            stmt.setLong(idx++, 2L);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
