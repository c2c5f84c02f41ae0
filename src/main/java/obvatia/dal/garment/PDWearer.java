/*
 * Reads and writes WEARER rows and answers many wearer queries over the employment, inventory,
 * customer, invoice and scan tables. The constructor sets the CREATE, STORE, LOAD and REMOVE
 * templates. create and store both run through createOrStore, which binds values in the template
 * column order, and loadInfo reads LOAD's columns back by position. The actionsBefore/After hooks
 * book garment budget transactions and cascade employments through pdWearerEmployment, and also
 * handle unique item flags, the MUA wearer profile and flex fields. Most methods take their
 * connection from Transaction.getConnection(), close only their own statements and result sets,
 * never the connection, and pass failures to ExceptionHandlerServer.
 */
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
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerFunction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Locale;
import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.InvTransXML;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.util.ABSResourceBundle;
import java.io.IOException;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCripto;
import obvatia.util.ABSMobileUtils;
import obvatia.dto.mua.request.UpdateWearerProfileRequestDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import java.util.Collections;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.mua.request.RepairScanRequestDTO;
import java.time.LocalDateTime;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.util.ABSCollectionsUtils;

/**
 * Spring manages this class as a repository bean. None of the delegate fields below is assigned
 * anywhere in this class, so each must hold an instance before a method that dereferences it runs.
 * Otherwise that call fails with a NullPointerException.
 */
@Repository
public class PDWearer extends PersistenceDelegate<Wearer>
{
	/**
	 * getCollectionForWEB replaces each newly built wearer's customer with getCustomerMinimalInfo.
	 * loadDetails loads web details through it. The RA export fetches one minimal customer each
	 * time the customer id changes between wearers.
	 */
	private PDCustomer pdCustomer;
	/**
	 * Used for budget reads and transactions, the main customer delivery point lookup, dispenser
	 * transactions and the LCT employment updates. Both after-hooks call setWearer on it before
	 * storing employments, so it carries the current wearer from that call to genericStoreAll.
	 */
	private PDWearerEmployment pdWearerEmployment;
	/**
	 * Fills flag details for flagged employments in the web list, and resolves the automatic flag
	 * used when unique item flags are attached after a store.
	 */
	private PDFlag pdFlag;
	/**
	 * Only updateDeleteWearerAndInventoriesLCTTransaction uses it, to update the links and obtain
	 * the inventory ids touched by an LCT transaction.
	 */
	private PDUniqueItemLink pdUniqueItemLink;
	/**
	 * Creates or updates unique item flags for a wearer and the marked employments in
	 * actionsAfterStorePO.
	 */
	private PDUniqueItemFlag pdUniqueItemFlag;
	/**
	 * Supplies the modification list attached to each inventory in the RA export, one call per
	 * kept inventory row.
	 */
	private PDWearerInventory pdWearerInventory;
	/**
	 * Answers whether state tax is suppressed for a product's tax group. The RA export queries it
	 * per inventory when the customer has both a country and a state.
	 */
	private PDTaxGroup pdTaxGroup;
	/**
	 * Provides the size star id bound into the budget protection and loss charge parts of the RA
	 * query.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Loads and stores the dialog flex fields of a wearer under the key "Wearer".
	 */
	private PDDialogFlexFieldHelper<Wearer> dialogFlexFieldPDHelper;
	/**
	 * Loads gender details for loadDetails.
	 */
	private PDGender pdGender;
	/**
	 * Answers module checks and reads the BUDGETPROTECTIONGLPPERC integer setting. The module
	 * helpers below query it anew on every call instead of caching the answer.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Sets the SQL templates whose parameter and column order createOrStore and loadInfo depend
	 * on. Changing a column list here means changing the matching binding or reading sequence
	 * there.
	 */
	public PDWearer()
	{
		// Lists 31 columns in the order createOrStore binds them on create, starting with the new
		// WEARER_ID. getParams(31) must yield the same number of placeholders.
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

		// Uses the same column order as CREATE without the id, which moves to the where clause.
		// createOrStore therefore binds 30 values and then the id as parameter 31.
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

		// The gender description subselect sits before the where clause, so its placeholder is
		// parameter 1 and WEARER_ID is parameter 2, which is how loadInfo binds them. Because of
		// the inner join on W.SEX = G.CODE, a wearer whose sex code has no GENDER row is not
		// found, and loadInfo then raises its no-row exception.
		LOAD = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,\n"
				+ "\t       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, \n" 
				+ getCFsDescriptionSubSelect( "G.GENDER_ID", "GENDER" ) + ","
				+ "\t       W.DUMMYFORPOOL, W.DATEACTIVE, W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE,\n"
				+ "\t \t     W.SYSTEMUSER_ID, W.TIMESTAMP, W.FIRSTNAME, W.WEBWEARER, W.EMAILADDRESS,\n"
				+ "\t       W.PASSWORD, W.CONVERTEDPASSWORD, W.LANGUAGE_ID, W.EMAILSTATUS, W.EMBLEMNAMEOPTION,\n"
				+ "\t\t\t   W.EMBLEMNAMELINE2, W.INSTALLDATE, W.CREATIONDATE, W.CREATIONSYSTEMUSER_ID, W.CREATIONTIMESTAMP,\n"
				+ "\t       W.EXTERNALTIMESTAMP, W.GARMENTSBUDGETCHANGEDATE\n" + "\t  from WEARER W, GENDER G\n"
				+ "\t where W.WEARER_ID = ?\n" + "\t   and W.SEX = G.CODE";

		// Deletes only the WEARER row with the given id. This statement removes no employment,
		// inventory, profile or flex field rows.
		REMOVE = "delete from WEARER where WEARER_ID = ?";
	}

	/**
	 * The default collection also loads each wearer's customer and employments. getInfoCollection
	 * skips that.
	 */
	@Override
	public List<Wearer> getCollection( SelectionCriteria sc ) throws ServerArchipelException
	{
		return getCollection( sc, true );
	}
	
	/**
	 * Builds a fixed select over WEARER, appends the caller's criteria and an optional dispenser
	 * condition, and maps each row to a Wearer whose customer, gender and flag hold ids only. With
	 * bGetAdditionalInfo, each row costs two extra lookups, one for the customer and one for its
	 * employments. The number of database round trips therefore grows with the size of the result.
	 */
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
			// This is a left join, unlike LOAD, so wearers whose SEX has no GENDER row are still
			// returned. Their gender gets id 0 and a null code.
			sqlStatement += "    left join GENDER G\n";
			sqlStatement += "      on W.SEX = G.CODE\n";
			String sqlwhereAdditional = null;
			
			// hasGarmentDispencer is a pseudo field. Only its presence is checked and its value is
			// never read. It becomes an exists test for an employment with a non-null dispenser.
			// The condition is removed from the caller's own criteria object, so the caller sees
			// sc changed after the call.
			if(sc != null && sc.getConditionForField("hasGarmentDispencer") != null)
			{
				sqlwhereAdditional = "exists (select * from  weareremployment we where we.wearer_id = w.wearer_id and we.garmentdispenser_id is not null) ";
				//remove condition because it's not a field 
				sc.removeCondition(sc.getConditionForField("hasGarmentDispencer"));
			}
			
			// getSQLWhere works on the criteria without the pseudo field. A null result means no
			// real conditions remain.
			String sqlWhere = getSQLWhere( sc );
			
			// Example: with only hasGarmentDispencer set, sqlWhere is null and the statement ends
			// in ' where exists (...)'. With a name condition as well, it ends in ' WHERE
			// <conditions> and exists (...)'.
			if ( sqlWhere != null )
			{
				sqlStatement = sqlStatement.concat( " WHERE " + sqlWhere);
				if(sqlwhereAdditional != null)
					sqlStatement = sqlStatement + " and " + sqlwhereAdditional;
			}
			else if(sqlwhereAdditional != null)
				sqlStatement = sqlStatement + " where " + sqlwhereAdditional;
									
			stmt = con.prepareStatement( sqlStatement );
			
			// The exists clause has no placeholders, so parameters are bound only for the criteria
			// part.
			if ( sqlWhere != null ) { doBindVariables( stmt, sc ); }
			
			rs = stmt.executeQuery();
			// The fetch size only serves as the initial list capacity. The list grows as rows are
			// added.
			al = new ArrayList<Wearer>( rs.getFetchSize() );
			while ( rs.next() )
			{
				// Columns are read strictly by position, so this sequence must follow the select
				// list above column for column.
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

				// getLong returns 0 for NULL. wasNull keeps a missing flag null instead of
				// producing a Flag with id 0.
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

				// The select has no FIRSTNAME, WEBWEARER, EMAILADDRESS, password, language, email
				// status, install date or creation date columns. Those properties keep their
				// defaults on wearers returned here.
				wearer.setSystemUserID( rs.getLong( index++ ) );
				wearer.setTimestamp( rs.getTimestamp( index++ ) );
				wearer.setGarmentsBudgetChangeDate( rs.getDate( index++ ) );
				wearer.setEmblemNameOption( rs.getInt( index++ ) );
				wearer.setEmblemNameLine2( rs.getString( index++ ) );
				wearer.setCreationSystemUserID( rs.getLong( index++ ) );
				wearer.setCreationTimestamp( rs.getTimestamp( index++ ) );
				wearer.setExternalTimestamp( rs.getTimestamp( index++ ) );

				// Loads the full customer and every employment of this wearer, one call each per
				// row.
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
			// Any failure, including one from the extra loads, goes to the server exception
			// handler. If the handler returns, the method returns the wearers collected so far, or
			// null when the failure came before the list existed.
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		return al;
	}

    /**
     * Lists wearer employments visible to a web user, one list element per employment. All
     * employments of one wearer share one Wearer object. The SQL is assembled in this order: fixed
     * select, department access clause, optional customer restriction, id filters, status
     * conditions, remaining criteria. Parameters are bound afterwards in exactly that textual
     * order. Per row it can also trigger lookups for customer info, budget, flag details, delivery
     * point and main customer delivery point.
     */
    public List<WearerEmployment> getCollectionForWEB(boolean allCustomers, long webUserID, SelectionCriteria sc, List<Object> filters, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException
    {
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WearerEmployment> al = null;

        try
        {
            // Reads the module check once for the whole result, not per row.
            boolean isModuleWearerGarmentBudget = isModuleWearerGarmentBudget();

            // Besides the joined tables, the select list holds a gender description subselect and
            // a flag description subselect. It also has two scalar subselects for the external
            // locker's bank and locker, and two counts: the employment's unique non-pool items and
            // its non-unique items. The inner joins with DISTRIBUTIONPOINT, DEPARTMENT,
            // DELIVERYPOINT, COSTCENTER and GENDER drop employments lacking any of those rows.
            String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, " +
                "       W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME," +
                "W.FIRSTNAME," +
                "       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, " +
                getCFsDescriptionSubSelectForWeb("G.GENDER_ID",
                    "GENDER") +
                "" +
                ", " +
                "       W.DUMMYFORPOOL, W.DATEACTIVE, W.DATEINACTIVE, W.garmentsbudgetchangedate, w.customer_id, " +
                "       WEMP.DISTRIBUTIONPOINT_ID, W.FLAG_ID, W.FLAGSTARTDATE, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, " +
                "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, " +
                "       WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, " +
                "       WEMP.LOCKER_ID, L.BANK, L.LOCKER, WEMP.EXTERNALLOCKER_ID, " +
                "       (select ll.bank from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID)," +
                "\n       (select ll.locker from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID)," +
                "       WEMP.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID, " +
                "       DIP.COSTCENTER_ID , CC.CODE, CC.DESCRIPTION ," +
                "       GD.GARMENTDISPENSER_ID, GD.CODE, GD.DESCRIPTION," +
                "F.CODE, " + getCFsDescriptionSubSelectForWeb("WEMP.FLAG_ID",
                    "FLAG") + "" +
                ", " +
                "       WEMP.dispensecredit,WEMP.cardnumber, w.remark " +
                "      , (SELECT count(1) FROM uniqueitemnonpool uin \n" + 
                "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" + 
                "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" + 
                "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" + 
                "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n " +
                "from WEAREREMPLOYMENT WEMP " +
                "       LEFT OUTER JOIN WEARERFUNCTION WF ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
                "       LEFT OUTER JOIN LOCKER L ON WEMP.LOCKER_ID = L.LOCKER_ID " +
                "       LEFT OUTER JOIN GARMENTDISPENSER GD ON WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID " +
                "       LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID, " +
                " WEARER W,  " +
                " DISTRIBUTIONPOINT DIP,  " +
                " DEPARTMENT DEP, DELIVERYPOINT DP,  " +
                " COSTCENTER CC, GENDER G " +
                " where WEMP.WEARER_ID = W.WEARER_ID " +
                "		and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                "		and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "     and DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID " +
                "		and CC.COSTCENTER_ID = DIP.COSTCENTER_ID \n" +
                "		and W.SEX = G.CODE \n";
            // Access rule: when the web user has no department rows for the wearer's customer,
            // every department of that customer is visible; otherwise only the departments listed
            // for that user and customer are. Example: a user with rows for departments 10 and 11
            // of one customer sees only employments in those two departments there. The same user
            // sees all departments of a second customer that has no department rows.
            sqlStatement += " AND (\n" +
                "       NOT EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                "                   WHERE WCUST.WEBUSER_ID = ? \n" +
                "                         AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID \n" +
                "                         AND WCUST.CUSTOMER_ID = W.CUSTOMER_ID) \n" +
                "       OR \n" +
                "       EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                "               WHERE WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                "                     AND WCUST.WEBUSER_ID = ? \n" +
                "                     AND WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
                "                     AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) \n" +
                "    ) \n";

            // With allCustomers, wearers are also restricted to the customers linked to the web
            // user. Without it, this method adds no customer restriction and the criteria decide.
            if (allCustomers)
                sqlStatement += " AND W.CUSTOMER_ID IN (SELECT WCUST.Customer_Id FROM WEBUSERCUSTOMER WCUST WHERE WCUST.WEBUSER_ID = ?) \n";

            String sqlFilters = null;
            List<Long> filterIds = null;
            int filterIdRepeats = 0;
            // filters must hold exactly two elements, an Integer type and a comma-separated id
            // string; any other size leaves the query unfiltered. Types: 1 wearer function, 2 cost
            // center, 3 department, 4 delivery point, 5 gender. filterIdRepeats counts the IN
            // lists that use the ids, since each list needs its own copy of the values. An unknown
            // type leaves sqlFilters empty and filterIdRepeats 0, so the parsed ids are never
            // bound.
            if (filters != null && filters.size() == 2)
            {
                int type = ((Integer) filters.get(0)).intValue();
                String idLIst = (String) filters.get(1);
                // A non-numeric id makes Long.valueOf throw NumberFormatException, which ends the
                // method through the outer catch.
                filterIds = parseIdList(idLIst);
                String inList = placeholders(filterIds.size());
                sqlFilters = "";
                if (type == 1)
                {
                    sqlFilters += " and wf.wearerfunction_id in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 2)
                {
                    sqlFilters += " and CC.COSTCENTER_ID in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 3)
                {
                    sqlFilters += " and DEP.DEPARTMENT_ID in ( " + inList + ") ";
                    filterIdRepeats = 1;
                }
                else if (type == 4)
                {
                    // A delivery point may sit on the employment, on its locker or on its
                    // dispenser, so the same ids are tested against all three columns. Example:
                    // ids '7,9' produce three lists '?,?', and the values are bound as
                    // 7,9,7,9,7,9.
                    sqlFilters += " and ( WEMP.DELIVERYPOINT_ID in ( " + inList + ") or \n" +
                        "       L.DELIVERYPOINT_ID in (" + inList +
                        ") or \n" +
                        "       GD.DELIVERYPOINT_ID in (" + inList +
                        ") )";
                    filterIdRepeats = 3;
                }
                else if (type == 5)
                {
                    // Gender filter ids are translated to gender codes, because WEARER stores the
                    // code in SEX rather than the GENDER_ID.
                    sqlFilters += "and W.SEX in\n" +
                        "       (select GEN.CODE from GENDER GEN where GEN.GENDER_ID in (" +
                        inList + "))";
                    filterIdRepeats = 1;
                }
            }

            String extraWhereConditions = null;
            boolean inactiveOnly = false;
            boolean activeOnly = false;
            // wearerInactive=Y keeps wearers not yet active today, or whose inactive date has been
            // reached. A wearer whose DATEINACTIVE is today counts as inactive. Any other value
            // adds nothing. The condition is removed either way, so getSQLWhere never sees this
            // pseudo field.
            if (sc != null && sc.getConditionForField("wearerInactive") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInactive");

                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    extraWhereConditions += " AND ( W.DATEACTIVE > ? OR ? >= W.DATEINACTIVE) ";
                    inactiveOnly = true;
                }
                if (co != null)
                    sc.removeCondition(co);
            }
            // wearerActive=Y keeps wearers with DATEACTIVE <= today < DATEINACTIVE, the exact
            // complement of the inactive test above. When both pseudo fields are Y, both
            // conditions are ANDed and no row can satisfy them.
            if (sc != null && sc.getConditionForField("wearerActive") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerActive");
                sc.removeCondition(co);
                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    extraWhereConditions += " AND ( W.DATEACTIVE <= ? AND ? < W.DATEINACTIVE) ";
                    activeOnly = true;
                }
                if (co != null)
                    sc.removeCondition(co);
            }
            // isWearerWithOSWorkorder=Y keeps employments with at least one work order whose WO
            // status code is neither '40' nor '30'. The clause has no placeholders, so it adds
            // nothing to the binding below.
            if (sc != null && sc.getConditionForField("isWearerWithOSWorkorder") != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("isWearerWithOSWorkorder");
                sc.removeCondition(co);
                if (co != null && "Y".equals(co.getValue()))
                {
                    if (extraWhereConditions == null)
                        extraWhereConditions = "";
                    extraWhereConditions += " and exists ( select 1 " +
                        "              from workorder wo , status s " +
                        "              where wo.weareremployment_link_id =  WEMP.WEAREREMPLOYMENT_ID and " +
                        "                    s.status_id = wo.status_id and " +
                        "                    s.statustype = 'WO' AND " +
                        "                    s.CODE != '40' AND " +
                        "                    s.CODE != '30' )";
                }
            }


            // Filters are appended before the date conditions, and those before the criteria. The
            // set calls below follow the same order, so reordering these appends means reordering
            // the bindings too.
            if (sqlFilters != null)
                sqlStatement = sqlStatement.concat(sqlFilters);

            if (extraWhereConditions != null)
                sqlStatement = sqlStatement.concat(extraWhereConditions);

            // Built after the pseudo fields were removed, so it holds only conditions on real
            // columns. Its values are bound last, numbered on from start.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int start = 1;

            // The gender and flag description subselects hold the first placeholders in the text,
            // two each. Each is bound as user language, then plant language.
            stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserLanguageID());
            stmt.setLong(start++, webLanguagesDTO.getWebUserPlantLanguageID());
            // The two department access subqueries each take the web user id. The optional third
            // binding serves the allCustomers restriction.
            stmt.setLong(start++, webUserID);
            stmt.setLong(start++, webUserID);
            if (allCustomers)
                stmt.setLong(start++, webUserID);

            // Each IN list receives the full id list once, filterIdRepeats times in a row.
            if (filterIds != null)
            {
                for (int r = 0; r < filterIdRepeats; r++)
                {
                    for (Long fid : filterIds)
                        stmt.setLong(start++, fid.longValue());
                }
            }

            // One today value serves every date comparison, so the active and inactive tests use
            // the same instant.
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            if (inactiveOnly)
            {
                stmt.setDate(start++, today);
                stmt.setDate(start++, today);
            }
            if (activeOnly)
            {
                stmt.setDate(start++, today);
                stmt.setDate(start++, today);
            }

            // doBindVariables continues numbering at start, after all hand-bound parameters.
            if (sqlWhere != null)
                doBindVariables(start, stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList<WearerEmployment>();
            while (rs.next())
            {
                int idx = 1;

                WearerEmployment wemp = new WearerEmployment(rs.getLong(idx++));

                wemp.setSequenceNumber(rs.getShort(idx++));

                long idWearer = rs.getLong(idx++);
                Wearer wearer = null;
                // get the same wearer with dif.wearerEmployment
                Iterator it = al.iterator();
                // Searches the employments collected so far for an earlier row of the same wearer,
                // so all of its employments end up sharing one Wearer object. The scan is linear
                // per row, which makes the loop quadratic in the number of employments. It works
                // whatever the row order.
                while (it.hasNext() && wearer == null)
                {
                    WearerEmployment wemp1 = (WearerEmployment) it.next();
                    if (wemp1.getWearer().getID() == idWearer)
                        wearer = wemp1.getWearer();
                }

                // first time; build the wearer
                if (wearer == null)
                {
                    // First row of this wearer: reads the 14 wearer columns, from WEARERNUMBER to
                    // the customer id, and starts an empty employment list. A wearer seen before
                    // skips exactly these 14 columns instead, so idx reaches the distribution
                    // point column either way.
                    wearer = new Wearer(idWearer);
                    wearer.setWearerEmployments(new ArrayList<WearerEmployment>());
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setSearchName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));

                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                    wearer.setGender(new Gender(rs.getLong(idx++)));
                    wearer.getGender().setCode(rs.getString(idx++));

                    wearer.getGender().setDescription(rs.getString(idx++));

                    wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
                    wearer.setDateActive(rs.getDate(idx++));
                    wearer.setDateInactive(rs.getDate(idx++));
                    wearer.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                    wearer.setCustomer(new Customer(rs.getLong(idx++)));
                    // Replaces the bare customer with getCustomerMinimalInfo, one lookup per
                    // distinct wearer. The budget and sort customer checks below read this object.
                    wearer.setCustomer(pdCustomer.getCustomerMinimalInfo(wearer.getCustomer().getID()));

                }
                else
                    idx += 14;

                // BUDGET
                if (isModuleWearerGarmentBudget && wearer.getCustomer() != null &&
                    wearer.getCustomer().isWearerGarmentsBudget())
                {
                    // Loads budget figures per employment with an extra query, only when the
                    // module is on and the wearer's customer uses wearer garment budgets. A null
                    // result leaves the budget fields unset.
                    WearerEmployment we = pdWearerEmployment.loadWEBudgetInfo(wemp.getID());
                    if (we != null)
                    {
                        wemp.setActualBudget(we.getActualBudget());
                        wemp.setReservedBudget(we.getReservedBudget());
                        wemp.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
                        wemp.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
                    }

                }

                // Links the employment to the shared wearer and appends it to that wearer's list,
                // which grows as later rows of the same wearer arrive.
                wemp.setWearer(wearer);
                wearer.getWearerEmployments().add(wemp);

                wemp.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));

                // A flagged employment gets its flag details through pdFlag, one call per flagged
                // row. An unflagged one keeps a null flag, and that decides below whether the flag
                // code columns are read or skipped.
                long idFlag = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    Flag flag = new Flag(idFlag);
                    wemp.setFlag(flag);
                    pdFlag.loadInfo(flag);
                }

                Date date = rs.getDate(idx++);
                if (rs.wasNull())
                {
                    wemp.setFlagStartDate(null);
                }
                else
                {
                    wemp.setFlagStartDate(date);
                }

                wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

                wemp.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
                wemp.getWearerFunction().setCode(rs.getString(idx++));
                wemp.getWearerFunction().setDescription(rs.getString(idx++));

                // Bank and locker are read only when a locker is present; otherwise idx skips both
                // columns so later reads stay aligned. The same read-or-skip pattern repeats for
                // the external locker, cost center, dispenser and flag columns.
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    wemp.setLocker((new Locker(id)));
                    wemp.getLocker().setBank(rs.getString(idx++));
                    wemp.getLocker().setLocker(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    wemp.setExternalLocker((new Locker(id)));
                    wemp.getExternalLocker().setBank(rs.getString(idx++));
                    wemp.getExternalLocker().setLocker(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }

                // Precedence is the employment's own delivery point, then the locker's, then the
                // dispenser's, and all three columns are consumed in every case. Example:
                // employment NULL and locker 15 gives 15 and skips the dispenser column.
                // Employment 12 gives 12 and skips the other two. When all three are NULL, getLong
                // yields 0 and the employment gets DeliveryPoint(0).
                long delPointID = rs.getLong(idx++);
                if (rs.wasNull())
                {
                    delPointID = rs.getLong(idx++);
                    if (rs.wasNull())
                    {
                        delPointID = rs.getLong(idx++);
                    }
                    else
                        idx++;
                }
                else
                {
                    idx++;
                    idx++;
                }
                wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
                // A failing delivery point load is logged only, so one bad delivery point does not
                // abort the whole list.
                try
                {
                    genericLoadInfo(wemp.getDeliveryPoint());
                }
                catch(Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }

                // cost center
                long ccID = rs.getLong(idx++);
                // Cost center code and description are read only when the id is present; otherwise
                // both are skipped to keep idx aligned.
                if (!rs.wasNull())
                {
                    CostCenter cc = new CostCenter(ccID);
                    cc.setCode(rs.getString(idx++));
                    cc.setDescription(rs.getString(idx++));
                    wemp.getDistributionPoint().setCostCenter(cc);
                }
                else
                {
                    idx++;
                    idx++;
                }

                long gdID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                    GarmentDispenser gd = new GarmentDispenser(gdID);
                    gd.setCode(rs.getString(idx++));
                    gd.setDescription(rs.getString(idx++));
                    wemp.setGarmentDispenser(gd);
                }
                else
                {
                    idx++;
                    idx++;
                }

                // The flag description comes from the web description subselect. It is stored
                // under the web user's language id.
                if (wemp.getFlag() != null)
                {
                    wemp.getFlag().setCode(rs.getString(idx++));

                    DescriptionObject descObj = new DescriptionObject();
                    descObj.setLanguage(new Language(webLanguagesDTO.getWebUserLanguageID()));
                    descObj.setDescription(rs.getString(idx++));
                    wemp.getFlag().addDescription(descObj);
                }
                else
                {
                    idx++;
                    idx++;
                }

                wemp.setDispenseCredit(rs.getInt(idx++));
                wemp.setCardNumber(rs.getString(idx++));
                // The remark belongs to the wearer, so each employment row of the same wearer
                // writes the same value again.
                wearer.setRemark(rs.getString(idx++));
                // The employment is marked as having items when either count is positive. A NULL
                // count reads as 0.
                long noOfUniqueItems = rs.getLong(idx++);
                if(rs.wasNull()) { noOfUniqueItems = 0; }
                long noOfNonUniqueItems = rs.getLong(idx++);
                if(rs.wasNull()) noOfNonUniqueItems = 0;
                wemp.setExistUniqueItemNonPool(noOfUniqueItems > 0  || noOfNonUniqueItems > 0 ? true : false);

                // Only customers with a sort customer trigger the main customer delivery point
                // lookup, one query per employment. A result of 0 or less stores null.
                if(wemp != null &&  wearer.getCustomer().getSortCustomer() != null)
                {
                    long mainCustDelPoint = pdWearerEmployment.getMainCustomerDeliveryPointID(wemp.getID());

                    if (mainCustDelPoint > 0){
                        wemp.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                    }
                    else
                        wemp.setMainCustDeliveryPoint(null);
                }

                al.add(wemp);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // A failure while closing also goes to the handler. If it returns, the method returns
            // the employments collected so far.
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return al;
    }

    /**
     * Same query as getCollection but without loading customers and employments, so wearers carry
     * ids and the selected columns only.
     */
    public List<Wearer> getInfoCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        return getCollection(sc, false);
    }

    /**
     * Splits on commas, trims each part and skips empty parts, so ' 3, ,12' gives [3, 12]. A
     * non-numeric part throws NumberFormatException.
     */
    private static List<Long> parseIdList(String idList)
    {
        List<Long> ids = new ArrayList<Long>();
        for (String part : idList.split(","))
        {
            String trimmed = part.trim();
            if (trimmed.length() > 0)
                ids.add(Long.valueOf(trimmed));
        }
        return ids;
    }

    /**
     * Produces count comma-separated question marks: 3 gives '?,?,?', and 0 gives an empty string.
     */
    private static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }
	
	/**
	 * Binds the session language for the gender description subselect before the wearer id,
	 * matching the placeholder order of LOAD, then fills the wearer from the single row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Wearer wearer)
			throws Exception { // NOTE: Fill in all Colunms not only non fk columns!!
		// --- set statement params ---
		int index = 1;
		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		stmt.setLong(index, wearer.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// Reading starts at column 2 because column 1 is WEARER_ID, which the wearer already
			// holds. When no row exists for the id, an SQLException with empty message and state
			// and vendor code 1403 is thrown. createOrStore raises the same exception when an
			// update touches no row.
			if (rs.next()) {
				index = 2;
				wearer.setCustomer(new Customer(rs.getLong(index++)));
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setSearchName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				wearer.setCustomerEmployeeNumber(rs.getString(index++));
				wearer.setGender(new Gender(rs.getLong(index++)));
				wearer.getGender().setCode(rs.getString(index++));
				wearer.getGender().setDescription(rs.getString(index++));
				// Also registers the loaded gender description under the session language, with
				// the marker 'U' exactly as passed to DescriptionObject.
				wearer.getGender().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), wearer.getGender().getDescription()));
				// DUMMYFORPOOL is read twice from the same column. The first read leaves index
				// unchanged and the second advances it, so the current and the prev pool flag
				// start equal.
				wearer.setDummyForPool("Y".equals(rs.getString(index)));
				wearer.setPrevDummyForPool("Y".equals(rs.getString(index++)));
				wearer.setDateActive(rs.getDate(index++));
				wearer.setDateInactive(rs.getDate(index++));
				wearer.setRemark(rs.getString(index++));

				// A NULL FLAG_ID or FLAGSTARTDATE leaves the wearer's existing flag or flag start
				// date untouched rather than clearing it.
				long flagID = rs.getLong(index++);
				if (!rs.wasNull())
					wearer.setFlag(new Flag(flagID));

				java.sql.Date date = rs.getDate(index++);
				if (!rs.wasNull())
					wearer.setFlagStartDate(date);

				wearer.setSystemUserID(rs.getLong(index++));
				wearer.setTimestamp(rs.getTimestamp(index++));
				wearer.setFirstName(rs.getString(index++));	
				wearer.setWebWearer("Y".equals(rs.getString(index++)));
				wearer.setEmailAddress(rs.getString(index++));
				wearer.setPassword(rs.getString(index++));
				wearer.setConvertedPassword(rs.getString(index++));
				wearer.setLanguageID(rs.getLong(index++));
				wearer.setEmailStatus(rs.getInt(index++));
				wearer.setEmblemNameOption(rs.getInt(index++));
				wearer.setEmblemNameLine2(rs.getString(index++));
				wearer.setInstallDate(rs.getDate(index++));
				wearer.setCreationDate(rs.getDate(index++));
				wearer.setCreationSystemUserID(rs.getLong(index++));
				wearer.setCreationTimestamp(rs.getTimestamp(index++));
				wearer.setExternalTimestamp(rs.getTimestamp(index++));
				// GARMENTSBUDGETCHANGEDATE is the last LOAD column, so index is not advanced after
				// it.
				wearer.setGarmentsBudgetChangeDate(rs.getDate(index));
		
			} else
				// row wasn't retrieved
				throw new SQLException("", "", 1403);
		} finally {
			// Only the result set is closed here. The statement was passed in and remains the
			// caller's to close.
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the customer before the employments because the employment call needs the customer's
	 * sort customer, then loads gender and flex fields. The wearer must already carry a non-null
	 * customer and gender.
	 */
	@Override
	public void loadDetails(Wearer po) throws ServerArchipelException {
		Wearer wearer = po;
		genericLoadInfo(wearer.getCustomer());
		pdCustomer.loadDetailForWeb(wearer.getCustomer());
		wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer, 
				(wearer.getCustomer().getSortCustomer() != null), 
				wearer.getCustomer()));
		pdGender.loadInfo(wearer.getGender());
		dialogFlexFieldPDHelper.loadFlexFields(wearer, "Wearer");
	}

	/**
	 * Loads the wearer row, then its customer, then its flag when set, then every employment
	 * through loadEveryting. The customer and flag calls rely on the ids that loading the row
	 * filled in.
	 */
	public void loadAllWearerInfo(Wearer po) throws ServerArchipelException {
		loadInfo(po);
		Wearer wearer = po;
		genericLoadInfo(wearer.getCustomer());
		if (wearer.getFlag() != null)
			genericLoadInfo(wearer.getFlag());
		wearer.setWearerEmployments(pdWearerEmployment.loadEveryting(wearer.getID()));
	}

	/**
	 * Books garment budget transactions for every employment, but only when the inactive date
	 * changed, the budget module is on and the customer uses wearer budgets. An inactive date
	 * other than getABSMaxDate() means leaving, booked with user id -1. Resetting it to the max
	 * date books a regular budget transaction. Example: setting DATEINACTIVE to the end of this
	 * month books one quit transaction per employment. The wearer's employment list must not be
	 * null.
	 */
	@Override
	protected void actionsBeforeStorePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = obj;
		if (wearer.isChangeDateInactive()
				&& isModuleWearerGarmentBudget()
				&& wearer.getCustomer().isWearerGarmentsBudget()) 
		{
			WearerEmployment we; 
			for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext();) {
				we = (WearerEmployment) it.next();
				if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0)
				{ // the wearer will be disabled
					pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, -1L );
				} 
				else {
					pdWearerEmployment.storeGarmentBudgetTransaction(we);
				}
			}
		}
		
	}

	/**
	 * Under the same three conditions as actionsBeforeStorePO, books a quit budget transaction for
	 * each employment with the given web user id. It does not check which inactive date was set.
	 */
	public void checkGarmentBudgetTransaction(PersistentObject obj, long webUserID) throws ServerArchipelException
	{
		Wearer wearer = (Wearer) obj;
		if (wearer.isChangeDateInactive()
				&& isModuleWearerGarmentBudget()
				&& wearer.getCustomer().isWearerGarmentsBudget()) 
		{
			WearerEmployment we; 
			for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext();) 
			{
				we = (WearerEmployment) it.next();
				pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, webUserID);
			}
		}
	}
	
	/**
	 * Binds every WEARER column for either CREATE or STORE, which share one column order, executes
	 * the statement, and returns the new id on create or 0 on store. On create the id comes from
	 * getTableNextID and is assigned to the object before the insert runs. A failed insert
	 * therefore still leaves the object holding that id.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception { // NOTE: Fill in all Colunms not only fk columns!!
		long id = 0;
		int i = 1;
		// One timestamp serves both the last-change column and, on create, the creation timestamp,
		// so the two match exactly.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		Wearer	wearer = (Wearer) po;

		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WEARER");
			stmt.setLong(i++, id);
			po.setID(id);
		}
		// Customer, search name and gender must be set. A null customer, search name or gender
		// throws NullPointerException before the statement executes.
		stmt.setLong(i++, wearer.getCustomer().getID());
		stmt.setLong(i++, wearer.getWearerNumber());
		stmt.setString(i++, wearer.getFullName());
		// The search name is stored upper-cased on both create and store.
		stmt.setString(i++, wearer.getSearchName().toUpperCase());
		stmt.setString(i++, wearer.getEmblemName());
		stmt.setString(i++, wearer.getCustomerEmployeeNumber());
		stmt.setString(i++, wearer.getGender().getCode());
		// Boolean properties are stored as Y or N.
		stmt.setString(i++, wearer.isDummyForPool() ? "Y" : "N");

		stmt.setDate(i++, wearer.getDateActive());
		stmt.setDate(i++, wearer.getDateInactive());
		stmt.setString(i++, wearer.getRemark());

		// An absent flag and an absent flag start date are bound as typed NULLs.
		if (wearer.getFlag() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, wearer.getFlag().getID());

		if (wearer.getFlagStartDate() == null)
			stmt.setNull(i++, Types.DATE);
		else
			stmt.setDate(i++, wearer.getFlagStartDate());

		// SYSTEMUSER_ID and TIMESTAMP record the user and time of this write, on store as well as
		// on create.
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, currentTimestamp);
		stmt.setString(i++, wearer.getFirstName()); 
		stmt.setDate(i++, wearer.getGarmentsBudgetChangeDate());                  //WEARER.GARMENTSBUDGETCHANGEDATE
		stmt.setString(i++, wearer.isWebWearer() ? "Y" : "N"); //WEARER.WEBWEARER
		stmt.setString(i++, wearer.getEmailAddress()); //WEARER.EMAILADDRESS
		// The password is bound exactly as the object holds it. changeWearerPassword, by contrast,
		// encrypts its new value itself before writing.
		stmt.setString(i++, wearer.getPassword()); //WEARER.CODE
		stmt.setString(i++, wearer.getConvertedPassword()); //WEARER.CONVERTEDPASSWORD

		// A language id of 0 or less is stored as NULL.
		if (wearer.getLanguageID() <= 0) { // WEARER.LANGUAGE_ID
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, wearer.getLanguageID());
		}
		stmt.setLong(i++, wearer.getEmailStatus()); //WEARER.EMAILSTATUS
		stmt.setLong(i++, wearer.getEmblemNameOption()); //WEARER.EMBLEMNAMEOPTION
		stmt.setString(i++, wearer.getEmblemNameLine2()); //WEARER.EMBLEMNAMELINE2
		stmt.setDate(i++, wearer.getInstallDate()); //WEARER.INSTALLDATE
		// A missing creation date defaults to today, on store as well as on create.
		if (wearer.getCreationDate() == null) {
			stmt.setDate(i++, Date.valueOf(LocalDate.now())); 
		} else {
			stmt.setDate(i++, wearer.getCreationDate()); 
		}
		// On create, the creation user and timestamp are the current ones. On store the object's
		// values are written back, and a creation user of 0 or less becomes NULL.
		if ( createOperation ) {
			stmt.setLong(i++, sysUserID); // WEARER.CREATIONSYSTEMUSER_ID
			stmt.setTimestamp(i++, currentTimestamp); // WEARER.CREATIONTIMESTAMP
		} else {
			if (wearer.getCreationSystemUserID() <= 0)
				stmt.setNull(i++, Types.NUMERIC);
			else
				stmt.setLong(i++, wearer.getCreationSystemUserID()); // WEARER.CREATIONSYSTEMUSER_ID
			stmt.setTimestamp(i++, wearer.getCreationTimestamp()); // WEARER.CREATIONTIMESTAMP
		}
		stmt.setTimestamp(i++, wearer.getExternalTimestamp()); // WEARER.EXTERNALTIMESTAMP
		// For STORE the wearer id fills the final where placeholder as parameter 31.
		if (!createOperation)
			stmt.setLong(i, po.getID());

		int rows = stmt.executeUpdate();
		// An update matching no row raises an SQLException with vendor code 1403. An insert is not
		// checked this way.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", 1403);
		return id;
	}


	/**
	 * Create wearer record in database.
	 * 
	 * @param stmt
	 * @param wearer
	 * @param sysUserID
	 * @return ID
	 * @throws Exception 
	 */
	@Override
	public long create(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception {
		// Inserts through createOrStore and returns the id it allocated.
		return createOrStore(stmt, wearer, sysUserID, true);
	}

	/**
	 * After the insert, pdWearerEmployment is given the wearer, and then the employments are
	 * stored under the new id. A MUA profile still carrying id -1 takes the wearer's id before it
	 * is created, so the profile row is keyed by the wearer id. Flex fields are stored last.
	 */
	@Override
	protected void actionsAfterCreatePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = obj;
		pdWearerEmployment.setWearer(wearer);
		genericStoreAll(obj.getID(), wearer.getWearerEmployments());
		if  (wearer.getMuaWearerProfile() != null && wearer.getMuaWearerProfile().getID() == -1)
			wearer.getMuaWearerProfile().setID(wearer.getID());
		if ( wearer.getMuaWearerProfile() != null )
			genericCreate(wearer.getMuaWearerProfile());
		dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
	}	
	
	/**
	 * Store updated wearer in database.
	 * 
	 * @param stmt
	 * @param wearer
	 * @param sysUserID
	 * @throws Exception
	 */
	@Override
	public void store(PreparedStatement stmt, Wearer wearer, long sysUserID) throws Exception {
			 // Updates through createOrStore. The returned 0 is dropped.
			 createOrStore(stmt, wearer, sysUserID, false);
	}

	/**
	 * After an update, stores the employments through pdWearerEmployment. Dispenser transactions,
	 * unique item flags, the MUA profile and flex fields follow in that order, each only when its
	 * condition holds.
	 */
	@Override
	protected void actionsAfterStorePO(Wearer obj)
			throws ServerArchipelException {
		Wearer wearer = obj;
		pdWearerEmployment.setWearer(wearer);
		genericStoreAll(obj.getID(), wearer.getWearerEmployments());
		
		if ( wearer.isChangedWearerGD() ) {
			// only the first employment with a garment dispenser gets the transactions
			for (Iterator it = wearer.getWearerEmployments().iterator();it.hasNext(); ) {
				WearerEmployment we = (WearerEmployment) it.next();
				if ( we.getGarmentDispenser() != null ) {
					pdWearerEmployment.createGDTransactionsForChangeWearer(we);
					break;
				}
			}
		}
		// Collects the ids of employments marked for flag attachment. When none is marked, null
		// rather than an empty list is passed to createOrUpdateUniqueItemFlag.
		if ( wearer.isAttachUniqueItemFlags() ) {
			ArrayList changedEmployments = new ArrayList();
			for (Iterator it = wearer.getWearerEmployments().iterator();it.hasNext(); ) {
				WearerEmployment we = (WearerEmployment) it.next();
				if ( we.isAttachUniqueItemFlags() )	
					changedEmployments.add(we.getID());
			}
			
			Flag flag = null;
			try {
				// The automatic flag is looked up by id 21. If the lookup fails, the failure goes
				// to the handler, and if that returns, -1 is passed as the flag id.
				flag = pdFlag.getFlagForAutomaticFlagID(21L);
			} catch (Exception ex ) {
				ExceptionHandlerServer.handle(ex);
			}
			pdUniqueItemFlag.createOrUpdateUniqueItemFlag(wearer.getCustomer().getID(),
					wearer.getID(), flag != null ? flag.getID() : -1L,
				wearer.getAttachFlagStartDate(),
				wearer.getAttachFlagRemark(), 
				!changedEmployments.isEmpty() ? changedEmployments : null);
		}
		// Tries to create the profile first. A UniqueConstrainedException means a row already
		// exists, so the profile is stored instead.
		if ( wearer.getMuaWearerProfile() != null ) {
				try {
					genericCreate(wearer.getMuaWearerProfile());
				} catch ( UniqueConstrainedException ex ) {
					genericStore(wearer.getMuaWearerProfile());
				}
		}
			dialogFlexFieldPDHelper.storeFlexFields(obj, "Wearer");
		}
		


	/**
	 * Returns the highest wearer number of the customer plus one.
	 */
	public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
		return getMinMaxWearerNumber(customerID, true);
	}

	/**
	 * Returns the max or min wearer number of the customer plus one. sMinMax can only be 'max' or
	 * 'min', so the concatenated SQL has one of two fixed forms. Example: numbers 3 and 8 give 9
	 * for max and 4 for min. A customer without wearers gives 1, because the aggregate is NULL and
	 * getLong reads it as 0.
	 */
	public long getMinMaxWearerNumber(long customerID,boolean bMax) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sMinMax="";
		if (bMax) sMinMax="max"; else sMinMax="min";

		long number = 0;
		try {
			String sqlStatement = "select "+sMinMax+"(WEARER.WEARERNUMBER)";
			sqlStatement += "   from WEARER";
			sqlStatement += "   where WEARER.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				number = rs.getLong(1);
			}
			// The increment also runs when the aggregate is NULL, so the smallest value returned
			// on success is 1.
			++number;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}

	/**
	 * An empty exclusion string accepts every number.
	 */
	public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
		return getFirstFreeWearerNumber(customerID,"");
	}

	/**
	 * We have most certainly a number, but it doesn't have to be the max +1
	 * So we need to select all existing numbers and then get the first empty
	 * one.
	 * @param customerID
	 * @param wearerNrStr numbers to skip, each enclosed in commas
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getFirstFreeWearerNumber(long customerID,String wearerNrStr) throws ServerArchipelException {
		// Walks the customer's distinct numbers in ascending order and tries each gap in turn,
		// skipping numbers listed in wearerNrStr. Examples: existing 1, 2, 5 with ',3,' excluded
		// gives 4. With ',3,,4,' excluded the gap is exhausted and the result is 6. Existing 3, 4
		// gives 1. No wearers gives 1.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long number = 0;
		try {
			String sqlStatement = "select distinct WEARER.WEARERNUMBER";
			sqlStatement += "   from WEARER";
			sqlStatement += "   where WEARER.CUSTOMER_ID = ? ";
			sqlStatement += " order by wearer.wearernumber";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			long numberPrev = -1;
			while (rs.next()) {
				number = rs.getLong(1);
				// There is a gap after numberPrev, so numbers inside it are tried until one is not
				// excluded. When one is found, numberPrev is set one below it, because the code
				// after the loop adds one back.
				if ( numberPrev != -1 && ( number - numberPrev ) > 1) {
					numberPrev = numberPrev + 1;
					while ( !isValidNumber(numberPrev, wearerNrStr) 
							&& numberPrev < number ) {
						numberPrev++;
					}
					if ( numberPrev < number ) {
						numberPrev = numberPrev - 1;
						break;
					}
				} else if ( numberPrev == -1 && number > 1 ) {
					// The first existing number is above 1, so the gap starting at 1 is tried the
					// same way.
					numberPrev = 0;
					numberPrev = numberPrev + 1;
					while ( !isValidNumber(numberPrev, wearerNrStr) 
							&& numberPrev < number ) {
						numberPrev++;
					}
					if ( numberPrev < number ) {
						numberPrev = numberPrev - 1;
						break;
					}
				}
				// No usable gap yet; the walk continues from this number.
				numberPrev = number;
			} // -> order is ascending
			// No rows at all, so the search starts from 1.
			if ( numberPrev == -1 ) {
				numberPrev = 0;
			}
			number = numberPrev + 1;
			// Advances the candidate, either the number after the last existing one or the gap
			// number found, past any excluded numbers.
			while ( !isValidNumber(number, wearerNrStr) &&  number < Long.MAX_VALUE) {
				number++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A negative result restarts the search at 1 and skips only excluded numbers, without
		// consulting the table again.
		if ( number < 0 ) {
			number = 1;
			while ( !isValidNumber(number, wearerNrStr) &&  number < Long.MAX_VALUE) {
				number++;
			}
		}
		return number;
	}

	/**
	 * wearerNrStr lists excluded numbers, each wrapped in commas, such as ',3,,7,'. Matching on
	 * ',n,' keeps 7 from excluding 17 or 70. An empty string accepts every number, and null throws
	 * NullPointerException.
	 */
	private boolean isValidNumber(long freeNumber, String wearerNrStr) {
		return ("".equals(wearerNrStr)) || ( !("".equals(wearerNrStr)) &&
				wearerNrStr.indexOf(","+freeNumber+",")<0);
	}
	
	/**
	 * Ends the active period of the customer's wearers at inactiveDate with two updates. Wearers
	 * active on that date (DATEACTIVE <= date < DATEINACTIVE) get DATEINACTIVE set to the date.
	 * Wearers whose DATEACTIVE lies after it get DATEINACTIVE equal to DATEACTIVE, an empty
	 * period. Wearers already inactive by the date are untouched. The two row sets cannot overlap,
	 * so the update order does not change the result. SQL errors propagate to the caller.
	 */
	public void setWearerInactive(Customer customer, Date inactiveDate) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		try {
			sqlStatement = "UPDATE WEARER "
				+ " SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " WHERE CUSTOMER_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE > ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			stmt.setDate(5, inactiveDate);
			stmt.setDate(6, inactiveDate);
			stmt.execute();

			sqlStatement = "UPDATE WEARER "
				+ " SET DATEINACTIVE = DATEACTIVE , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " WHERE CUSTOMER_ID = ? AND DATEACTIVE > ? ";
			// The first statement is closed before the variable is reused. The finally block
			// closes only the second one.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, timeStamp);
			stmt.setLong(3, customer.getID());
			stmt.setDate(4, inactiveDate);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Maps a criteria property to a column expression. W columns exist in both collection queries,
	 * while the L, WEMP, WF, DIP and CC aliases exist only in getCollectionForWEB's statement.
	 * Checks run top to bottom and the first match returns, so 'code' and 'description' resolve to
	 * the WF columns.
	 */
	@Override
	public String getDBColumnByProperty( String property ) {
		if(property.equals("customer")){
			return "W.CUSTOMER_ID";
		}
		if(property.equals("searchName")){
			return "W.SEARCHNAME";
		}
		if(property.equals("fullName")){
			return "W.FULLNAME";
		}
		if(property.equals("wearerNumber")){
			return "W.WEARERNUMBER";
		}
		if(property.equals("customerEmployeeNumber")){
			return "W.CUSTOMEREMPLOYEENUMBER";
		}
		if(property.equals("locker")){
			return "L.LOCKER";
		}
		if(property.equals("dummyForPool")){
			return "W.DUMMYFORPOOL";
		}
		if(property.equals("dateActive")){
			return "W.DATEACTIVE";
		}
		if(property.equals("dateInactive")){
			return "W.DATEINACTIVE";
		}
		if(property.equals("WGarmentsBudgetChangeDate")){
			return "W.GARMENTSBUDGETCHANGEDATE";
		}
		if(property.equals("deliveryPoint")){
			return "WEMP.DELIVERYPOINT_ID";
		}
		if(property.equals("flag")){
			return "W.FLAG_ID";
		}
		if(property.equals("bank")){
			return "L.BANK";
		}
		if(property.equals("code")){
			return "WF.CODE";
		}
		if(property.equals("description")){
			return "WF.DESCRIPTION";
		}
		if(property.equals("sex")){
			return "W.SEX";
		}
		if(property.equals("distributionpointnumber")){
			return "DIP.DISTRIBUTIONPOINTNUMBER";
		}
		if(property.equals("description")){
			return " DIP.DESCRIPTION";
		}
		if(property.equals("code")){
			return "CC.CODE";
		}
		if(property.equals("description")){
			return "CC.DESCRIPTION";
		}
		// Any other property name throws IllegalArgumentException.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	 
	/**
	 * Writes a comma-separated export of wearer inventories with their customer, visit address,
	 * route and product. The output goes to a fixed file name under the log folder's
	 * processes/linecards directory, one line of 17 fields per row. The outcome is recorded in a
	 * scheduled process log file. FileOutputStream without append replaces the file an earlier run
	 * left.
	 */
	public void exportForLineCards(PlantProcess process) throws Exception {
		
		ScheduledProcessLogFile logFile = new ScheduledProcessLogFile( getServerResourceBundle().getString("exportForLineCards"),
				ABSStringUtils.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, ScheduledProcessLogFile.getSettingLogDestination(process.getPlant()));
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String path = ABSFolders.getInstance().getLogFolder()  + File.separatorChar+ "processes" + File.separatorChar + "linecards";
		File dir = new File(path);
		// The directory is created when missing. mkdirs' result is not checked, so a failure
		// surfaces when the file is opened.
		if(!dir.isDirectory()){
			dir.mkdirs();
		}
		path = dir.getPath();
		String fileName = path  + File.separatorChar + "Duluth_Wearers.csv";
		File newFile = new File( fileName);
		BufferedWriter file = null;
		// The MEDIUM style in the US locale writes an abbreviated month, the day and the year,
		// with a comma before the year. That comma is replaced by a space below so the date stays
		// in one field.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
		try{

			file = new BufferedWriter(new OutputStreamWriter(
	                new FileOutputStream(fileName), StandardCharsets.UTF_8));

			
			//CHECKSTYLE OFF:

			String sqlStatement = "select distinct R.DRIVINGDAY_ID, R.ROUTENUMBER, RS.STOPNUMBER, "
				+"                C.CUSTOMERNUMBER, C.NAME, "
				+"                A.STREET, A.STREET2, A.CITY, A.STATE, A.ZIPCODE, "
				+"                 W.WEARERNUMBER, W.FULLNAME, W.DATEACTIVE, W.DATEINACTIVE, "
				+"                P.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")+", FM.CODE from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W, "
				+"                 CUSTOMER C, ADDRESS A, "
				+"    ROUTE R, ROUTESTOP RS, "
				+"    PRODUCT P, FINISHINGMETHOD FM "
				+" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND "
				+"       W.CUSTOMER_ID = C.CUSTOMER_ID AND C.VISITADDRESS_ID = A.ADDRESS_ID "
		        +"     AND C.CUSTOMER_ID = RS.CUSTOMER_ID AND RS.ROUTE_ID = R.ROUTE_ID "
				+"      AND WI.PRODUCT_ID = P.PRODUCT_ID AND WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
				+"      ORDER BY P.CODE\t ";
			
			//CHECKSTYLE ON:
			
			stmt = con.prepareStatement(sqlStatement);	
			// The SELECT DISTINCT covers every exported column. A customer on several route stops
			// therefore yields separate lines per stop, since route and stop numbers are part of
			// each line. The product description subselect takes the session language as its only
			// parameter.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();
			
			String expLine = "";
			while(rs.next()){
				expLine = "";
				// Numeric columns are written as read, and getLong turns NULL into 0.
				expLine += rs.getLong(1) + ",";
				expLine += rs.getLong(2) + ",";
				expLine += rs.getLong(3) + ",";
				
				expLine += rs.getLong(4) + ",";
				
				String str = rs.getString(5).replace(',', ' ');
				
				expLine += str + ",";
				// Text columns become empty when NULL and have commas replaced by spaces, because
				// the file uses no quoting.
				str = rs.getString(6);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(7);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(8);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(9);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				str = rs.getString(10);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				
				expLine += rs.getLong(11)+ ",";
				
				str = rs.getString(12);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";

				// A date is written only when present. A formatting failure is logged together
				// with the date and leaves the field empty.
				java.sql.Date date = rs.getDate(13);
				str = "";
				if(!rs.wasNull()){
					try{
						str = df.format(date);
						str = str.replace(',', ' ');
					}
					catch(Exception e1){
						logFile.addMessageLine(getServerResourceBundle().getString("msgWrongDate") + " " + date);
						str= "";
					}
				}
				expLine += str + ",";

				date = rs.getDate(14);
				str = "";
				if(!rs.wasNull()){
					try{
						str = df.format(date);
						str = str.replace(',', ' ');
					}
					catch(Exception e1){
						logFile.addMessageLine(getServerResourceBundle().getString("msgWrongDate") + " " + date);
						str= "";
					}
				}
				expLine += str + ",";
				
				str = rs.getString(15);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";
				
				str = rs.getString(16);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				expLine += str + ",";

				str = rs.getString(17);
				if(str == null)str = "";
				str = str.replace(',', ' ');
				// The last field has no trailing comma.
				expLine += str ;
				
				
				file.write(expLine);
				// newLine writes the platform line separator.
				file.newLine();

			}
			logFile.addMessageLine(getServerResourceBundle().getString("msgSuccessLC") + " " + fileName);
			
		}
		catch(Exception e){
			// On failure, the error goes to the handler and a failure message is logged with the
			// file name. Lines already written stay in the file.
			ExceptionHandlerServer.handle(e);
			logFile.addMessageLine(getServerResourceBundle().getString("msgSuccessLCNot") + " " + fileName);
		}
		finally{
			// Closing the writer flushes buffered lines. A close failure is only logged.
			if(file != null){
				try{
					file.close();
				}
				catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
		 	}
			DbUtils.close(rs, stmt);
		}	
	}
	/**
	 * Returns the highest employment sequence number of the wearer. No employments yield NULL,
	 * which is read as 0. A handled failure also ends in 0.
	 */
	public short getMaxWearerEmploymentSeq(long wearerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = 
				"select max(sequencenumber) "
				+" from weareremployment "
				+"  where wearer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getShort(1);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	/**
	 * Returns id-only wearers that meet three conditions: an employment with the given function,
	 * an inventory of the product whose maximum equals the standard inventory's put-in-use
	 * quantity, and an inactive date after now.
	 */
	public ArrayList getWearersOfStandardInventory(long wearerFunctionID, long productID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			String sqlStatement = 
				"select distinct a.wearer_id from wearer a,weareremployment b, wearerinventory c, standardinventory d "
				+"   where a.wearer_id = b.wearer_id "
				+"  and b.wearerfunction_id = ? "
				+"    and b.weareremployment_id = c.weareremployment_id "
				+"  and c.product_id = ? and a.dateinactive > ? "
				+"    and d.wearerfunction_id = b.wearerfunction_id "
				+"  and d.product_id = c.product_id "
				+"  and d.putinuse = c.maxinventory ";

			
			stmt = con.prepareStatement(sqlStatement);	
			stmt.setLong(1, wearerFunctionID);
			stmt.setLong(2, productID);
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			
			rs = stmt.executeQuery();
			
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()){
				long id = rs.getLong(1);
				 Wearer wearer = new Wearer(id);
				 al.add(wearer);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al; 	 
	}	
	/**
	 * Tells whether the wearer has any inventory with circulating items, limited to one employment
	 * when employmentID is positive. The second placeholder exists only in that case, so it is
	 * bound under the same test.
	 */
	public boolean hasWearerInvetoriesInCirc(long wearerID, long employmentID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
				"select count(*) from wearerinventory wi, weareremployment we "
					+"  where wi.weareremployment_id = we.weareremployment_id "
					+"    and we.wearer_id = ? and wi.circinventory > 0 ";
			
			if(employmentID > 0){
				sqlStatement += " and we.weareremployment_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			
			if(employmentID > 0){
				stmt.setLong(2, employmentID);
			}
					
			rs = stmt.executeQuery();
			
			if(rs.next()){
				return rs.getLong(1) >0;
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	} 
	/**
	 * Counts distinct wearer numbers per locker of the customer and reports whether any locker
	 * holds more than one. Example: lockers with 1, 1 and 2 wearers give max 2, so true. No
	 * lockers leave max at 1 and give false.
	 */
	public boolean areMultipleWearersOnSameBankLocker(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select count(distinct a.wearernumber) from wearer a, weareremployment b "
					+"  where a.customer_id = ? "
					+"    and a.wearer_id = b.wearer_id "
					+"    and b.locker_id is not null  "
					+"   group by b.locker_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			int max = 1;
			while(rs.next()){
				if(max < rs.getInt(1)){
					max = rs.getInt(1);
				}
			}
			return max > 1;
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	/**
	 * Returns the delivery point for the wearer's employment with the given sequence number. It
	 * prefers the locker's delivery point, then the employment's own, then the dispenser's. It
	 * returns 0 when none is set or no employment matches. This precedence differs from
	 * getCollectionForWEB, which prefers the employment's own delivery point.
	 */
	public long getDeliveryPointOfEmployment(long wearer_id, int seqNr) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = "select b.deliverypoint_id, c.deliverypoint_id, d.deliverypoint_id from weareremployment a "
				+" left outer join locker b on a.locker_id = b.locker_id "
				+" left outer join deliverypoint c on a.deliverypoint_id = c.deliverypoint_id "
				+" left outer join garmentdispenser d on a.garmentdispenser_id = d.garmentdispenser_id "
				+" where a.wearer_id = ? and a.sequencenumber = ? ";
				
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			stmt.setInt(2, seqNr);
					
			rs = stmt.executeQuery();
			
			
			if(rs.next()){
				long id = rs.getLong(1);
				if(!rs.wasNull())return id;
				id = rs.getLong(2);
				if(!rs.wasNull())return id;
				id = rs.getLong(3);
				if(!rs.wasNull())return id;
				return 0;
			}
			
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	/**
	 * Sums the dispense credit over all employments of the wearer. No employments give NULL, which
	 * is read as 0.
	 */
	public long getSumDispensCredit(long wearerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long sum = 0;

		try {
			
			String sqlStatement = 
				"select sum(dispensecredit) from weareremployment we where we.wearer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
					
			rs = stmt.executeQuery();		
			
			if(rs.next()){
				 sum = rs.getLong(1);
			}						
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sum;		
	}

	/**
	 * Returns id-only dispensers, one per distinct dispenser on the wearer's employments.
	 */
	public List<GarmentDispenser> getGarmentDispensersConnectedToWearer(long wearerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<GarmentDispenser> al = null;	
		try {
			
			String sqlStatement = 
				"select distinct garmentdispenser_id from weareremployment where wearer_id = ? and garmentdispenser_id is not null";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
					
			rs = stmt.executeQuery();		
		
			al = new ArrayList<GarmentDispenser>(rs.getFetchSize());
			while(rs.next()){
				long id = rs.getLong(1);
				GarmentDispenser gd = new GarmentDispenser(id);
				al.add(gd);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;		
	}
	/**
	 * Returns the highest wearer number among the customer's wearers active today, with the
	 * inactive date counted inclusively, or 0 when there are none.
	 */
	public long getMaxWearerActive(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement =
				"select max(WEARER.WEARERNUMBER) "
					+"  from WEARER "
					+"  where WEARER.CUSTOMER_ID = ? "
					+" and WEARER.DATEACTIVE <= ? "
					+" and WEARER.DATEINACTIVE >= ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);	
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
		
	}	
	/**
	 * Counts the customer's wearers active on dt; BETWEEN includes both the active and the
	 * inactive date. A positive costCenterID restricts the count to wearers with an employment in
	 * a department of that cost center, counted over distinct wearer, cost center and department
	 * rows. The third parameter is bound only in that case.
	 */
	public long getCountActiveWearersPerCustomer(long customerID, Date dt, long costCenterID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long returnValue = 0;
		try {
			if (costCenterID > 0){
				// checkstyle:off
				stmt = con.prepareStatement("select count(wr2.wearer_id) \n" +
									"from(select distinct w.wearer_id, dep.costcenter_id, dep.department_id \n" +
									"  from wearer w, weareremployment e, distributionpoint dp, department dep \n" +
									" where w.customer_id = ? \n" +
									"   and ? between w.dateactive and w.dateinactive \n" +
									"   and e.wearer_id = w.wearer_id \n" +
									"   and e.distributionpoint_id = dp.distributionpoint_id \n" +
									"   and dp.department_id = dep.department_id \n" +
									"   and dep.costcenter_id = ? ) wr2");
				// checkstyle:on			
			} else{
				stmt = con.prepareStatement("select count(wearer_id) from wearer where customer_id = ? and ? between dateactive and dateinactive");
			}			
			stmt.setLong(1, customerID);
			stmt.setDate(2, dt);
			
			if (costCenterID > 0){
				stmt.setLong(3, costCenterID);
			}
			rs = stmt.executeQuery();
			if (rs.next()){
				returnValue = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return returnValue;
	}
	/**
	 * Builds the wearer overview statement for the customer with the given number and returns it
	 * open; the caller executes and closes it. custType 1 lists wearers of the common customer and
	 * of every customer sharing it. Type 2 covers customers sharing the debtor, type 3 customers
	 * sharing the master account. selectOnly true selects ten columns joined with the default
	 * business unit. false wraps a constant select in an exists test.
	 */
	public PreparedStatement prepWearerOverviewStmt(long customerNumber, int custType, boolean selectOnly) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        try{ 
			String sqlStatement = " ";
			if(!selectOnly){
				sqlStatement = "select 1 from dual where exists ( ";
			}			
			
			// wearers of all customers sharing the debtor
			if(custType == 2){
				sqlStatement += ( "select " + (selectOnly?" w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, w.dateactive, w.dateinactive, c1.customernumber, b.description ":" 1 ") +
					" from wearer w, customer c, customer debt, customer c1" +
					(selectOnly?", businessunit b ":"") +
					" where c.debtor_id = debt.customer_id " +
					"   and debt.customer_id = c1.debtor_id " +
					"   and c1.customer_id = w.customer_id " +
					"   and c.customernumber = ? " +
					(selectOnly?"   and c1.defaultbusinessunit_id = b.businessunit_id ":"")
					);
			}
			// wearers of all customers sharing the master account
			if(custType == 3){
				sqlStatement += ("select " + (selectOnly?" w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, w.dateactive, w.dateinactive, c1.customernumber, b.description ":" 1 ") +
					" from wearer w, customer c, customer ma, customer c1" +
					(selectOnly?", businessunit b ":"") +					
					" where c.masteraccount_id = ma.customer_id " +
					"   and c1.masteraccount_id = ma.customer_id " +
					"   and c1.customer_id = w.customer_id " +
					"   and c.customernumber = ? " +
					(selectOnly?"   and c1.defaultbusinessunit_id = b.businessunit_id ":"")
					);
			}

			// wearers of the common customer and of all customers sharing it
			if(custType == 1 ){		
				// The first branch returns the common customer's own wearers. It skips them when
				// the common customer points to itself, because the second branch then returns
				// them already as one of the sharing customers, and union all would list them
				// twice.
				sqlStatement += (" select " + (selectOnly?" w.wearernumber, w.fullname, b.code, w.wearer_id, cc.customer_id, b.businessunit_id, w.dateactive, w.dateinactive, cc.customernumber, b.description ":" 1 ") +
					" from wearer w, customer c, customer cc" +
					(selectOnly?", businessunit b ":"") +
					" where c.commoncustomer_id = cc.customer_id " +
					" " +
					" and cc.customer_id = w.customer_id " +
					"   and c.customernumber = ? " +
					" and (nvl(cc.commoncustomer_id, 0) = 0 or cc.commoncustomer_id <> cc.customer_id) "+
				(selectOnly?"   and cc.defaultbusinessunit_id = b.businessunit_id ":"")+
					"union all " +
				"select " + (selectOnly?" w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, w.dateactive, w.dateinactive, c1.customernumber, b.description ":" 1 ") +
				" from wearer w, customer c, customer cc, customer c1" +
				(selectOnly?", businessunit b ":"") +					
				" where c.commoncustomer_id = cc.customer_id " +
				"   and c1.commoncustomer_id = cc.customer_id " +
				"   and c1.customer_id = w.customer_id " +
				"   and c.customernumber = ? " +
				(selectOnly?"   and c1.defaultbusinessunit_id = b.businessunit_id ":"")			
				);
			}				
			// Order columns 2 and 9 are the full name and the customer number of the select list.
			sqlStatement += (selectOnly?" order by 2, 9  ":" ) ");
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if(custType == 2){
				stmt.setLong(index++, customerNumber);
			}
			if(custType == 3){
				stmt.setLong(index++, customerNumber);
				
			}

			// The type 1 union has two placeholders, both bound with the customer number.
			if(custType == 1 ){		
				stmt.setLong(index++, customerNumber);
				stmt.setLong(index++, customerNumber);
			}
			return stmt;

        }catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	    }
		// A failure while building goes to the handler. If it returns, null is returned, which
		// both callers treat as no result.
		return null;				        
	}

	/**
	 * Runs the selecting statement and maps each row to a wearer with its customer and default
	 * business unit, reading columns by their position in that select. The list is created on the
	 * first row, so no rows give null rather than an empty list.
	 */
	public List<Wearer> getWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Wearer> a = null;
		try{ 
			
			stmt = prepWearerOverviewStmt(customerNumber, custType ,true);
			if(stmt == null)return null;
			rs = stmt.executeQuery();
				
			
			
			while(rs.next()){
				Wearer w = new Wearer(rs.getLong(4));
				w.setWearerNumber(rs.getLong(1));
				w.setFullName(rs.getString(2));
				w.setCustomer(new Customer(rs.getLong(5)));
				w.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
				w.getCustomer().getDefaultBU().setCode(rs.getString(3));
				w.getCustomer().getDefaultBU().setDescription(rs.getString(10));
				w.setDateActive(rs.getDate(7));
				w.setDateInactive(rs.getDate(8));
				w.getCustomer().setNumber(rs.getLong(9));
				if(a == null)a = new ArrayList<>();
				a.add(w);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	        }
		finally {
        			 DbUtils.close(rs, stmt);
		         }
		return a;
	}
	
	
	/**
	 * Runs the same selecting statement as getWearerOverview and reports whether it yields at
	 * least one row.
	 */
	public boolean existsWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date dat = new java.sql.Date(System.currentTimeMillis());
		
        try{ 
        		stmt = prepWearerOverviewStmt(customerNumber, custType ,true);
			if(stmt == null)return false;
			rs = stmt.executeQuery();
			
			
			if(rs.next()){
				
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally {
			DbUtils.close(rs, stmt);
        }
        return false;
	}

    /**
     * Streams one interface line per result row to osw and returns the number of lines written.
     * Wearers qualify when their customer's default business unit belongs to the plant, or a
     * customer activity's processing business unit does. Only the employment with the wearer's
     * highest sequence number is joined. A failure is logged only, and the count reached so far is
     * returned.
     */
    public long getWearersForExportToIndaut(long plantId, OutputStreamWriter osw) throws ServerArchipelException, IOException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        Wearer wr = null;
        WearerEmployment wre = null;
        DistributionPoint dp = null;
        java.util.ArrayList wearersEmp = null;
        WearerFunction wf = null;
        Customer cu = null;
        Locker l = null;
        Department dep = null;
        GarmentDispenser gd = null;
        Flag flag = null;
        try {

            Connection con = Transaction.getConnection();
            // The wearer's own flag code wins over the employment's through coalesce. The
            // department number comes from a scalar subselect over the employment's distribution
            // point.
            String sqlStatement = "select w.wearer_id, cu.customernumber, w.wearernumber, w.searchname, w.fullname, G.GENDER_ID, G.CODE, \n"
                    + "       (select dep.departmentnumber\n"
                    + "        from department dep, distributionpoint dis\n"
                    + "        where we.distributionpoint_id= dis.distributionpoint_id\n"
                    + "        and dis.department_id =dep.department_id),\n"
                    + "        w.customeremployeenumber, \n"
                    + "         l.bank, l.locker,\n"
                    + "        wf.code , gd.code, w.dateactive, w.dateinactive, coalesce(fl1.code,fl2.code)                                                \n"
                    + "from   customer cu , wearer w inner join ( weareremployment we left outer join wearerfunction wf \n"
                    + "                                                                          on we.wearerfunction_id=wf.wearerfunction_id\n"
                    + "                                                                     left outer join garmentdispenser gd \n"
                    + "                                                                          on we.garmentdispenser_id=gd.garmentdispenser_id\n"
                    + "                                                                     left outer join flag fl2\n"
                    + "                                                                          on we.flag_id =fl2.flag_id\n"
                    + "                                                                     left outer join locker l\n"
                    + "                                                                          on l.locker_id=we.locker_id)\n"
                    + "                                                 on w.wearer_id=we.wearer_id\n"
                    + "                              left outer join flag fl1 on fl1.flag_id= w.flag_id,      businessunit dbu, GENDER G \n"
                    + "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"
                    + "( dbu.plant_id = ? \n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buproc\n"
                    + "          where cua.processbusinessunit_id = buproc.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buproc.plant_id = ? )\n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buinv\n"
                    + "          where cua.processbusinessunit_id = buinv.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buinv.plant_id = ? ))\n"
                    + "and w.customer_id = cu.customer_id\n"
                    + "and W.SEX = G.CODE\n"
                    + "and we.sequencenumber = (select max(wempl.sequencenumber) \n"
                    + "                         from weareremployment wempl \n"
                    + "                         where wempl.wearer_id=w.wearer_id)";

            // The plant id fills all three plant placeholders.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);
            rs = stmt.executeQuery();
            while (rs.next()) {


                int idx = 1;
                wr = new Wearer(rs.getLong(idx++));
                // The customer, employment parts and flag are built without ids and carry only the
                // exported values.
                cu = new Customer();
                cu.setNumber(rs.getLong(idx++));
                wr.setCustomer(cu);
                wr.setWearerNumber(rs.getLong(idx++));
                wr.setSearchName(rs.getString(idx++));
                wr.setFullName(rs.getString(idx++));
                wr.setGender(new Gender(rs.getLong(idx++)));
                wr.getGender().setCode(rs.getString(idx++));

                wre = new WearerEmployment();
                dp = new DistributionPoint();
                dep = new Department();
                dep.setNumber(rs.getLong(idx++));
                dp.setDepartment(dep);
                wre.setDistributionPoint(dp);
                wearersEmp = new java.util.ArrayList();
                wr.setCustomerEmployeeNumber(rs.getString(idx++));

                l = new Locker();
                l.setBank(rs.getString(idx++));
                l.setLocker(rs.getString(idx++));
                wre.setLocker(l);

                wf = new WearerFunction();
                wf.setCode(rs.getString(idx++));
                wre.setWearerFunction(wf);

                gd = new GarmentDispenser();
                gd.setCode(rs.getString(idx++));
                wre.setGarmentDispenser(gd);

                wr.setDateActive(rs.getDate(idx++));
                wr.setDateInactive(rs.getDate(idx++));
                flag = new Flag();
                flag.setCode(rs.getString(idx++));
                wr.setFlag(flag);
                wearersEmp.add(wre);
                wr.setWearerEmployments(wearersEmp);
                // Each line ends in CR LF and is flushed at once, so lines written before a
                // failure reach the stream.
                osw.write(InterfaceIndaut.getLineFromWearer(wr) + "\r\n");
                osw.flush();
                count++;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return count;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return count;

    }

    /**
     * Returns ids of the plant's wearers due for deletion or inactivation. For delete, the
     * inactive date must be on or before refDate. Otherwise the wearer must meet all of these:
     * inactive date equal to getABSMaxDate(), last changed on or before refDate, and no employment
     * holding circulating or free-of-charge inventory or with an employment or inventory changed
     * after refDate.
     */
    public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(Date refDate, long plantID,
            boolean forDelete) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList res = new ArrayList();
        try {
            String sqlStatement = "  select wearer_id " +
                    "    from wearer w, customer c, businessunit bu " +
                    "   where w.customer_id = c.customer_id " +
                    "     and bu.businessunit_id = c.defaultbusinessunit_id " +
                    "     and bu.plant_id = ? " +
                    (forDelete ? "     and w.dateinactive <= ? " :
                    "     and w.dateinactive = ? " +
                    "     and w.timestamp <= ? " +
                    "     and not exists( " +
                    "                     select 1 " +
                    "                       from weareremployment we, wearerinventory wi " +
                    "                      where we.wearer_id = w.wearer_id " +
                    "                        and wi.weareremployment_id = we.weareremployment_id " +
                    "                        and (    wi.circinventory > 0 " +
                    "                              or wi.freeofchargeqty > 0 " +
                    "                              or wi.timestamp > ? " +
                    "                              or we.timestamp > ? " +
                    "                            ) " +
                    "                    ) ");

            //Prepared statement initialization
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, plantID);

            // For inactivation the order is max date, refDate for the wearer timestamp, refDate
            // for the inventory timestamp. The refDate bound next then fills the employment
            // timestamp here, or the inactive date limit for delete.
            if (!forDelete) {
                stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
                stmt.setDate(idx++, refDate);
                stmt.setDate(idx++, refDate);
            }
            stmt.setDate(idx++, refDate);
            // execute query and read data
            rs = stmt.executeQuery();
            while (rs.next()) {
                res.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return res;
    }

    /**
     * Returns wearerNumber unchanged when the customer has no wearer with it; otherwise it picks
     * another number. With defWearer 1 it takes the first gap not used by the wearers in
     * wearersList. Otherwise it takes the customer's max plus one, raised above the highest number
     * in wearersList. Example: table max 20 and list max 25 give 26; table max 30 and list max 25
     * give 31.
     */
    public long getFirstFreeWearerPerCustomerNumber(long custID, long wearerNumber,
            int defWearer, ArrayList wearersList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long wearerNr = wearerNumber;
        try {
            stmt = con.prepareStatement("select WEARER_ID, WEARERNUMBER, FULLNAME "
                    + " from WEARER W \n "
                    + "    where  W.CUSTOMER_ID = ?     AND W.WEARERNUMBER = ?");
            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {

                DbUtils.close(rs, stmt);

                long wearerNrMax = -1;
                StringBuilder notInWearers = new StringBuilder("");
                if (wearersList != null && !wearersList.isEmpty()) {
                    InvTransXML invTrans;
                    wearerNr = -1;
                    for (int i = 0; i < wearersList.size(); i++) {
                        invTrans = (InvTransXML) wearersList.get(i);
                        // Builds the exclusion string with each number wrapped in commas, for
                        // example ',12,,15,', the form isValidNumber expects.
                        ABSStringUtils.concatenateStringsToStringBuilder(notInWearers,
                                new String[]{"," + invTrans.getWearerNr(), ","});
                        if (wearerNrMax < invTrans.getWearerNr()) {
                            wearerNrMax = invTrans.getWearerNr();
                        }
                    }
                }

                //check if predefined wearers; else search other free id.
                if (defWearer == 1) {
                    wearerNr = getFirstFreeWearerNumber(custID, notInWearers.toString());
                } else {//get the first free id with max default wearer ID per customer
                    wearerNr = getMinMaxWearerNumber(custID, true);

                    if (wearerNr <= wearerNrMax) {
                        wearerNr = wearerNrMax + 1;
                    }
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wearerNr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerNr;
    }

    /**
     * Method to create or store the wearer for LCT transactions and the
     * corresponding wearer employments.
     *
     * @param customerID
     * @param wearerNumber
     * @param productCode
     * @param transactionNumber
     * @param deliveryDate
     * @return
     * @throws ServerArchipelException
     */
    public boolean createOrStoreWearerForLtcTransaction(long customerID, long wearerNumber, String productCode, String transactionNumber, Date deliveryDate) throws ServerArchipelException {

        // Finds the customer's wearer with the given number or creates one. It then lets
        // pdWearerEmployment update or create the LCT employment and returns that call's result.
        // The product lookup runs before anything is written, so a missing product, reported with
        // the Not_imported_Reason3 message, leaves the wearer untouched.
        long wearerID;
        getSession().getCurrentLanguage().getCode();
        boolean plpcFound = false;
        try {

            // Any failure of this lookup counts as no wearer, so the create branch runs.
            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "WEARERNUMBER", Long.valueOf(wearerNumber));
        } catch (Exception ex) {
            wearerID = 0;
        }

        Wearer wearer = new Wearer(wearerID);

        long productID = -1;
        try {
            productID = HelperService.getIDByCode("Product", "CODE", "PRODUCT_ID", productCode);
        } catch (ServerArchipelException sae) {
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason3"), sae);
        }

        if (wearerID > 0) {
            load(wearer);
            // An existing wearer gets the transaction number as search name and is reopened by
            // setting its inactive date to getABSMaxDate().
            wearer.setSearchName(transactionNumber);
            wearer.setDateInactive(ABSDateUtils.getABSMaxDate());
            store(wearer);

            plpcFound = pdWearerEmployment.updateWearerEmploymentForLctTransaction(customerID, wearerID, productID, deliveryDate, transactionNumber);
        } else {
            // A new wearer is named after its number, active from the delivery date, with gender
            // code M. A failed gender lookup is reported with the Not_imported_Reason5 message.
            wearer.setCustomer(new Customer(customerID));
            wearer.setWearerNumber(wearerNumber);
            wearer.setFullName(String.valueOf(wearerNumber));
            wearer.setSearchName(transactionNumber);
            wearer.setDateActive(deliveryDate);

            long genderID = -1;
            try {
                genderID = HelperService.getIDByCode("GENDER", "CODE", "GENDER_ID", "M");
            } catch (ServerArchipelException sae) {
                throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("Not_imported_Reason5"), sae);
            }

            wearer.setGender(new Gender(genderID));
            wearer.getGender().setCode("M");
            // getCollectionExportLCTTransaction and validateItemForIssueBagContentsScan both
            // select wearers by this first name.
            wearer.setFirstName("BAG");
            create(wearer);

            plpcFound = pdWearerEmployment.createWearerEmploymentForLctTransaction(customerID, wearer, productID, deliveryDate, transactionNumber);
        }
        return plpcFound;
    }

    /**
     * Method to collect all data of a packing note for LCT transactions.
     *
     * @param packingNoteID
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList getCollectionExportLCTTransaction(long packingNoteID) throws ServerArchipelException {

        // Returns one list per delivery scan of the packing note, limited to wearers whose first
        // name is BAG in any letter case. Each list holds note number, delivery date, wearer
        // search name, item primary id and product code. When rows exist, a final element holding
        // the unique item link ids in row order is appended, so callers must treat the last
        // element differently. Example: two scans give three elements.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        ArrayList dto = null;
        ArrayList uniqueIDs = new ArrayList();

        try {
            String sqlString = "select pn.notenumber, pn.deliverydate, wel.wearersearchname, ui.primaryid, p.code, ds.uniqueitem_link_id\n"
                    + "  from packingnote      pn,\n"
                    + "       deliveryscan     ds,\n"
                    + "       weareremployment we,\n"
                    + "       weareremployment_link wel,\n"
                    + "       wearer           w,\n"
                    + "       uniqueitem       ui,\n"
                    + "       product          p\n"
                    + " where pn.packingnote_id = ?\n"
                    + "   and pn.packingnote_id = ds.packingnote_id\n"
                    + "   and ds.weareremployment_link_id = we.weareremployment_id\n"
                    + "   and ds.weareremployment_link_id = wel.weareremployment_link_id\n"
                    + "   and we.wearer_id = w.wearer_id\n"
                    + "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n"
                    + "   and ds.product_link_id = p.product_id\n"
                    + "   and upper(w.firstname) = 'BAG'";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, packingNoteID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                dto = new ArrayList();
                dto.add(rs.getLong(index++));
                dto.add(rs.getDate(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));

                uniqueIDs.add(rs.getLong(index++));

                result.add(dto);
            }

            if (!uniqueIDs.isEmpty()) {
                result.add(uniqueIDs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Updates inventory numbers, deletes empty wearer inventories and
     * inactivates wearers without inventory for LCT transaction
     *
     * @param uniqueLinkIDs list of unique item ids for which inventories should
     * be decreased
     * @throws ServerArchipelException
     */
    public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {

        // Runs its steps against one connection. The employment ids must be read before the
        // delete, because afterwards the deleted inventory rows can no longer lead to them.
        // Statements are closed between steps; the finally block closes only the last.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String inClause = prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueLinkIDs.size());
        String sqlStatement = "update wearerinventory wi set wi.circinventory = wi.circinventory - " +
                "(select count(*) from uniqueitemnonpool uinp where uinp.wearerinventory_id = wi.wearerinventory_id and " + inClause + ") " +
                "where wi.wearerinventory_id in (select distinct wearerinventory_id from uniqueitemnonpool uinp where " + inClause + ") ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            // The IN condition appears twice, once inside the count and once in the outer filter,
            // so the ids are bound twice. For 3 ids they go to positions 1 to 3 and again 4 to 6.
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
                stmt.setLong(i + 1 + uniqueLinkIDs.size(), (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();
            //get the inventories of the unique items
            ArrayList inventoryIDs = pdUniqueItemLink.updateForLCTTransaction(uniqueLinkIDs);
            //now look for weareremployments for the inventories
            String inClauseWI = prepareConditionsForSqlInSplitted("wi.wearerinventory_id", inventoryIDs.size());
            // Collects the employments owning the inventories returned by updateForLCTTransaction.
            sqlStatement = "select distinct wi.weareremployment_id from wearerinventory wi where " + inClauseWI;
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            rs = stmt.executeQuery();
            ArrayList employmentIDs = new ArrayList();
            while (rs.next()) {
                employmentIDs.add(rs.getLong(1));
            }
            rs.close();
            stmt.close();
            String inClauseWE = prepareConditionsForSqlInSplitted("we.weareremployment_id", employmentIDs.size());
            //delete records from wearerinventory where circinventory =0
            sqlStatement = "delete from wearerinventory wi where wi.circinventory = 0 and " + inClauseWI;
            // Deletes only inventories from the affected set whose circulating count has dropped
            // to zero.
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            //inactivate all wearers with zero inventory
            sqlStatement = "update wearer w set w.dateinactive = ? " +
                    "where w.wearer_id in (select distinct we.wearer_id\n" +
                    "  from weareremployment we\n" +
                    " where 0 = (select count(wi.wearerinventory_id)\n" +
                    "              from wearerinventory wi\n" +
                    "             where wi.weareremployment_id = we.weareremployment_id\n" +
                    "             ) and " + inClauseWE + ")";
            stmt = con.prepareStatement(sqlStatement);
            // The date is parameter 1, so the employment ids start at position 2. A wearer is
            // inactivated only through one of these employments having no inventory left.
            stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            for (int i = 0; i < employmentIDs.size(); i++) {
                stmt.setLong(i + 2, (Long) employmentIDs.get(i));
            }
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Checks if a wearer matching to scanned/entered id code exists and has
     * preconditions for bag items issue
     *
     * @param res
     * @param IDCode scanned/entered id code
     * @return found wearer or exception if conditions are not fulfilled
     * @throws ServerArchipelException
     */
    public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle res, String IDCode) throws ServerArchipelException {


        // Looks up the wearer with number IDCode at the customer whose search name is KLM. Its
        // inactive date must lie after today, its first name must be exactly BAG, and at least one
        // inventory must have a maximum above its circulating count. Each failed check throws a
        // ServerArchipelException with its own message. The catch below hands that to the
        // exception handler, and if the handler returns, the wearer built so far is returned.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        Wearer wearer = null;
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            sqlStatement = "  select wearer_id, w.dateinactive, w.firstname, w.searchname, " +
                    " ( select count('A') " +
                    " from wearerinventory wi, weareremployment we " +
                    " where we.wearer_id=w.wearer_id " +
                    " and wi.weareremployment_id=we.weareremployment_id " +
                    " and wi.maxinventory > wi.circinventory ) " +
                    "    from wearer w, customer c " +
                    "    where w.customer_id = c.customer_id " +
                    "\t\tand w.wearernumber = ? " +
                    "\t\tand c.searchname= ? ";
            stmt = con.prepareStatement(sqlStatement);
            // IDCode is bound as a string against the numeric WEARERNUMBER column, so the database
            // performs the conversion.
            stmt.setString(1, IDCode);
            stmt.setString(2, "KLM");
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                java.sql.Date dateInactive = rs.getDate(2);
                wearer.setSearchName(rs.getString(4));
                if (ABSDateUtils.compareSQLDates(dateInactive, today) <= 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgNoBagContentsFound"));
                }
                // This test is case-sensitive, while the LCT export compares upper(firstname).
                if (!"BAG".equals(rs.getString(3))) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgWererNotRecognised"));
                }
                int inv = rs.getInt(5);
                if (rs.wasNull() || inv == 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgBagAlreadyIssued"));
                }
            } else {
                throw new ServerArchipelException(getResourceBundle().getString("msgBagNotFoundForCustomer"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wearer;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

    /**
     * Returns wearer id for the given customer id and number
     *
     * @param customerID
     * @param wearerNumber
     * @return
     * @throws ServerArchipelException
     */
    public long getWearerByNumber(long customerID, long wearerNumber) throws ServerArchipelException {
        // Returns -1 both when no wearer matches and when the query fails.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WEARER.WEARER_ID\n"
                    + "  from WEARER\n"
                    + "  where WEARER.CUSTOMER_ID = ?\n"
                    + "  and   WEARER.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Method to find wearer by customer number and personal number
     *
     * @param customerNumber
     * @param personalNumber
     * @param useWearerIDField 0 to match the wearer number, otherwise the
     * customer employee number
     * @return
     * @throws ServerArchipelException
     */
    public Wearer getWearerByNumberGD(long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {
        // A Long personalNumber is bound as long and anything else is cast to String, so another
        // type throws ClassCastException inside the try. Returns the first matching row as a
        // wearer with id, inactive date and number, or null.
        if (personalNumber == null) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;
        try {
            String sqlStatement = "SELECT W.WEARER_ID, W.DATEINACTIVE, W.WEARERNUMBER \n"
                    + "  FROM WEARER W, CUSTOMER C\n"
                    + " WHERE W.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + (((useWearerIDField == 0) ? "   AND W.WEARERNUMBER = ?\n" : "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n"))
                    + "   AND C.CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);

            if (personalNumber instanceof Long) {
                stmt.setLong(1, (Long) personalNumber);
            } else {
                stmt.setString(1, (String) personalNumber);
            }

            stmt.setLong(2, customerNumber);
            rs = stmt.executeQuery();

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setDateInactive(rs.getDate(2));
                wearer.setWearerNumber(rs.getLong(3));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * Module checks are read from systemSettingsAndModulesMgr on every call.
     */
    protected boolean isModuleWearerGarmentBudget() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
    }

    private boolean hasModuleBudgetProtection() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }

	/**
	 * Stores the encrypted new password together with the current user and time.
	 */
	public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WEARER set PASSWORD = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? where WEARER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, wearerId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Stores the new email address as given, together with the current user and time.
	 */
	public void changeWearerEmail(long wearerId, String newEmail) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update wearer set emailaddress = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setString(idx++,newEmail);
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, wearerId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	

	private boolean hasModuleLossChargePercentage() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
	}

	
	/**
	 * Builds the wearer tree for the RA export: wearers of the listed customers, each with
	 * inventories, work orders and work order lines. One SQL row combines a wearer's sequence 1
	 * employment with one inventory and one work order line. Rows are ordered by wearer id, so
	 * consecutive rows share a wearer, and the prev variables decide where each row's data
	 * attaches. Replacement prices come from a list read beforehand and can be reduced by a
	 * garment loss percentage.
	 */
	public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> customerIDList, Date minRouteDate, long routeControlID,
			int showWoForLastXDays, double raVersion) throws ServerArchipelException {
		// A null or empty customer list returns an empty list without querying.
		if (customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<WearerDTO>();
		}

		Connection con = Transaction.getConnection();
		ArrayList<WearerDTO> wearersDTO = new ArrayList<WearerDTO>();
		WearerDTO prevWearer = new WearerDTO();
		prevWearer.setWearerID(-1L);
		WorkOrderDTO prevWO = new WorkOrderDTO();
		prevWO.setId(-1L);
		long prevCustomerID = -1;
		Customer prevCustomer = new Customer();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// When the setting cannot be read, the failure is only logged and the percentage stays 0.
		// That drops the GL subquery and its parameters.
		int budgetProtectionGLPPerc = 0;
		try {
			budgetProtectionGLPPerc = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, "Error reading system setting BUDGETPROTECTIONGLPPERC");
		}

		// Prices are fetched once for every distinct customer, product, size and finishing method,
		// then matched in memory per inventory.
		List<DTOCustomerProductSizeFinishingMethodPrice> prices = getReplacementPricesForDistinctCustomerProductSizeFm(customerIDList, minRouteDate);

		// WORKORDERS keeps work orders in the five open statuses bound first, plus completed ones
		// whose completion date lies within showWoForLastXDays days of the database date. The
		// optional GL subquery lists budget protection loss percentages per inventory. Wearers and
		// inventories past their inactive date stay in only while their employment still has
		// circulating items.
		try {
			// MAIN SELECT

			String sqlStatement = "with WORKORDERS as\r\n"
					+ " (select WE.WEAREREMPLOYMENT_ID,\r\n"
					+ "         WO.WORKORDER_ID,\r\n"
					+ "         WO.WORKORDERNUMBER,\r\n"
					+ "         WO.CUSTOMER_LINK_ID,\r\n"
					+ "         WO.STATUS_ID,\r\n"
					+ "         WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n"
					+ "         WOL.WORKORDERLINE_ID,\r\n"
					+ "         WOL.PRODUCT_LINK_ID,\r\n"
					+ "         WOL.SIZEDEFINITION_LINK_ID,\r\n"
					+ "         WOL.FINISHINGMETHOD_ID,\r\n"
					+ "         WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n"
					+ "         WOL.QUANTITYORDERED,\r\n"
					+ "         WOL.QUANTITYCANCELLED,\r\n"					
					+ "         WOL.QUANTITYFILLED\r\n"
					+ "    from WORKORDER WO, WORKORDERLINE WOL, WEAREREMPLOYMENT WE\r\n"
					+ "   where WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
					+ "     and ((WO.STATUS_ID in (?, ?, ?, ?, ?)) or\r\n"
					+ "         ((WO.STATUS_ID in (?) and (WO.COMPLETIONDATE >= sysdate - ?)))))"
					+ (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0 ?  ", GL as "
							+ "\t\t(select PLPCBP.GARMENTLOSSPERCENTAGE,"
							+ "          WITEMP.WEARERINVENTORY_ID,"
							+ "         case"
							+ "            when PLPC.SIZEDEFINITION_ID = ? then"
							+ "             1"
							+ "            else"
							+ "             0"
							+ "          end"
							+ "     from PRODUCTLISTPERCUSTOMER PLPC"
							+ "     join PLPCBUDGETPROTECTION PLPCBP"
							+ "       on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID,"
							+ "    WEARERINVENTORY WITEMP, WEAREREMPLOYMENT WE, WEARER W"
							+ "    where WITEMP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
							+ "      and WE.WEARER_ID = W.WEARER_ID"
							+ "      and W.CUSTOMER_ID = PLPC.CUSTOMER_ID"
							+ "      and "
							+ prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIDList.size())
							+ "     and PLPC.PRODUCT_ID = WITEMP.PRODUCT_ID"
							+ "      and (PLPC.SIZEDEFINITION_ID = WITEMP.SIZEDEFINITION_ID or"
							+ "          PLPC.SIZEDEFINITION_ID = ?)"
							+ "      and PLPC.FINISHINGMETHOD_ID = WITEMP.FINISHINGMETHOD_ID"
							+ "      and PLPCBP.GARMENTLOSS = ?"
							+ "      and PLPCBP.GARMENTLOSSPERCENTAGE > 0"
							+ "      and (PLPC.DATEINACTIVE >  ?)"
							+ "      and (PLPC.DATEACTIVE <=  ?)"
							+ "    order by WITEMP.WEARERINVENTORY_ID, 3) " : "")
					
					
					+ " select W.WEARER_ID,"
					+ "        WEMP.WEAREREMPLOYMENT_ID,"
					+ "        W.CUSTOMER_ID,"
					+ "        W.WEARERNUMBER,"
					+ "        W.FULLNAME,"
					+ "        W.FIRSTNAME,"
					+ "        W.EMBLEMNAME,"
					+ "        W.REMARK,"
					+ "        W.CUSTOMEREMPLOYEENUMBER,"
					+ "        W.SEX,"
					+ "        W.DATEACTIVE,"
					+ "        W.DATEINACTIVE,"
					+ "        DIP.DEPARTMENT_ID,"
					+ "        WEMP.WEARERFUNCTION_ID,"
					+ "        WEMP.LOCKER_ID,"
					+ "        L.BANK,"
					+ "        L.LOCKER,"
					+ "        WI.WEARERINVENTORY_ID,"
					+ "        WI.WEAREREMPLOYMENT_ID,"
					+ "        WI.PRODUCT_ID,"
					+ "        WI.SIZEDEFINITION_ID,"
					+ "        WI.FINISHINGMETHOD_ID,"
					+ "        WI.EMBLEMTEMPLATE_ID,"
					+ "        WI.REMARK,"
					+ "        WI.MAXINVENTORY,"
					+ "        WI.CIRCINVENTORY,"
					+ "        WI.CHANGESPERWEEK,"
					+ "        WI.DATEACTIVE,"
					+ "        WI.DATEINACTIVE,"
					+ "        WI.FREEOFCHARGEQTY,"
					+ getGLPercStatement(budgetProtectionGLPPerc)
					+ "       WI.SPECIALGRADE_ID,\r\n"
					+ "       WO.WORKORDER_ID,\r\n" + "       WO.WORKORDERNUMBER,\r\n"
					+ "       WO.CUSTOMER_LINK_ID,\r\n" + "       WO.STATUS_ID,\r\n" + "       WO.WO_REASONCODE_ID WO_REASONCODE_ID,\r\n"
					+ "       WO.WORKORDERLINE_ID,\r\n" + "       WO.PRODUCT_LINK_ID,\r\n" + "       WO.SIZEDEFINITION_LINK_ID,\r\n"
					+ "       WO.FINISHINGMETHOD_ID,\r\n" + "       WO.WOL_REASONCODE_ID WOL_REASONCODE_ID,\r\n" + "       WO.QUANTITYORDERED,\r\n"
					+ "       WO.QUANTITYCANCELLED,\r\n" + "       WO.QUANTITYFILLED,\r\n"
					+ "       WI.FREEOFCHARGEQTY\r\n" + "  from WEAREREMPLOYMENT WEMP"
					+ "   left outer join WEARERFUNCTION WF" + "     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
					+ "   left outer join LOCKER L" + "     on WEMP.LOCKER_ID = L.LOCKER_ID"
					+ "   left outer join WEARERINVENTORY WI"
					+ "     on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID"
					+ "    and (WI.DATEINACTIVE > ? or\r\n" + "       (WI.DATEINACTIVE <= ? and\r\n"
					// inactive inventory is only considered for 90 days
					+ "       WI.DATEINACTIVE >= ? - 90 and\r\n"
					+ "       (select sum(WI.CIRCINVENTORY)\r\n" + "            from WEARERINVENTORY WI\r\n"
					+ "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
					+ "  left outer join WORKORDERS WO\r\n"
					+ "    on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_ID, \r\n"
					+ "  WEARER W,  DISTRIBUTIONPOINT DIP, DEPARTMENT DEP" 
					+ "  WHERE WEMP.WEARER_ID = W.WEARER_ID"
					+ "    AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ "    AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ "    AND WEMP.SEQUENCENUMBER = 1 " 
					+ "    AND DEP.CUSTOMER_ID = W.CUSTOMER_ID" 
					+ "    AND (W.DATEINACTIVE >  ? or\r\n"
					+ "       (W.DATEINACTIVE <=  ? and\r\n"
					+ "\t\t\t\tW.DATEINACTIVE >= ( ? - 90) and\r\n"
					+ "       (select sum(WI.CIRCINVENTORY)\r\n"
					+ "            from WEARERINVENTORY WI\r\n"
					+ "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
					+ "   AND " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList.size())
					+ " group by W.WEARER_ID," 
					+ "           WEMP.WEAREREMPLOYMENT_ID,"
					+ "           W.CUSTOMER_ID," 
					+ "           W.WEARERNUMBER," 
					+ "           W.FULLNAME,"
					+ "           W.FIRSTNAME," 
					+ "           W.EMBLEMNAME," 
					+ "           W.REMARK,"
					+ "           W.CUSTOMEREMPLOYEENUMBER," 
					+ "           W.SEX," 
					+ "           W.DATEACTIVE,"
					+ "           W.DATEINACTIVE," 
					+ "           DIP.DEPARTMENT_ID," + "           WEMP.WEARERFUNCTION_ID,"
					+ "           WEMP.LOCKER_ID," + "           L.BANK," + "           L.LOCKER,"
					+ "           WI.WEARERINVENTORY_ID," + "           WI.WEAREREMPLOYMENT_ID,"
					+ "           WI.PRODUCT_ID," + "           WI.SIZEDEFINITION_ID,"
					+ "           WI.FINISHINGMETHOD_ID," + "           WI.EMBLEMTEMPLATE_ID,"
					+ "           WI.REMARK," + "           WI.MAXINVENTORY," + "           WI.CIRCINVENTORY,"
					+ "           WI.CHANGESPERWEEK," + "           WI.DATEACTIVE," + "           WI.DATEINACTIVE,"
					+ "           WI.FREEOFCHARGEQTY,\r\n" + "          WI.SPECIALGRADE_ID,\r\n"
					+ "          WO.WORKORDER_ID,\r\n" + "          WO.WORKORDERNUMBER,\r\n"
					+ "          WO.CUSTOMER_LINK_ID,\r\n" + "          WO.STATUS_ID,\r\n"
					+ "          WO.WO_REASONCODE_ID,\r\n" + "          WO.WORKORDERLINE_ID,\r\n"
					+ "          WO.PRODUCT_LINK_ID,\r\n" + "          WO.SIZEDEFINITION_LINK_ID,\r\n"
					+ "          WO.FINISHINGMETHOD_ID,\r\n" + "          WO.WOL_REASONCODE_ID,\r\n"
					+ "          WO.QUANTITYORDERED,\r\n" + "          WO.QUANTITYCANCELLED,\r\n"
					+ "          WO.QUANTITYFILLED\r\n"
					+ " ORDER BY W.WEARER_ID ASC "

			;

			// Parameters are bound in textual order: six work order statuses, the day count, the
			// GL subquery's parameters when present, and the loss charge size in the select list.
			// Six route dates for the inventory join and wearer filter follow, then the customer
			// ids.
			stmt = con.prepareStatement(sqlStatement);
			long sizeStartID = pdSizeDefinition.getSizeStarID();
			// Status ids are looked up from the cache by type WO and the codes shown, in the
			// session locale.
			long workOrderWaitForApproveStatusID = appServerCache.getStatusID("WO", "05", getSession().getLocale());
			long workOrderNewStatusID = appServerCache.getStatusID("WO", "10", getSession().getLocale());
			long workOrderPickedStatusID = appServerCache.getStatusID("WO", "15", getSession().getLocale());
			long workOrderInProgressStatusID = appServerCache.getStatusID("WO", "20", getSession().getLocale());
			long workOrderInProgressWithPriorityStatusID = appServerCache.getStatusID("WO", "25", getSession().getLocale());
			long workOrderCompletedStatusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			int index = 1;
			stmt.setLong(index++, workOrderWaitForApproveStatusID);
			stmt.setLong(index++, workOrderNewStatusID);
			stmt.setLong(index++, workOrderPickedStatusID);
			stmt.setLong(index++, workOrderInProgressStatusID);
			stmt.setLong(index++, workOrderInProgressWithPriorityStatusID);
			stmt.setLong(index++, workOrderCompletedStatusID);
			stmt.setInt(index++, showWoForLastXDays);			
			// GL subquery bindings: size id for the exact-size marker, the customer ids, the size
			// id again, Y for garment loss, and the route date twice for the price list period.
			if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
				stmt.setLong(index++, sizeStartID);
				for (int i = 0; i < customerIDList.size(); i++) {
					stmt.setLong(index++, customerIDList.get(i));
				}
				stmt.setLong(index++, sizeStartID);
				stmt.setString(index++, "Y");
				stmt.setDate(index++, minRouteDate);
				stmt.setDate(index++, minRouteDate);				
			}
			// This placeholder sits inside the loss charge expression produced by
			// getGLPercStatement.
			if (hasModuleLossChargePercentage()) {
				stmt.setLong(index++, sizeStartID);
			}
			
			// Three dates go to the inventory join and three to the wearer filter.
			for (int i = 1; i <= 6; i++) {
				stmt.setDate(index++, minRouteDate);
			}
			for (int i = 0; i < customerIDList.size(); i++) {
				stmt.setLong(index++, customerIDList.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				long wearerID = rs.getLong(idx++); // 1
				// A new wearer id starts a new DTO from columns 2 to 17. A repeated id skips those
				// 16 columns, so idx reaches column 18 either way.
				if (wearerID != prevWearer.getWearerID()) {
					WearerDTO wearer = new WearerDTO();
					wearer.setWearerID(wearerID);
					wearer.setWearerEmploymentID(rs.getLong(idx++)); // 2
					wearer.setCustomerID(rs.getLong(idx++)); // 3
					wearer.setWearerNumber(rs.getLong(idx++)); // 4
					wearer.setFullName(rs.getString(idx++)); // 5
					wearer.setFirstName(rs.getString(idx++)); // 6
					wearer.setEmblemName(rs.getString(idx++)); // 7
					wearer.setRemark(rs.getString(idx++)); // 8
					wearer.setAdminNumber(rs.getString(idx++)); // 9
					wearer.setGender(rs.getString(idx++)); // 10
					// Dates are converted through ABSMobileUtils for the RA app code and
					// raVersion.
					wearer.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
					wearer.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
					wearer.setDepartmentID(rs.getLong(idx++)); // 13
					wearer.setFunctionID(rs.getLong(idx++)); // 14
					wearer.setLockerID(rs.getLong(idx++)); // 15
					wearer.setBankCode(rs.getString(idx++)); // 16
					wearer.setLockerCode(rs.getString(idx++)); // 17
					
					wearersDTO.add(wearer);
					prevWearer = wearer;
					// The customer is fetched only when the customer id changes between
					// consecutive wearers. Its country and state decide the tax lookup for each
					// inventory.
					if (prevCustomerID != wearer.getCustomerID()) {
						prevCustomer = pdCustomer.getCustomerMinimalInfoForPDA(wearer.getCustomerID());
						prevCustomerID = prevCustomer.getID();
					}
				} else {
					idx += 16;
				}
				// a null inventory ID means the row only carries work order data
				long wearerInventoryID = rs.getLong(idx++);
				// Inventory fields are read from columns 18 to 30. Customer and wearer ids are
				// copied from the current wearer DTO.
				if (!rs.wasNull()) {
					WearerInventoryDTO wi = new WearerInventoryDTO();
					wi.setWearerInventoryID(wearerInventoryID); // 18
					wi.setCustomerID(prevWearer.getCustomerID());
					wi.setWearerID(prevWearer.getWearerID());
					wi.setWearerEmploymentID(rs.getLong(idx++)); // 19
					wi.setProductID(rs.getLong(idx++)); // 20
					wi.setSizeID(rs.getLong(idx++)); // 21
					wi.setFinishingMethodID(rs.getLong(idx++)); // 22
					wi.setEmblemTemplateID(rs.getLong(idx++)); // 23
					wi.setRemark(rs.getString(idx++)); // 24
					wi.setMaxInv(rs.getInt(idx++)); // 25
					wi.setCircInv(rs.getInt(idx++)); // 26
					wi.setChangesPerWeek(rs.getInt(idx++)); // 27
					wi.setDateActive(
							ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion)); // 28
					wi.setDateInactive(
							ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion)); // 29
					wi.setFreeOfChargeQty(rs.getInt(idx++)); // 30
					// Example: price 40 with percentage 25 becomes 40 × 75 / 100 = 30, and a
					// percentage of 0 or less keeps 40. Without budget protection the price stays
					// as found. A price missing from the list is 0.
					double replacementPrice = getReplacementPrice(prices, wi);
					if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
						double percentage = rs.getDouble(idx++);
						if (percentage > 0) {
							wi.setReplacementPrice(replacementPrice * ((100.0 - percentage) / 100.0));
						}								
						else {
							wi.setReplacementPrice(replacementPrice);
						}
					} else {
						if (hasModuleLossChargePercentage()) {
							idx++; // the loss-charge percentage column of getGLPercStatement
						}
						wi.setReplacementPrice(replacementPrice);
					}
					wi.setSpecialGradeId(rs.getLong(idx++));
					
					// Each inventory row costs a modification lookup, and possibly a tax lookup,
					// even when the inventory is not kept.
					wi.setWearerInvModifications(pdWearerInventory.getAllModificationsPerWearerInvForRA(wearerInventoryID));
					if (prevCustomer.getCountry() != null && prevCustomer.getStates() != null) {
						wi.setSuppressStateTaxLoss(
								"Y".equals(pdTaxGroup.getSuppressStateTaxForProductTaxGroup(prevCustomer.getCountry().getID(), wi.getProductID(), prevCustomer.getStates().getID())));
					}
					
					// Inventories with no maximum, no circulating items and no free-of-charge
					// quantity are read but not added.
					if (wi.getMaxInv() > 0 || wi.getCircInv() > 0 || wi.getFreeOfChargeQty() > 0) {
						prevWearer.getWearerInventoriesList().add(wi);
					}
				} else {
					// skip the inventory columns
					if ((hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) || hasModuleLossChargePercentage()) {
						// The 12 inventory columns after the ID, the percentage column that
						// getGLPercStatement adds for either module, and the special grade.
						idx += 14;
					}
					else {
						idx += 13;
					}
				}

				// Work order columns are the id, four header columns, then the line id and seven
				// line columns. The final free-of-charge column of the select is never read here.
				long workOrderID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// A work order id equal to the previous one skips its four header columns and
					// only adds the line to the previous work order.
					if (workOrderID != prevWO.getId()) {
						WorkOrderDTO workOrder = new WorkOrderDTO();
						workOrder.setId(workOrderID);
						workOrder.setWorkOrderNumber(rs.getLong(idx++));
						workOrder.setCustomerID(rs.getLong(idx++));
						workOrder.setStatusID(rs.getLong(idx++));
						workOrder.setReasonCodeID(rs.getLong(idx++));
						workOrder.setWearerID(prevWearer.getWearerID());
						prevWearer.getWorkOrderList().add(workOrder);
						prevWO = workOrder;
					} else {
						idx += 4;
					}
					long workOrderLineID = rs.getLong(idx++);
					// A work order without lines leaves the line columns unread; idx restarts with
					// the next row.
					if (!rs.wasNull()) {
						WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
						workOrderLine.setId(workOrderLineID);
						workOrderLine.setWorkOrderID(prevWO.getId());
						workOrderLine.setProductID(rs.getLong(idx++));
						workOrderLine.setSizeID(rs.getLong(idx++));
						workOrderLine.setFinishingMethodID(rs.getLong(idx++));
						workOrderLine.setReasonCodeID(rs.getLong(idx++));
						workOrderLine.setQtyOrdered(rs.getInt(idx++));
						workOrderLine.setQtyCancelled(rs.getInt(idx++));
						workOrderLine.setQtyFilled(rs.getInt(idx++));
						prevWO.getWorkOrderLineList().add(workOrderLine);
					}
				}
			}
			// On success the method returns inside the try. The return after finally is reached
			// only when the handler returns after a failure, with the wearers built so far.
			return wearersDTO;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearersDTO;
	}	

    /**
     * Returns id, full name, number and employee number of the employment's wearer, or null when
     * the employment is missing or the query fails.
     */
    public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select w.wearer_id, w.fullname, w.wearernumber, w.customeremployeenumber\n" +
                                  "from weareremployment we, wearer w\n" +
                                  "where we.wearer_id = w.wearer_id\n" +
                                  "and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setCustomerEmployeeNumber(rs.getString(idx++));
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * Holds the server messages used by the line card export.
     */
    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    /**
     * Returns the fragment for the percentage column before WI.SPECIALGRADE_ID, ending in a comma,
     * or nothing. Loss charge only: NVL(loss charge %, 1) / 100 * 1, which the RA loop skips.
     * Budget protection only: the inventory's first GL percentage, or 0. Both: their product, so
     * loss charge 50 and GL 20 give 0.5 * 20 = 10. Neither: no column, which is why the loop then
     * skips 13 inventory columns instead of 14.
     */
    private String getGLPercStatement(int budgetProtectionGLPPerc) {
        // The loss charge subquery takes the first row, ordered by SIZEDEFINITION_ID descending,
        // among the exact-size and size star rows. No row gives 1.
        String statement = hasModuleLossChargePercentage()
                                ? "         NVL((select LPC\r\n" +
                                  "             from (select PCP.LOSSCHARGEPERCENTAGE LPC\r\n" +
                                  "                     from PRODUCTLISTPERCUSTOMER P\r\n" +
                                  "                     join PLPCCHARGEPERCENTAGE PCP\r\n" +
                                  "                       on P.PRODUCTLISTPERCUSTOMER_ID =\r\n" +
                                  "                          PCP.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                                  "                    where P.CUSTOMER_ID = W.CUSTOMER_ID\r\n" +
                                  "                      and P.PRODUCT_ID = WI.PRODUCT_ID\r\n" +
                                  "                      and (P.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" +
                                  "                          P.SIZEDEFINITION_ID = ?)\r\n" +
                                  "                      and P.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n" +
                                  "                    order by P.SIZEDEFINITION_ID DESC)\r\n" +
                                  "            where ROWNUM <= 1),\r\n" +
                                  "           1) / 100 * \n"
                                : "";
        if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
            statement += "       NVL((select gl.GARMENTLOSSPERCENTAGE from gl where gl.WEARERINVENTORY_ID = wi.WEARERINVENTORY_ID and rownum <=1), 0), ";
        } else if (hasModuleLossChargePercentage()) {
            // The constant 1 completes the loss charge multiplication when budget protection does
            // not apply.
            statement += "1,";
        }

        return statement;
    }

    /**
     * Matches customer, product, size and finishing method ids and returns that price, or 0.0 when
     * none matches. The price query groups by exactly these four ids, so at most one entry matches
     * and findAny on the parallel stream gives a determined result.
     */
    private double getReplacementPrice(List<DTOCustomerProductSizeFinishingMethodPrice> prices, WearerInventoryDTO wi) {
        return prices.parallelStream()
                .filter(price -> price.getCustomerID() == wi.getCustomerID()
                        && price.getProductID() == wi.getProductID()
                        && price.getSizeID() == wi.getSizeID()
                        && price.getFinishingMethodID() == wi.getFinishingMethodID())
                .findAny()
                .map(DTOCustomerProductSizeFinishingMethodPrice::getPrice)
                .orElse(0.0);
    }

    /**
     * Returns the id and number of a wearer of the customer whose customer employee number is
     * missing or shared with another of the customer's wearers, or null when none exists. Without
     * an order by, which of several such wearers comes first is up to the database.
     */
    public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement =
                    "select w.wearer_id, w.wearernumber\n" +
                            "  from wearer w\n" +
                            " where w.customer_id = ?\n" +
                            "   and (w.customeremployeenumber is null \n" +
                            "        or exists(select 1\n" +
                            "                    from wearer w2\n" +
                            "                   where w2.customer_id = w.customer_id\n" +
                            "                     and w2.customeremployeenumber = w.customeremployeenumber\n" +
                            "                     and w2.wearer_id <> w.wearer_id))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * Reads a wearer through one of its employments. A missing employment, or a wearer without a
     * matching GENDER row because of the inner join, gives null.
     */
    public Wearer getWearerByWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,\n" +
                    "       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, G.GENDER_ID, G.CODE, W.DUMMYFORPOOL,\n" +
                    "       W.DATEACTIVE, W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE,\n" +
                    "       W.SYSTEMUSER_ID, W.TIMESTAMP, W.FIRSTNAME, W. EMAILADDRESS, W.PASSWORD,\n" +
                    "       W.CONVERTEDPASSWORD, W.LANGUAGE_ID, W.EMAILSTATUS, W.EMBLEMNAMEOPTION\n" +
                    "  from WEAREREMPLOYMENT WE, WEARER W, GENDER G\n" +
                    " where WE.WEARER_ID = W.WEARER_ID\n" +
                    "   and WE.WEAREREMPLOYMENT_ID = ?\n" +
                    "   and W.SEX = G.CODE\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            int idx = 1;

            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setCustomer(new Customer(rs.getLong(idx++)));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setSearchName(rs.getString(idx++));
                wearer.setEmblemName(rs.getString(idx++));
                wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                wearer.setGender(new Gender(rs.getLong(idx++)));
                wearer.getGender().setCode(rs.getString(idx++));
                wearer.setDummyForPool("Y".equals(rs.getString(idx++)));
                // The prev pool flag starts equal to the loaded value.
                wearer.setPrevDummyForPool(wearer.isDummyForPool());
                wearer.setDateActive(rs.getDate(idx++));
                wearer.setDateInactive(rs.getDate(idx++));
                wearer.setRemark(rs.getString(idx++));

                long idFlag = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wearer.setFlag(null);
                } else {
                    wearer.setFlag(new Flag(idFlag));
                }

                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
                    wearer.setFlagStartDate(null);
                } else {
                    wearer.setFlagStartDate(date);
                }

                wearer.setSystemUserID(rs.getLong(idx++));
                wearer.setTimestamp(rs.getTimestamp(idx++));
                wearer.setFirstName(rs.getString(idx++));
                wearer.setEmailAddress(rs.getString(idx++));
                wearer.setPassword(rs.getString(idx++));
                wearer.setConvertedPassword(rs.getString(idx++));
                wearer.setLanguageID(rs.getLong(idx++));
                wearer.setEmailStatus(rs.getInt(idx++));
                wearer.setEmblemNameOption(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearer;
    }

    /**
     * Returns the export code and code of the wearer function of the first employment found for
     * the customer and wearer number, or an empty list. The inner join excludes employments
     * without a function. When several match, no order is set.
     */
    public List<String> getWearerFunctionForGarmentDispenserExport(long customerID, long wearerNumber)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> wearerFunction = new ArrayList<>();

        try {
            String sqlStatement = "select WF.EXPORTGDCODE, WF.CODE\n" +
                                  "  from WEARER W\n" +
                                  "  join WEAREREMPLOYMENT WE\n" +
                                  "    on WE.WEARER_ID = W.WEARER_ID\n" +
                                  "  join WEARERFUNCTION WF\n" +
                                  "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n" +
                                  " where W.CUSTOMER_ID = ?\n" +
                                  "   and W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, wearerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                wearerFunction.add(rs.getString(index++));
                wearerFunction.add(rs.getString(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerFunction;
    }

    /**
     * Returns the listed customers' wearers with a sequence 1 employment that are inactive on or
     * before minRouteDate. They must also have circulating items summing to 0, no inventory at
     * all, or circulating items while inactive more than 90 days before the route date. A null or
     * empty customer list returns null, not an empty list.
     */
    public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> customerIDList, Date minRouteDate)
            throws ServerArchipelException {

        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InactiveWearerDTO inactiveWearerDTO = null;
        List<InactiveWearerDTO> inactiveWearerList = null;

        try {
            String sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER" +
                    "\r\n  from WEAREREMPLOYMENT  WEMP," +
                    "\r\n       WEARER            W," +
                    "\r\n       DISTRIBUTIONPOINT DIP," +
                    "\r\n       DEPARTMENT        DEP" +
                    "\r\n where WEMP.WEARER_ID = W.WEARER_ID" +
                    "\r\n   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
                    "\r\n   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                    "\r\n   and WEMP.SEQUENCENUMBER = 1" +
                    "\r\n   and DEP.CUSTOMER_ID = W.CUSTOMER_ID" +
                    "\r\n   and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "\r\n   and W.DATEINACTIVE <= ?" +
                    "\r\n   and (((select sum(WI.CIRCINVENTORY)" +
                    "\r\n            from WEARERINVENTORY WI" +
                    "\r\n           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) = 0)" +
                    "\r\n       " +
                    "\r\n       or ((select sum(WI.CIRCINVENTORY)" +
                    "\r\n               from WEARERINVENTORY WI" +
                    "\r\n              where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0 and" +
                    "\r\n       W.DATEINACTIVE < (? -90)) or" +
                    "\r\n       (not exists" +
                    "\r\n        (select 1" +
                    "\r\n            from WEARERINVENTORY W2" +
                    "\r\n           where W2.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)))" +
                    "\r\n order by W.WEARERNUMBER asc\r\n";

            // Only the two dates are bound. The customer condition is built from the list itself
            // and takes no parameters here.
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);

            rs = stmt.executeQuery();

            inactiveWearerList = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;

                inactiveWearerDTO = new InactiveWearerDTO();
                inactiveWearerDTO.setId(rs.getLong(index++));
                inactiveWearerDTO.setCustomerID(rs.getLong(index++));
                inactiveWearerDTO.setWearerNumber(rs.getLong(index++));

                inactiveWearerList.add(inactiveWearerDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return inactiveWearerList;
    }

    /**
     * Starts from a copy of the input and removes each customer whose count of RA-visible wearers
     * exceeds maxWearersPDA. Visibility follows the same active-or-recently-inactive wearer rule
     * as the RA export. Example: with a maximum of 50, a customer with 51 such wearers is removed
     * and one with 50 stays. A null or empty input returns an empty list.
     */
    public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> customerIDList, Date minRouteDate, int maxWearersPDA)
            throws ServerArchipelException {

        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return new ArrayList<>();
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> customerIDsWithoutMaxWearersReached = new ArrayList<>(customerIDList);

        try {
            String sqlStatement = "select W.CUSTOMER_ID" +
                    "\r\n  from WEARER W, WEAREREMPLOYMENT WEMP" +
                    "\r\n where " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) +
                    "\r\n   and WEMP.WEARER_ID = W.WEARER_ID" +
                    "\r\n   and WEMP.SEQUENCENUMBER = 1" +
                    "\r\n   and ((W.DATEINACTIVE > ?) or" +
                    "\r\n       (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= (? -90) and" +
                    "\r\n       (select sum(WI.CIRCINVENTORY)" +
                    "\r\n            from WEARERINVENTORY WI" +
                    "\r\n           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))" +
                    "\r\n having count(W.WEARER_ID) > ?" +
                    "\r\n group by W.CUSTOMER_ID" +
                    "\r\n order by W.CUSTOMER_ID asc\r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setInt(index, maxWearersPDA);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // removeAll with a singleton removes every occurrence of the id, including
                // duplicates in the input.
                customerIDsWithoutMaxWearersReached.removeAll(Collections.singleton(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerIDsWithoutMaxWearersReached;
    }

    /**
     * Looks for wearers of the customer whose inventory for the item's product and size still has
     * open quantity on the delivery load, meaning more to deliver than scans recorded. Example:
     * to-deliver 3 with 2 scans qualifies, with 3 scans it does not. Only the first row, by sort
     * position then wearer number, becomes a wearer, so the list holds at most one.
     */
    public ArrayList<Wearer> getWearersForTemporaryAssignment(long customerID, long deliveryLoadID, long uniqueItemID)
            throws ServerArchipelException {

        ArrayList<Wearer> wearerList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;

        try {
            String sqlStatement = "select WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FIRSTNAME, WE.WEAREREMPLOYMENT_ID" +
                    "\r\n  from WEARER," +
                    "\r\n       WEAREREMPLOYMENT   WE," +
                    "\r\n       WEARERINVENTORY    WI," +
                    "\r\n       DELIVERYLOADDETAIL DLD," +
                    "\r\n       UNIQUEITEM         UI" +
                    "\r\n where WEARER.CUSTOMER_ID = ?" +
                    "\r\n   and WE.WEARER_ID = WEARER.WEARER_ID" +
                    "\r\n   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
                    "\r\n   and WI.PRODUCT_ID = UI.PRODUCT_ID" +
                    "\r\n   and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID" +
                    "\r\n   and DLD.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
                    "\r\n   and DLD.DELIVERYLOAD_ID = ?" +
                    "\r\n   and UI.UNIQUEITEM_ID = ?" +
                    "\r\n   and DLD.TODELIVERQUANTITY >" +
                    "\r\n       (select count(DLDS.DELIVERYLOADDETAILSCAN_ID)" +
                    "\r\n          from DELIVERYLOADDETAILSCAN DLDS" +
                    "\r\n         where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)" +
                    "\r\n order by DLD.SORTPOSITION, WEARER.WEARERNUMBER\r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, deliveryLoadID);
            stmt.setLong(index++, uniqueItemID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;

                wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFirstName(rs.getString(index++));

                wearer.setWearerEmployments(new ArrayList<>());
                wearer.getWearerEmployments().add(new WearerEmployment(rs.getLong(index++)));

                wearerList.add(wearer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerList;
    }

    public void updateMUAWearerProfileInfo(UpdateWearerProfileRequestDTO muaUpdateWearerProfileRequestDTO)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Updates the email, and the language only when the request's language id is positive.
            // The parameter count depends on that condition, so idx advances for the language only
            // when it is included.
            String sqlStatement = "update WEARER\r\n   set EMAILADDRESS = ? " +
                    (muaUpdateWearerProfileRequestDTO.getLanguageID() > 0 ? ", LANGUAGE_ID = ?" : "") +
                    ", TIMESTAMP = ?, SYSTEMUSER_ID = ?" +
                    "\r\n where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getEmail());
            if (muaUpdateWearerProfileRequestDTO.getLanguageID() > 0) {
                stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getLanguageID());
            }
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

            stmt.executeUpdate();
            stmt.close();

            // Updates the MUA profile row with phone, pin as given, the notification flags as Y or
            // N, and welcome status fixed at 2. Both updates use the current user and time.
            sqlStatement = "update MUAWEARERPROFILE \n" +
                       "   set PHONENUMBER             = ?,\n" +
                       "       PIN                     = ?,\n" +
                       "       REPAIRCOMPLETED         = ?,\n" +
                       "       NEWGARMENTSDELIVERED    = ?,\n" +
                       "       NEWGARMENTSDELAYED      = ?,\n" +
                       "       GARMENTSREPLACEMENT     = ?,\n" +
                       "       SENDNOTIFICATIONTOEMAIL = ?, \n" +
                       "       WELCOMESTATUS\t\t\t      = ?,\n" +
                       "       TIMESTAMP               = ?, \n" +
                       "       SYSTEMUSER_ID           = ?  \n" +
                       " where WEARER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getContactPhoneNumber());
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.getPin());
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isRepairCompleted() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelivered() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isNewGarmentsDelayed() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isGarmentsReplacement() ? "Y" : "N");
            stmt.setString(idx++, muaUpdateWearerProfileRequestDTO.isSendNotificationToEmail() ? "Y" : "N");
            stmt.setLong(idx++, 2L);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setLong(idx++, muaUpdateWearerProfileRequestDTO.getWearerID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Finds the wearer's unique non-pool items whose id code matches the request, in inventories
	 * with no inactive date or one after the database date. With useSecondaryId, secondary ids are
	 * searched too, and UNION drops rows found both ways. Each result carries status, matched
	 * code, product with description and size description.
	 */
	public List<UniqueItemNonPool> getUniqueItemForRepairScan(
			boolean useSecondaryId,
			RepairScanRequestDTO request,
			long wearerLanguageID,
			long customerLanguageID
			) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<UniqueItemNonPool> uniqueItemsForRepair = new ArrayList<>();

		try
		{
			// when no full id code is given, only the last five characters are matched
			String sqlStmtForSecondaryID = "union select UI.UNIQUEITEM_ID as UNIQUEITEM_ID,\t\t"
					+ "SUI.SECONDARYID      as IDCODE, \t"
					+ "UI.STATUS_ID         as STATUS_ID, \t"
					+ "UI.PRODUCT_ID        as PRODUCT_ID, \t"
					+ "UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID"
					+ "    from SECONDARYUNIQUEITEM SUI, UNIQUEITEM UI"
					+ "   where UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID and "
					+ (request.isFullIDCode() ? " SUI.SECONDARYID = ?"
							: " SUBSTR(SUI.SECONDARYID, LENGTH(SUI.SECONDARYID) - 4, 5) = ?");

			// Example for short matching: for an id of eight characters, SUBSTR starts at position
			// 4 and takes five. The language ids are inserted into the SQL text as numbers rather
			// than bound.
			String sqlStatement = "with UNIQUEITEMSFORIDCODE as (select UI.UNIQUEITEM_ID as UNIQUEITEM_ID,"
					+ "         UI.PRIMARYID     as IDCODE,"
					+ "         UI.STATUS_ID     as STATUS_ID,"
					+ "         UI.PRODUCT_ID    as PRODUCT_ID,"
					+ "         UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID"
					+ "    from UNIQUEITEM UI where "
					+ (request.isFullIDCode() ? " UI.PRIMARYID = ? "
							: " SUBSTR(UI.PRIMARYID, LENGTH(UI.PRIMARYID) - 4, 5) = ?")
					+ (useSecondaryId ? sqlStmtForSecondaryID : "")
					+ ")select UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID, UNIQUEITEMSFORIDCODE.STATUS_ID, UNIQUEITEMSFORIDCODE.IDCODE, UNIQUEITEMSFORIDCODE.PRODUCT_ID, "
					// descriptions in the wearer language, falling back to the customer language
					+ "coalesce ((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ wearerLanguageID
					+ "), (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ customerLanguageID
					+ ")), coalesce ((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID ="
					+ wearerLanguageID
					+ "), \r\n"
					+ "        (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID ="
					+ customerLanguageID
					+ "))"
					+ "   from UNIQUEITEMSFORIDCODE, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARERINVENTORY WI"
					+ "  where UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
					+ "   and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\t\t"
					+ "and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \t\t"
					+ "and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)"
					+ "    and WE.WEARER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Binding order: the id code for the primary match, the id code again for the
			// secondary match when it is in the union, then the wearer id.
			int index = 1;
			stmt.setString(index++, request.getIdCode());
			if (useSecondaryId)
			{
				stmt.setString(index++, request.getIdCode());
			}
			stmt.setLong(index, request.getWearerID());

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;

				UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
				ui.setStatus(new Status(rs.getLong(index++)));
				// For rows matched by secondary id, IDCODE holds the secondary id, and that value
				// is what setPrimaryID receives.
				ui.setPrimaryID(rs.getString(index++));

				Product product = new Product(rs.getLong(index++));
				product.setDescription(rs.getString(index++));
				ui.setProduct(product);

				SizeDefinition sd = new SizeDefinition();
				sd.setDescription(rs.getString(index));
				ui.setSizeDefinition(sd);

				uniqueItemsForRepair.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueItemsForRepair;
	}

	/**
	 * Loads the listed wearers with customer and department data for MUA, one DTO per row. Through
	 * the join with employments, a wearer with several employments yields one DTO per employment,
	 * each with its department description.
	 */
	public List<DTONewWearerForMUA> loadNewWearers(
			List<Long> wearerIDs
			) throws ServerArchipelException
	{
		List<DTONewWearerForMUA> listDTO = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select "
					+ " W.WEARER_ID,"
					+ " W.WEARERNUMBER,"
					+ " W.CUSTOMER_ID,"
					+ " C.CUSTOMERNUMBER,"
					+ " C.NAME,"
					+ " C.CRMCUSTOMERNUMBER,"
					+ " C.LANGUAGE_ID, "
					+ " D.DESCRIPTION,"
					+ " W.FULLNAME,"
					+ " W.EMAILADDRESS,"
					+ " W.EMAILSTATUS,"
					+ " W.PASSWORD"
					+ " from WEARER W"
					+ " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
					+ " JOIN WEAREREMPLOYMENT WE ON WE.WEARER_ID = W.WEARER_ID"
					+ " JOIN DISTRIBUTIONPOINT DP ON DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\r\n" + 
					" JOIN DEPARTMENT D ON D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
					+ prepareConditionsForSqlInSplitted("W.WEARER_ID", wearerIDs, wearerIDs.size());
			// No values are bound; the id condition is built from the list itself.
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				int index = 1;

				DTONewWearerForMUA dto = new DTONewWearerForMUA();
				dto.setWearerID(rs.getLong(index++));
				dto.setWearerNumber(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setCustomerCRMNumber(rs.getString(index++));
				dto.setCustomerLanguageID(rs.getLong(index++));
				dto.setDepartmentDescription(rs.getString(index++));
				dto.setWearerFullName(rs.getString(index++));
				dto.setEmailAddress(rs.getString(index++));
				dto.setEmailStatus(rs.getInt(index++));
				// The stored password is decrypted into the DTO.
				dto.setPassword(ABSCripto.decryptPassword(rs.getString(index)));
				listDTO.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return listDTO;
	}

	/**
	 * Computes a replacement price through PACK_PRICE.REPLACEMENT_PRICE at the database date. It
	 * does so once per distinct customer, product, size and finishing method of the listed
	 * customers' sequence 1 employments. All six placeholders take minRouteDate. Because of the
	 * left join, employments without a matching inventory contribute a group with NULL ids, read
	 * as 0.
	 */
	public List<DTOCustomerProductSizeFinishingMethodPrice> getReplacementPricesForDistinctCustomerProductSizeFm(
			List<Long> customerIDList,
			Date minRouteDate
			) throws ServerArchipelException
	{
		List<DTOCustomerProductSizeFinishingMethodPrice> prices = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select X.CUSTOMER_ID,\r\n" + 
					"       X.PRODUCT_ID,\r\n" + 
					"       X.SIZEDEFINITION_ID,\r\n" + 
					"       X.FINISHINGMETHOD_ID,\r\n" + 
					"       PACK_PRICE.REPLACEMENT_PRICE(X.CUSTOMER_ID,\r\n" + 
					"                                    X.PRODUCT_ID,\r\n" + 
					"                                    X.SIZEDEFINITION_ID,\r\n" + 
					"                                    X.FINISHINGMETHOD_ID,\r\n" + 
					"                                    sysdate) REPLACEPRICE\r\n" + 
					"  from (select W.CUSTOMER_ID,\r\n" + 
					"               WI.PRODUCT_ID,\r\n" + 
					"               WI.SIZEDEFINITION_ID,\r\n" + 
					"               WI.FINISHINGMETHOD_ID\r\n" + 
					"          from WEAREREMPLOYMENT WEMP\r\n" + 
					"          left outer join WEARERINVENTORY WI\r\n" + 
					"            on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + 
					"           and ((WI.DATEINACTIVE > ?) or\r\n" + 
					"               (WI.DATEINACTIVE <= ? and WI.DATEINACTIVE >= ? and\r\n" + 
					"               (select sum(WI.CIRCINVENTORY)\r\n" + 
					"                    from WEARERINVENTORY WI\r\n" + 
					"                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)),\r\n" + 
					"         WEARER W\r\n" + 
					"         where WEMP.WEARER_ID = W.WEARER_ID\r\n" + 
					"           and WEMP.SEQUENCENUMBER = 1\r\n" + 
					"           and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "" + 
					"           and ((W.DATEINACTIVE > ?) or\r\n" + 
					"               (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= ? and\r\n" + 
					"               (select sum(WI.CIRCINVENTORY)\r\n" + 
					"                    from WEARERINVENTORY WI\r\n" + 
					"                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n" + 
					"         group by W.CUSTOMER_ID,\r\n" + 
					"                  WI.PRODUCT_ID,\r\n" + 
					"                  WI.SIZEDEFINITION_ID,\r\n" + 
					"                  WI.FINISHINGMETHOD_ID) X\r\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);

			rs = stmt.executeQuery();

			while (rs.next())
			{

				index = 1;

				DTOCustomerProductSizeFinishingMethodPrice price = new DTOCustomerProductSizeFinishingMethodPrice();
				price.setCustomerID(rs.getLong(index++));
				price.setProductID(rs.getLong(index++));
				price.setSizeID(rs.getLong(index++));
				price.setFinishingMethodID(rs.getLong(index++));
				price.setPrice(rs.getDouble(index));
				prices.add(price);
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return prices;
	}

	/**
	 * Returns whether the wearer's DUMMYFORPOOL is Y in either letter case. A missing wearer or a
	 * failure gives false.
	 */
	public boolean isDummyForPoolByWearerId(long wearerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select W.DUMMYFORPOOL \n"
					+ "  from WEARER W \n"
					+ "  where W.WEARER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, wearerId);

			rs = stmt.executeQuery();

			if(!rs.next())
				return false;

			// The same index 1 serves as parameter position and column position.
			return "Y".equalsIgnoreCase(rs.getString(index));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns whether the customer has a pool wearer and a customer dispenser entry whose
	 * interface is 5 or 6.
	 */
	public boolean existDummyForPoolWearerGD(long customerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select W.WEARER_ID\r\n"
					+ "  from WEARER W\r\n"
					+ " where W.DUMMYFORPOOL = 'Y'\r\n"
					+ "   and W.CUSTOMER_ID = ?\r\n"
					// customer with Garment Dispenser
					+ "   and exists (select 1\r\n"
					+ "          from CUSTOMERGARMENTDISPENSER CGD\r\n"
					+ "         where CGD.CUSTOMER_ID = W.CUSTOMER_ID\r\n"
					+ "           and CGD.INTERFACE in (5, 6))\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, customerId);

			rs = stmt.executeQuery();

			if(!rs.next())
				return false;

			return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the id of one pool wearer of the customer that is active after the database time and
	 * has an employment with a dispenser, or -1. Without an order by, which one is returned is up
	 * to the database.
	 */
	public long getFirstPoolWearerID(long customerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select W.WEARER_ID \n"
					+ "  from WEARER W \n"
					+ "  join WEAREREMPLOYMENT WE \n"
					+ "    on WE.WEARER_ID = W.WEARER_ID \n"
					+ " where W.DUMMYFORPOOL = 'Y' \n"
					+ "   and W.DATEINACTIVE > SYSDATE \n"
					+ "   and WE.GARMENTDISPENSER_ID is not null \n"
					+ "   and W.CUSTOMER_ID = ? FETCH FIRST 1 ROWS ONLY";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, customerId);

			rs = stmt.executeQuery();

			if(!rs.next())
				return -1;

			return rs.getLong(index);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Check if the wearer prep charge or embleme charge on first invoice value is
	 * 'Yes' (Y) and if no wearer is installed for the parameterized WearerEmployment
	 * 
	 * @param wearerEmploymentID identifier for wearer employment
	 * @param prepOrEmblemCharge if true then we want to check the
	 * NOEMBLEMCHARGE1STINVOICE, otherwise we check the NOPREPCHARGE1STINVOICE
	 * @param checkFirstServiceDate - if true then check first service date for
	 * customer, otherwise don't check
	 * @return true if the charge has to be discarded, false otherwise
	 * @throws ServerArchipelException when the database access fails
	 */
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(
			long wearerEmploymentID, boolean prepOrEmblemCharge, boolean checkFirstServiceDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int idx = 1;
		boolean result = false;

		try
		{
			// first, check if requested
			String sqlWhereClauseFirstServiceDate = "";

			if (checkFirstServiceDate)
			{
				// conditioned since the wearer should not be created after first customer service
				sqlWhereClauseFirstServiceDate = " and W.CREATIONDATE <= nvl(C.FIRSTSERVICEDATE, ?)";
			}

			// A missing CUSTOMERGARMENTCHARGES row reads as N. A set install date reads as N
			// through nvl2. With checkFirstServiceDate, a NULL first service date is compared
			// against getABSMaxDate(), so the condition then holds for any creation date.
			String sqlStatement = "select nvl(" + (prepOrEmblemCharge ? "CGC.NOEMBLEMCHARGE1STINVOICE" : "CGC.NOPREPCHARGE1STINVOICE") + ", 'N') as NO_CHARGE_ON_1STINVOICE, "
					+ "                  nvl2(W.INSTALLDATE, 'N', 'Y') as NO_WEARER_INSTALLED "
					+ "             from WEAREREMPLOYMENT WE "
					+ "             join WEARER W on W.WEARER_ID = WE.WEARER_ID "
					+ "             join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
					+ "        left join CUSTOMERGARMENTCHARGES CGC on CGC.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "            where W.DATEACTIVE <= ? and ? <= W.DATEINACTIVE "
					+ "          " + sqlWhereClauseFirstServiceDate + " "
					+ "              and WE.WEAREREMPLOYMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			Date currentDate = Date.valueOf(LocalDate.now());

			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);

			if (checkFirstServiceDate)
			{
				// conditioned since the wearer should not be created after first customer service
				stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			}

			stmt.setLong(idx++, wearerEmploymentID);

			rs = stmt.executeQuery();

			// result becomes true when any row has both values Y. Only SQLException is caught;
			// other exceptions reach the caller.
			while (rs.next())
			{
				idx = 1;
				boolean noChargeOn1stInvoice = "Y".equals(rs.getString(idx++));
				boolean notWearerInstalled = "Y".equals(rs.getString(idx));
				// at least one wearer should not be installed
				if (noChargeOn1stInvoice && notWearerInstalled)
					result = true;
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Set the install date of a wearer without install date to the invoice date,
	 * when the invoice has an extended line with a positive amount for that wearer
	 * 
	 * @param invoice, invoice header
	 * @return the wearer number of the updated wearer, -1 if no wearer was updated
	 * @throws ServerArchipelException when the database access fails
	 */
	public long updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException {
	  	// Only lines flagged EXTEND = 'Y' qualify. Their amount, the adjusted amount when an
	  	// adjustment reason is set, must be positive. Only SQLException is caught.
	  	Connection con = Transaction.getConnection();
	  	PreparedStatement stmt = null;
	  	ResultSet rs = null;
	
	  	try
	  	{
	  		String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER from WEARER W "
	  						   + "           where W.INSTALLDATE is null "
	  				               + "             and exists (select 1 "
	  				               + "                           from INVOICELINE IL "
	  				               + "                           join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
	  				               + "                           join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
	  				               + "                           join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
	  				               + "                            and WE.WEARER_ID = W.WEARER_ID "
	  				               + "                          where IL.INVOICEHEADER_ID = ? "
	  				               + "                            and ILT.TYPE in (?,?) "
	  				               + "                            and IL.EXTEND = 'Y' "
	  				               + "                            and (case when IL.ADJUSTMENTREASON_ID is not null "
	  				               + "                                      then IL.ADJUSTEDAMOUNT "
	  				               + "                                      else IL.AMOUNT "
	  				               + "                                  end) > 0)";
	  	 stmt = con.prepareStatement(sqlStatement);
	
	  	 int idx = 1;
	  	 long wearerID;
	  	 long wearerNumber;
	
	  	 stmt.setLong(idx++, invoice.getID());
	  	 // The two TYPE placeholders are bound with line types 1 and 2.
	  	 stmt.setInt(idx++, 1);
	  	 stmt.setInt(idx, 2);
	
	  	 rs = stmt.executeQuery();
	
	  	 // Only the first matching wearer is updated, even when the invoice covers several wearers
	  	 // without install date.
	  	 if (rs.next())
	  	 {
	  		idx = 1;
	  		wearerID = rs.getLong(idx++);
	  		wearerNumber = rs.getLong(idx);
	
	  		sqlStatement = "update WEARER W_INSTALLDATE "
	  				     + "             set INSTALLDATE = ?, "
	  				     + "                 SYSTEMUSER_ID = ?, "
	  				     + "                 TIMESTAMP = ? "
	  				     + "           where W_INSTALLDATE.WEARER_ID = ?";
	  		DbUtils.close(stmt);
	
	  		stmt = con.prepareStatement(sqlStatement);
	
	  		idx = 1;
	  		// The install date becomes the invoice date, and the current user and time are
	  		// recorded.
	  		stmt.setDate(idx++, invoice.getInvoiceDate());
	  		stmt.setLong(idx++, getSession().getSysUserProfile().getID());
	  		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	  		stmt.setLong(idx, wearerID);
	
	  		stmt.executeUpdate();
	  		return wearerNumber; // wearer number
	  	 }
	  	}
	  	catch (SQLException e)
	  	{
	  		ExceptionHandlerServer.handle(e);
	  	}
	  	finally
	  	{
	  		DbUtils.close(rs, stmt);
	  	}
	  	return -1;
	}
	
	/**
	 * Updates the wearer installDate according the wearer-employment
	 * credits related with the installDate from this invoice.
	 */
	public void updateWearerInstallDateForCreditedWearerEmployments(InvoiceHeader originalInvoiceHeader, List<Long> wearerEmploymentIDs, CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) throws ServerArchipelException {
		// A null or empty employment list returns at once. The id condition is built from the list
		// itself, so only the invoice date is bound.
		if (ABSCollectionsUtils.isEmpty(wearerEmploymentIDs)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// Retrieve all the wearers from the wearer employments and having
			// their installDate equals to the invoiceHeader's invoiceDate
			sqlStatement = 
					"select W.WEARER_ID, W.WEARERNUMBER from WEARER W " + 
					"           where W.WEARER_ID in " +
					"                  (select WE.WEARER_ID " +
					"                    from WEAREREMPLOYMENT WE " + 
					"                    where " + 
					prepareConditionsForSqlInSplitted("WE.WEAREREMPLOYMENT_ID", wearerEmploymentIDs, wearerEmploymentIDs.size()) + ") " +
					"             and W.INSTALLDATE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, originalInvoiceHeader.getInvoiceDate());
			rs = stmt.executeQuery();
			// Only the first wearer returned is processed.
			if (rs.next()) {
				// Find the wearer's min invoicedate above the invoiceHeader's invoicedate
				int idx = 1;
				long wearerID = rs.getLong(idx++);
				long wearerNumber = rs.getLong(idx);
				// getNewWearerInstallDate returns null when no later settled invoice exists, and
				// the update then clears INSTALLDATE.
				Date newWearerInstallDate = getNewWearerInstallDate(wearerID, originalInvoiceHeader.getInvoiceDate());
				// Update the wearer's installDate 
				sqlStatement = 
						"update WEARER W_INSTALLDATE " + 
						"             set INSTALLDATE = ?, " +
						"                 SYSTEMUSER_ID = ?, " + 
						"                 TIMESTAMP = ? " +
						"           where W_INSTALLDATE.WEARER_ID = ?";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setDate(idx++, newWearerInstallDate);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wearerID);
				int updatedRowCount = stmt.executeUpdate();
				// The logging DTO is filled only when a row was actually updated.
				if (updatedRowCount > 0) {
					// Set the wearerNumber and the wearerInstallDate
					creditIHinstallDateLoggingDTO.setWearerNumber(wearerNumber);
					creditIHinstallDateLoggingDTO.setWearerInstallDate(newWearerInstallDate);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the earliest invoice date after invoiceDate among invoices in settledStatusID with
	 * an extended, positive line of type 1 or 2 for the wearer. Returns null when none exists,
	 * since MIN over no rows is NULL.
	 */
	private Date getNewWearerInstallDate(long wearerID, Date invoiceDate) throws ServerArchipelException {
		long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date installDate = null;
		try {
			String sqlStatement = 
					"select min(IH.INVOICEDATE) " + 
					"                      from INVOICELINE IL " + 
					"                      join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
					"                      join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
					"                      join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " + 
					"                      join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " + 
					"                     where ILT.TYPE in (1,2) " +  
					"                       and IL.EXTEND = 'Y' " + 
					"                       and (case when IL.ADJUSTMENTREASON_ID is not null " +
					"                                 then IL.ADJUSTEDAMOUNT " + 
					"                                 else IL.AMOUNT " +
					"                             end) > 0 " +
					"                       and WE.WEARER_ID = ? " +
					"                       and IH.STATUS_ID = ? " +
					"                       and IH.INVOICEDATE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++,  wearerID);
			stmt.setLong(  idx++,  settledStatusID);
			stmt.setDate(  idx,  invoiceDate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				installDate = rs.getDate(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return installDate;
	}
	
	/**
	 * Returns whether the customer already has a wearer with this number. A failure gives false.
	 */
	public boolean existsWearerForCustomer(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = "" +
						"select 1\r\n" + 
						"  from WEARER W\r\n" + 
						" where W.CUSTOMER_ID = ?\r\n" + 
						"   and W.WEARERNUMBER = ?"
					;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerNumber);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Always returns a DTO, empty when no wearer has the address. When several share it, the first
	 * row wins. The password is decrypted.
	 */
	public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmailAddress) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		WearerCredentialsDTO wearerCredentials = new WearerCredentialsDTO();
		try {
			sqlStatement = "select W.WEARER_ID, W.EMAILADDRESS, W.PASSWORD \n " +
				" from WEARER W \n " +
				"where W.EMAILADDRESS = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wearerEmailAddress);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wearerCredentials.setId(rs.getLong(idx++));
				wearerCredentials.setUsername(rs.getString(idx++));
				wearerCredentials.setPassword(ABSCripto.decryptPassword(rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerCredentials;
	}

	/**
	 * Counts the customer's wearers whose inactive date lies after now. A count query always
	 * yields one row, so next is not tested. A count of 0 gives true. A failure leaves false.
	 */
	public boolean allWearersInactivated(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select count(1) " +
					" from WEARER " +
					"  where WEARER.CUSTOMER_ID = ? and WEARER.DATEINACTIVE > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			rs.next();

			int nbActiveWearers = rs.getInt(1);
			result = nbActiveWearers == 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns whether any wearer of any customer uses the gender code. A failure gives false.
	 */
	public boolean existsWearerWithSex(String genderCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select count(1) from WEARER W where W.SEX = ?\n";
		
		try {
			stmt =con.prepareStatement(sqlStatement);
			stmt.setString(  1, genderCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			
			return (rs.getInt(1)>0);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	 
	/**
	 * Rewrites the sex code on every wearer holding oldSex, across all customers, recording the
	 * current user and time.
	 */
	public void updateWearerSex(String oldSex, String newSex) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "\t\tupdate WEARER W\n\t \t\t set W.SEX = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ?\n \t\t where W.SEX = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(  1, newSex);
			stmt.setLong(	2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setString(4, oldSex);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
}
