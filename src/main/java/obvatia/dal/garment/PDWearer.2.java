package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer>
{
    private PDCustomer pdCustomer;
    private PDWearerEmployment pdWearerEmployment;

    private PDFlag pdFlag;	// Flag

    /**
     * Returns one WearerEmployment per row the web user may see. Employments of the same wearer
     * share one Wearer instance, and each is also added to that wearer's employment list. Bind
     * order must follow text order: four language ids, the visibility user ids, the filter ids,
     * the date pairs, then the SelectionCriteria values.
     */
    public List<WearerEmployment> getCollectionForWEB(boolean allCustomers, long webUserID, SelectionCriteria sc, List<Object> filters, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException
    {
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmployment> al = null;

        try
        {
            boolean isModuleWearerGarmentBudget = isModuleWearerGarmentBudget();

            String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, " +
                "       W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME," +
                "W.FIRSTNAME," +
                "       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, " +
                getCFsDescriptionSubSelectForWeb("G.GENDER_ID",
                    "GENDER") +
                "" +
                ", " +
                "       W.DUMMYFORPOOL, W.DATEACTIVE, W.DATEINACTIVE, W.garmentsbudgetchangedate, w.customer_id, " +
                "       WEMP.DISTRIBUTIONPOINT_ID, W.FLAG_ID, W.FLAGSTARTDATE, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, " +
                "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, " +
                "       WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, " +
                "       WEMP.LOCKER_ID, L.BANK, L.LOCKER, WEMP.EXTERNALLOCKER_ID, " +
                "       (select ll.bank from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID)," +
                "\n       (select ll.locker from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID)," +
                "       WEMP.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID, " +
                "       DIP.COSTCENTER_ID , CC.CODE, CC.DESCRIPTION ," +
                "       GD.GARMENTDISPENSER_ID, GD.CODE, GD.DESCRIPTION," +
                "F.CODE, " + getCFsDescriptionSubSelectForWeb("WEMP.FLAG_ID",
                    "FLAG") + "" +
                ", " +
                "       WEMP.dispensecredit,WEMP.cardnumber, w.remark " +
                "      , (SELECT count(1) FROM uniqueitemnonpool uin \n" + 
                "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" + 
                "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" + 
                "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" + 
                "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n " +
                "from WEAREREMPLOYMENT WEMP " +
                "       LEFT OUTER JOIN WEARERFUNCTION WF ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
                "       LEFT OUTER JOIN LOCKER L ON WEMP.LOCKER_ID = L.LOCKER_ID " +
                "       LEFT OUTER JOIN GARMENTDISPENSER GD ON WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID " +
                "       LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID, " +
                " WEARER W,  " +
                " DISTRIBUTIONPOINT DIP,  " +
                " DEPARTMENT DEP, DELIVERYPOINT DP,  " +
                " COSTCENTER CC, GENDER G " +
                " where WEMP.WEARER_ID = W.WEARER_ID " +
                "		and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                "		and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "     and DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID " +
                "		and CC.COSTCENTER_ID = DIP.COSTCENTER_ID \n" +
                "		and W.SEX = G.CODE \n";
            // Visibility rule: if the user has no department rows for the wearer's customer, every
            // department of that customer passes. Otherwise only departments listed for the user
            // pass. This adds two webUserID parameters.
            sqlStatement += " AND (\n" +
                "       NOT EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                "                   WHERE WCUST.WEBUSER_ID = ? \n" +
                "                         AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID \n" +
                "                         AND WCUST.CUSTOMER_ID = W.CUSTOMER_ID) \n" +
                "       OR \n" +
                "       EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                "               WHERE WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "                     AND WCUST.WEBUSER_ID = ? \n" +
                "                     AND WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
                "                     AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) \n" +
                "    ) \n";

            // Only added when allCustomers is set, so the third webUserID bind below must use the
            // same flag.
            if (allCustomers)
                sqlStatement += " AND W.CUSTOMER_ID IN (SELECT WCUST.Customer_Id FROM WEBUSERCUSTOMER WCUST WHERE WCUST.WEBUSER_ID = ?) \n";

            String sqlFilters = null;
            List<Long> filterIds = null;
            int filterIdRepeats = 0;
            // Filters are accepted only as exactly [Integer type, comma separated id string]. Any
            // other shape or an unknown type adds no filter, and filterIdRepeats stays 0.
            if (filters != null && filters.size() == 2)
            {
                int type = ((Integer) filters.get(0)).intValue();
                String idLIst = (String) filters.get(1);
                filterIds = parseIdList(idLIst);
                String inList = placeholders(filterIds.size());
                sqlFilters = "";
                if (type == 1)
                {
                    sqlFilters += " and wf.wearerfunction_id in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 2)
                {
                    sqlFilters += " and CC.COSTCENTER_ID in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 3)
                {
                    sqlFilters += " and DEP.DEPARTMENT_ID in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 4)
                {
                    // The same id list is matched against three delivery point columns, so its
                    // placeholders appear three times. Example: ids "4,9" give six parameters
                    // bound as 4,9,4,9,4,9.
                    sqlFilters += " and ( WEMP.DELIVERYPOINT_ID in ( " + inList + ") or \n" +
                        "       L.DELIVERYPOINT_ID in (" + inList +
                        ") or \n" +
                        "       GD.DELIVERYPOINT_ID in (" + inList +
                        ") )";
                    filterIdRepeats = 3;
                }
                else if (type == 5)
                {
                    sqlFilters += "and W.SEX in\n" +
                        "       (select GEN.CODE from GENDER GEN where GEN.GENDER_ID in (" +
                        inList + "))";
                    filterIdRepeats = 1;
                }
            }

            String extraWhereConditions = null;
            boolean inactiveOnly = false;
            boolean activeOnly = false;
            if (sc != null && sc.getConditionForField("wearerInactive") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInactive");

                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    // An inactive wearer either has not started yet or has reached DATEINACTIVE.
                    // This is the negation of the active test below, so the two flags together
                    // select nothing.
                    extraWhereConditions += " AND ( W.DATEACTIVE > ? OR ? >= W.DATEINACTIVE) ";
                    inactiveOnly = true;
                }
                // The condition is removed so getSQLWhere does not also turn it into a column
                // comparison, because "wearerInactive" is not a real column.
                if (co != null)
                    sc.removeCondition(co);
            }
            // Same handling as wearerInactive. Each selected flag adds two '?' that are bound with
            // today's date below.
            if (sc != null && sc.getConditionForField("wearerActive") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerActive");
                sc.removeCondition(co);
                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    extraWhereConditions += " AND ( W.DATEACTIVE <= ? AND ? < W.DATEINACTIVE) ";
                    activeOnly = true;
                }
                if (co != null)
                    sc.removeCondition(co);
            }
            // The condition is removed before getSQLWhere runs. A "Y" value keeps only employments
            // that have a WO status workorder whose code is neither '40' nor '30'.
            if (sc != null && sc.getConditionForField("isWearerWithOSWorkorder") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("isWearerWithOSWorkorder");
                sc.removeCondition(co);
                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    extraWhereConditions += " and exists ( select 1 " +
                        "              from workorder wo , status s " +
                        "              where wo.weareremployment_link_id =  WEMP.WEAREREMPLOYMENT_ID and " +
                        "                    s.status_id = wo.status_id and " +
                        "                    s.statustype = 'WO' AND " +
                        "                    s.CODE != '40' AND " +
                        "                    s.CODE != '30' )";
                }
            }


            if (sqlFilters != null)
                sqlStatement = sqlStatement.concat(sqlFilters);

            if (extraWhereConditions != null)
                sqlStatement = sqlStatement.concat(extraWhereConditions);

            // Generic criteria are appended last, so doBindVariables begins at whatever index
            // remains after all the fixed binds.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int start = 1;

            // The first two description subselects each take two parameters. Gender's pair comes
            // before Flag's because that is their order in the select list.
            stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
            stmt.setLong(start++, webUserID);
            stmt.setLong(start++, webUserID);
            if (allCustomers)
                stmt.setLong(start++, webUserID);

            // Each id is bound filterIdRepeats times, once per IN list, in the order the lists
            // appear in sqlFilters.
            if (filterIds != null)
            {
                for (int r = 0; r < filterIdRepeats; r++)
                {
                    for (Long fid : filterIds)
                        stmt.setLong(start++, fid.longValue());
                }
            }

            // Today's date is used for both '?' of each date condition. Inactive binds come before
            // active binds, matching the order the conditions were appended.
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            if (inactiveOnly)
            {
                stmt.setDate(start++, today);
                stmt.setDate(start++, today);
            }
            if (activeOnly)
            {
                stmt.setDate(start++, today);
                stmt.setDate(start++, today);
            }

            if (sqlWhere != null)
                doBindVariables(start, stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList<WearerEmployment>();
            while (rs.next())
            {
                int idx = 1;

                WearerEmployment wemp = new WearerEmployment(rs.getLong(idx++));

                wemp.setSequenceNumber(rs.getShort(idx++));

                // A wearer already built for an earlier row is reused, so its columns are skipped
                // by moving idx instead of being read again. The lookup is a linear scan over all
                // rows so far.
                long idWearer = rs.getLong(idx++);
                Wearer wearer = null;
                // get the same wearer with dif.wearerEmployment
                Iterator it = al.iterator();
                while (it.hasNext() && wearer == null)
                {
                    WearerEmployment wemp1 = (WearerEmployment) it.next();
                    if (wemp1.getWearer().getID() == idWearer)
                        wearer = wemp1.getWearer();
                }

                // first time; build the wearer
                if (wearer == null)
                {
                    wearer = new Wearer(idWearer);
                    wearer.setWearerEmployments(new ArrayList<WearerEmployment>());
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setSearchName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));

                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                    wearer.setGender(new Gender(rs.getLong(idx++)));
                    wearer.getGender().setCode(rs.getString(idx++));

                    wearer.getGender().setDescription(rs.getString(idx++));

                    wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
                    wearer.setDateActive(rs.getDate(idx++));
                    wearer.setDateInactive(rs.getDate(idx++));
                    wearer.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                    wearer.setCustomer(new Customer(rs.getLong(idx++)));
                    // Replaces the id-only Customer with the minimal customer info. The budget
                    // check and the sort customer check further down read from it.
                    wearer.setCustomer(pdCustomer.getCustomerMinimalInfo(wearer.getCustomer().getID()));

                }
                else
                    idx += 13;

                // BUDGET
                if (isModuleWearerGarmentBudget && wearer.getCustomer() != null &&
                    wearer.getCustomer().isWearerGarmentsBudget())
                {
                    // Budget figures are loaded per employment with a separate query, and only
                    // when both the module and the wearer's customer have garment budgets enabled.
                    WearerEmployment we = pdWearerEmployment.loadWEBudgetInfo(wemp.getID());
                    if (we != null)
                    {
                        wemp.setActualBudget(we.getActualBudget());
                        wemp.setReservedBudget(we.getReservedBudget());
                        wemp.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
                        wemp.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
                    }

                }

                wemp.setWearer(wearer);
                wearer.getWearerEmployments().add(wemp);

                wemp.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

                // getLong returns 0 for SQL NULL, so wasNull is what tells that no flag exists.
                // The flag code and description columns near the end are read only when a flag was
                // set here.
                long idFlag = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    Flag flag = new Flag(idFlag);
                    wemp.setFlag(flag);
                    pdFlag.loadInfo(flag);
                }

                Date date = rs.getDate(idx++);
                if (rs.wasNull())
                {
                    wemp.setFlagStartDate(null);
                }
                else
                {
                    wemp.setFlagStartDate(date);
                }

                wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

                wemp.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
                wemp.getWearerFunction().setCode(rs.getString(idx++));
                wemp.getWearerFunction().setDescription(rs.getString(idx++));

                // When an optional id is null, its two detail columns are still present in the row
                // and must be skipped to keep idx aligned.
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    wemp.setLocker((new Locker(id)));
                    wemp.getLocker().setBank(rs.getString(idx++));
                    wemp.getLocker().setLocker(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    wemp.setExternalLocker((new Locker(id)));
                    wemp.getExternalLocker().setBank(rs.getString(idx++));
                    wemp.getExternalLocker().setLocker(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }

                // The delivery point is taken from the first non-null source: the employment, then
                // the locker, then the dispenser. Each branch consumes all three columns. If all
                // three are null the id ends up 0.
                long delPointID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    delPointID = rs.getLong(idx++);
                    if (rs.wasNull())
                    {
                        delPointID = rs.getLong(idx++);
                    }
                    else
                        idx++;
                }
                else
                {
                    idx++;
                    idx++;
                }
                wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
                // Failure to load delivery point details is logged only and does not drop the row.
                try
                {
                    genericLoadInfo(wemp.getDeliveryPoint());
                }
                catch(Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }

                // cost center
                long ccID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    CostCenter cc = new CostCenter(ccID);
                    cc.setCode(rs.getString(idx++));
                    cc.setDescription(rs.getString(idx++));
                    wemp.getDistributionPoint().setCostCenter(cc);
                }
                else
                {
                    idx++;
                    idx++;
                }

                long gdID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    GarmentDispenser gd = new GarmentDispenser(gdID);
                    gd.setCode(rs.getString(idx++));
                    gd.setDescription(rs.getString(idx++));
                    wemp.setGarmentDispenser(gd);
                }
                else
                {
                    idx++;
                    idx++;
                }

                if (wemp.getFlag() != null)
                {
                    wemp.getFlag().setCode(rs.getString(idx++));

                    DescriptionObject descObj = new DescriptionObject();
                    // Only one description is attached, labelled with the user language. The
                    // subselect may have taken it from the plant language instead.
                    descObj.setLanguage(new Language(webLanguagesDTO.getWebUserLanguageID()));
                    descObj.setDescription(rs.getString(idx++));
                    wemp.getFlag().addDescription(descObj);
                }
                else
                {
                    idx++;
                    idx++;
                }

                wemp.setDispenseCredit(rs.getInt(idx++));
                wemp.setCardNumber(rs.getString(idx++));
                wearer.setRemark(rs.getString(idx++));
                // Counts are not null for matching rows. A null is treated as zero anyway. The
                // flag is true when the employment has any unique non-pool item or any non-unique
                // inventory item.
                long noOfUniqueItems = rs.getLong(idx++);
                if(rs.wasNull()) { noOfUniqueItems = 0; }
                long noOfNonUniqueItems = rs.getLong(idx++);
                if(rs.wasNull()) noOfNonUniqueItems = 0;
                wemp.setExistUniqueItemNonPool(noOfUniqueItems > 0  || noOfNonUniqueItems > 0 ? true : false);

                // The main customer delivery point is looked up only for customers that have a
                // sort customer. A result of 0 or less is stored as null.
                if(wemp != null &&  wearer.getCustomer().getSortCustomer() != null)
                {
                    long mainCustDelPoint = pdWearerEmployment.getMainCustomerDeliveryPointID(wemp.getID());

                    if (mainCustDelPoint > 0){
                        wemp.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                    }
                    else
                        wemp.setMainCustDeliveryPoint(null);
                }

                al.add(wemp);
            }
        }
        catch (Exception e)
        {
            // If the handler returns instead of throwing, the method returns null when the failure
            // happened before the query, or the rows built so far.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // Closes only the result set and statement. The connection comes from Transaction
                // and is not closed here.
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

    public List<Wearer> getInfoCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        return getCollection(sc, false);
    }

    /**
     * Splits on commas and ignores blank entries, so "3, ,7," gives [3, 7]. A non-numeric entry
     * throws NumberFormatException.
     */
    private static List<Long> parseIdList(String idList)
    {
        List<Long> ids = new ArrayList<Long>();
        for (String part : idList.split(","))
        {
            String trimmed = part.trim();
            if (trimmed.length() > 0)
                ids.add(Long.valueOf(trimmed));
        }
        return ids;
    }

    /**
     * Builds a placeholder list such as "?,?,?" for a count of 3, and an empty string for 0.
     */
    private static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }
}
