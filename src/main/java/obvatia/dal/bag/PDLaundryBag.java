/*
 * Reads and writes rows of the LAUNDRYBAG table as LaundryBag objects, and runs lookup queries
 * that join bags to their deliveries for bag reception and reject handling. The constructor gives
 * the PersistenceDelegate base the insert, update, delete, single-row select and lock statements.
 * create, store and loadInfo then bind or read those statements by column position. The joined
 * lookups take their connection from Transaction and bind values from the current session
 * (business unit, language or workstation). They map result columns by position into DTOs, pass
 * SQL failures to ExceptionHandlerServer and close their statement resources in finally blocks.
 */
package obvatia.dal.bag;

import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagDelivery;
import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.laundrybag.LaundryBagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.receiverejectbags.LaundryBagInfoDTO;
import obvatia.rest.client.dtos.receiverejectbags.ReceiveRejectBagProductDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDLaundryBag extends PersistenceDelegate<LaundryBag> {

    /**
     * Fills the SQL texts held by the PersistenceDelegate base. The column order in the insert,
     * update and select strings must stay in step with the positional indexes in createOrStore and
     * loadInfo. Moving a column in one place but not the other binds or reads the wrong field
     * without any error.
     */
    @Autowired
    public PDLaundryBag() {
        TABLE_FIELDS = getTableFieldsInfo();
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<LaundryBag> getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<LaundryBag> al = null;
        int index;
        try {
            // The where 0 = 0 clause is always true, so a condition from the selection criteria
            // can be appended with a plain AND.
            String sqlStatement = "select LB.LAUNDRYBAG_ID,\r\n" + "       LB.BUSINESSUNIT_ID,\r\n" + "       LB.LAUNDRYBAGTYPE_ID,\r\n"
                    + "       LB.IDCODE,\r\n" + "       LB.MAXWEIGHT,\r\n" + "       LB.SYSTEMUSER_ID,\r\n" + "       LB.TIMESTAMP\r\n"
                    + "  from LAUNDRYBAG LB\r\n" + " where 0 = 0 ";
            // A null result from getSQLWhere means no filtering, and the statement then has no
            // placeholders to bind.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                // Binding starts at 1 because the base select carries no parameters of its own.
                doBindVariables(1, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<>();
            while (rs.next()) {
                // Columns are read by position in select order, so the index is reset for every
                // row.
                index = 1;
                LaundryBag laundryBag = new LaundryBag();
                laundryBag.setID(rs.getLong(index++));
                laundryBag.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                laundryBag.setLaundryBagType(new LaundryBagType(rs.getLong(index++)));
                laundryBag.setIdCode(rs.getString(index++));
                laundryBag.setMaxWeight(rs.getDouble(index++));
                laundryBag.setSystemUserID(rs.getLong(index++));
                laundryBag.setTimestamp(rs.getTimestamp(index));
                al.add(laundryBag);
            }
        } catch (Exception e) {
            // Any failure, including mapping errors, goes to the shared handler, and the finally
            // block still closes the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // An empty list means no row matched the criteria.
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, LaundryBag laundryBag) throws Exception {
        // Expects stmt to be the single-row LOAD select, with the bag ID as its only parameter.
        // The bag passed in already carries that ID and receives the other fields.
        ResultSet rs = null;
        try {
            int index = 1;
            stmt.setLong(1, laundryBag.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row becomes an SQLException with vendor code 1403 rather than leaving
                // the bag half filled, the same error store raises when it updates nothing.
                throw new SQLException("", "", 1403);
            }

            // Reading starts at column 2 because column 1 is the ID already set on the bag.
            index = 2;
            laundryBag.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
            laundryBag.setLaundryBagType(new LaundryBagType(rs.getLong(index++)));
            laundryBag.setIdCode(rs.getString(index++));
            laundryBag.setMaxWeight(rs.getDouble(index++));
            laundryBag.setSystemUserID(rs.getLong(index++));
            laundryBag.setTimestamp(rs.getTimestamp(index));

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public long create(PreparedStatement stmt, LaundryBag laundryBag, long sysUserID)
            throws Exception {
        return createOrStore(stmt, laundryBag, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LaundryBag laundryBag, long sysUserID) throws Exception {
        createOrStore(stmt, laundryBag, sysUserID, false);
    }

    /**
     * Shared binder for the insert and update statements. On create, parameter 1 is a freshly
     * drawn ID and the six data columns follow at 2 to 7. On store, the data columns sit at 1 to 6
     * and the ID goes last at 7 to match the where clause. Returns the new ID on create and 0 on
     * store.
     */
    public long createOrStore(PreparedStatement stmt, LaundryBag laundryBag, long sysUserID, boolean createOperation)
            throws Exception {

        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // The ID is drawn before the insert and written into the bag, so the caller's
                // object carries the key even if executeUpdate later fails.
                id = getTableNextID(Transaction.getConnection(), "LAUNDRYBAG");
            } catch (Exception ex) {
                // Wraps the failure with a localized message so it surfaces as an SQLException
                // like the statement errors.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            laundryBag.setID(id);
            stmt.setLong(index, laundryBag.getID());
            index++;
        }
        stmt.setLong(index++, laundryBag.getBusinessUnit().getID());
        stmt.setLong(index++, laundryBag.getLaundryBagType().getID());
        stmt.setString(index++, laundryBag.getIdCode());
        stmt.setDouble(index++, laundryBag.getMaxWeight());
        // The user column takes the sysUserID argument, not a value stored on the bag, and the
        // timestamp is always the server's current time. These two columns are what the lock query
        // reads back.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index, laundryBag.getID());
        }

        int rows = stmt.executeUpdate();
        // The row count is checked only on store, where zero rows means no bag has that ID.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", 1403);
            }
        }
        return id;
    }

    private static String getTableFieldsInfo() {
        // Same column order as the insert and the select statements.
        return "LAUNDRYBAG_ID, BUSINESSUNIT_ID, LAUNDRYBAGTYPE_ID, IDCODE, MAXWEIGHT, SYSTEMUSER_ID, TIMESTAMP";
    }

    private static String getSQLInsert() {
        // The 7 passed to getParams matches the seven listed columns and the seven values
        // createOrStore binds on create.
        return "insert into LAUNDRYBAG (LAUNDRYBAG_ID, BUSINESSUNIT_ID, LAUNDRYBAGTYPE_ID, IDCODE, MAXWEIGHT, SYSTEMUSER_ID, TIMESTAMP) values ( "
                + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        // Six set columns, then the key, in the order createOrStore binds them when
        // createOperation is false.
        return "update LAUNDRYBAG\r\n" + "   set BUSINESSUNIT_ID = ?,\r\n" + "       LAUNDRYBAGTYPE_ID = ?,\r\n"
                + "       IDCODE          = ?,\r\n" + "       MAXWEIGHT       = ?,\r\n" + "       SYSTEMUSER_ID   = ?,\r\n"
                + "       TIMESTAMP       = ?\r\n" + " where LAUNDRYBAG_ID = ?\r\n";
    }

    private static String getSQLDelete() {
        return "delete from LAUNDRYBAG where LAUNDRYBAG_ID = ? ";
    }

    private static String getSQLSelectOneRecord() {
        // Same column order as getCollection; loadInfo relies on it when it starts reading at
        // column 2.
        return "select LB.LAUNDRYBAG_ID,\r\n" + "       LB.BUSINESSUNIT_ID,\r\n" + "       LB.LAUNDRYBAGTYPE_ID,\r\n"
                + "       LB.IDCODE,\r\n" + "       LB.MAXWEIGHT,\r\n" + "       LB.SYSTEMUSER_ID,\r\n" + "       LB.TIMESTAMP\r\n"
                + "  from LAUNDRYBAG LB\r\n" + " where LB.LAUNDRYBAG_ID = ?\r\n";
    }

    private static String getLockAndGetUpdateInfo() {
        // The for update clause locks the bag row until the surrounding transaction ends. It
        // returns the user and time of the last write made by createOrStore.
        return "select SYSTEMUSER_ID, TIMESTAMP from LAUNDRYBAG where LAUNDRYBAG_ID = ? for update ";
    }

    /**
     * Looks up a bag by ID code within the session's current business unit and reports its latest
     * delivery. Returns null when no bag matches. Otherwise the DTO always carries the code, plus
     * either the delivery details or a bag ID of -1 when the ID column comes back null.
     */
    public LaundryBagInfoDTO getLaundryBagInfoByCode(String idCode) throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        LaundryBagInfoDTO laundryBagInfo = null;

        int index;
        try {
            String sqlStatement = getLaundryBagInfoQuery();
            stmt = con.prepareStatement(sqlStatement);

            index = 1;

            stmt.setString(index++, idCode);
            // The business unit comes from the session, so the same code in another unit is not
            // found.
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // laundryBagInfo is still null here, so an unknown code yields null.
                return laundryBagInfo;
            }

            index = 1;
            laundryBagInfo = new LaundryBagInfoDTO();
            laundryBagInfo.setLaundryBagCode(idCode);
            long laundryBagID = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing ID from
            // a zero.
            if (!rs.wasNull()) {
                laundryBagInfo.setLaundryBagID(laundryBagID);
                // Deliveries are left joined, so a bag with no delivery still yields a row whose
                // delivery columns are NULL. getLong and getDouble then give 0 and getString gives
                // null.
                laundryBagInfo.setLaundryBagDeliveryID(rs.getLong(index++));
                laundryBagInfo.setStatusCode(rs.getString(index++));
                laundryBagInfo.setExpectedWeight(rs.getDouble(index++));
                laundryBagInfo.setCustomerNumber(rs.getLong(index++));
                laundryBagInfo.setCustomerName(rs.getString(index++));
                laundryBagInfo.setDepartmentDescription(rs.getString(index++));
                laundryBagInfo.setDistributionPointDescription(rs.getString(index++));
                // The SQL date is converted by ABSDateUtils into the numeric form the REST DTO
                // holds.
                laundryBagInfo.setEntryDate(ABSDateUtils.fromDateToLong(rs.getDate(index)));
                return laundryBagInfo;
            }

            laundryBagInfo.setLaundryBagID(-1L);

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return laundryBagInfo;
    }

    /**
     * The left joins keep the bag row even when it has no delivery, status, location or customer.
     * Expected weight is the sum over the delivery's contents of theoretical weight times rejected
     * count: 1.5 × 2 plus 0.5 × 4 gives 5.0. Ordering by delivery ID descending with fetch first
     * row keeps only the highest-numbered delivery.
     */
    private static String getLaundryBagInfoQuery() {

        // language=SQL
        String q = """
                select LB.LAUNDRYBAG_ID,
                      LBD.LAUNDRYBAGDELIVERY_ID,
                      ST.CODE,
                      (select sum(LBC.THEORETICALWEIGHT * LBWC.REJECTCOUNT)
                         from LAUNDRYBAGDELIVERY LBD2
                         join LAUNDRYBAGDELIVERYCONTENTS LBC
                           on LBC.LAUNDRYBAGDELIVERY_ID = LBD2.LAUNDRYBAGDELIVERY_ID
                         join LAUNDRYBAGDELCONTWEBCOUNT LBWC
                           on LBWC.LAUNDRYBAGDELIVERYCONTENTS_ID =
                         LBC.LAUNDRYBAGDELIVERYCONTENTS_ID
                       where LBD2.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID) as EXPECTEDWEIGHT,
                      C.CUSTOMERNUMBER,
                      C.NAME,
                      D.DESCRIPTION,
                      DP.DESCRIPTION,
                      LBD.ENTRYDATE
                 from LAUNDRYBAG LB
                 left join LAUNDRYBAGDELIVERY LBD
                   on LB.LAUNDRYBAG_ID = LBD.LAUNDRYBAG_ID
                 left join STATUS ST
                   on ST.STATUS_ID = LBD.STATUS_ID
                 left join DISTRIBUTIONPOINT DP
                   on LBD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID
                 left join DEPARTMENT D
                   on D.DEPARTMENT_ID = DP.DEPARTMENT_ID
                 left join CUSTOMER C
                   on C.CUSTOMER_ID = D.CUSTOMER_ID
                 left join LAUNDRYBAGTYPE LBT
                 \t on LB.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID and LBT.LAUNDRYBAGCATEGORY_ID = %d
                where LB.IDCODE = ?
                  and LB.BUSINESSUNIT_ID = ?
                  order by LBD.LAUNDRYBAGDELIVERY_ID desc
                 fetch first row only
                """.formatted(0L);

        // The %d placeholder has already been replaced by 0, leaving only the two ? parameters for
        // the code and the business unit.
        return q;
    }

    /**
     * Lists each product and reject reason recorded against the bag's deliveries, with the
     * expected count from the web count table and the received count where a confirmation exists.
     * Product text prefers the custom description for the customer of the delivery's active
     * distribution point. Otherwise it uses the description in the session language. Rows are
     * ordered by product code, then size sequence.
     */
    public List<ReceiveRejectBagProductDTO> getReceiveRejectBagProducts(long bagID) throws ServerArchipelException {

        List<ReceiveRejectBagProductDTO> rejectProductsList = new ArrayList<>();

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
//@formatter:off
//  language=SQL

            String sqlStatement = """
                \tselect
                      P.CODE           as PRODUCT_CODE,
                      SD.CODE          as SIZE_DEF_CODE,
                      case
                        when PLPC.CUSTOMDESCRIPTION is not null then
                          PLPC.CUSTOMDESCRIPTION
                        else
                          PD.DESCRIPTION
                      end              as PRODUCT_DESCRIPTION,
                      RRD.DESCRIPTION  as REJECT_REASON_DESCRIPTION,
                      LBWC.REJECTCOUNT as EXPECTED_COUNT,
                      LBCC.REJECTCOUNT as RECEIVED_COUNT,
                      LBC.THEORETICALWEIGHT,
                      LBWC.LAUNDRYBAGDELIVERYCONTENTS_ID,
                      LBWC.REJECTREASON_ID
                 from LAUNDRYBAG LB
                 join LAUNDRYBAGDELIVERY LBD
                   on LB.LAUNDRYBAG_ID = LBD.LAUNDRYBAG_ID
                 join LAUNDRYBAGDELIVERYCONTENTS LBC
                   on LBD.LAUNDRYBAGDELIVERY_ID = LBC.LAUNDRYBAGDELIVERY_ID
                 join LAUNDRYBAGDELCONTWEBCOUNT LBWC
                   on LBC.LAUNDRYBAGDELIVERYCONTENTS_ID =
                      LBWC.LAUNDRYBAGDELIVERYCONTENTS_ID
                  left join LAUNDRYBAGDELCONTCONFIRMCOUNT LBCC
                    on LBWC.LAUNDRYBAGDELIVERYCONTENTS_ID =
                       LBCC.LAUNDRYBAGDELIVERYCONTENTS_ID
                    and LBWC.REJECTREASON_ID = LBCC.REJECTREASON_ID
                 join PRODUCT P
                   on LBC.PRODUCT_ID = P.PRODUCT_ID
                 left join PRODUCT_DESC PD
                   on P.PRODUCT_ID = PD.PRODUCT_ID
                  and PD.LANGUAGE_ID = ?
                 join PRODUCTSIZE PS
                   on LBC.PRODUCT_ID = PS.PRODUCT_ID
                  and LBC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID
                 join SIZEDEFINITION SD
                   on LBC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID
                 left join PRODUCTLISTPERCUSTOMER PLPC
                   on PLPC.PRODUCT_ID = LBC.PRODUCT_ID
                  and PLPC.SIZEDEFINITION_ID = LBC.SIZEDEFINITION_ID
                  and PLPC.FINISHINGMETHOD_ID = LBC.FINISHINGMETHOD_ID
                   and PLPC.CUSTOMER_ID =
                       (select C.CUSTOMER_ID
                          from LAUNDRYBAGDELIVERY LBD2
                          join DISTRIBUTIONPOINT DP
                            on DP.DISTRIBUTIONPOINT_ID = LBD2.DISTRIBUTIONPOINT_ID
                            and DP.ACTIVE = 'Y'
                          join DEPARTMENT D
                            on D.DEPARTMENT_ID = DP.DEPARTMENT_ID
                          join CUSTOMER C
                            on C.CUSTOMER_ID = D.CUSTOMER_ID
                         where LBD2.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID)
                 join REJECTREASON RR
                   on LBWC.REJECTREASON_ID = RR.REJECTREASON_ID
                 left join REJECTREASON_DESC RRD
                   on RR.REJECTREASON_ID = RRD.REJECTREASON_ID
                  and RRD.LANGUAGE_ID = ?
                where LB.LAUNDRYBAG_ID = ?
                order by P.CODE, PS.SEQUENCENUMBER
                """;
//@formatter:on
            stmt = conn.prepareStatement(sqlStatement);

            int index = 1;
            // The session language is bound twice, once for the product description join and once
            // for the reject reason description join, in the order the ? marks appear. The bag ID
            // is third.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index, bagID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                ReceiveRejectBagProductDTO rejectProduct = new ReceiveRejectBagProductDTO();
                rejectProduct.setProductCode(rs.getString(index++));
                rejectProduct.setSizeDefinitionCode(rs.getString(index++));
                rejectProduct.setProductDescription(rs.getString(index++));
                rejectProduct.setRejectReasonDescription(rs.getString(index++));
                rejectProduct.setExpectedCount(rs.getInt(index++));
                // The received count comes from a left join, so a reason with no confirmation row
                // gives SQL NULL. It is stored as -1 to keep it apart from a confirmed count of 0.
                int receivedCount = rs.getInt(index++);
                rejectProduct.setReceivedCount(rs.wasNull() ? -1 : receivedCount);
                rejectProduct.setTheoreticalWeight(rs.getDouble(index++));
                rejectProduct.setBagDeliveryContentID(rs.getLong(index++));
                rejectProduct.setRejectReasonID(rs.getLong(index));
                rejectProductsList.add(rejectProduct);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // An empty list means the bag has no rejected contents or the ID is unknown.
        return rejectProductsList;

    }

    /**
     * Returns the ID code of the bag whose delivery on this session's workstation has the newest
     * timestamp. Deliveries in the status the application cache resolves from the given codes are
     * skipped. Returns null when no delivery qualifies.
     */
    public String getIDCodeForTheLastConfirmedBag() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
//@formatter:off
//  language=SQL

            String sqlStatement = """
                select LB.IDCODE
                 from LAUNDRYBAG LB
                 join LAUNDRYBAGDELIVERY LBD
                   on LB.LAUNDRYBAG_ID = LBD.LAUNDRYBAG_ID
                where LBD.WORKSTATION_ID = ?
                and LBD.STATUS_ID <> ?
                order by LBD.TIMESTAMP desc
                fetch first row only
                """;

//@formatter:on
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getWorkstationID());
            // The excluded status ID is resolved at call time through appServerCache rather than
            // written into the query.
            stmt.setLong(2, appServerCache.getStatusID("RJ", "10", Locale.getDefault()));

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);

        } catch (SQLException ex) {

            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after an SQLException was caught and the handler returned, because both
        // paths inside try return directly.
        return null;
    }

    /**
     * Finds a bag by ID code together with its delivery entered on the given date. The result
     * includes department, distribution point, expected pick-up date and the status code with its
     * description in the session language. The inner joins mean a bag with no delivery on that
     * date, or a delivery with no matching distribution point or status row, gives null.
     */
    public LaundryBagDTO getLaundryBagDTO(String idCode, LocalDate entryDate) throws ServerArchipelException {
//@formatter:off

        // language=SQL
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LaundryBagDTO laundryBagDTO = null;
        String sqlStatement = null;

        try {
            sqlStatement = """
select LB.LAUNDRYBAG_ID,
       LB.IDCODE,
       LB.MAXWEIGHT,
       LB.LAUNDRYBAGTYPE_ID,
       DP.DEPARTMENT_ID,
       LBD.DISTRIBUTIONPOINT_ID,
       LBD.ENTRYDATE,
       LBD.EXPECTEDPICKUPDATE,
       LBD.STATUS_ID,
       S.CODE,
       (select SD.DESCRIPTION
          from STATUS_DESC SD
         where SD.STATUS_ID = S.STATUS_ID
           and SD.LANGUAGE_ID = ?)
  from LAUNDRYBAG         LB,
       LAUNDRYBAGDELIVERY LBD,
       DISTRIBUTIONPOINT  DP,
       STATUS             S
 where LBD.LAUNDRYBAG_ID = LB.LAUNDRYBAG_ID
   and LBD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID
   and LBD.STATUS_ID = S.STATUS_ID
   and LB.IDCODE = ?
   and LBD.ENTRYDATE = ?
""";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setString(index++, idCode);
            // Date.valueOf needs a non-null entryDate; a null one throws NullPointerException,
            // which the SQLException catch does not intercept.
            stmt.setDate(index, Date.valueOf(entryDate));

            rs = stmt.executeQuery();

            // Only the first matching row is used; any further rows for the same code and date are
            // ignored.
            if (rs.next()) {
                index = 1;
                laundryBagDTO = new LaundryBagDTO();
                laundryBagDTO.setLaundryBag(new LaundryBag());
                laundryBagDTO.getLaundryBag().setID(rs.getLong(index++));
                laundryBagDTO.getLaundryBag().setIdCode(rs.getString(index++));
                laundryBagDTO.getLaundryBag().setMaxWeight(rs.getDouble(index++));
                laundryBagDTO.getLaundryBag().setLaundryBagType(new LaundryBagType(rs.getLong(index++)));

                laundryBagDTO.setLaundryBagDelivery(new LaundryBagDelivery());
                // The department comes from the distribution point row, not from the delivery
                // itself.
                laundryBagDTO.getLaundryBagDelivery().setDepartment(new Department(rs.getLong(index++)));
                laundryBagDTO.getLaundryBagDelivery().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                laundryBagDTO.getLaundryBagDelivery().setEntryDate(rs.getDate(index++));
                laundryBagDTO.getLaundryBagDelivery().setExpectedPickUpDate(rs.getDate(index++));
                laundryBagDTO.getLaundryBagDelivery().setStatus(new Status(rs.getLong(index++)));
                laundryBagDTO.getLaundryBagDelivery().getStatus().setCode(rs.getString(index++));
                // The description comes from a scalar subquery, so it is null when no text exists
                // in the session language.
                laundryBagDTO.getLaundryBagDelivery().getStatus().setDescription(rs.getString(index));
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return laundryBagDTO;
//@formatter:on
    }
}
