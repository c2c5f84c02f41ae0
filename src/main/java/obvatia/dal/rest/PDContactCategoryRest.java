/*
 * Reads one keyset-paged batch of contact categories ordered by timestamp and id, each with its
 * code and descriptions. With a language code, a single query joins the descriptions of that
 * language, so categories lacking one are left out and each result carries exactly one
 * description. Without a language code, only category rows are paged, and
 * getAllDescriptionsForContactCategory runs a second query per row for every language. Both paths
 * return the last row's id and timestamp as the next cursor, with id 0 when no page follows.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContactCategoryTypeDTO;
import obvatia.rest.gateway.dtos.DescriptionTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactCategoryRest implements IPersistenceDelegateBasic {

    public PaginableList<ContactCategoryTypeDTO> getAllContactCategoriesForLanguageCode(String languageCode,
                                                                  PaginationRequestParamDTO paginationInfo)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactCategoryTypeDTO> contactCategoryList = new ArrayList<>();
        long contactCategoryID = 0;
        String timestamp = null;
        boolean hasNextPage = false;
        try {
            String sqlStatement = "";
            // The two statements differ in the language parameter and the description column, and
            // the binding and reading below must follow whichever one was chosen.
            if (languageCode != null) {
                sqlStatement = "select CC.CONTACTCATEGORY_ID,\r\n" +
                        "       CC.TIMESTAMP,\r\n" +
                        "       CC.CODE,\r\n" +
                        "       CC.DEFAULTCONTACTCATEGORY,\r\n" +
                        "       CCD.DESCRIPTION\r\n" +
                        "  from CONTACTCATEGORY CC, CONTACTCATEGORY_DESC CCD, LANGUAGES LANG\r\n" +
                        " where CC.CONTACTCATEGORY_ID = CCD.CONTACTCATEGORY_ID\r\n" +
                        "   and CCD.LANGUAGE_ID = LANG.LANGUAGE_ID\r\n" +
                        "   and LANG.CODE = ?\r\n" +
                        "   and (CC.TIMESTAMP > ?\r\n" +
                        "    or (CC.TIMESTAMP = ? and CC.CONTACTCATEGORY_ID > ?))\r\n" +
                        " order by CC.TIMESTAMP, CC.CONTACTCATEGORY_ID\r\n" +
                        " fetch next ? ROWS only";
            } else {
                sqlStatement = "select CC.CONTACTCATEGORY_ID,\r\n" +
                        "       CC.TIMESTAMP,\r\n" +
                        "       CC.CODE,\r\n" +
                        "       CC.DEFAULTCONTACTCATEGORY\r\n" +
                        "  from CONTACTCATEGORY CC\r\n" +
                        " where CC.TIMESTAMP > ?\r\n" +
                        "    or (CC.TIMESTAMP = ? and CC.CONTACTCATEGORY_ID > ?)\r\n" +
                        " order by CC.TIMESTAMP, CC.CONTACTCATEGORY_ID\r\n" +
                        " fetch next ? ROWS only";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The language code is parameter 1 only in the joined query; binding it moves the
            // timestamp, cursor and row-limit parameters from positions 1 to 4 up to 2 to 5.
            if (languageCode != null) {
                stmt.setString(index++, languageCode);
            }
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setLong(index++, paginationInfo.getCursor());
            // Fetching one row more than requested lets rs.next() after the loop tell whether
            // another page follows.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint used here as the initial capacity; the list is
            // still bounded by the requested page size.
            contactCategoryList = new ArrayList<>(rs.getFetchSize());
            // Checking the size before rs.next() keeps the extra row unread in the loop, so
            // hasNextPage can still see it.
            while (contactCategoryList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                contactCategoryID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                ContactCategoryTypeDTO contactCategory = new ContactCategoryTypeDTO();
                contactCategory.setCode(rs.getString(index++));
                if (languageCode != null) {
                    DescriptionTypeDTO contactCategoryDescription = new DescriptionTypeDTO();
                    contactCategoryDescription.setLanguageCode(languageCode);
                    // the description follows the DEFAULTCONTACTCATEGORY column
                    contactCategoryDescription.setDescription(rs.getString(index + 1));
                    contactCategory.setDescriptions(List.of(contactCategoryDescription));
                } else {
                    // This runs another query on the same connection while rs is still open, once
                    // per category on the page. A category with no descriptions gets an empty
                    // list.
                    contactCategory.setDescriptions(getAllDescriptionsForContactCategory(contactCategoryID));
                }
                contactCategoryList.add(contactCategory);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new PaginableList<>(contactCategoryList, hasNextPage ? contactCategoryID : 0L, timestamp);
    }

    /**
     * Returns every language code and description pair of one category, in the order the database
     * yields them, or an empty list if it has none. If the handler returns after an exception, the
     * pairs collected so far are returned once finally has closed the statement.
     */
    private List<DescriptionTypeDTO> getAllDescriptionsForContactCategory(long contactCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DescriptionTypeDTO> descriptions = new ArrayList<>();
        try {
            String sqlStatement = "select L.CODE, CCD.DESCRIPTION\r\n" +
                    "  from CONTACTCATEGORY_DESC CCD, LANGUAGES L\r\n" +
                    " where CCD.LANGUAGE_ID = L.LANGUAGE_ID\r\n" +
                    "   and CCD.CONTACTCATEGORY_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contactCategoryID);
            rs = stmt.executeQuery();
            while(rs.next()) {
                DescriptionTypeDTO desc = new DescriptionTypeDTO();
                desc.setLanguageCode(rs.getString(1));
                desc.setDescription(rs.getString(2));
                descriptions.add(desc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return descriptions;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return descriptions;
    }
}
