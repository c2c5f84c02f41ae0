/*
 * Reads packing note lines by the note number users see, not by internal IDs. getPackingNoteLines
 * joins each line to its product, size definition and finishing method, plus their descriptions in
 * the session user's language, and maps each row to a PackingNoteLineDTO.
 * getExistingPackingNoteLine finds the ID of the line matching a product, size and finishing
 * method code triple on one note. Both take their connection from Transaction, pass exceptions to
 * ExceptionHandlerServer and close the result set and statement in finally.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PackingNoteLineDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineRest implements IPersistenceDelegateBasic {

	/**
	 * Returns an empty list, not null, when the note has no lines or does not exist. The
	 * description tables are inner joins, so a line whose product, size or finishing method has no
	 * description in the user's language is left out of the result rather than returned with a
	 * null description.
	 */
	public List<PackingNoteLineDTO> getPackingNoteLines(long noteNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNoteLineDTO packingNoteLineDTO = null;
		List<PackingNoteLineDTO> packingNoteLineList = new ArrayList<>();
		
		try {
			con = Transaction.getConnection();
			
			
			// Column order here fixes the read order below: the three codes first, then the line
			// amounts and texts, then the three descriptions.
			String sqlStatement = "SELECT P.CODE,\r\n" + 
					"       SD.CODE,\r\n" + 
					"       FM.CODE,\r\n" + 
					"       PNL.DELIVEREDAMOUNT,\r\n" + 
					"       PNL.LOCATION,\r\n" + 
					"       PNL.REMARKFORPACKINGINSTRUCTIONS,\r\n" + 
					"       PNL.PACKINGSEQUENCE,\r\n" + 
					"       PNL.TOBEDELIVEREDAMOUNT,\r\n" + 
					"       PD.DESCRIPTION,\r\n" + 
					"       SDD.DESCRIPTION,\r\n" + 
					"       FMD.DESCRIPTION\r\n" + 
					"  FROM PACKINGNOTELINE PNL\n"+
					"  join PRODUCT P\r\n" + 
					"    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
					"  join SIZEDEFINITION SD\r\n" + 
					"    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
					"  join FINISHINGMETHOD FM\r\n" + 
					"    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
					"  join PRODUCT_DESC PD\r\n" + 
					"    on (PD.PRODUCT_ID = PNL.PRODUCT_ID and\r\n" + 
					"       PD.LANGUAGE_ID = ?)\r\n" + 
					"  join SIZEDEFINITION_DESC SDD\r\n" + 
					"    on (SDD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and\r\n" + 
					"       SDD.LANGUAGE_ID = ?)\r\n" + 
					"  join FINISHINGMETHOD_DESC FMD\r\n" + 
					"    on (FMD.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID and\r\n" + 
					"       FMD.LANGUAGE_ID = ?)\r\n" + 
					"  join PACKINGNOTE PN\r\n" + 
					"    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
					"  where PN.NOTENUMBER = ?\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// The same language ID is bound three times, once per description join, in placeholder
			// order; the note number is the fourth and last parameter.
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());	
			stmt.setLong(index, noteNumber);
			rs = stmt.executeQuery();
			
			
			while(rs.next()) {
				// Reset so each row is read from column 1; e.g. the fourth column,
				// DELIVEREDAMOUNT, lands in qtyDelivered.
				index = 1;
				
				packingNoteLineDTO = new PackingNoteLineDTO();
				
				packingNoteLineDTO.setProductCode(rs.getString(index++));
				packingNoteLineDTO.setSizeCode(rs.getString(index++));
				packingNoteLineDTO.setFinishingMethodCode(rs.getString(index++));
				packingNoteLineDTO.setQtyDelivered(rs.getInt(index++));
				packingNoteLineDTO.setLocation(rs.getString(index++));
				packingNoteLineDTO.setPackInstructions(rs.getString(index++));
				packingNoteLineDTO.setPackSequence(rs.getInt(index++));
				packingNoteLineDTO.setQtyToBeDelivered(rs.getInt(index++));
				packingNoteLineDTO.setProdDescription(rs.getString(index++));
				packingNoteLineDTO.setSizeDescription(rs.getString(index++));
				packingNoteLineDTO.setFmDescription(rs.getString(index));
				
				packingNoteLineList.add(packingNoteLineDTO);
				
			}
			
		} catch(Exception e) {
			// If handle returns instead of throwing, the lines read before the failure are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLineList;
	}
	
	
	/**
	 * Returns a PackingNoteLine holding only its ID, or null when no line on that note has the
	 * given codes; if several match, only the first row returned is used, as no ORDER BY is given.
	 */
	public PackingNoteLine getExistingPackingNoteLine(String productCode, String sizeCode, String finishingMethodCode, long noteNumber) 
			throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNoteLine packingNoteLine = null;
		
		try {
			con = Transaction.getConnection();
			
			
			// The joins serve only to match the codes; no column from them is selected.
			String sqlStatement = "select PNL.PACKINGNOTELINE_ID\r\n" + 
					"  FROM PACKINGNOTELINE PNL\n"+
					"  join PRODUCT P\r\n" + 
					"    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
					"  join SIZEDEFINITION SD\r\n" + 
					"    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
					"  join FINISHINGMETHOD FM\r\n" + 
					"    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n"+
					"  join PACKINGNOTE PN\r\n" + 
					"    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
					"  where P.CODE = ?\r\n" + 
					"  and SD.CODE = ?\r\n" + 
					"  and FM.CODE = ?\r\n" + 
					"  and PN.NOTENUMBER = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			
			stmt.setString(1, productCode);
			stmt.setString(2, sizeCode);
			stmt.setString(3, finishingMethodCode);
			stmt.setLong(4, noteNumber);
			
			rs = stmt.executeQuery();
			
			
			if(rs.next()) 
				packingNoteLine = new PackingNoteLine(rs.getLong(1));
			
			
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLine;
	}
	/**
	 * Resolves the session through ServerSessionMgr on each call; the query's language comes from
	 * its user profile.
	 */
	private Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}
	
 }
