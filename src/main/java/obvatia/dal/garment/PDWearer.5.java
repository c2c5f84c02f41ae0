package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.InvTransXML;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDUniqueItemLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

    private PDWearerEmployment pdWearerEmployment;
    private PDUniqueItemLink pdUniqueItemLink;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;    

    /**
     * Streams one export line per wearer of the given plant to osw and returns how many lines were
     * written.
     */
    public long getWearersForExportToIndaut(long plantId, OutputStreamWriter osw) throws ServerArchipelException, IOException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        Wearer wr = null;
        WearerEmployment wre = null;
        DistributionPoint dp = null;
        java.util.ArrayList wearersEmp = null;
        WearerFunction wf = null;
        Customer cu = null;
        Locker l = null;
        Department dep = null;
        GarmentDispenser gd = null;
        Flag flag = null;
        try {

            Connection con = Transaction.getConnection();
            String sqlStatement = "select w.wearer_id, cu.customernumber, w.wearernumber, w.searchname, w.fullname, G.GENDER_ID, G.CODE, \n"
                    + "       (select dep.departmentnumber\n"
                    + "        from department dep, distributionpoint dis\n"
                    + "        where we.distributionpoint_id= dis.distributionpoint_id\n"
                    + "        and dis.department_id =dep.department_id),\n"
                    + "        w.customeremployeenumber, \n"
                    + "         l.bank, l.locker,\n"
                    + "        wf.code , gd.code, w.dateactive, w.dateinactive, coalesce(fl1.code,fl2.code)                                                \n"
                    + "from   customer cu , wearer w inner join ( weareremployment we left outer join wearerfunction wf \n"
                    + "                                                                          on we.wearerfunction_id=wf.wearerfunction_id\n"
                    + "                                                                     left outer join garmentdispenser gd \n"
                    + "                                                                          on we.garmentdispenser_id=gd.garmentdispenser_id\n"
                    + "                                                                     left outer join flag fl2\n"
                    + "                                                                          on we.flag_id =fl2.flag_id\n"
                    + "                                                                     left outer join locker l\n"
                    + "                                                                          on l.locker_id=we.locker_id)\n"
                    + "                                                 on w.wearer_id=we.wearer_id\n"
                    + "                              left outer join flag fl1 on fl1.flag_id= w.flag_id,      businessunit dbu, GENDER G \n"
                    + "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"
                    + "( dbu.plant_id = ? \n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buproc\n"
                    + "          where cua.processbusinessunit_id = buproc.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buproc.plant_id = ? )\n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buinv\n"
                    + "          where cua.processbusinessunit_id = buinv.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buinv.plant_id = ? ))\n"
                    + "and w.customer_id = cu.customer_id\n"
                    + "and W.SEX = G.CODE\n"
                    + "and we.sequencenumber = (select max(wempl.sequencenumber) \n"
                    + "                         from weareremployment wempl \n"
                    + "                         where wempl.wearer_id=w.wearer_id)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);
            rs = stmt.executeQuery();
            while (rs.next()) {


                // Column reads depend on the select list order; idx advances once per column, so
                // adding or moving a column in the query shifts every later read.
                int idx = 1;
                wr = new Wearer(rs.getLong(idx++));
                cu = new Customer();
                cu.setNumber(rs.getLong(idx++));
                wr.setCustomer(cu);
                wr.setWearerNumber(rs.getLong(idx++));
                wr.setSearchName(rs.getString(idx++));
                wr.setFullName(rs.getString(idx++));
                // Only wearers whose SEX matches a GENDER code are selected, because the query
                // joins GENDER with an inner join on that code.
                wr.setGender(new Gender(rs.getLong(idx++)));
                wr.getGender().setCode(rs.getString(idx++));

                wre = new WearerEmployment();
                dp = new DistributionPoint();
                dep = new Department();
                dep.setNumber(rs.getLong(idx++));
                dp.setDepartment(dep);
                wre.setDistributionPoint(dp);
                wearersEmp = new java.util.ArrayList();
                wr.setCustomerEmployeeNumber(rs.getString(idx++));

                l = new Locker();
                l.setBank(rs.getString(idx++));
                l.setLocker(rs.getString(idx++));
                wre.setLocker(l);

                wf = new WearerFunction();
                wf.setCode(rs.getString(idx++));
                wre.setWearerFunction(wf);

                gd = new GarmentDispenser();
                gd.setCode(rs.getString(idx++));
                wre.setGarmentDispenser(gd);

                wr.setDateActive(rs.getDate(idx++));
                wr.setDateInactive(rs.getDate(idx++));
                flag = new Flag();
                flag.setCode(rs.getString(idx++));
                wr.setFlag(flag);
                wearersEmp.add(wre);
                wr.setWearerEmployments(wearersEmp);
                // Each wearer is written and flushed at once with a CRLF line end, so lines
                // already written stay in the stream if a later row fails.
                osw.write(InterfaceIndaut.getLineFromWearer(wr) + "\r\n");
                osw.flush();
                count++;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return count;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return count;

    }

    /**
     * Returns the ids of the plant's wearers that may be deleted, with forDelete true, or
     * inactivated, with forDelete false.
     */
    public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(Date refDate, long plantID,
            boolean forDelete) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList res = new ArrayList();
        try {
            String sqlStatement = "  select wearer_id " +
                    "    from wearer w, customer c, businessunit bu " +
                    "   where w.customer_id = c.customer_id " +
                    "     and bu.businessunit_id = c.defaultbusinessunit_id " +
                    "     and bu.plant_id = ? " +
                    (forDelete ? "     and w.dateinactive <= ? " :
                    "     and w.dateinactive = ? " +
                    "     and w.timestamp <= ? " +
                    "     and not exists( " +
                    "                     select 1 " +
                    "                       from weareremployment we, wearerinventory wi " +
                    "                      where we.wearer_id = w.wearer_id " +
                    "                        and wi.weareremployment_id = we.weareremployment_id " +
                    "                        and (    wi.circinventory > 0 " +
                    "                              or wi.freeofchargeqty > 0 " +
                    "                              or wi.timestamp > ? " +
                    "                              or we.timestamp > ? " +
                    "                            ) " +
                    "                    ) ");

            //Prepared statement initialization
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, plantID);

            // Placeholder order for the non-delete query is plant, max date, wearer timestamp,
            // inventory timestamp, employment timestamp; the last refDate binding below serves as
            // dateinactive in the delete case and as the employment timestamp otherwise.
            if (!forDelete) {
                stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
                stmt.setDate(idx++, refDate);
                stmt.setDate(idx++, refDate);
            }
            stmt.setDate(idx++, refDate);
            // execute query and read data
            rs = stmt.executeQuery();
            while (rs.next()) {
                res.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return res;
    }

    /**
     * Returns wearerNumber if it is still free for the customer; otherwise chooses another number.
     */
    public long getFirstFreeWearerPerCustomerNumber(long custID, long wearerNumber,
            int defWearer, ArrayList wearersList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerNr = wearerNumber;
        try {
            stmt = con.prepareStatement("select WEARER_ID, WEARERNUMBER, FULLNAME "
                    + " from WEARER W \n "
                    + "    where  W.CUSTOMER_ID = ?     AND W.WEARERNUMBER = ?");
            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();
            // The number is already taken, so the statement is closed here before the helper
            // queries run on the same connection.
            if (rs.next()) {

                DbUtils.close(rs, stmt);

                long wearerNrMax = -1;
                StringBuilder notInWearers = new StringBuilder("");
                if (wearersList != null && !wearersList.isEmpty()) {
                    InvTransXML invTrans;
                    wearerNr = -1;
                    for (int i = 0; i < wearersList.size(); i++) {
                        invTrans = (InvTransXML) wearersList.get(i);
                        // Builds a list like ",12,,15," from the wearers in the current batch, so
                        // those numbers are not reused even though they are not stored yet.
                        ABSStringUtils.concatenateStringsToStringBuilder(notInWearers,
                                new String[]{"," + invTrans.getWearerNr(), ","});
                        if (wearerNrMax < invTrans.getWearerNr()) {
                            wearerNrMax = invTrans.getWearerNr();
                        }
                    }
                }

                //check if predefined wearers; else search other free id.
                if (defWearer == 1) {
                    wearerNr = getFirstFreeWearerNumber(custID, notInWearers.toString());
                } else {//get the first free id with max default wearer ID per customer
                    wearerNr = getMinMaxWearerNumber(custID, true);

                    // The new number must also lie above every number in the batch; for example,
                    // with a database maximum result of 40 and a batch maximum of 42, the method
                    // returns 43.
                    if (wearerNr <= wearerNrMax) {
                        wearerNr = wearerNrMax + 1;
                    }
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wearerNr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerNr;
    }

    /**
     * Method to create or store the wearer for LCT transactions and the
     * corresponding wearer employments.
     *
     * @param customerID
     * @param wearerNumber
     * @param productCode
     * @param transactionNumber
     * @param deliveryDate
     * @return
     * @throws ServerArchipelException
     */
    public boolean createOrStoreWearerForLtcTransaction(long customerID, long wearerNumber, String productCode, String transactionNumber, Date deliveryDate) throws ServerArchipelException {

        long wearerID;
        // The result is discarded.
        getSession().getCurrentLanguage().getCode();
        boolean plpcFound = false;
        try {

            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "WEARERNUMBER", Long.valueOf(wearerNumber));
        } catch (Exception ex) {
            wearerID = 0;
        }

        Wearer wearer = new Wearer(wearerID);

        long productID = -1;
        try {
            productID = HelperService.getIDByCode("Product", "CODE", "PRODUCT_ID", productCode);
        } catch (ServerArchipelException sae) {
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason3"), sae);
        }

        if (wearerID > 0) {
            load(wearer);
            wearer.setSearchName(transactionNumber);
            wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
            store(wearer);

            plpcFound = pdWearerEmployment.updateWearerEmploymentForLctTransaction(customerID, wearerID, productID, deliveryDate, transactionNumber);
        } else {
            wearer.setCustomer(new Customer(customerID));
            wearer.setWearerNumber(wearerNumber);
            wearer.setFullName(String.valueOf(wearerNumber));
            wearer.setSearchName(transactionNumber);
            wearer.setDateActive(deliveryDate);

            long genderID = -1;
            try {
                genderID = HelperService.getIDByCode("GENDER", "CODE", "GENDER_ID", "M");
            } catch (ServerArchipelException sae) {
                throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason5"), sae);
            }

            wearer.setGender(new Gender(genderID));
            wearer.getGender().setCode("M");
            // The first name "BAG" is the marker that the LCT export and the bag issue check later
            // search for.
            wearer.setFirstName("BAG");
            create(wearer);

            plpcFound = pdWearerEmployment.createWearerEmploymentForLctTransaction(customerID, wearer, productID, deliveryDate, transactionNumber);
        }
        return plpcFound;
    }

    /**
     * Method to collect all data of a packing note for LCT transactions.
     *
     * @param packingNoteID
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionExportLCTTransaction(long packingNoteID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        ArrayList dto = null;
        ArrayList uniqueIDs = new ArrayList();

        try {
            String sqlString = "select pn.notenumber, pn.deliverydate, wel.wearersearchname, ui.primaryid, p.code, ds.uniqueitem_link_id\n"
                    + "  from packingnote      pn,\n"
                    + "       deliveryscan     ds,\n"
                    + "       weareremployment we,\n"
                    + "       weareremployment_link wel,\n"
                    + "       wearer           w,\n"
                    + "       uniqueitem       ui,\n"
                    + "       product          p\n"
                    + " where pn.packingnote_id = ?\n"
                    + "   and pn.packingnote_id = ds.packingnote_id\n"
                    + "   and ds.weareremployment_link_id = we.weareremployment_id\n"
                    + "   and ds.weareremployment_link_id = wel.weareremployment_link_id\n"
                    + "   and we.wearer_id = w.wearer_id\n"
                    + "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n"
                    + "   and ds.product_link_id = p.product_id\n"
                    + "   and upper(w.firstname) = 'BAG'";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, packingNoteID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                dto = new ArrayList();
                dto.add(rs.getLong(index++));
                dto.add(rs.getDate(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));

                uniqueIDs.add(rs.getLong(index++));

                result.add(dto);
            }

            if (!uniqueIDs.isEmpty()) {
                result.add(uniqueIDs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Updates inventory numbers, deletes empty wearer inventories and
     * inactivates wearers without inventory for LCT transaction
     *
     * @param uniqueLinkIDs list of unique item ids for which inventories should
     * be decreased
     * @throws ServerArchipelException
     */
    public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String inClause = prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueLinkIDs.size());
        // The same IN clause appears twice, so the ids are bound twice: first at 1..n and then at
        // n+1..2n.
        String sqlStatement = "update wearerinventory wi set wi.circinventory = wi.circinventory - " +
                "(select count(*) from uniqueitemnonpool uinp where uinp.wearerinventory_id = wi.wearerinventory_id and " + inClause + ") " +
                "where wi.wearerinventory_id in (select distinct wearerinventory_id from uniqueitemnonpool uinp where " + inClause + ") ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
                stmt.setLong(i + 1 + uniqueLinkIDs.size(), (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            //get the inventories of the unique items
            ArrayList inventoryIDs = pdUniqueItemLink.updateForLCTTransaction(uniqueLinkIDs);
            //now look for weareremployments for the inventories
            String inClauseWI = prepareConditionsForSqlInSplitted("wi.wearerinventory_id", inventoryIDs.size());
            sqlStatement = "select distinct wi.weareremployment_id from wearerinventory wi where " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            rs = stmt.executeQuery();
            ArrayList employmentIDs = new ArrayList();
            while (rs.next()) {
                employmentIDs.add(rs.getLong(1));
            }
            rs.close();
            stmt.close();
            String inClauseWE = prepareConditionsForSqlInSplitted("we.weareremployment_id", employmentIDs.size());
            //delete records from wearerinventory where circinventory =0
            sqlStatement = "delete from wearerinventory wi where wi.circinventory = 0 and " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            //inactivate all wearers with zero inventory
            sqlStatement = "update wearer w set w.dateinactive = ? " +
                    "where w.wearer_id in (select distinct we.wearer_id\n" +
                    "  from weareremployment we\n" +
                    " where 0 = (select count(wi.wearerinventory_id)\n" +
                    "              from wearerinventory wi\n" +
                    "             where wi.weareremployment_id = we.weareremployment_id\n" +
                    "             ) and " + inClauseWE + ")";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is today's date, so the employment ids are bound starting at index 2.
            stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            for (int i = 0; i < employmentIDs.size(); i++) {
                stmt.setLong(i + 2, (Long) employmentIDs.get(i));
            }
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Checks if a wearer matching to scanned/entered id code exists and has
     * preconditions for bag items issue
     *
     * @param res
     * @param IDCode scanned/entered id code
     * @return found wearer or exception if conditions are not fulfilled
     * @throws ServerArchipelException
     */
    public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle res, String IDCode) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        Wearer wearer = null;
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            sqlStatement = "  select wearer_id, w.dateinactive, w.firstname, w.searchname, " +
                    " ( select count('A') " +
                    " from wearerinventory wi, weareremployment we " +
                    " where we.wearer_id=w.wearer_id " +
                    " and wi.weareremployment_id=we.weareremployment_id " +
                    " and wi.maxinventory > wi.circinventory ) " +
                    "    from wearer w, customer c " +
                    "    where w.customer_id = c.customer_id " +
                    "\t\tand w.wearernumber = ? " +
                    "\t\tand c.searchname= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCode);
            // The customer search name is fixed, so no other customer is matched.
            stmt.setString(2, "KLM");
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                java.sql.Date dateInactive = rs.getDate(2);
                wearer.setSearchName(rs.getString(4));
                // A dateinactive of today or earlier counts as already inactive.
                if (ABSDateUtils.compareSQLDates(dateInactive, today) <= 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgNoBagContentsFound"));
                }
                if (!"BAG".equals(rs.getString(3))) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgWererNotRecognised"));
                }
                int inv = rs.getInt(5);
                if (rs.wasNull() || inv == 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgBagAlreadyIssued"));
                }
            } else {
                throw new ServerArchipelException(getResourceBundle().getString("msgBagNotFoundForCustomer"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wearer;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

    /**
     * Returns wearer id for the given customer id and number
     *
     * @param customerID
     * @param wearerNumber
     * @return
     * @throws ServerArchipelException
     */
    public long getWearerByNumber(long customerID, long wearerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WEARER.WEARER_ID\n"
                    + "  from WEARER\n"
                    + "  where WEARER.CUSTOMER_ID = ?\n"
                    + "  and   WEARER.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Method to find wearer by customer number and personal number
     *
     * @param customerNumber
     * @param personalNumber
     * @param useWearerIDField 0 to match the wearer number, otherwise the
     * customer employee number
     * @return
     * @throws ServerArchipelException
     */
    public Wearer getWearerByNumberGD(long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {
        if (personalNumber == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;
        try {
            String sqlStatement = "SELECT W.WEARER_ID, W.DATEINACTIVE, W.WEARERNUMBER \n"
                    + "  FROM WEARER W, CUSTOMER C\n"
                    + " WHERE W.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + (((useWearerIDField == 0) ? "   AND W.WEARERNUMBER = ?\n" : "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n"))
                    + "   AND C.CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);

            if (personalNumber instanceof Long) {
                stmt.setLong(1, (Long) personalNumber);
            } else {
                stmt.setString(1, (String) personalNumber);
            }

            stmt.setLong(2, customerNumber);
            rs = stmt.executeQuery();

            // Only the first matching row is used, and null means no match.
            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setDateInactive(rs.getDate(2));
                wearer.setWearerNumber(rs.getLong(3));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    protected boolean isModuleWearerGarmentBudget() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    private boolean hasModuleBudgetProtection() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }
}
