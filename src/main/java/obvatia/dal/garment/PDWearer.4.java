package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

	 
	public void exportForLineCards(PlantProcess process) throws Exception {
		
		ScheduledProcessLogFile logFile = new ScheduledProcessLogFile( getServerResourceBundle().getString("exportForLineCards"),
				ABSStringUtils.getTimestampToString(new Timestamp(System.currentTimeMillis())), "", 3, ScheduledProcessLogFile.getSettingLogDestination(process.getPlant()));
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String path = ABSFolders.getInstance().getLogFolder()  + File.separatorChar+ "processes" + File.separatorChar + "linecards";
		File dir = new File(path);
		if(!dir.isDirectory()){
			dir.mkdirs();
		}
		path = dir.getPath();
		// The file name is fixed, so every run overwrites the previous export in the linecards log
		// folder.
		String fileName = path  + File.separatorChar + "Duluth_Wearers.csv";
		File newFile = new File( fileName);
		BufferedWriter file = null;
		// The MEDIUM US format puts a comma in every date, so the comma is replaced below. For
		// example, "Jan 5, 2024" is written as "Jan 5  2024".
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
			// The statement's only bind parameter comes from the product description sub-select.
			// It receives the session language, so descriptions are exported in the current user's
			// language.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();
			
			String expLine = "";
			while(rs.next()){
				expLine = "";
				expLine += rs.getLong(1) + ",";
				expLine += rs.getLong(2) + ",";
				expLine += rs.getLong(3) + ",";
				
				expLine += rs.getLong(4) + ",";
				
				// Commas inside text values are turned into spaces because the export writes plain
				// comma-joined fields without quoting. A stray comma would shift every later
				// column of the line card row.
				String str = rs.getString(5).replace(',', ' ');
				
				expLine += str + ",";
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

				java.sql.Date date = rs.getDate(13);
				str = "";
				// wasNull reflects the getDate just read. A missing active date leaves the field
				// empty but keeps its separator, so the column count stays fixed at 17.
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
				// Same rule for the inactive date. A value that fails to format is logged and
				// written as an empty field rather than aborting the export.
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
				// The last field gets no trailing comma, so each line has exactly 16 separators.
				expLine += str ;
				
				
				file.write(expLine);
				file.newLine();

			}
			logFile.addMessageLine(getServerResourceBundle().getString("msgSuccessLC") + " " + fileName);
			
		}
		catch(Exception e){
			// On any failure the rows written so far stay in the file. The log records the export
			// as not successful, and the file is still closed in finally.
			ExceptionHandlerServer.handle(e);
			logFile.addMessageLine(getServerResourceBundle().getString("msgSuccessLCNot") + " " + fileName);
		}
		finally{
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
				// On an aggregate with no matching rows, max returns SQL NULL and getShort reads
				// it as 0. A wearer without employments therefore yields 0, the same as after an
				// error.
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
			// Only wearers whose inactive date lies strictly after the current date are returned.
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			
			rs = stmt.executeQuery();
			
			// The list is empty when nothing matches. It is null only if the query fails before
			// this line.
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
	public boolean hasWearerInvetoriesInCirc(long wearerID, long employmentID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 
				"select count(*) from wearerinventory wi, weareremployment we "
					+"  where wi.weareremployment_id = we.weareremployment_id "
					+"    and we.wearer_id = ? and wi.circinventory > 0 ";
			
			// The extra condition and its bind at index 2 must be added together. An employmentID
			// of 0 or less means all employments of the wearer are checked.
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
				// True as soon as at least one inventory row of the wearer has a positive
				// circulating quantity.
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
			
			// Starting at 1 means the result is true only when some locker group holds two or more
			// distinct wearer numbers. With no lockers, or one wearer per locker, it stays false.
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
			
			
			// The delivery point is taken in order of precedence: the locker's, then the
			// employment's own, then the garment dispenser's. If none is set, or no employment has
			// this sequence number, the result is 0.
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
				 // A sum over no rows is SQL NULL, which getLong reads as 0.
				 sum = rs.getLong(1);
			}						
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sum;		
	}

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
		
			// One GarmentDispenser per distinct non-null dispenser id. Only the id is set on each
			// one.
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
			// Both bounds use today's date, so a wearer counts as active when today falls
			// inclusively between the active and inactive dates. The result is 0 when no active
			// wearer exists.
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if(rs.next()){
				long value = rs.getLong(1);
				return value;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
		
	}	
	public long getCountActiveWearersPerCustomer(long customerID, Date dt, long costCenterID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long returnValue = 0;
		try {
			// With a cost center, wearers are counted once per distinct cost center and department
			// combination reached through their employments' distribution points. Without one,
			// every wearer active on dt is counted.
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
			
			// The third bind exists only in the cost-center statement, so this check must match
			// the one above.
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
	 * With selectOnly false, the chosen query is wrapped in an exists check that returns at most
	 * one row. The closing parenthesis is added at the end.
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
			// In the select form the rows are sorted by full name, then by customer number
			// (columns 2 and 9).
			sqlStatement += (selectOnly?" order by 2, 9  ":" ) ");
			
			stmt = con.prepareStatement(sqlStatement);
			// Binds follow the order of the placeholders. Types 2 and 3 have one placeholder each;
			// type 1 has two because of the union all, and both receive the same customer number.
			int index = 1;
			if(custType == 2){
				stmt.setLong(index++, customerNumber);
			}
			if(custType == 3){
				stmt.setLong(index++, customerNumber);
				
			}

			if(custType == 1 ){		
				stmt.setLong(index++, customerNumber);
				stmt.setLong(index++, customerNumber);
			}
			// The caller owns the returned statement and must close it, together with its result
			// set.
			return stmt;

        }catch (Exception e) {
			ExceptionHandlerServer.handle(e);
	    }
		return null;				        
	}

	public List<Wearer> getWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Wearer> a = null;
		try{ 
			
			// The column indexes read below follow the select list of prepWearerOverviewStmt: 1
			// wearer number, 2 name, 3 BU code, 4 wearer id, 5 customer id, 6 BU id, 7 and 8
			// dates, 9 customer number, 10 BU description.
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
				// The list is created on the first row only, so the method returns null, not an
				// empty list, when there are no wearers.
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
	
	
	public boolean existsWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date dat = new java.sql.Date(System.currentTimeMillis());
		
        try{ 
        		stmt = prepWearerOverviewStmt(customerNumber, custType ,true);
			if(stmt == null)return false;
			rs = stmt.executeQuery();
			
			
			// One row is enough to answer; the rest of the result is not read.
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
}
