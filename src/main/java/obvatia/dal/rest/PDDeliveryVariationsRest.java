/*
 * Finds the ID of an open delivery variation that matches a DeliveryVariations object field by
 * field, with origin fixed to 6, not yet processed, and not tied to a web order line, packing note
 * or cause note.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariationsRest implements IPersistenceDelegateBasic
{
	/**
	 * Returns the first matching ID, or -1 when nothing matches or when the exception handler
	 * returns after a failure. Distribution point, product, size definition, finishing method and
	 * reason code are dereferenced without checks, so a null one throws into the catch block.
	 */
	public long getDeliveryVariationID(DeliveryVariations dv) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement = """
				select DV.DELIVERYVARIATIONS_ID
				  from DELIVERYVARIATIONS DV
				 where DV.WEBORDERLINE_ID is null
				   and DV.PACKINGNOTE_ID is null
				   and DV.CAUSENOTE_ID is null
				   and DV.ORIGIN = %d
				   and DV.PROCESSED = 'N'
				   and DV.DISTRIBUTIONPOINT_ID = ?
				   and DV.PRODUCT_ID = ?
				   and DV.SIZEDEFINITION_ID = ?
				   and DV.FINISHINGMETHOD_ID = ?
				   and DV.DELIVERYDATE = ?
				   and DV.UPDATERENTQTY = ?
				   and DV.REASONCODE_ID = ?
				""".formatted(6);
			
			// Each optional field adds either an equality with a placeholder or an IS NULL test,
			// so a null value matches only rows where that column is null. A reference of only
			// spaces counts as empty: "  " yields REFERENCE is null and no bind.
			sqlStatement += (dv.getReference()!=null && !"".equals(dv.getReference().trim())) ? " and DV.REFERENCE = ? " : " and DV.REFERENCE is null ";
			sqlStatement += (dv.getAdjustmentReason()!=null) ? " and DV.ADJUSTMENTREASON_ID = ? " : " and DV.ADJUSTMENTREASON_ID is null ";
			sqlStatement += (dv.getProcessingBusinessUnit()==null) ? " and DV.PROCESSBUSINESSUNIT_ID is null " : " and DV.PROCESSBUSINESSUNIT_ID = ? ";
			sqlStatement += (dv.getInternalBusinessUnit()==null) ? " and  DV.INTERNALPROCESSINGBU_ID is null" : " and DV.INTERNALPROCESSINGBU_ID = ? ";
			
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, dv.getDistributionPoint().getID()); 
			stmt.setLong(index++, dv.getProduct().getID());
			stmt.setLong(index++, dv.getSizeDefinition().getID());
			stmt.setLong(index++, dv.getFinishingMethod().getID());
			stmt.setDate(index++, dv.getDeliveryDate());
			stmt.setString(index++, dv.isUpdateRentQty() ? "Y" : "N");
			stmt.setLong(index++, dv.getReasonCode().getID());
			// These binds must use the same tests, in the same order, as the clauses appended
			// above, or the placeholders shift. The reference is tested trimmed but bound as
			// given.
			if(dv.getReference()!=null && !"".equals(dv.getReference().trim()))
				stmt.setString(index++, dv.getReference());
			
			if(dv.getAdjustmentReason()!=null)
				stmt.setLong(index++, dv.getAdjustmentReason().getID());
			
			if(dv.getProcessingBusinessUnit()!=null)
				stmt.setLong(index++, dv.getProcessingBusinessUnit().getID());
			
			if(dv.getInternalBusinessUnit()!=null)
				stmt.setLong(index++, dv.getInternalBusinessUnit().getID());
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) return -1l;
			else return rs.getLong(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			return -1l;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}	
	}
}
