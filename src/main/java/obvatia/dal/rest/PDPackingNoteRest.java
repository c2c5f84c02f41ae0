/*
 * Loads packing note data by note number and answers one customer query. getPackingNote fills a
 * PackingNoteResponseDTO with codes from the joined delivery point, business unit, plant
 * department, transport article and status, plus the customer number and a status description in
 * the session's current language. getMinimalInfo instead builds a PackingNote domain object whose
 * business units, distribution point, department and customer carry only IDs.
 * getMaxCustomerCutOffDate returns the latest cut-off date among a customer's activities. Each
 * method takes its connection from Transaction, hands exceptions to ExceptionHandlerServer and
 * closes result set and statement in finally.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PackingNoteResponseDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteRest implements IPersistenceDelegateBasic {


	/**
	 * Returns null when no note has that number, or after an exception if handle does not rethrow.
	 * The DTO is returned from inside try, so finally still closes the result set and statement.
	 */
	public PackingNoteResponseDTO getPackingNote(long noteNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			con = Transaction.getConnection();
			
			
			// The customer number comes from a correlated subquery through department and
			// distribution point, and the status description from another; with no description in
			// the language, that column is null instead of the row being dropped.
			String sqlStatement = "select D.DEPARTMENTNUMBER,\n" + 
					"			 DLV.CODE,\n" + 
					"			 DP.DISTRIBUTIONPOINTNUMBER,\n" + 
					"			 PN.DELIVERYDATE,\n" + 
					"			 BU.CODE,\n" + 
					"			 PD.CODE,\n" + 
					"			 TA.CODE,\n" + 
					"			 PN.REMARK,\n" + 
					"			 PN.REFERENCENUMBER,\n" + 
					"			 (select C.CUSTOMERNUMBER\n" + 
					"					from CUSTOMER C\n" + 
					"					join DEPARTMENT D\n" + 
					"						on D.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
					"					join DISTRIBUTIONPOINT DP\n" + 
					"						on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + 
					"				 where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID),\n" + 
					"    	 S.CODE,\n" + 
					"    	 (select SD.DESCRIPTION\n" + 
					"        						from STATUS_DESC SD\n" + 
					"      							where SD.STATUS_ID = PN.STATUS_ID\n" + 
					"         						and SD.LANGUAGE_ID = ?),\n" + 
					"    	 PN.ORIGIN\n" + 
					"	from PACKINGNOTE PN\n" + 
					"	join DISTRIBUTIONPOINT DP\n" + 
					"		on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
					"	join DELIVERYPOINT DLV\n" + 
					"		on PN.DELIVERYPOINT_ID = DLV.DELIVERYPOINT_ID\n" + 
					"	join BUSINESSUNIT BU\n" + 
					"		on PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" + 
					"	join TRANSPORTARTICLE TA\n" + 
					"		on PN.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID\n" + 
					"	join PLANTDEPARTMENT PD\n" + 
					"		on PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID\n" + 
					"	join DEPARTMENT D\n" + 
					"		on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + 
					"	join STATUS S \n" + 
					"		on S.STATUS_ID = PN.STATUS_ID\n"+
 					" where PN.NOTENUMBER = ? \n" + 
					"							";
		
		
		stmt = con.prepareStatement(sqlStatement);
		
		int index = 1;
		
			// The language placeholder sits in the select list, ahead of the note number in the
			// where clause, so it is bound first.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, noteNumber);
		
		rs = stmt.executeQuery();
		
		
		if(rs.next()) {
			int idx = 1;
			
			PackingNoteResponseDTO packingNoteDTO = new PackingNoteResponseDTO();
			
			packingNoteDTO.setDepartmentNumber(rs.getLong(idx++));
			packingNoteDTO.setDeliveryPointCode(rs.getString(idx++));
			packingNoteDTO.setDistributionPointNumber(rs.getLong(idx++));
			// A null delivery date makes toLocalDate throw, which lands in the catch block;
			// otherwise ABSDateUtils turns the date into a long.
			packingNoteDTO.setDeliveryDate(ABSDateUtils.fromLocalDateToLong(rs.getDate(idx++).toLocalDate()));
			packingNoteDTO.setBusinessUnitCode(rs.getString(idx++));
			packingNoteDTO.setPlantDepartmentCode(rs.getString(idx++));
			packingNoteDTO.setTransportArticleCode(rs.getString(idx++));
			packingNoteDTO.setRemark(rs.getString(idx++));
			packingNoteDTO.setReferenceNumber(rs.getString(idx++));
			packingNoteDTO.setCustomerNumber(rs.getLong(idx++));
			packingNoteDTO.setStatusCode(rs.getString(idx++));
			packingNoteDTO.setStatusDescription(rs.getString(idx++));
			packingNoteDTO.setOrigin(rs.getInt(idx));
			
			return packingNoteDTO;
		}
		
		
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	
	/**
	 * max() over no rows still yields one row holding null, so this returns null when the customer
	 * has no activities, not because rs.next() was false.
	 */
	public Date getMaxCustomerCutOffDate(long custID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date maxCutoffDate = null;
		
		try {
			con = Transaction.getConnection();
			
			
			String sqlStatement = "select max(CUTOFFDATE)\r\n" + 
					"from CUSTOMERACTIVITIES\r\n" + 
					"where CUSTOMER_ID = ?";
		
		
		stmt = con.prepareStatement(sqlStatement);
		
		
			stmt.setLong(1, custID);
			
		
		rs = stmt.executeQuery();
			
		
		if(rs.next()) {			
			maxCutoffDate = rs.getDate(1);
		}
		
		
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return maxCutoffDate;
	}
	
	
	
	/**
	 * Returns a PackingNote carrying its ID, note number, delivery date, origin and status code,
	 * with related objects created from bare IDs whose other fields are not filled here.
	 */
	public PackingNote getMinimalInfo(long noteNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		
		
		try {
			con = Transaction.getConnection();
			
			
			String sqlStatement = "select	PN.PACKINGNOTE_ID,\n" + 
					"				PN.DELIVERYDATE,\n" + 
					"				PN.PROCESSBUSINESSUNIT_ID,\n" + 
					"				PN.INVOICEBUSINESSUNIT_ID,\n" + 
					"				PN.ORIGIN,\n" + 
					"				DP.DISTRIBUTIONPOINT_ID,\n" + 
					"				D.DEPARTMENT_ID,\n" + 
					"				D.CUSTOMER_ID,\n" + 
					"				(select S.CODE from STATUS S where S.STATUS_ID = PN.STATUS_ID)\n" + 
					"from PACKINGNOTE PN\n" + 
					"	join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + 
					"	join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + 
					"where PN.NOTENUMBER = ?\n";
		
			
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setLong(idx, noteNumber);
			
			rs = stmt.executeQuery();
			
			
			if(rs.next()) {
				// idx is reset because it was used for the single bind parameter; columns are then
				// read in select order.
				idx = 1;
				
				packingNote = new PackingNote(rs.getLong(idx++));
				packingNote.setNoteNumber(noteNumber);
				packingNote.setDeliveryDate(rs.getDate(idx++));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
				packingNote.setOrigin(rs.getInt(idx++));
				
				// The chain of distribution point, department and customer mirrors the two joins,
				// and each nested object is set before the next getter reaches it.
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
				
				packingNote.setStatus(new Status());
				// The status code comes from a scalar subquery, so it is null rather than
				// excluding the note when no STATUS row matches.
				packingNote.getStatus().setCode(rs.getString(idx));
				
				
			}
			
			return packingNote;
			
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return null;
	}
	
	/**
	 * Looked up on each call; getPackingNote takes its language from this session.
	 */
	private Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}
	
}
