/*
 * Reads one keyset-paged batch of follow-up notes that belong to the contact whose call number
 * matches, ordered by note timestamp and id. Each row becomes a ContactFollowUpNoteDTO. The id and
 * timestamp of the page's last note are returned as the next cursor, with id 0 when no page
 * follows.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContactFollowUpNoteRest implements IPersistenceDelegateBasic {

    public PaginableList<ContactFollowUpNoteDTO> getFollowUpNotesByContactNumber(PaginationRequestParamDTO paginationRequestParam, Long contactNumber)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContactFollowUpNoteDTO> contactFollowUpNoteDTOList = new ArrayList<>();
        long contactFollowUpNoteID = 0;
        String timestamp = null;
        boolean hasNextPage = false;
        try {
            String sqlStatement = "select CFN.CONTACTFOLLOWUPNOTE_ID, " +
                    "      CFN.TIMESTAMP, " +
                    "      CFN.CREATIONTIMESTAMP, " +
                    "      CFN.CREATEDBYUSERNAME, " +
                    "      CFN.CREATEDBYUSERFULLNAME, " +
                    "      CFN.NOTE, " +
                    "      CFN.CUSTOMERCOMSNAME " +
                    " from CONTACTFOLLOWUPNOTE CFN, CONTACT C where CFN.CONTACT_ID = C.CONTACT_ID " +
                    "  and C.CALLNUMBER = ? " +
                    "  and (CFN.TIMESTAMP > ? " +
                    "   or (CFN.TIMESTAMP = ? and CFN.CONTACTFOLLOWUPNOTE_ID > ?)) order by CFN.TIMESTAMP, CFN.CONTACTFOLLOWUPNOTE_ID fetch next ? ROWS only";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // contactNumber is unboxed by setLong, so a null value throws inside the try and goes
            // to the exception handler.
            stmt.setLong(index++, contactNumber);
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setLong(index++, paginationRequestParam.getCursor());
            // One extra row is requested; the loop stops at the page size, and rs.next()
            // afterwards reports whether that extra row exists.
            stmt.setInt(index, paginationRequestParam.getNrRecords() + 1);
            rs = stmt.executeQuery();
            contactFollowUpNoteDTOList = new ArrayList<>();
            // The size is tested before rs.next(), so the extra row is not consumed inside the
            // loop.
            while (contactFollowUpNoteDTOList.size() < paginationRequestParam.getNrRecords() && rs.next()) {
                index = 1;
                contactFollowUpNoteID = rs.getLong(index++);
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
                ContactFollowUpNoteDTO contactFollowUpNoteDTO = new ContactFollowUpNoteDTO();
                contactFollowUpNoteDTO.setContactFollowUpNoteID(contactFollowUpNoteID);
                // CREATIONTIMESTAMP is read with getDate and its LocalDate is converted by
                // ABSDateUtils.fromLocalDateToLong. The column must hold a value, since
                // toLocalDate is called on the result directly.
                contactFollowUpNoteDTO.setCreationTimestamp(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
                contactFollowUpNoteDTO.setCreatedByUserName(rs.getString(index++));
                contactFollowUpNoteDTO.setCreatedByUserFullName(rs.getString(index++));
                contactFollowUpNoteDTO.setNote(rs.getString(index++));
                // Column 7 is the last one selected, so index is not advanced after it.
                contactFollowUpNoteDTO.setCustomerComsName(rs.getString(index));
                contactFollowUpNoteDTOList.add(contactFollowUpNoteDTO);
            }
            hasNextPage = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new PaginableList<>(contactFollowUpNoteDTOList, hasNextPage ? contactFollowUpNoteID : 0L, timestamp);
    }
}
