/*
 * Reads one page of turnover groups with their description in the current session's language, tax
 * group code, legacy code and sales journal group code. Pages advance by keyset over the timestamp
 * and turnover group id: each call selects rows strictly after the given timestamp and cursor. The
 * query asks for one row more than requested and uses that extra row only to decide whether a next
 * page exists. The optional code filter adds one placeholder, so the binding steps follow the same
 * null check as the query text.
 */
package obvatia.dal.rest;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.TurnoverGroupDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDTurnoverGroupRest implements IPersistenceDelegateBasic {

	/**
	 * delivers a page with turnoverGroup records.
	 * 
	 * @param paginationInfo
	 * @param turnoverGroupCode - optional code to select only a specific 
	 *        turnovergroup.
	 * @throws ServerArchipelException
	 */
	public PaginableList<TurnoverGroupDTO> getTurnoverGroups(
			PaginationRequestParamDTO paginationInfo, String turnoverGroupCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TurnoverGroupDTO> turnoverGroupList = new ArrayList<>();
		long turnoverGroupID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			//@begsqlstmnt
			String sqlStatement = """
				select TG.TURNOVERGROUP_ID,
				       GREATEST(NVL(TG.TIMESTAMP, ?), TG.TIMESTAMP),
				       TG.CODE,
				       TGD.DESCRIPTION,
				       TG.ACTIVE,
				       TGR.CODE,
				       TG.LEGACYCODE,
				       SJG.CODE
				  from TURNOVERGROUP TG
				  left outer join TURNOVERGROUP_DESC TGD
				    on TG.TURNOVERGROUP_ID = TGD.TURNOVERGROUP_ID
				   and TGD.LANGUAGE_ID = ?
				  left outer join TAXGROUP TGR
				    on TG.TAXGROUP_ID = TGR.TAXGROUP_ID
					 left outer join SALESJOURNALGROUP SJG
				    on SJG.SALESJOURNALGROUP_ID = TG.SALESJOURNALGROUP_ID
				 where (TG.TIMESTAMP > ? or (TG.TIMESTAMP = ? and TG.TURNOVERGROUP_ID > ?))
				""" +
				(turnoverGroupCode != null? " and TG.CODE = ?\n" : "") +
				""" 
				 order by TG.TIMESTAMP, TG.TURNOVERGROUP_ID asc
				 fetch next ? ROWS only""";
			//@endsqlstmnt
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The language placeholder sits in the description join, before the where clause, so
			// it is bound second; because that join is outer, groups without a description in that
			// language still appear, with a null description.
			stmt.setLong(index++, ServerSessionMgr.getCurrentSession().getSysUserProfile().getLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (turnoverGroupCode != null) {
				// This is bound after the cursor and before the limit, matching where the code
				// filter sits in the text.
				stmt.setString(index++, turnoverGroupCode);
			}
			// fetch one extra, to see if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The loop stops at the requested count before calling rs.next(), leaving the extra
			// row unread until the check below.
			while (turnoverGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				turnoverGroupID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				TurnoverGroupDTO turnoverGroupDTO = new TurnoverGroupDTO();
				turnoverGroupDTO.setCode(rs.getString(index++));
				turnoverGroupDTO.setDescription(rs.getString(index++));
				turnoverGroupDTO.setActive("Y".equals(rs.getString(index++)));
				turnoverGroupDTO.setTaxGroupCode(rs.getString(index++));
				turnoverGroupDTO.setLegacyCode(rs.getString(index++));
				// This is the last column, so the index is not advanced.
				turnoverGroupDTO.setSalesJournalGroupCode(rs.getString(index));
				turnoverGroupList.add(turnoverGroupDTO);
			}
			hasNextPage = rs.next(); // fetched extra record
		} catch (Exception e) {
			// If the handler returns, the partial list is returned with cursor 0, because
			// hasNextPage was never set.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// For example, with 10 requested and 11 rows returned, the result holds 10 DTOs and the id
		// of the 10th row as its cursor; with 10 or fewer rows the cursor is 0.
		return (new PaginableList<>(turnoverGroupList, hasNextPage? turnoverGroupID: 0L, timestamp));
	}

}
