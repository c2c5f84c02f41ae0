/*
 * Reads one keyset-paged batch of contact person functions ordered by timestamp and id, each with
 * its code and descriptions. With a language code, one query joins that language's descriptions,
 * so functions without one are skipped and each result gets a single description. Without a
 * language code, only function rows are paged, and getAllDescriptions queries every language's
 * descriptions for each row. The last row's id and timestamp come back as the next cursor, with id
 * 0 when the result has no further page.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.ContactPersonFunctionTypeDTO;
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
public class PDContactPersonFunctionRest implements IPersistenceDelegateBasic {

    public PaginableList<ContactPersonFunctionTypeDTO> getAllContactPersonFunctionsForLanguageCode(String languageCode,
                                                                  PaginationRequestParamDTO paginationInfo)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactPersonFunctionTypeDTO> contactPersonFunctionList = new ArrayList<>();
        long contactPersonFunctionID = 0;
        String timestamp = null;
        boolean hasNextPage = false;
        try {
            String sqlStatement = "";
            // The joined query takes the language code as its first parameter and selects the
            // description as column 4; the other query has neither.
            if (languageCode != null) {
                sqlStatement = "select CPF.CONTACTPERSONFUNCTION_ID,\r\n" +
                        "       CPF.TIMESTAMP,\r\n" +
                        "       CPF.CODE,\r\n" +
                        "       CPFD.DESCRIPTION\r\n" +
                        "  from CONTACTPERSONFUNCTION      CPF,\r\n" +
                        "       CONTACTPERSONFUNCTION_DESC CPFD,\r\n" +
                        "       LANGUAGES                  LANG\r\n" +
                        " where CPF.CONTACTPERSONFUNCTION_ID = CPFD.CONTACTPERSONFUNCTION_ID\r\n" +
                        "   and CPFD.LANGUAGE_ID = LANG.LANGUAGE_ID\r\n" +
                        "   and LANG.CODE = ?\r\n" +
                        "   and (CPF.TIMESTAMP > ?\r\n" +
                        "    or (CPF.TIMESTAMP = ? and CPF.CONTACTPERSONFUNCTION_ID > ?))\r\n" +
                        " order by CPF.TIMESTAMP, CPF.CONTACTPERSONFUNCTION_ID\r\n" +
                        " fetch next ? ROWS only";
            } else {
                sqlStatement = "select CPF.CONTACTPERSONFUNCTION_ID, CPF.TIMESTAMP, CPF.CODE\r\n" +
                        "  from CONTACTPERSONFUNCTION CPF\r\n" +
                        " where CPF.TIMESTAMP > ?\r\n" +
                        "    or (CPF.TIMESTAMP = ? and CPF.CONTACTPERSONFUNCTION_ID > ?)\r\n" +
                        " order by CPF.TIMESTAMP, CPF.CONTACTPERSONFUNCTION_ID\r\n" +
                        " fetch next ? ROWS only";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Binding the language code first shifts the remaining parameters by one: timestamps
            // go to 2 and 3, the cursor to 4 and the row limit to 5.
            if (languageCode != null) {
                stmt.setString(index++, languageCode);
            }
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
            // The cursor breaks ties between functions sharing the last timestamp, so on that
            // exact timestamp only ids above it are returned.
            stmt.setLong(index++, paginationInfo.getCursor());
            // Requesting one row more than the page size lets the rs.next() call after the loop
            // detect a next page.
            stmt.setInt(index, paginationInfo.getNrRecords() + 1);
            rs = stmt.executeQuery();
            // The fetch size is a driver hint used only as the initial capacity; the page size
            // still bounds the list.
            contactPersonFunctionList = new ArrayList<>(rs.getFetchSize());
            // Testing the size before rs.next() leaves the extra row unread, so hasNextPage below
            // can still see it.
            while (contactPersonFunctionList.size() < paginationInfo.getNrRecords() && rs.next()) {
                index = 1;
                contactPersonFunctionID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                ContactPersonFunctionTypeDTO contactPersonFunction = new ContactPersonFunctionTypeDTO();
                contactPersonFunction.setCode(rs.getString(index++));
                if (languageCode != null) {
                    DescriptionTypeDTO contactPersonFunctionDescription = new DescriptionTypeDTO();
                    contactPersonFunctionDescription.setLanguageCode(languageCode);
                    // After the code is read, index is 4, which is the description column in the
                    // joined query.
                    contactPersonFunctionDescription.setDescription(rs.getString(index));
                    contactPersonFunction.setContactPersonFunctionDescription(List.of(contactPersonFunctionDescription));
                } else {
                    // A second query runs on the same connection while rs is still open, once per
                    // function on the page. A function with no descriptions gets an empty list.
                    contactPersonFunction.setContactPersonFunctionDescription(getAllDescriptions(contactPersonFunctionID));
                }
                contactPersonFunctionList.add(contactPersonFunction);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new PaginableList<>(contactPersonFunctionList, hasNextPage ? contactPersonFunctionID : 0L, timestamp);
    }

    /**
     * Collects every language code and description of one function in the order the database
     * returns them, or an empty list if there are none. If the handler returns after an exception,
     * whatever was read so far is returned after finally has closed the statement.
     */
    private List<DescriptionTypeDTO> getAllDescriptions(long contactPersonFunctionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DescriptionTypeDTO> descriptions = new ArrayList<>();
        try {
            String sqlStatement = "select L.CODE, CPFD.DESCRIPTION\r\n" +
                    "  from CONTACTPERSONFUNCTION_DESC CPFD, LANGUAGES L\r\n" +
                    " where CPFD.LANGUAGE_ID = L.LANGUAGE_ID\r\n" +
                    "   and CPFD.CONTACTPERSONFUNCTION_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contactPersonFunctionID);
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
