/*
 * Reads wearers and their employments from the database, both for paged REST listings and for a
 * ranked smart search. The two paged list methods use keyset paging. Rows are ordered by timestamp
 * and then ID, each call resumes strictly after the timestamp/ID pair the caller got back from the
 * previous page, and one extra row is fetched to detect a next page. The wearer listing fills in
 * each wearer's employments by calling the per-wearer employment query for every row it reads. The
 * two smart-search methods share one column layout, which extractWearerEmployment maps into linked
 * domain objects. Every method runs on the connection from Transaction.getConnection and closes
 * only its own statement and result set.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.WearerDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentDTO;
import obvatia.rest.gateway.dtos.WearerEmploymentInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInfoRequestDTO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean. It has no fields, so all per-call state lives
 * in locals and the connection always comes from Transaction.
 */
@Repository
public class PDWearerRest implements IPersistenceDelegateBasic {

    /**
     * Returns one page of a customer's wearers, each with its employments attached, ordered by
     * timestamp and wearer ID. The returned PaginableList carries the next cursor and the last
     * row's timestamp string, which the caller passes back as getCursor and getLastTimestamp to
     * fetch the following page.
     */
    public PaginableList<WearerDTO> getWearerList(PaginationRequestParamDTO paginationInfo, WearerInfoRequestDTO request) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerDTO> wearerList = new ArrayList<>();
        // These track the ID and timestamp of the most recently read row. After the loop they
        // describe the last row of this page and become the resume point.
        long wearerID = 0;
        String timestamp = null;
        boolean hasNextPage = false;
        try {
            // The timestamp/ID condition resumes strictly after the previous page's last row. With
            // lastTimestamp T and cursor 42, rows stamped after T qualify, and rows stamped
            // exactly T qualify only with an ID above 42, so rows sharing a timestamp are neither
            // skipped nor repeated. The optional clauses are appended in the same order that the
            // binds below follow.
            String sqlStatement = "select W.WEARER_ID,\r\n" +
                    "       GREATEST(NVL(W.TIMESTAMP, ?), W.TIMESTAMP),\r\n" +
                    "       W.WEARERNUMBER,\r\n" +
                    "       C.CUSTOMERNUMBER,\r\n" +
                    "       W.FULLNAME,\r\n" +
                    "       W.SEARCHNAME,\r\n" +
                    "       W.FIRSTNAME,\r\n" +
                    "       W.SEX,\r\n" +
                    "       W.DATEACTIVE,\r\n" +
                    "       W.EMBLEMNAME,\r\n" +
                    "       W.CUSTOMEREMPLOYEENUMBER,\r\n" +
                    "       W.DUMMYFORPOOL,\r\n" +
                    "       W.DATEINACTIVE,\r\n" +
                    "       W.REMARK\r\n" +
                    "  from WEARER W, CUSTOMER C\r\n" +
                    " where W.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "   and (W.TIMESTAMP > ? or (W.TIMESTAMP = ? and W.WEARER_ID > ?))\r\n" +
                    "   and C.CUSTOMERNUMBER = ?\r\n" +
                    (request.getWearerNumber() != null ? "   and W.WEARERNUMBER = ?\r\n" : "") +
                    (request.isActiveOnly() ? "   and W.DATEACTIVE <= ?\r\n" +
                            "   and W.DATEINACTIVE >= ?\r\n" : "") +
                    " order by W.TIMESTAMP, W.WEARER_ID asc\r\n" +
                    " fetch next ? ROWS only\r\n";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound by position, so this sequence must mirror the order in which
            // the query string adds its optional clauses.
            int index = 1;
            // Fills the placeholder inside NVL in the select list, which is the first ? in the
            // statement.
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            stmt.setLong(index++, request.getCustomerNumber());
            if (request.getWearerNumber() != null) {
                stmt.setLong(index++, request.getWearerNumber());
            }
            if (request.isActiveOnly()) {
                // Both active-only bounds use the current moment: active from on or before now,
                // and inactive on or after now.
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setInt(index, paginationInfo.getNrRecords() + 1); // We pass "pageSize + 1" to know if there is a next page
            rs = stmt.executeQuery();
            // The size check must come before rs.next(). With 50 records requested the query
            // returns up to 51 rows, and the loop stops after the 50th without advancing, so the
            // rs.next() below sees the 51st. Reversing the condition would consume the extra row
            // inside the loop and always report no next page.
            while (wearerList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                wearerID = rs.getLong(index++);
                // The cursor timestamp is handed out as the LocalDateTime text form of the row's
                // timestamp column.
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                WearerDTO wearerDTO = new WearerDTO();
                wearerDTO.setWearerNumber(rs.getLong(index++));
                wearerDTO.setCustomerNumber(rs.getLong(index++));
                wearerDTO.setFullName(rs.getString(index++));
                wearerDTO.setSearchName(rs.getString(index++));
                wearerDTO.setFirstName(rs.getString(index++));
                wearerDTO.setGender(rs.getString(index++));
                wearerDTO.setDateActive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
                wearerDTO.setEmblemName(rs.getString(index++));
                wearerDTO.setCustomerEmployeeNumber(rs.getString(index++));
                // Only the exact value "Y" yields true; any other value, including a null column,
                // yields false.
                wearerDTO.setDummyForPool("Y".equals(rs.getString(index++)));
                wearerDTO.setDateInactive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
                wearerDTO.setRemark(rs.getString(index));
                // Runs a separate employment query for each wearer on the same connection while
                // this result set is still open, so a page of N wearers issues N extra queries.
                wearerDTO.setWearerEmployments(getWearerEmploymentsForWearerAndCustomer(wearerDTO.getCustomerNumber(), wearerDTO.getWearerNumber()));
                wearerList.add(wearerDTO);
            }
            // True only if a row beyond the requested page size exists.
            hasNextPage = rs.next();

        } catch (Exception e) {
            // Exceptions from the query or the mapping go to the server handler; if it returns,
            // the method still returns the rows collected so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the connection obtained from
            // Transaction is left open here.
            DbUtils.close(rs, stmt);
        }
        // The cursor is the last wearer ID only when another page exists, otherwise 0. The
        // timestamp stays null when the page is empty.
        return new PaginableList<>(wearerList, hasNextPage ? wearerID : 0, timestamp);
    }

    /**
     * Lists every employment of one wearer, identified by customer number and wearer number rather
     * than internal IDs, without paging. Locker, function, dispenser and delivery point are
     * left-joined, so an employment lacking any of them still appears with null values there.
     * Distribution point and department are inner-joined and must exist for the row to appear.
     */
    public List<WearerEmploymentDTO> getWearerEmploymentsForWearerAndCustomer(long customerNumber, long wearerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmploymentDTO> wearerEmploymentList = new ArrayList<>();
        try {
            String sqlStatement = "select C.CUSTOMERNUMBER,\r\n" +
                    "       W.WEARERNUMBER,\r\n" +
                    "       D.DEPARTMENTNUMBER,\r\n" +
                    "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
                    "       DELP.CODE,\r\n" +
                    "       L.LOCKER,\r\n" +
                    "       L.BANK,\r\n" +
                    "       WEMP.SEQUENCENUMBER,\r\n" +
                    "       WF.CODE,\r\n" +
                    "       GD.CODE,\r\n" +
                    "       WEMP.CARDNUMBER,\r\n" +
                    "       WEMP.DISPENSECREDIT\r\n" +
                    "  from WEAREREMPLOYMENT WEMP\r\n" +
                    "  left join LOCKER L\r\n" +
                    "    on WEMP.LOCKER_ID = L.LOCKER_ID\r\n" +
                    "  left join WEARERFUNCTION WF\r\n" +
                    "    on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\r\n" +
                    "  left join GARMENTDISPENSER GD\r\n" +
                    "    on WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID\r\n" +
                    "  left join DELIVERYPOINT DELP\r\n" +
                    "    on WEMP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, WEARER W, CUSTOMER C,\r\n" +
                    " DISTRIBUTIONPOINT DP, DEPARTMENT D\r\n" +
                    " where WEMP.WEARER_ID = W.WEARER_ID\r\n" +
                    "   and W.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "   and WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
                    "   and C.CUSTOMERNUMBER = ?\r\n" +
                    "   and W.WEARERNUMBER = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerNumber);
            // The customer number fills the first placeholder and the wearer number the second,
            // matching the order of the two conditions at the end of the query.
            stmt.setLong(index, wearerNumber);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                WearerEmploymentDTO wearerEmploymentDTO = new WearerEmploymentDTO();
                wearerEmploymentDTO.setCustomerNumber(rs.getLong(index++));
                wearerEmploymentDTO.setWearerNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDepartmentNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDistributionPointNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDeliveryPoint(rs.getString(index++));
                wearerEmploymentDTO.setLocker(rs.getString(index++));
                wearerEmploymentDTO.setBank(rs.getString(index++));
                wearerEmploymentDTO.setSequenceNumber(rs.getInt(index++));
                wearerEmploymentDTO.setWearerFunctionCode(rs.getString(index++));
                wearerEmploymentDTO.setGarmentDispenserCode(rs.getString(index++));
                wearerEmploymentDTO.setCardNumber(rs.getString(index++));
                // JDBC getInt returns 0 for a null column, so a missing dispense credit or
                // sequence number reads the same as zero.
                wearerEmploymentDTO.setDispenseCredit(rs.getInt(index));
                wearerEmploymentList.add(wearerEmploymentDTO);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is empty when no employment matches the customer and wearer numbers.
        return wearerEmploymentList;
    }

    /**
     * Reports whether the wearer has at least one work order in the current session's business
     * unit whose status is one of the five listed codes of status type WO. The second argument is
     * compared with the internal CUSTOMER_ID, not with the customer number used by the other
     * queries here.
     */
    public boolean hasWorkOrderAlreadyCreated(long wearerNumber, long customerId) throws ServerArchipelException, RestWebServicesException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This is resolved before the try block, so anything it throws bypasses the exception
        // handler below.
        long businessUnitId = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
        int index = 1;
        try {
            String sqlStatement = "select count(*)\n" +
                    "from WORKORDER W\n" +
                    "join STATUS S on W.STATUS_ID = S.STATUS_ID\n" +
                    "join WEAREREMPLOYMENT WRE on W.WEAREREMPLOYMENT_LINK_ID = WRE.WEAREREMPLOYMENT_ID\n" +
                    "join WEARER WR on WR.WEARER_ID = WRE.WEARER_ID\n" +
                    "where WR.WEARERNUMBER = ?\n" +
                    "and WR.CUSTOMER_ID = ?\n" +
                    "and W.BUSINESSUNIT_ID = ?\n" +
                    "and S.CODE in (?, ?, ?, ?, ?)\n" +
                    "and S.STATUSTYPE = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, wearerNumber);
            stmt.setLong(index++, customerId);
            stmt.setLong(index++, businessUnitId);
            // Each status code fills its own placeholder in the IN list. Adding a code means
            // adding both a ? to the query and a bind here, and shifting the index of the status
            // type bind.
            stmt.setString(index++, "05");
            stmt.setString(index++, "10");
            stmt.setString(index++, "15");
            stmt.setString(index++, "20");
            stmt.setString(index++, "25");
            stmt.setString(index, "WO");
            rs = stmt.executeQuery();
            // count(*) without grouping returns exactly one row, so the first row can be read
            // without checking the result of next().
            rs.next();
            // A count of 1 or more means true.
            if(rs.getInt(1) <= 0) return false;
            return true;
        } catch (Exception e) {
            // If the handler returns instead of throwing, control falls through to the final
            // return false.
            ExceptionHandlerServer.handle(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Pages a customer's employments with the same keyset scheme as getWearerList, keyed on the
     * employment timestamp and WEAREREMPLOYMENT_ID. The result can optionally be narrowed to one
     * wearer number and one department number.
     */
    public PaginableList<WearerEmploymentDTO> getWearerEmploymentList(PaginationRequestParamDTO paginationInfo, WearerEmploymentInfoRequestDTO request) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmploymentDTO> wearerEmploymentList = new ArrayList<>();
        // These hold the ID and timestamp of the last employment read, which become the resume
        // point for the next page.
        long wearerEmploymentID = 0;
        String timestamp = null;
        boolean hasNextPage = false;
        try {
            String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID,\r\n" +
                    "       GREATEST(NVL(WEMP.TIMESTAMP, ?), WEMP.TIMESTAMP),\r\n" +
                    "       C.CUSTOMERNUMBER,\r\n" +
                    "       W.WEARERNUMBER,\r\n" +
                    "       D.DEPARTMENTNUMBER,\r\n" +
                    "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
                    "       DELP.CODE,\r\n" +
                    "       L.LOCKER,\r\n" +
                    "       L.BANK,\r\n" +
                    "       WEMP.SEQUENCENUMBER,\r\n" +
                    "       WF.CODE,\r\n" +
                    "       GD.CODE,\r\n" +
                    "       WEMP.CARDNUMBER,\r\n" +
                    "       WEMP.DISPENSECREDIT\r\n" +
                    "  from WEAREREMPLOYMENT WEMP\r\n" +
                    "  left join LOCKER L\r\n" +
                    "    on WEMP.LOCKER_ID = L.LOCKER_ID\r\n" +
                    "  left join WEARERFUNCTION WF\r\n" +
                    "    on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\r\n" +
                    "  left join GARMENTDISPENSER GD\r\n" +
                    "    on WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID\t" +
                    " left join DELIVERYPOINT DELP\r\n" +
                    "    on WEMP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, WEARER W,\r\n" +
                    " CUSTOMER C, DISTRIBUTIONPOINT DP, DEPARTMENT D\r\n" +
                    " where WEMP.WEARER_ID = W.WEARER_ID\r\n" +
                    "   and (WEMP.TIMESTAMP > ? or (WEMP.TIMESTAMP = ? and WEMP.WEAREREMPLOYMENT_ID > ?))\r\n" +
                    "   and W.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "   and WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
                    "   and C.CUSTOMERNUMBER = ?\r\n" +
                    (request.getWearerNumber() != null ? "   and W.WEARERNUMBER = ?\r\n" : "") +
                    (request.getDepartmentNumber() != null ? "   and D.DEPARTMENTNUMBER = ?\r\n" : "") +
                    " order by WEMP.TIMESTAMP, WEMP.WEAREREMPLOYMENT_ID asc\r\n" +
                    " fetch next ? ROWS only\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first four binds match getWearerList: the NVL placeholder, the timestamp twice
            // for the comparison, then the ID cursor.
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            stmt.setLong(index++, request.getCustomerNumber());
            // The wearer number is bound before the department number because the query string
            // appends its clause first; both binds are skipped together with their clauses when
            // null.
            if (request.getWearerNumber() != null) {
                stmt.setLong(index++, request.getWearerNumber());
            }
            if (request.getDepartmentNumber() != null) {
                stmt.setLong(index++, request.getDepartmentNumber());
            }
            stmt.setInt(index, paginationInfo.getNrRecords() + 1); // We pass "pageSize + 1" to know if there is a next page
            rs = stmt.executeQuery();
            // The same size-first check applies: the extra row requested through nrRecords + 1 is
            // left for the rs.next() after the loop.
            while (wearerEmploymentList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                wearerEmploymentID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                WearerEmploymentDTO wearerEmploymentDTO = new WearerEmploymentDTO();
                wearerEmploymentDTO.setCustomerNumber(rs.getLong(index++));
                wearerEmploymentDTO.setWearerNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDepartmentNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDistributionPointNumber(rs.getLong(index++));
                wearerEmploymentDTO.setDeliveryPoint(rs.getString(index++));
                wearerEmploymentDTO.setLocker(rs.getString(index++));
                wearerEmploymentDTO.setBank(rs.getString(index++));
                wearerEmploymentDTO.setSequenceNumber(rs.getInt(index++));
                wearerEmploymentDTO.setWearerFunctionCode(rs.getString(index++));
                wearerEmploymentDTO.setGarmentDispenserCode(rs.getString(index++));
                wearerEmploymentDTO.setCardNumber(rs.getString(index++));
                wearerEmploymentDTO.setDispenseCredit(rs.getInt(index));
                wearerEmploymentList.add(wearerEmploymentDTO);
            }
            hasNextPage = rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The next cursor is the last employment ID only when a next page exists, otherwise 0.
        return new PaginableList<>(wearerEmploymentList, hasNextPage ? wearerEmploymentID : 0, timestamp);
    }

    /**
     * Lists every employment of the customer's wearers who are active today, as the result shown
     * before any search text is entered. Rows are ordered by wearer number, full name and
     * department number. The customer is reached through the employment's department, not through
     * the wearer.
     */
    public List<WearerEmployment> getDefaultCollectionForSmartSearch(long customerID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmployment> result = new ArrayList<>();
        // The first ten selected columns must stay in the order in which extractWearerEmployment
        // reads them.
        String sqlStatement = "\t\tselect W.WEARER_ID,\n" +
                "\t\t\t\t\t W.WEARERNUMBER,\n" +
                "\t\t\t\t\t W.FULLNAME,\n" +
                "\t\t\t\t\t W.CUSTOMEREMPLOYEENUMBER,\n" +
                "\t\t\t\t\t WE.WEAREREMPLOYMENT_ID,\n" +
                "\t\t\t\t\t WE.SEQUENCENUMBER,\n" +
                "\t\t\t\t\t DP.DISTRIBUTIONPOINT_ID,\n" +
                "\t\t\t\t\t D.DEPARTMENT_ID,\n" +
                "\t\t\t\t\t D.DEPARTMENTNUMBER,\n" +
                "\t\t\t\t\t D.DESCRIPTION\n" +
                "\t\t\tfrom WEARER W\n" +
                "\t\t\tjoin WEAREREMPLOYMENT WE\n" +
                "\t\t\t\ton WE.WEARER_ID = W.WEARER_ID\n" +
                "\t\t\tjoin DISTRIBUTIONPOINT DP\n" +
                "\t\t\t\ton DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\n" +
                "\t\t\tjoin DEPARTMENT D\n" +
                "\t\t\t\ton D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
                "\t\t\tjoin CUSTOMER C\n" +
                "\t\t\t\ton C.CUSTOMER_ID = D.CUSTOMER_ID\n" +
                "\t\t where C.CUSTOMER_ID = ?\n" +
                "\t\t and W.DATEACTIVE <= ?\n" +
                "\t   and W.DATEINACTIVE > ?\n" +
                "\t\t order by W.WEARERNUMBER, W.FULLNAME, D.DEPARTMENTNUMBER\n";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // Today's date is bound twice: active on or before today and inactive strictly after
            // today, so a wearer whose inactive date is today is already excluded.
            LocalDate now = LocalDate.now();
            stmt.setDate(index++, Date.valueOf(now));
            stmt.setDate(index, Date.valueOf(now));
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(extractWearerEmployment(rs));
            }
        } catch (Exception e) {
            // Errors go to handleWithLogOnly; if it returns, the caller receives the rows read
            // before the failure, possibly none.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Searches a customer's employments of wearers who are active today for searchValue, ranks the
     * matches and returns one page of them. An empty attribute list or an empty search value
     * returns an empty list without querying, and filters supplies the customer ID.
     */
    public List<WearerEmployment> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize, int pageNumber, Map<String, String> filters) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(attributes) || ABSStringUtils.isEmpty(searchValue)) {
            return new ArrayList<>();
        }

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmployment> result = new ArrayList<>();
        // This is parsed before the try block, so a non-numeric "customerID" throws
        // NumberFormatException straight to the caller. When the key is absent, -1 is bound as the
        // customer ID.
        long customerID = Long.parseLong(filters.getOrDefault("customerID", "-1"));
        // LIKENESS ranks each row, and the first matching branch wins. The rank is 1 for an exact
        // wearer number, 2 when the full name starts or ends with the value, 3 when the department
        // description ends with it, 4 when the employee number starts or ends with it, and 9
        // otherwise. The outer filter admits a value contained anywhere, so for the search "an" a
        // wearer named "johanna" with no other match passes the filter but ranks 9.
        String sqlStatement = "\t\tselect DISTINCT FILTERED_WEARERS.WEARER_ID,\n" +
                "\t\t\tFILTERED_WEARERS.WEARERNUMBER,\n" +
                "\t\t\tFILTERED_WEARERS.FULLNAME,\n" +
                "\t\t\tFILTERED_WEARERS.CUSTOMEREMPLOYEENUMBER,\n" +
                "\t\t\tFILTERED_WEARERS.WEAREREMPLOYMENT_ID,\n" +
                "\t\t\tFILTERED_WEARERS.SEQUENCENUMBER,\n" +
                "\t\t\tFILTERED_WEARERS.DISTRIBUTIONPOINT_ID,\n" +
                "\t\t\tFILTERED_WEARERS.DEPARTMENT_ID,\n" +
                "\t\t\tFILTERED_WEARERS.DEPARTMENTNUMBER,\n" +
                "\t\t\tFILTERED_WEARERS.DESCRIPTION,\n" +
                "\t\t\tFILTERED_WEARERS.LIKENESS\n" +
                " from (select W.WEARER_ID,\n" +
                "\t\t\t\t\t\t\tW.WEARERNUMBER,\n" +
                "\t\t\t\t\t\t\tW.FULLNAME,\n" +
                "\t\t\t\t\t\t\tW.DATEACTIVE,\n" +
                "\t\t\t\t\t\t\tW.DATEINACTIVE,\n" +
                "\t\t\t\t\t\t\tW.CUSTOMEREMPLOYEENUMBER,\n" +
                "\t\t\t\t\t\t\tWE.WEAREREMPLOYMENT_ID,\n" +
                "\t\t\t\t\t\t\tWE.SEQUENCENUMBER,\n" +
                "\t\t\t\t\t\t\tDP.DISTRIBUTIONPOINT_ID,\n" +
                "\t\t\t\t\t\t\tD.DEPARTMENT_ID,\n" +
                "\t\t\t\t\t\t\tD.DEPARTMENTNUMBER,\n" +
                "\t\t\t\t\t\t\tD.DESCRIPTION,\n" +
                "\t\t\t\t\t\t\tC.CUSTOMER_ID,\n" +
                "\t\t\t\t\t\t\tcase\n" +
                "\t\t\t\t\t\t\t    when LOWER(W.WEARERNUMBER) = ? then\n" +
                "\t\t\t\t\t\t\t        1\n" +
                "\t\t\t\t\t\t\t    when LOWER(W.FULLNAME) like '%' || ? or LOWER(W.FULLNAME) like ? || '%' then\n" +
                "\t\t\t\t\t\t\t        2\n" +
                "\t\t\t\t\t\t\t    when LOWER(D.DESCRIPTION) like '%' || ? or LOWER(W.FULLNAME) like ? || '%' then\n" +
                "\t\t\t\t\t\t\t        3\n" +
                "\t\t\t\t\t\t\t    when LOWER(W.CUSTOMEREMPLOYEENUMBER) like '%' || ? or LOWER(W.CUSTOMEREMPLOYEENUMBER) like ? || '%' then\n" +
                "\t\t\t\t\t\t\t        4\n" +
                "\t\t\t\t\t\t\t    else\n" +
                "\t\t\t\t\t\t\t        9\n" +
                "\t\t\t\t\t\t  end LIKENESS\n" +
                "\t\t\t\t from WEARER W\n" +
                "\t\t\t\t join WEAREREMPLOYMENT WE\n" +
                "\t\t\t\t\t on WE.WEARER_ID = W.WEARER_ID\n" +
                "\t\t\t\t join DISTRIBUTIONPOINT DP\n" +
                "\t\t\t\t\t on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\n" +
                "\t\t\t\t join DEPARTMENT D\n" +
                "\t\t\t\t\t on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
                "\t\t\t\t join CUSTOMER C\n" +
                "\t\t\t\t\t on C.CUSTOMER_ID = D.CUSTOMER_ID) FILTERED_WEARERS\n" +
                "where FILTERED_WEARERS.CUSTOMER_ID = ?\n" +
                "\tand FILTERED_WEARERS.DATEACTIVE <= ?\n" +
                "\tand FILTERED_WEARERS.DATEINACTIVE > ?\n" +
                "\tand ((LOWER(FILTERED_WEARERS.WEARERNUMBER) = ?) or\n" +
                "\t\t\t(LOWER(FILTERED_WEARERS.FULLNAME) like '%' || ? || '%') or\n" +
                "\t\t\t(LOWER(FILTERED_WEARERS.DESCRIPTION) like '%' || ? || '%') or\n" +
                "\t\t\t(LOWER(FILTERED_WEARERS.CUSTOMEREMPLOYEENUMBER) like '%' || ? || '%'))\n" +
                "order by FILTERED_WEARERS.LIKENESS,\n" +
                "\t\t\t\t FILTERED_WEARERS.WEARERNUMBER OFFSET ? ROWS\n" +
                "fetch next ? ROWS only";

        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // The search ignores case because the value is lowered here and every compared column
            // is wrapped in LOWER in the query.
            String searchValueLowerCase = searchValue.toLowerCase();
            // Seven binds fill the CASE expression: one for the exact wearer-number test and two
            // for each of the three ends-with/starts-with pairs.
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            // The customer ID and today's date twice fill the outer WHERE's customer and
            // active-period conditions, with the same strict inactive bound as the default
            // collection.
            stmt.setLong(index++, customerID);
            LocalDate now = LocalDate.now();
            stmt.setDate(index++, Date.valueOf(now));
            stmt.setDate(index++, Date.valueOf(now));
            // Four binds fill the outer filter: the exact wearer number, then containment in the
            // full name, the description and the employee number.
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            stmt.setString(index++, searchValueLowerCase);
            // pageNumber counts from 1: page 3 with a fetchSize of 20 skips 40 rows and returns
            // rows 41 to 60 in LIKENESS and wearer-number order.
            stmt.setInt(index++, (pageNumber - 1) * fetchSize);
            stmt.setInt(index, fetchSize);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(extractWearerEmployment(rs));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Maps one row of the smart-search column layout by position into a WearerEmployment. The
     * employment is linked to its Wearer and to a DistributionPoint that carries only its ID plus
     * its Department. The search query's eleventh column, LIKENESS, is not read.
     */
    private WearerEmployment extractWearerEmployment(ResultSet rs) throws SQLException {
        int index = 1;
        Wearer wearer = new Wearer(rs.getLong(index++));
        wearer.setWearerNumber(rs.getLong(index++));
        wearer.setFullName(rs.getString(index++));
        wearer.setCustomerEmployeeNumber(rs.getString(index++));
        WearerEmployment wearerEmployment = new WearerEmployment(rs.getLong(index++));
        wearerEmployment.setSequenceNumber(rs.getShort(index++));
        DistributionPoint distributionPoint = new DistributionPoint(rs.getLong(index++));
        Department department = new Department(rs.getLong(index++));
        department.setNumber(rs.getLong(index++));
        department.setDescription(rs.getString(index));
        // The department is attached to the distribution point before the point is set on the
        // employment, so callers reach the department through the employment's distribution point.
        distributionPoint.setDepartment(department);
        wearerEmployment.setDistributionPoint(distributionPoint);
        wearerEmployment.setWearer(wearer);
        return wearerEmployment;
    }

}
