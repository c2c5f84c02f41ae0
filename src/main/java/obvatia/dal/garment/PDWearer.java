package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Gender;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDGender;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer>
{
	private PDCustomer pdCustomer;
	private PDWearerEmployment pdWearerEmployment;
	private PDFlag pdFlag;
	private PDUniqueItemLink pdUniqueItemLink;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDWearerInventory pdWearerInventory;
	private PDTaxGroup pdTaxGroup;
	private PDSizeDefinition pdSizeDefinition;
	private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;
	private PDGender pdGender;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public PDWearer()
	{
		// The placeholder count must equal the 31 listed columns in this order.
		CREATE = "insert into WEARER\n" 
				+ "  (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, SEARCHNAME,\n"
				+ "   EMBLEMNAME, CUSTOMEREMPLOYEENUMBER, SEX, DUMMYFORPOOL, DATEACTIVE,\n" 
				+ "   DATEINACTIVE, REMARK, FLAG_ID, FLAGSTARTDATE, SYSTEMUSER_ID,\n"
				+ "   TIMESTAMP, FIRSTNAME, GARMENTSBUDGETCHANGEDATE, WEBWEARER, EMAILADDRESS,\n" 
				+ "   PASSWORD, CONVERTEDPASSWORD, LANGUAGE_ID, EMAILSTATUS, EMBLEMNAMEOPTION,\n"
				+ "   EMBLEMNAMELINE2, INSTALLDATE, CREATIONDATE, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, \n" 
				+ "\t\tEXTERNALTIMESTAMP)\n" 
				+ "values ("
				+ getParams(31)
				+ ")";

		// WEARER_ID is bound last, after the 30 set values.
		STORE = "update WEARER\n" 
				+ "   set CUSTOMER_ID              = ?, WEARERNUMBER             = ?, FULLNAME                 = ?, SEARCHNAME               = ?,\n"
				+ "       EMBLEMNAME               = ?, CUSTOMEREMPLOYEENUMBER   = ?, SEX                      = ?, DUMMYFORPOOL             = ?,\n"
				+ "       DATEACTIVE               = ?, DATEINACTIVE             = ?, REMARK                   = ?, FLAG_ID                  = ?,\n"
				+ "       FLAGSTARTDATE            = ?, SYSTEMUSER_ID            = ?, TIMESTAMP                = ?, FIRSTNAME                = ?,\n"
				+ "       GARMENTSBUDGETCHANGEDATE = ?, WEBWEARER                = ?, EMAILADDRESS             = ?, PASSWORD                 = ?,\n"
				+ "       CONVERTEDPASSWORD        = ?, LANGUAGE_ID              = ?, EMAILSTATUS              = ?, EMBLEMNAMEOPTION         = ?,\n"
				+ "       EMBLEMNAMELINE2          = ?, INSTALLDATE              = ?, CREATIONDATE             = ?, CREATIONSYSTEMUSER_ID\t\t= ?,\n"
				+ "       CREATIONTIMESTAMP\t\t\t\t= ?, EXTERNALTIMESTAMP \t\t\t\t= ?\n"
				+ " where WEARER_ID = ?\n";

		// LOAD uses an inner join on GENDER, so a wearer whose SEX has no matching code is not
		// found here, unlike the left join in getCollection.
		LOAD = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,\n"
				+ "\t       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, \n" 
				+ getCFsDescriptionSubSelect( "G.GENDER_ID", "GENDER" ) + ","
				+ "\t       W.DUMMYFORPOOL, W.DATEACTIVE, W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE,\n"
				+ "\t \t     W.SYSTEMUSER_ID, W.TIMESTAMP, W.FIRSTNAME, W.WEBWEARER, W.EMAILADDRESS,\n"
				+ "\t       W.PASSWORD, W.CONVERTEDPASSWORD, W.LANGUAGE_ID, W.EMAILSTATUS, W.EMBLEMNAMEOPTION,\n"
				+ "\t\t\t   W.EMBLEMNAMELINE2, W.INSTALLDATE, W.CREATIONDATE, W.CREATIONSYSTEMUSER_ID, W.CREATIONTIMESTAMP,\n"
				+ "\t       W.EXTERNALTIMESTAMP\n" + "\t  from WEARER W, GENDER G\n"
				+ "\t where W.WEARER_ID = ?\n" + "\t   and W.SEX = G.CODE";

		REMOVE = "delete from WEARER where WEARER_ID = ?";
	}

	@Override
	public List<Wearer> getCollection( SelectionCriteria sc ) throws ServerArchipelException
	{
		return getCollection( sc, true );
	}
	
	public List<Wearer> getCollection( SelectionCriteria sc, boolean bGetAdditionalInfo ) throws ServerArchipelException
	{		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Wearer> al = null;
		try
		{
			String sqlStatement = "";
			sqlStatement += "\t\tselect W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,\n";
			sqlStatement += "         W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, W.DUMMYFORPOOL,\n";
			sqlStatement += "         W.DATEACTIVE, W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE,\n";
			sqlStatement += "         W.SYSTEMUSER_ID, W.TIMESTAMP, W.GARMENTSBUDGETCHANGEDATE, W.EMBLEMNAMEOPTION, W.EMBLEMNAMELINE2,\n";
			sqlStatement += "         W.CREATIONSYSTEMUSER_ID, W.CREATIONTIMESTAMP, W.EXTERNALTIMESTAMP\n";
			sqlStatement += "    from WEARER W\n";
			sqlStatement += "    left join GENDER G\n";
			sqlStatement += "      on W.SEX = G.CODE\n";
			String sqlwhereAdditional = null;
			
			// The "hasGarmentDispencer" condition is not a WEARER column, so it becomes an EXISTS
			// subquery and is removed from sc before getSQLWhere runs; this mutates the caller's
			// criteria, so a reused sc loses the condition.
			if(sc != null && sc.getConditionForField("hasGarmentDispencer") != null)
			{
				sqlwhereAdditional = "exists (select * from  weareremployment we where we.wearer_id = w.wearer_id and we.garmentdispenser_id is not null) ";
				//remove condition because it's not a field 
				sc.removeCondition(sc.getConditionForField("hasGarmentDispencer"));
			}
			
			String sqlWhere = getSQLWhere( sc );
			
			if ( sqlWhere != null )
			{
				// The select text ends in a newline, so the clauses can be appended directly; the
				// extra condition is joined with "and" only when a where clause already exists.
				sqlStatement = sqlStatement.concat( " WHERE " + sqlWhere);
				if(sqlwhereAdditional != null)
					sqlStatement = sqlStatement + " and " + sqlwhereAdditional;
			}
			else if(sqlwhereAdditional != null)
				sqlStatement = sqlStatement + " where " + sqlwhereAdditional;
									
			stmt = con.prepareStatement( sqlStatement );
			
			// Variables are bound only when getSQLWhere produced a clause; the EXISTS subquery has
			// no placeholders, so it needs no binding.
			if ( sqlWhere != null ) { doBindVariables( stmt, sc ); }
			
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint used as the starting capacity; the list still
			// grows as rows are added.
			al = new ArrayList<Wearer>( rs.getFetchSize() );
			while ( rs.next() )
			{
				// Columns are read strictly by position, so this sequence must match the select
				// list above; adding or reordering a column means changing both together.
				int index = 1;
				long id = rs.getLong( index++ );
				Wearer wearer = new Wearer( id );
				wearer.setCustomer( new Customer( rs.getLong( index++ ) ) );
				wearer.setWearerNumber( rs.getLong( index++ ) );
				wearer.setFullName( rs.getString( index++ ) );
				wearer.setSearchName( rs.getString( index++ ) );
				wearer.setEmblemName( rs.getString( index++ ) );
				wearer.setCustomerEmployeeNumber( rs.getString( index++ ) );
				// gender
				wearer.setGender( new Gender( rs.getLong( index++ ) ) );
				wearer.getGender().setCode( rs.getString( index++ ) );
				// end gender
				wearer.setDummyForPool( "Y".equals( rs.getString( index++ ) ) );
				wearer.setDateActive( rs.getDate( index++ ) );
				wearer.setDateInactive( rs.getDate( index++ ) );
				wearer.setRemark( rs.getString( index++ ) );

				// getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing flag as
				// null instead of a Flag with ID 0.
				long flagID = rs.getLong( index++ );
				if ( rs.wasNull() )
				{
					wearer.setFlag( null );
				}
				else
				{
					wearer.setFlag( new Flag( flagID ) );
				}

				Date date = rs.getDate( index++ );
				if ( rs.wasNull() )
				{
					wearer.setFlagStartDate( null );
				}
				else
				{
					wearer.setFlagStartDate( date );
				}

				wearer.setSystemUserID( rs.getLong( index++ ) );
				wearer.setTimestamp( rs.getTimestamp( index++ ) );
				wearer.setGarmentsBudgetChangeDate( rs.getDate( index++ ) );
				wearer.setEmblemNameOption( rs.getInt( index++ ) );
				wearer.setEmblemNameLine2( rs.getString( index++ ) );
				wearer.setCreationSystemUserID( rs.getLong( index++ ) );
				wearer.setCreationTimestamp( rs.getTimestamp( index++ ) );
				wearer.setExternalTimestamp( rs.getTimestamp( index++ ) );

				// The additional info costs extra loads for each row (customer plus employments);
				// callers that only need the wearer columns pass false.
				if(bGetAdditionalInfo)
				{
					genericLoadInfo( wearer.getCustomer() );
					wearer.setWearerEmployments( genericLoadAll( wearer.getID(), WearerEmployment.class ) );
				}
	
				al.add( wearer );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		return al;
	}
	
}
