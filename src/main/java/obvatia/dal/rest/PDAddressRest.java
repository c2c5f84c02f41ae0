/*
 * Reads one keyset-paged batch of customers whose customer row or linked mail, visit or invoice
 * address changed at or after a given moment, and maps each row to a CustomerAddressesDTO with
 * three AddressInfo parts. Rows are ordered by change time and customer id, and the request's last
 * timestamp and cursor pick only the rows after that pair. The id and time of the page's last row
 * are returned for the next request. fillAddress copies one nine-column address block and returns
 * the next index, so the three calls chain.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.customer.AddressInfo;
import obvatia.rest.gateway.dtos.customer.CustomerAddressesDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDAddressRest implements IPersistenceDelegateBasic {

    public PaginableList<CustomerAddressesDTO> getCustomerAddressList(PaginationRequestParamDTO paginationInfo)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = 0;
        String timestamp = null;
        List<CustomerAddressesDTO> addressList = new ArrayList<>();
        boolean hasNextPage = false;
        try {
            // ADDRESSINFO takes the latest of the four timestamps as the change time and keeps
            // customers with any timestamp at or after the last one. The outer query then applies
            // the strict keyset condition on that change time and the id. The group by over all
            // selected columns merges identical rows into one.
            String sqlStatement = "with ADDRESSINFO as\n" +
                    " (select GREATEST(C.TIMESTAMP, MA.TIMESTAMP, VA.TIMESTAMP, NVL(IA.TIMESTAMP, ?)) as CHANGEDTIMESTAMP,\n" +
                    "         C.CUSTOMERNUMBER,\n" +
                    "         C.CUSTOMER_ID,\n" +
                    "         C.MAILADDRESS_ID,\n" +
                    "         C.VISITADDRESS_ID,\n" +
                    "         C.INVOICEADDRESS_ID\n" +
                    "    from CUSTOMER C\n" +
                    "    join ADDRESS MA on C.MAILADDRESS_ID = MA.ADDRESS_ID\n" +
                    "    join ADDRESS VA on VA.ADDRESS_ID = C.VISITADDRESS_ID\n" +
                    "    left outer join ADDRESS IA on IA.ADDRESS_ID = C.INVOICEADDRESS_ID\n" +
                    "   where (C.TIMESTAMP >= ? or MA.TIMESTAMP >= ? or VA.TIMESTAMP >= ? or IA.TIMESTAMP >= ?))\n" +
                    "select ADDRESSINFO.CUSTOMER_ID, ADDRESSINFO.CHANGEDTIMESTAMP, ADDRESSINFO.CUSTOMERNUMBER,\n" +
                    "       MA.STREET, MA.HOUSENUMBER, MA.STREET2, MA.ZIPCODE, MA.CITY, MA.STATE, MA.COUNTY, MA.LATITUDE, MA.LONGITUDE,\n" +
                    "       VA.STREET, VA.HOUSENUMBER, VA.STREET2, VA.ZIPCODE, VA.CITY, VA.STATE, VA.COUNTY, VA.LATITUDE, VA.LONGITUDE,\n" +
                    "       IA.STREET, IA.HOUSENUMBER, IA.STREET2, IA.ZIPCODE, IA.CITY, IA.STATE, IA.COUNTY, IA.LATITUDE, IA.LONGITUDE\n" +
                    "  from ADDRESSINFO\n" +
                    "  join ADDRESS MA on MA.ADDRESS_ID = ADDRESSINFO.MAILADDRESS_ID\n" +
                    "  join ADDRESS VA on VA.ADDRESS_ID = ADDRESSINFO.VISITADDRESS_ID\n" +
                    "  left outer join ADDRESS IA on IA.ADDRESS_ID = ADDRESSINFO.INVOICEADDRESS_ID\n" +
                    " where ADDRESSINFO.CHANGEDTIMESTAMP > ?\n" +
                    "    or (ADDRESSINFO.CHANGEDTIMESTAMP = ? and ADDRESSINFO.CUSTOMER_ID > ?)\n" +
                    " group by ADDRESSINFO.CUSTOMERNUMBER,\n" +
                    "          ADDRESSINFO.CHANGEDTIMESTAMP,\n" +
                    "          ADDRESSINFO.CUSTOMER_ID,\n" +
                    "          MA.STREET, MA.HOUSENUMBER, MA.STREET2, MA.ZIPCODE, MA.CITY, MA.STATE, MA.COUNTY, MA.LATITUDE, MA.LONGITUDE,\n" +
                    "          VA.STREET, VA.HOUSENUMBER, VA.STREET2, VA.ZIPCODE, VA.CITY, VA.STATE, VA.COUNTY, VA.LATITUDE, VA.LONGITUDE,\n" +
                    "          IA.STREET, IA.HOUSENUMBER, IA.STREET2, IA.ZIPCODE, IA.CITY, IA.STATE, IA.COUNTY, IA.LATITUDE, IA.LONGITUDE\n" +
                    " order by ADDRESSINFO.CHANGEDTIMESTAMP, ADDRESSINFO.CUSTOMER_ID\n" +
                    "fetch next ? ROWS only\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameter 1 feeds NVL, so a customer with no invoice address, whose IA timestamp is
            // null from the outer join, gives GREATEST the minimum date instead of null.
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            // Parameters 2 to 5 fill the four >= filters inside ADDRESSINFO and 6 and 7 fill the
            // outer comparisons; their count and order must match the ? marks in the text.
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            // The cursor breaks ties on equal change times, so a page boundary inside such a group
            // neither repeats nor skips customers.
            stmt.setLong(index++, paginationInfo.getCursor());
            // One extra row is fetched: with 20 requested, up to 21 come back, and the 21st only
            // signals that a next page exists.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();
            // The size test comes before rs.next(), so the loop stops before advancing onto the
            // extra row and leaves it for the hasNextPage check below.
            while (addressList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                customerID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                CustomerAddressesDTO address = new CustomerAddressesDTO();
                address.setCustomerNumber(rs.getLong(index++));
                // columns come in the order mail, visit, invoice address
                address.setMailAddress(new AddressInfo());
                // Each call reads nine columns and returns the next index: mail reads 4 to 12 and
                // returns 13, visit returns 22, and invoice reads 22 to 30.
                index = fillAddress(rs, index, address.getMailAddress());
                address.setVisitAddress(new AddressInfo());
                index = fillAddress(rs, index, address.getVisitAddress());
                address.setInvoiceAddress(new AddressInfo());
                // An invoice AddressInfo is always set; without an invoice address its strings are
                // null and its house number is 0, because getLong gives 0 for SQL NULL.
                fillAddress(rs, index, address.getInvoiceAddress());
                addressList.add(address);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        //return a customerID of 0 to indicate that it is the end of the result
        return new PaginableList<>(addressList, hasNextPage ? customerID : 0L, timestamp);
    }

    /**
     * Reads street, house number, street2, zip code, city, state, county, latitude and longitude
     * in this order, so each address block in the select list must keep that order.
     */
    private int fillAddress(ResultSet rs, int index, AddressInfo address) throws SQLException {
        address.setStreet(rs.getString(index++));
        address.setHouseNr(rs.getLong(index++));
        address.setStreet2(rs.getString(index++));
        address.setZipcode(rs.getString(index++));
        address.setCity(rs.getString(index++));
        address.setState(rs.getString(index++));
        address.setCounty(rs.getString(index++));
        address.setLatitude(rs.getString(index++));
        address.setLongitude(rs.getString(index++));
        return index;
    }
}
