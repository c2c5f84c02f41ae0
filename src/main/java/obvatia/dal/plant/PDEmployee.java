/*
 * Persists Employee objects in the EMPLOYEE table and answers many narrower employee lookups used
 * by routing, dialogs, reports and device export. The constructor sets the inherited CREATE, LOAD,
 * STORE and REMOVE statements. create, store and loadInfo receive prepared statements and fill
 * their placeholders or read their columns strictly by position, so each SQL column list and its
 * idx sequence must stay in step. The other queries use the current Transaction connection
 * (getRCDriver takes one from the caller), close their result set and statement in finally, and
 * pass failures to ExceptionHandlerServer.handle. The PO approval PIN is stored encrypted, with
 * NULL_PASSWORD standing for no PIN, and yes/no flags are stored as Y and N.
 */
package obvatia.dal.plant;

import obvatia.bl.ABSModules;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.rest.client.dtos.EmployeeAllowedInDialogDTO;
import obvatia.rest.client.dtos.truckload.DriverInfoDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository. The typed base class fixes Employee as the object handled by
 * create, store, loadInfo and loadDetails.
 */
@Repository
public class PDEmployee extends PersistenceDelegate<Employee>
{
  /**
   * Written in place of a null or empty PO approval PIN before encryption. Every read path
   * decrypts the column and turns this exact value back into null, so a real PIN equal to this
   * text would also read back as null.
   */
  public static final String NULL_PASSWORD = "EMPTY";
  /**
   * Module settings read only by shouldDriversBeFromCurrentPlant. They decide whether the PDA
   * driver list is limited to the session's current plant.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * CREATE carries 23 placeholders with employee_id first, and STORE carries 22 data placeholders
   * followed by employee_id as the 23rd. LOAD selects 23 columns in the same order as CREATE.
   * Adding, removing or moving a column here means changing the matching idx sequence in create,
   * store or loadInfo, or every later value lands in the wrong column.
   */
  public PDEmployee()
  {
    CREATE = "insert into EMPLOYEE (employee_id, plant_id, employeenumber, name, searchname, dateactive "
                + "\t, systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID "
                + ", PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER, ALLOWSHARECONTACTINFO, " +
             "ALLOWSHAREIMAGE, IMAGE)" + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // employee_id is selected as column 1 even though it is the lookup key. loadInfo skips it by
    // starting its reads at index 2.
    LOAD = "select employee_id, plant_id, employeenumber, name, searchname, dateactive "
                + "\t, systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID "
                + ", PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER, ALLOWSHARECONTACTINFO, " +
             "ALLOWSHAREIMAGE, IMAGE" + " from EMPLOYEE"
                + " where employee_id = ? ";
    STORE = "update EMPLOYEE set plant_id = ?, employeenumber = ?, name = ?, searchname = ?,  "
                + "\tdateactive = ?, systemuser_id = ?, dateinactive = ?, timestamp = ?, pdanumber = ? "
                + ", mobiledevice_id = ? " + " , WORKSPOT = ?, EMPLOYEEFUNCTION_ID = ? "
                + " , PHONENO = ?, MOBILENO = ?, FAXNO = ?, EMAIL = ?, REMARK = ?, POAPPROVALPINCODE = ?, RELIEFDRIVER = ? " +
             ", ALLOWSHARECONTACTINFO = ?, ALLOWSHAREIMAGE = ?, IMAGE = ? "+" where employee_id = ?";
    REMOVE = "delete from EMPLOYEE where employee_id = ?";
  }

  /**
   * Takes a new key from getTableNextID on the transaction connection, binds all 23 CREATE
   * parameters in column order, executes, and returns the key. Only the return value carries the
   * new id, because the Employee passed in is never given it here.
   */
  @Override
  public long create(PreparedStatement stmt, Employee obj, long sysUserID) throws Exception
  {
    Employee empl = obj;
    long id = 0;
    // get id from table using SQL statements
    id = getTableNextID(Transaction.getConnection(), "EMPLOYEE");
    int idx = 1;
    stmt.setLong(idx++, id);
    // getPlant() here and getEmployeeFunction() below are dereferenced without a check, so an
    // Employee must carry both before create or store is called.
    stmt.setLong(idx++, empl.getPlant().getID());
    stmt.setLong(idx++, empl.getEmployeeNumber());
    stmt.setString(idx++, empl.getName());
    stmt.setString(idx++, empl.getSearchName());
    stmt.setDate(idx++, empl.getDateActive());
    // The system user column records the sysUserID argument, not any value held on the Employee.
    stmt.setLong(idx++, sysUserID);
    stmt.setDate(idx++, empl.getDateInactive());
    // The row timestamp comes from the application server clock at the moment of the insert.
    stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(idx++, empl.getPDANumber());
    // MOBILEDEVICE_ID is optional. A missing device is written as NUMERIC null, and loadInfo uses
    // wasNull to turn that back into a null device.
    if (empl.getMobileDevice() != null)
    {
      stmt.setLong(idx++, empl.getMobileDevice().getID());
    }
    else
    {
      stmt.setNull(idx++, Types.NUMERIC);
    }

    stmt.setInt(idx++, empl.getWorkspot());
    stmt.setLong(idx++, empl.getEmployeeFunction().getID());
    stmt.setString(idx++,empl.getPhoneNo());
    stmt.setString(idx++,empl.getMobileNo());
    stmt.setString(idx++,empl.getFaxNo());
    stmt.setString(idx++,empl.getEmail());
    stmt.setString(idx++,empl.getRemark());
    // A null or empty PIN is replaced on the Employee object itself, so after this call the
    // caller's object holds NULL_PASSWORD instead of null. The value is then encrypted before it
    // is bound.
    if(empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode())) empl.setPoApprovalPincode(NULL_PASSWORD);
    stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));
    // The three flags are stored as Y or N. The read paths compare them case-insensitively with Y.
    stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");
    stmt.setString(idx++, empl.isAllowShareContactInfo() ? "Y" : "N");
    stmt.setString(idx++, empl.isAllowShareImage() ? "Y" : "N");
    // The image goes in as a stream of exactly its byte length. Without image data the parameter
    // becomes a BLOB null. idx is not advanced because IMAGE is the 23rd and last placeholder of
    // CREATE.
    if(empl.getImage() != null && empl.getImage().getInternalImageData() != null)
    {
      InputStream imageDataInputStream = new ByteArrayInputStream(empl.getImage().getInternalImageData());
      stmt.setBinaryStream(idx, imageDataInputStream, empl.getImage().getInternalImageData().length);
    }
    else stmt.setNull(idx, Types.BLOB);

    stmt.execute();
    return id;
  }

  /**
   * Binds the 22 data columns in the same order as create, then the employee id for the WHERE
   * clause. The system user and timestamp are overwritten on every store with the caller's
   * sysUserID and the current time. If no row has that id, zero rows are updated, and that is
   * reported as an SQLException with vendor code 1403.
   */
  @Override
  public void store(PreparedStatement stmt, Employee obj, long sysUserID) throws Exception
  {
    Employee empl = obj;
    int idx = 1;
    stmt.setLong(idx++, empl.getPlant().getID());
    stmt.setLong(idx++, empl.getEmployeeNumber());
    stmt.setString(idx++, empl.getName());
    stmt.setString(idx++, empl.getSearchName());
    stmt.setDate(idx++, empl.getDateActive());
    stmt.setLong(idx++, sysUserID);
    stmt.setDate(idx++, empl.getDateInactive());
    stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(idx++, empl.getPDANumber());
    if (empl.getMobileDevice() != null)
    {
      stmt.setLong(idx++, empl.getMobileDevice().getID());
    }
    else
    {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    stmt.setInt(idx++, empl.getWorkspot());
    stmt.setLong(idx++, empl.getEmployeeFunction().getID());
    stmt.setString(idx++,empl.getPhoneNo());
    stmt.setString(idx++,empl.getMobileNo());
    stmt.setString(idx++,empl.getFaxNo());
    stmt.setString(idx++,empl.getEmail());
    stmt.setString(idx++,empl.getRemark());
    // Same sentinel substitution as in create, and it changes the caller's Employee in the same
    // way.
    if(empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode())) empl.setPoApprovalPincode(NULL_PASSWORD);
    stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));
    stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");
    stmt.setString(idx++, empl.isAllowShareContactInfo() ? "Y" : "N");
    stmt.setString(idx++, empl.isAllowShareImage() ? "Y" : "N");
    if(empl.getImage() != null && empl.getImage().getInternalImageData() != null)
    {
      InputStream imageDataInputStream = new ByteArrayInputStream(empl.getImage().getInternalImageData());
      // Unlike create, idx is advanced here because the employee id still follows as the final
      // placeholder.
      stmt.setBinaryStream(idx++, imageDataInputStream, empl.getImage().getInternalImageData().length);
    }
    else stmt.setNull(idx++, Types.BLOB);

    // obj.getID() lands on position 23, the employee_id placeholder of the WHERE clause.
    stmt.setLong(idx, obj.getID());
    int rows = stmt.executeUpdate();
    if (rows == 0)
    {
      throw new SQLException("", "", 1403);
    }
  }

  /**
   * Runs the inherited detail load first, then fills the referenced Plant, EmployeeFunction and,
   * when present, MobileDevice through genericLoadInfo. This turns the id-only objects set by
   * loadInfo into fully read objects. Plant and function are passed on without a null check, while
   * the device is skipped when the employee has none.
   */
  @Override
  public void loadDetails(Employee obj) throws ServerArchipelException
  {
    super.loadDetails(obj);

    Employee e = obj;
    genericLoadInfo(e.getPlant());
    genericLoadInfo(e.getEmployeeFunction());
    MobileDevice mobileDevice = e.getMobileDevice();
    if(mobileDevice != null)
    {
      genericLoadInfo(mobileDevice);
   }
  }

  /**
   * Binds the employee id, reads the single row and copies each column into the Employee by
   * position. If no row exists, an SQLException with vendor code 1403 is thrown before any field
   * of the Employee is changed.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Employee obj) throws Exception
  {
    Employee empl = obj;

    int idx = 1;
    // After this bind idx is 2, which is exactly the first column to read, because column 1 of
    // LOAD is the employee id the caller already has. Worked through: plant_id is read at 2,
    // employeenumber at 3, MOBILEDEVICE_ID at 11, the PIN at 19 and IMAGE at 23.
    stmt.setLong(idx++, empl.getID());
    ResultSet rs = null;

    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        throw new SQLException("", "", 1403);
      }

    	// The plant and, further down, the function are set as id-only objects; loadDetails fills
    	// in their other fields.
    	empl.setPlant(new Plant(rs.getLong(idx++)));
    	empl.setEmployeeNumber(rs.getLong(idx++));
    	empl.setName(rs.getString(idx++));
    	empl.setSearchName(rs.getString(idx++));
    	empl.setDateActive(rs.getDate(idx++));
    	empl.setSystemUserID(rs.getLong(idx++));
    	empl.setDateInactive(rs.getDate(idx++));
    	empl.setTimestamp(rs.getTimestamp(idx++));
    	empl.setPDANumber(rs.getInt(idx++));

      // getLong returns 0 for SQL NULL, so wasNull is what separates "no device" from a device id
      // of 0.
      long id = rs.getLong(idx++);
      if(!rs.wasNull())
      {
        empl.setMobileDevice(new MobileDevice(id));
      }
      else
      {
       empl.setMobileDevice(null);
      }

      empl.setWorkspot(rs.getInt(idx++));
      empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));

      empl.setPhoneNo(rs.getString(idx++));
    	empl.setMobileNo(rs.getString(idx++));
    	empl.setFaxNo(rs.getString(idx++));
    	empl.setEmail(rs.getString(idx++));
    	empl.setRemark(rs.getString(idx++));
    	// Reverses what create and store wrote: the stored text is decrypted, and the
    	// NULL_PASSWORD sentinel becomes null again.
    	String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));

      if(NULL_PASSWORD.equals(poApprovalPincode)) {
        poApprovalPincode = null;
      }

      empl.setPoApprovalPincode(poApprovalPincode);
    	// Each flag is true only for y or Y. N, null or any other text gives false.
    	empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
    	empl.setAllowShareContactInfo("Y".equalsIgnoreCase(rs.getString(idx++)));
    	empl.setAllowShareImage("Y".equalsIgnoreCase(rs.getString(idx++)));
      // IMAGE is the last LOAD column, so idx is used without increment.
      Blob blob = rs.getBlob(idx);
      if(!rs.wasNull())
      {
        int noOfBytesRead = 0;
        InputStream instream;
        instream = blob.getBinaryStream();
        // The buffer is sized from blob.length() cast to int, and readNBytes fills it from the
        // stream. The Employee's image is assigned only when at least one byte was read. An empty
        // or NULL column therefore leaves whatever image the object already held.
        byte buff[] = new byte[(int) blob.length()];
        if (blob.length() != 0)
        {
          noOfBytesRead = instream.readNBytes(buff, 0, buff.length);
        }
        instream.close();
        if(noOfBytesRead > 0)
        {
          InternalImage image = new InternalImage();
          image.setImage(buff);
          empl.setImage(image);
        }
      }

    }
    finally
    {
      // Only the result set is closed here, because the statement was handed in by the caller.
      DbUtils.close(rs);
    }

  }

  /**
   * Filters on the condition field plant_id, which getDBColumnByProperty maps to
   * EMPLOYEE.PLANT_ID. Rows come back through getCollection without extra joins, ordered by plant
   * and employee number.
   */
  public List<Employee> getAllEmployeesForPlant(long plantID) throws ServerArchipelException
  {
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("plant_id", 1, plantID, 9);
    return getCollection(sc);
  }

  /**
   * The default listing adds no collection-responsible, driver or route-manager join.
   */
  @Override
  public List<Employee> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    return getCollection(sc, false, false, false);
  }

  /**
   * Builds one list query over EMPLOYEE joined to its function and plant, with an outer join to
   * MOBILEDEVICE under alias MD so that employees without a device still appear. Each flag adds a
   * table to the FROM list and, further down, a predicate that keeps only employees referenced
   * there. DISTINCT collapses the repeats that arise when one employee is referenced by several
   * billing or route rows. The rows are lighter than loadInfo's, with no image and no sharing
   * flags.
   */
  public List<Employee> getCollection(SelectionCriteria sc, boolean collectionResponsibles,
    boolean drivers, boolean routeManagers) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Employee> al = null;
    try
    {
      // This select order differs from LOAD: DATEINACTIVE comes before SYSTEMUSER_ID, and WORKSPOT
      // and the function columns come before PDANUMBER. The read loop below depends on exactly
      // this order.
      String sqlStatement = "select distinct EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME, EMPLOYEE.SEARCHNAME, " +
            " EMPLOYEE.DATEACTIVE, EMPLOYEE.DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, " +
            " EMPLOYEE.WORKSPOT, EMPLOYEE.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION, " +
            " EMPLOYEE.PDANUMBER, EMPLOYEE.MOBILEDEVICE_ID,  MD.CODE, MD.DESCRIPTION, " +
            " PLANT.CODE, PLANT.NAME, " +
            " EMPLOYEE.PHONENO, EMPLOYEE.MOBILENO, EMPLOYEE.FAXNO, EMPLOYEE.EMAIL, EMPLOYEE.REMARK, EMPLOYEE.POAPPROVALPINCODE, EMPLOYEE.RELIEFDRIVER "+
            " from EMPLOYEE " +
            " left outer join MOBILEDEVICE MD on EMPLOYEE.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID, EMPLOYEEFUNCTION, PLANT ";

            sqlStatement += collectionResponsibles ? ", CUSTOMERBILLINGINFO " : "";
            sqlStatement += drivers ? ", ROUTE " : "";
            sqlStatement += routeManagers ? ", ROUTE " : "";
            sqlStatement+=   " where EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID " +
                "   and EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";


      // The plantOrAllWorkspots entry is taken out of sc before getSQLWhere runs, so it is neither
      // rendered nor bound as an ordinary condition. Its value must be a Long, and it is written
      // into the SQL later as a literal.
      SelectionCriteria.ConditionObject co = null;
      long plantID = -1;
      if (sc != null)
      {
        co = sc.getConditionForField("plantOrAllWorkspots");
      }
      if (co != null)
      {
        plantID = ((Long) co.getValue()).longValue();
        sc.removeCondition(co);
      }

      // Both helpers also remove their entry from sc, so they must run before getSQLWhere and
      // doBindVariables read the remaining conditions.
      boolean onlySterilizerEmployees = isOnlySterilizerEmployees(sc);
      boolean onlyRecallEmployees = isOnlyRecallEmployees(sc);

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" and " + sqlWhere);
      }

      // These predicates pair with the tables added to the FROM list above and are switched on by
      // the same flags.
      sqlStatement += collectionResponsibles ? " and CUSTOMERBILLINGINFO.COLLECTIONRESPONSIBLE_ID = EMPLOYEE_ID " : "";
      sqlStatement += drivers ? " and ROUTE.DRIVER_ID = EMPLOYEE_ID " : "";
      sqlStatement += routeManagers ? " and ROUTE.ROUTEMANAGER_ID = EMPLOYEE_ID " : "";


      // With a positive plant id, employees of that plant and every employee with WORKSPOT 1 are
      // returned. For example, plantID 7 appends "and (EMPLOYEE.PLANT_ID = 7 or EMPLOYEE.WORKSPOT
      // = 1 )". Zero, or the default -1 when no entry was given, adds nothing.
      sqlStatement = sqlStatement + (plantID > 0 ?
              (" and (EMPLOYEE.PLANT_ID = " + plantID + " or EMPLOYEE.WORKSPOT = 1 ) ") : "");

      // Keeps only employees named as EMPLOYEE_ID on at least one STERILIZATIONRUN row. The recall
      // filter below does the same for RECALLEMPLOYEE_ID, and both filters can apply together.
      sqlStatement += (onlySterilizerEmployees ?
                      " and EXISTS (select 1 from STERILIZATIONRUN SR where SR.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)" : "");

      sqlStatement += (onlyRecallEmployees ?
                      " and EXISTS (select 1 from STERILIZATIONRUN SR where SR.RECALLEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)" : "");

      sqlStatement = sqlStatement.concat(" order by EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER");

      stmt = con.prepareStatement(sqlStatement);
      // None of the clauses added outside sqlWhere use placeholders, so the remaining conditions'
      // values are the only binds.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);

      rs = stmt.executeQuery();
      // getFetchSize only sets the starting capacity; the list grows as rows are added.
      al = new ArrayList<>(rs.getFetchSize());
      int idx;

      while (rs.next())
      {
        idx = 1;
        // Dont change position !!!
        Employee empl = new Employee(rs.getLong(idx++));
        Plant plant = new Plant(rs.getLong(idx++));
        empl.setPlant(plant);
        empl.setEmployeeNumber(rs.getLong(idx++));
        empl.setName(rs.getString(idx++));
        empl.setSearchName(rs.getString(idx++));
        empl.setDateActive(rs.getDate(idx++));
        empl.setDateInactive(rs.getDate(idx++));
        empl.setSystemUserID(rs.getLong(idx++));
        empl.setTimestamp(rs.getTimestamp(idx++));
        empl.setWorkspot(rs.getInt(idx++));
        empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
        empl.getEmployeeFunction().setCode(rs.getString(idx++));
        empl.getEmployeeFunction().setDescription(rs.getString(idx++));
        empl.setPDANumber(rs.getInt(idx++));
        // Without a device, the outer join also yields NULL code and description, so those two
        // positions are skipped with two idx++ to keep later reads aligned. Worked through: the
        // device id is column 15, code 16, description 17, and PLANT.CODE is read at 18 in both
        // branches, ending with RELIEFDRIVER at 26.
        long idMD= rs.getLong(idx++);
        if(!rs.wasNull())
        {
          empl.setMobileDevice(new MobileDevice(idMD));
          empl.getMobileDevice().setCode(rs.getString(idx++));
          empl.getMobileDevice().setDescription(rs.getString(idx++));
        }
        else
        {
         empl.setMobileDevice(null);
         idx++;
         idx++;
        }

        empl.getPlant().setCode(rs.getString(idx++));
        empl.getPlant().setName(rs.getString(idx++));
        empl.setPhoneNo(rs.getString(idx++));
        empl.setMobileNo(rs.getString(idx++));
        empl.setFaxNo(rs.getString(idx++));
        empl.setEmail(rs.getString(idx++));
        empl.setRemark(rs.getString(idx++));
        // Same PIN handling as loadInfo: decrypt the column, then map the sentinel to null.
        String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));

        if(NULL_PASSWORD.equals(poApprovalPincode)) {
          poApprovalPincode = null;
        }

        empl.setPoApprovalPincode(poApprovalPincode);
        empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
        al.add(empl);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a wrong type in a control entry, goes to the handler. If the
      // handler returns, al is returned, and it is null when the failure happened before the query
      // ran.
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Reads the Boolean value of the sterilizerEmployees entry and removes the entry from sc.
   * Returns false when sc is null or the entry is absent. A value that is not a Boolean fails the
   * cast.
   */
  private boolean isOnlySterilizerEmployees(SelectionCriteria sc)
  {
    boolean onlySterilizerEmployees = false;

    if (sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("sterilizerEmployees");
      if (co != null) {
        onlySterilizerEmployees = ((Boolean) co.getValue());
        sc.removeCondition(co);
      }
    }
    return onlySterilizerEmployees;
  }

  /**
   * Same pattern for the recallEmployees entry: the value is read, the entry removed, and the
   * result is false when sc is null or the entry is missing.
   */
  private boolean isOnlyRecallEmployees(SelectionCriteria sc)
  {
    boolean onlyRecallEmployees = false;

    if (sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField("recallEmployees");
      if (co != null) {
        onlyRecallEmployees = ((Boolean) co.getValue());
        sc.removeCondition(co);
      }
    }
    return onlyRecallEmployees;
  }

  /**
   * Lists employees for a column-chooser grid. The FROM/WHERE text and the fixed columns go to
   * persistenceDelegateHelper.prepareDynamicSql, which assembles the statement that is executed.
   * Control entries in sc are read and removed first, and the list holds a single Long for a count
   * select. When a search by employee number finds nothing in the cases checked below, the number
   * is queried again to explain why, and a WarningException is thrown whose code gives the reason.
   */
  @SuppressWarnings("unchecked")
  public List dynamicGetCollection(SelectionCriteria sc, String dialogCode)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null, stmt2 = null;
    ResultSet rs = null, rs2 = null;
    List al = null;
    try
    {
      Plant plant = null;
      Employee empl = null;

      int idx;

      SelectionCriteria.ConditionObject co = null;
      boolean justFirstRecord = false, allPlants = false;
      String orderByColumn = null;

      // justFirstRecord must hold a Boolean. When true, the method returns right after the first
      // row.
      co = sc.getConditionForField("justFirstRecord");
      if (co != null)
      {
        justFirstRecord = ((Boolean) co.getValue());
        sc.removeCondition(co);
      }

      // Select from all plants
      if (sc.getAndRemoveCondition("AllPlants") != null)
      {
        allPlants = true;
      }

      // Order by as requested by client
      co = sc.getConditionForField("orderByColumnName");
      if (co != null)
      {
        // The requested column text goes into ORDER BY as given, ahead of the default sort.
        // orderType, when present, is appended after a space. For example, NAME with DESC yields
        // "ORDER BY NAME DESC,  PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC".
        orderByColumn = (String) co.getValue();
        sc.removeCondition(co);
        co = sc.getConditionForField("orderType");
        if(co != null)
        {
          orderByColumn += " " + co.getValue();
          sc.removeCondition(co);
        }
      }

      boolean filterForActivePlantAndDialog = false;
      long plantID1 = -1;
      Date date1 = null;
      String dialogCode1 = null;
      co = sc.getConditionForField("filterForActivePlantAndDialog");
      if (co != null)
      {
        filterForActivePlantAndDialog = true;
        // The value must be a list of exactly three items: plant id as a Long, date as a Long
        // converted by ABSDateUtils.fromLongToDate, and a dialog code. With any other size the
        // filter clause is still added, but it is bound with plant id -1 and a null date.
        ArrayList values = (ArrayList) co.getValue();
        if (values != null && values.size() == 3)
        {
          plantID1 = ((Long) values.get(0)).longValue();
          date1 = ABSDateUtils.fromLongToDate((Long) values.get(1));
          dialogCode1 = (String) values.get(2);
        }
        sc.removeCondition(co);
      }
      // Holds only FROM and WHERE. The select list is passed to prepareDynamicSql separately as
      // fixedColumns.
      String sqlStatement = "FROM employee, EMPLOYEEFUNCTION, PLANT \n"
              + "WHERE employee.plant_id = PLANT.plant_id \n"
              + "      and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID \n";

      if (filterForActivePlantAndDialog)
      {
        // Active here means dateactive <= date1 < dateinactive, so an employee whose dateinactive
        // equals date1 is already excluded. The workspot placeholder is bound to 1, so WORKSPOT 1
        // employees match whatever the plant.
        sqlStatement += " and (employee.plant_id = ? or employee.workspot = ?) "
                        + " and (employee.dateactive <= ? and employee.dateinactive > ?) ";
      }

      // The aliases PCODE and ECODE keep the two CODE columns apart. The read loop below takes
      // columns 1 to 11 in exactly this order.
      String fixedColumns = "PLANT.plant_id, PLANT.code PCODE " +
              "      , employee.employee_id, employee.employeenumber, employee.searchname, employee.name " +
              "       , employee.dateactive, employee.dateinactive " +
              "       , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE ECODE, EMPLOYEEFUNCTION.DESCRIPTION ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // The dialog text is concatenated inside in( ) as given, so it must already be valid SQL
      // list content; dialogCode takes precedence over the code from the filter entry. An employee
      // passes when the function has a SELECTABLE = 'Y' link to one of the dialogs, or no link to
      // them at all. Only a link with another SELECTABLE value excludes the employee.
      if ((dialogCode != null) || (dialogCode1 != null))
      {
        sqlStatement += " AND (  EXISTS(        "
                + " (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                + "         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n"
                + "         AND efd.dialog_id = d.dialog_id and d.code in( " + ((dialogCode == null) ? dialogCode1 : dialogCode )
                + ") and efd.SELECTABLE = 'Y') \n"
                + "       ) \n"
                + "   OR  NOT EXISTS (        "
                + "(select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                + "         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n"
                + "         AND efd.dialog_id = d.dialog_id and d.code in( " + ((dialogCode == null) ? dialogCode1 : dialogCode )
                + ")) \n"
                + "            )    )";
      }

      sqlStatement += " ORDER BY " +
              // this is requested order by field as requested by client - should be the first order by parameter
              ((orderByColumn != null) ? orderByColumn + ", " : "") +
              " PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC ";

      // Since it's dynamic query depending on column chooser
      // We will edit SelectionCriteria object manually here.
      sc.setOrderedColumns(null);

      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "employee.employee_id", this);


      stmt = con.prepareStatement(sqlToExecute);
      idx = 1;
      // Bind order follows the SQL text. The four filter placeholders come first, so
      // doBindVariables starts at idx, which is 5 with the filter and 1 without.
      // doBindRowLoadVariables is called last.
      if (filterForActivePlantAndDialog)
      {
        stmt.setLong(idx++, plantID1);
        stmt.setInt(idx++, 1);
        stmt.setDate(idx++, date1);
        stmt.setDate(idx++, date1);
      }
      if (sqlWhere != null)
      {
        doBindVariables(idx, stmt, sc);
      }
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());

      // In count mode, column 1 of the first row is the whole result.
      if (isCountSelect(sc) && rs.next())
      {
        al.add(rs.getLong(1));

        return al;
      }
      while (rs.next())
      {
        idx = 1;
        plant = new Plant(rs.getLong(idx++));
        plant.setCode(rs.getString(idx++));
        // Dont change position !!!
        empl = new Employee(rs.getLong(idx++));
        empl.setPlant(plant);
        empl.setEmployeeNumber(rs.getLong(idx++));
        empl.setSearchName(rs.getString(idx++));
        empl.setName(rs.getString(idx++));
        empl.setDateActive(rs.getDate(idx++));
        empl.setDateInactive(rs.getDate(idx++));
        empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
        empl.getEmployeeFunction().setCode(rs.getString(idx++));
        empl.getEmployeeFunction().setDescription(rs.getString(idx++));

        al.add(empl);
        // End Dont change position !!!

        if (!justFirstRecord)
        {
          continue;
        }
        return al;
      }

      // Because && binds tighter than ||, the list is returned when justFirstRecord is off and
      // either AllPlants was absent or rows were found, or when sqlWhere lacks
      // "EMPLOYEE.EMPLOYEENUMBER = ?". The diagnosis below therefore runs only for a number search
      // that came back empty with justFirstRecord set, or with AllPlants set.
      if (!justFirstRecord && (!allPlants || !al.isEmpty()) ||
              (sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") < 0))
      {
        return al;
      }

      // If we have some input data we need to check in DB why no data returned

      else
      {
        int reasonNotFound = 0;
        String errorMsg = "";
        Object employeeNumberToSearchFor = null;

        // Create new Query
        // NOTE - SELECT MANUALLY
        String sql1 = " SELECT PLANT.CODE ";
        String sql2 = " FROM EMPLOYEE, PLANT ";
        String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";

        // Rebuilds a query for the searched number alone. It selects PLANT.CODE first, then one
        // column per other condition in sc order, so each condition can be compared with the
        // employee's stored value.
        int noOfCond = sc.getNoConditions();
        StringBuilder sb = new StringBuilder(sql1);

        // Construct filters based on requested data
        for (int i = 0; i < noOfCond; i++)
        {
          // The number condition supplies the bound value instead of a selected column.
          if (sc.getField(i).equals("number"))
          {
            employeeNumberToSearchFor = sc.getConditionForField(sc.getField(i)).getValue();
          }
          else
            sb.append(", " + getDBColumnByProperty(sc.getField(i)));
        }

          sql1 = sb.toString();

          // EMPLOYEEFUNCTION is joined only when its code or description column was selected.
          if( (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1) ||
              (sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1))
        {
          sql2 += ", EMPLOYEEFUNCTION ";
          sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
        }

        // Worked through: for conditions number, plant_id and dateactive this yields " SELECT
        // PLANT.CODE , EMPLOYEE.PLANT_ID, EMPLOYEE.DATEACTIVE", then FROM EMPLOYEE, PLANT, the
        // plant join, and "and EMPLOYEE.EMPLOYEENUMBER = ?".
        String newestSql = sql1 + " \n" + sql2 + " \n" + sql3 + " \n and " + getDBColumnByProperty("number") + " = ? ";

        // The first query's resources are closed before the variables are reused, because finally
        // only closes whatever rs and stmt hold at the end.
        DbUtils.close(rs, stmt);

        stmt = con.prepareStatement(newestSql);
        stmt.setObject(1, employeeNumberToSearchFor);
        rs = stmt.executeQuery();

        // Handle resultset - employeeNumber will be alone for sure, but other fields not
        if (rs.next())
        {
          // Column 1 is PLANT.CODE, so compared values start at 2. posToTakeObject advances once
          // per non-number condition, in the order the columns were appended. For conditions
          // number, plant_id and WORKSPOT, the plant id is read at 2 and the workspot at 3.
          int posToTakeObject = 2;
          for (int i = 0; i < noOfCond; i++)
          {
            if (!sc.getField(i).equals("number"))
            {
              Object dbObj = rs.getObject(posToTakeObject);
              Object wantedObg = sc.getValue(i);

              if (sc.getField(i).equals("plant_id"))
              {
                long dbPlantID = rs.getLong(posToTakeObject);
                if (dbPlantID != ((Long) wantedObg).longValue())
                {
                  // The message ends with the plant code of the employee found, taken from column
                  // 1.
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee4") + " " + rs.getString(1);
                }
              }
              else if (sc.getField(i).equals("dateactive"))
              {
                Date dbDate = rs.getDate(posToTakeObject);
                // realValueMatchWantedValue applies the condition's relational operator to the
                // stored date. A failed comparison appends a message but leaves reasonNotFound
                // unchanged.
                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee2") + " " + dbDate;
                }
              }
              else if (sc.getField(i).equals("dateinactive"))
              {
                Date dbDate = rs.getDate(posToTakeObject);
                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee3") + " " + dbDate;
                }
              }

              if (sc.getField(i).equals("FUNCTION"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee5") + " " + dbObj;
                }
              }
              else if (sc.getField(i).equals("FUNCTIONCODE"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee6") + " " + dbObj;
                }
              }
              if (sc.getField(i).equals("FUNCTIONDESC"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee7") + " " + dbObj;
                }
              }
              else if (sc.getField(i).equals("WORKSPOT"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  // The wanted value must be an Integer. 0 selects text msgPDEmployee10 and any
                  // other value msgPDEmployee9.
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee8") + " '" +
                          ((((Integer) wantedObg).intValue() == 0) ? getResourceBundle().getString("msgPDEmployee10") : getResourceBundle().getString("msgPDEmployee9"))
                          + "'";
                }
              }
              posToTakeObject++;
            }
          }

          // Re-checks the filter's plant/workspot rule and active range against the first employee
          // row with this number. Each finding overwrites reasonNotFound, so when several apply
          // the last one wins: 3 for plant, then 2 for the dates, then 4 for a non-selectable
          // dialog.
          if (filterForActivePlantAndDialog)
          {
            String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive "
                    + " from employee e "
                    + " where e.employeenumber = ? ";

            stmt2 = con.prepareStatement(newSql);
            stmt2.setObject(1, employeeNumberToSearchFor);
            rs2 = stmt2.executeQuery();
            if (rs2.next())
            {
              long p1 = rs2.getLong(1);
              int w1 = rs2.getInt(2);
              Date da1 = rs2.getDate(3);
              Date di1 = rs2.getDate(4);

              if (p1 != plantID1 && w1 != 1)
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee12");
                reasonNotFound = 3;
              }
              // These two tests are the negation of the SQL range dateactive <= date1 <
              // dateinactive, so they flag exactly the rows the filter dropped for their dates.
              if (ABSDateUtils.compareSQLDates(date1, da1) < 0
                      || ABSDateUtils.compareSQLDates(date1, di1) >= 0)
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee13");
                reasonNotFound = 2;
              }
            }
          }
          // This check uses d.code = with a single code and only reacts to a link with SELECTABLE
          // 'N'. Without a link nothing is added, matching the NOT EXISTS branch of the main
          // query.
          if ((dialogCode != null) || (dialogCode1 != null))
          {
            String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                    + "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n"
                    + "         AND efd.dialog_id = d.dialog_id and d.code = " + ((dialogCode == null) ? dialogCode1 : dialogCode )
                    + "          AND EMPLOYEE.EMPLOYEENUMBER = ? ";

            if (stmt2 != null)
            {
              stmt2.close();
            }
            stmt2 = con.prepareStatement(newSql);
            stmt2.setObject(1, employeeNumberToSearchFor);
            rs2 = stmt2.executeQuery();
            if (rs2.next())
            {
              if ("N".equals(rs2.getString(1)))
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee11");
                reasonNotFound = 4;
              }
            }
          }
        }
        else
        {
          // No employee has this number at all. The message is replaced rather than appended, and
          // reason 1 is used.
          errorMsg = "\n - " + getResourceBundle().getString("msgPDEmployee1");
          reasonNotFound = 1;
        }
        // Thrown even when every compared value matched, in which case the message is empty and
        // the code 0. The catch below passes it to ExceptionHandlerServer.handle like any other
        // failure.
        throw new WarningException(errorMsg, "", reasonNotFound);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      // Both statement/result pairs are closed here. A failure while closing is passed to the
      // handler separately, so it does not replace an earlier one.
      try
      {
        DbUtils.close(rs, stmt);
        if (rs2 != null)
            rs2.close();
        if (stmt2 != null)
            stmt2.close();
      } catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      }
    }
    return al;
  }

  /**
   * Same flow as dynamicGetCollection, but with a fixed select list: no column chooser, no count
   * mode and no row-load binds, so rows are read from the columns written here. In the diagnosis,
   * a plant mismatch uses a message that names no plant code.
   */
  public List<Employee> getCollectionForSearchField(SelectionCriteria sc, String dialogCode)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null, stmt2 = null;
    ResultSet rs = null, rs2 = null;
    List<Employee> al = null;
    try
    {
      Plant plant = null;
      Employee empl = null;

      int idx;

      SelectionCriteria.ConditionObject co = null;
      boolean justFirstRecord = false, allPlants = false;
      String orderByColumn = null;

      co = sc.getConditionForField("justFirstRecord");
      if (co != null)
      {
        justFirstRecord = ((Boolean) co.getValue());
        sc.removeCondition(co);
      }

      // Select from all plants
      if (sc.getAndRemoveCondition("AllPlants") != null)
      {
        allPlants = true;
      }

      // Order by as requested by client
      co = sc.getConditionForField("orderByColumnName");
      if (co != null)
      {
        orderByColumn = (String) co.getValue();
        sc.removeCondition(co);
        co = sc.getConditionForField("orderType");
        if(co != null)
        {
          orderByColumn += " " + co.getValue();
          sc.removeCondition(co);
        }
      }

      boolean filterForActivePlantAndDialog = false;
      long plantID1 = -1;
      Date date1 = null;
      String dialogCode1 = null;
      co = sc.getConditionForField("filterForActivePlantAndDialog");
      if (co != null)
      {
        filterForActivePlantAndDialog = true;
        ArrayList values = (ArrayList) co.getValue();
        if (values != null && values.size() == 3)
        {
          plantID1 = ((Long) values.get(0)).longValue();
          date1 = ABSDateUtils.fromLongToDate((Long) values.get(1));
          dialogCode1 = (String) values.get(2);
        }
        sc.removeCondition(co);
      }
      // Columns 1 to 11 follow this order, and the read loop takes them in the same sequence.
      String sqlStatement = "SELECT PLANT.plant_id, PLANT.code \n"
      		              + "       , employee.employee_id, employee.employeenumber, employee.searchname, employee.name \n"
      		              + "       , employee.dateactive, employee.dateinactive \n"
      		              + "       , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION \n"
      		              + "FROM employee, EMPLOYEEFUNCTION, PLANT \n"
      		              + "WHERE employee.plant_id = PLANT.plant_id \n"
      		              + "      and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID \n";

      if (filterForActivePlantAndDialog)
      {
        // Same active rule as the dynamic variant: dateactive <= date1 < dateinactive, with
        // WORKSPOT 1 employees matching any plant.
        sqlStatement += " and (employee.plant_id = ? or employee.workspot = ?) "
                        + " and (employee.dateactive <= ? and employee.dateinactive > ?) ";
      }

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      if ((dialogCode != null)||(dialogCode1 != null))
      {
        // The dialog text is placed inside in( ) unchanged. Employees pass with a selectable link
        // to one of the dialogs or with no link to them at all.
        sqlStatement += " AND (  EXISTS(        "
                + " (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                + "         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n"
                + "         AND efd.dialog_id = d.dialog_id and d.code in( " + ((dialogCode == null) ? dialogCode1 : dialogCode )+ ") and efd.SELECTABLE = 'Y') \n"
                + "       ) \n"
                + "   OR  NOT EXISTS (        "
                + "(select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                + "         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n"
                + "         AND efd.dialog_id = d.dialog_id and d.code in( " + ((dialogCode == null) ? dialogCode1 : dialogCode ) + ")) \n"
                + "            )    )";
      }

      sqlStatement += " ORDER BY " +
              // this is requested order by field as requested by client - should be the first order by parameter
              ((orderByColumn != null) ? orderByColumn + ", " : "") +
              " PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC ";

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      // The four filter binds come before the condition binds, so doBindVariables starts at 5 with
      // the filter and at 1 without.
      if (filterForActivePlantAndDialog)
      {
        stmt.setLong(idx++, plantID1);
        stmt.setInt(idx++, 1);
        stmt.setDate(idx++, date1);
        stmt.setDate(idx++, date1);
      }
      if (sqlWhere != null)
      {
        doBindVariables(idx, stmt, sc);
      }
      rs = stmt.executeQuery();

      al = new ArrayList<>(rs.getFetchSize());

      while (rs.next())
      {
        idx = 1;
        plant = new Plant(rs.getLong(idx++));
        plant.setCode(rs.getString(idx++));
        // Dont change position !!!
        empl = new Employee(rs.getLong(idx++));
        empl.setPlant(plant);
        empl.setEmployeeNumber(rs.getLong(idx++));
        empl.setSearchName(rs.getString(idx++));
        empl.setName(rs.getString(idx++));
        empl.setDateActive(rs.getDate(idx++));
        empl.setDateInactive(rs.getDate(idx++));
        empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
        empl.getEmployeeFunction().setCode(rs.getString(idx++));
        empl.getEmployeeFunction().setDescription(rs.getString(idx++));

        al.add(empl);
        // End Dont change position !!!

        if (!justFirstRecord)
        {
          continue;
        }
        return al;
      }

      // Same decision as in dynamicGetCollection: rows are returned unless an empty number search
      // ran with justFirstRecord or AllPlants set.
      if (!justFirstRecord && (!allPlants || !al.isEmpty()) ||
              (sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") < 0))
      {
        return al;
      }

      // If we have some input data we need to check in DB why no data returned

      else
      {
        int reasonNotFound = 0;
        String errorMsg = "";
        Object employeeNumberToSearchFor = null;

        // Create new Query
        // NOTE - SELECT MANUALLY
        String sql1 = " SELECT PLANT.CODE ";
        String sql2 = " FROM EMPLOYEE, PLANT ";
        String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";

        int noOfCond = sc.getNoConditions();
        StringBuilder sb = new StringBuilder(sql1);

        // Construct filters based on requested data
        for (int i = 0; i < noOfCond; i++)
        {
          if (sc.getField(i).equals("number"))
          {
            employeeNumberToSearchFor = sc.getConditionForField(sc.getField(i)).getValue();
          }
          else
            sb.append(", " + getDBColumnByProperty(sc.getField(i)));
        }

          sql1 = sb.toString();

          if( (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1) ||
              (sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1))
        {
          sql2 += ", EMPLOYEEFUNCTION ";
          sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
        }

        // Queries only the searched number, with PLANT.CODE first and one column for each other
        // condition in sc order.
        String newestSql = sql1 + " \n" + sql2 + " \n" + sql3 + " \n and " + getDBColumnByProperty("number") + " = ? ";

        DbUtils.close(rs, stmt);

        stmt = con.prepareStatement(newestSql);
        stmt.setObject(1, employeeNumberToSearchFor);
        rs = stmt.executeQuery();

        // Handle resultset - employeeNumber will be alone for sure, but other fields not
        if (rs.next())
        {
          // Compared values start at column 2, after PLANT.CODE, and advance once per non-number
          // condition.
          int posToTakeObject = 2;
          for (int i = 0; i < noOfCond; i++)
          {
            if (!sc.getField(i).equals("number"))
            {
              Object dbObj = rs.getObject(posToTakeObject);
              Object wantedObg = sc.getValue(i);

              if (sc.getField(i).equals("plant_id"))
              {
                long dbPlantID = rs.getLong(posToTakeObject);
                if (dbPlantID != ((Long) wantedObg).longValue())
                {
                  // Here the plant mismatch message carries no plant code, unlike
                  // dynamicGetCollection.
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployeeDriverBelongsToDifferentPlant");
                }
              }
              else if (sc.getField(i).equals("dateactive"))
              {
                Date dbDate = rs.getDate(posToTakeObject);
                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee2") + " " + dbDate;
                }
              }
              else if (sc.getField(i).equals("dateinactive"))
              {
                Date dbDate = rs.getDate(posToTakeObject);
                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee3") + " " + dbDate;
                }
              }

              if (sc.getField(i).equals("FUNCTION"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee5") + " " + dbObj;
                }
              }
              else if (sc.getField(i).equals("FUNCTIONCODE"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee6") + " " + dbObj;
                }
              }
              if (sc.getField(i).equals("FUNCTIONDESC"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee7") + " " + dbObj;
                }
              }
              else if (sc.getField(i).equals("WORKSPOT"))
              {
                if (!wantedObg.equals(dbObj))
                {
                  errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee8") + " '" +
                          ((((Integer) wantedObg).intValue() == 0) ? getResourceBundle().getString("msgPDEmployee10") : getResourceBundle().getString("msgPDEmployee9"))
                          + "'";
                }
              }
              posToTakeObject++;
            }
          }

          // Each later finding overwrites reasonNotFound: 3 for plant/workspot, 2 for dates, 4 for
          // a non-selectable dialog.
          if (filterForActivePlantAndDialog)
          {
            String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive "
                    + " from employee e "
                    + " where e.employeenumber = ? ";

            if (stmt2 != null)
            {
              stmt2.close();
            }
            stmt2 = con.prepareStatement(newSql);
            stmt2.setObject(1, employeeNumberToSearchFor);
            rs2 = stmt2.executeQuery();
            if (rs2.next())
            {
              long p1 = rs2.getLong(1);
              int w1 = rs2.getInt(2);
              Date da1 = rs2.getDate(3);
              Date di1 = rs2.getDate(4);

              if (p1 != plantID1 && w1 != 1)
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee12");
                reasonNotFound = 3;
              }
              if (ABSDateUtils.compareSQLDates(date1, da1) < 0
                      || ABSDateUtils.compareSQLDates(date1, di1) >= 0)
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee13");
                reasonNotFound = 2;
              }
            }
          }
          if ((dialogCode != null) || (dialogCode1 != null))
          {
            String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"
                    + "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n"
                    + "         AND efd.dialog_id = d.dialog_id and d.code = " + ((dialogCode == null) ? dialogCode1 : dialogCode )
                    + "          AND EMPLOYEE.EMPLOYEENUMBER = ? ";
            if (stmt2 != null)
            {
              stmt2.close();
            }
            stmt2 = con.prepareStatement(newSql);
            stmt2.setObject(1, employeeNumberToSearchFor);
            rs2 = stmt2.executeQuery();
            if (rs2.next())
            {
              if ("N".equals(rs2.getString(1)))
              {
                errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee11");
                reasonNotFound = 4;
              }
            }
          }
        }
        else
        {
          // No employee carries the number, so the message is replaced and code 1 is used.
          errorMsg = "\n - " + getResourceBundle().getString("msgPDEmployee1");
          reasonNotFound = 1;
        }
        throw new WarningException(errorMsg, "", reasonNotFound);
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      try
      {
        DbUtils.close(rs, stmt);
        if (rs2 != null)
            rs2.close();
        if (stmt2 != null)
            stmt2.close();
      } catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      }
    }
    return al;
  }

  /**
   * Finds the driver of a route control by matching the control's PLANT_ID and DRIVERNUMBER to an
   * employee's plant and number, using the connection passed in. Only basic columns are filled; no
   * function or device is set. Returns null when there is no match or when the handler returns
   * after a failure.
   */
  public Employee getRCDriver(Connection con, long rcID) throws ServerArchipelException
   {

    PreparedStatement stmt = null;
    ResultSet rs = null;
    Employee driver = null;
    try
    {
      String sqlStatement = "select EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE, " +
              "        DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, EMPLOYEE.PDANUMBER " +
              " from EMPLOYEE, ROUTECONTROL " +
              " where ROUTECONTROL.ROUTECONTROL_ID = ? and " +
              "       EMPLOYEE.PLANT_ID = ROUTECONTROL.PLANT_ID and " +
              "       EMPLOYEE.EMPLOYEENUMBER = ROUTECONTROL.DRIVERNUMBER ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,rcID);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        driver = new Employee(rs.getLong(1));
        driver.setPlant(new Plant(rs.getLong(2)));
        driver.setEmployeeNumber(rs.getLong(3));
        driver.setName(rs.getString(4));
        driver.setSearchName(rs.getString(5));
        driver.setDateActive(rs.getDate(6));
        driver.setDateInactive(rs.getDate(7));
        driver.setSystemUserID(rs.getLong(8));
        driver.setTimestamp(rs.getTimestamp(9));
        driver.setPDANumber(rs.getInt(10));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return driver;
  }

  /**
   * Maps a condition property name to a qualified column, matching names exactly, including case,
   * and raising IllegalArgumentException for unknown names. mobileDeviceCode maps to alias MD,
   * which only getCollection's query defines. FUNCTION, FUNCTIONCODE and FUNCTIONDESC need
   * EMPLOYEEFUNCTION in the FROM list of whatever query uses them.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    if(property.equals("EMPLOYEE_ID"))
    {
      return "EMPLOYEE.EMPLOYEE_ID";
    }
    if(property.equals("plant_id"))
    {
      return "EMPLOYEE.PLANT_ID";
    }

    if (property.equals("mobiledevice_id"))
    {
      return "EMPLOYEE.MOBILEDEVICE_ID";
    }
    if(property.equals("number"))
    {
      return "EMPLOYEE.EMPLOYEENUMBER";
    }
    if(property.equals("name"))
    {
     return "EMPLOYEE.NAME";
    }

    if(property.equals("searchname"))
    {
      return "EMPLOYEE.SEARCHNAME";
    }

    if(property.equals("dateactive"))
    {
      return "EMPLOYEE.DATEACTIVE";
    }

    if(property.equals("dateinactive"))
    {
      return "EMPLOYEE.DATEINACTIVE";
    }

    if(property.equals("FUNCTION"))
    {
      return "EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID";
    }
    if(property.equals("FUNCTIONCODE"))
    {
      return "EMPLOYEEFUNCTION.CODE";
    }
    if(property.equals("FUNCTIONDESC"))
    {
      return "EMPLOYEEFUNCTION.DESCRIPTION";
    }
    if(property.equals("WORKSPOT"))
    {
      return "EMPLOYEE.WORKSPOT";
    }

    if(property.equals("EMPL_PHONENO"))
    {
      return "EMPLOYEE.PHONENO";
    }
    if(property.equals("EMPL_MOBILENO"))
    {
      return "EMPLOYEE.MOBILENO";
    }
    if(property.equals("EMPL_FAXNO"))
    {
      return "EMPLOYEE.FAXNO";
    }
    if(property.equals("EMPL_EMAIL"))
    {
      return "EMPLOYEE.EMAIL";
    }
    if(property.equals("EMPL_REMARK"))
    {
      return "EMPLOYEE.REMARK";
    }
    if(property.equals("EMPL_POAPPROVALPINCODE"))
    {
      return "EMPLOYEE.POAPPROVALPINCODE";
    }
    if("systemuser".equals(property))
    {
      return "EMPLOYEE.SYSTEMUSER";
    }
    if("timestamp".equals(property))
    {
      return "EMPLOYEE.TIMESTAMP";
    }
    if("mobileDeviceCode".equals(property))
    {
      return "MD.CODE";
    }
    if("pdanumber".equals(property))
    {
      return "EMPLOYEE.PDANUMBER";
    }
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Looks for a different employee (any employee_id other than employeeID) that already uses
   * employeeNumber, and returns that employee's plant with code and name, or null. A positive
   * plantID limits the search to that plant, and workspotType 0 limits it to rows with WORKSPOT 1.
   * For example, plantID 0 with workspotType 0 finds any other WORKSPOT 1 employee with that
   * number in any plant.
   */
  public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    Plant plant = null;
    try
    {
      String sqlStatement = "select p.plant_id, p.code, p.name \n" +
              "from employee e, plant p \n" +
              "where e.employeenumber = ? \n" +
              "and e.plant_id=p.plant_id \n"+
              " and e.employee_id <> ? \n "+
              ((plantID > 0) ? "      and e.plant_id = ? \n" : "") +
              ((workspotType == 0) ? "      and e.workspot = ? " : "");

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, employeeNumber);
      stmt.setLong(idx++, employeeID);

      // Binds are added in the same order as the optional clauses above, so the two conditions
      // must stay in step with the SQL text.
      if (plantID > 0)
        stmt.setLong(idx++, plantID);
      if (workspotType == 0)
        stmt.setInt(idx++, 1);

      rs = stmt.executeQuery();
      idx = 1;
      // Only the first matching row is used. With several matches, which plant comes back is left
      // to the database.
      if(rs.next())
      {
        plant = new Plant(rs.getLong(idx++));
        plant.setCode(rs.getString(idx++));
        plant.setName(rs.getString(idx++));
      }
      else
      {
        plant = null;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return plant;
  }

  /**
   * Checks the number in the plant without an active-date restriction.
   */
  public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException
  {
    return existsEmployeeForNumberAndPlant(employeeNumber,plantID,false);
  }

  /**
   * Returns whether an employee with this number exists in the plant. checkActive adds dateactive
   * <= today < dateinactive, with today taken from the application server's date. Returns false
   * when the handler returns after a failure.
   */
  public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID, boolean checkActive)
           throws ServerArchipelException
   {
     Connection con = Transaction.getConnection();

     PreparedStatement stmt = null;
     ResultSet rs = null;
     Plant plant = null;
     try
     {
       String sqlStatement =
                 " select 1 "
               + "   from employee e "
               + " where e.employeenumber = ? "
               + "    and e.plant_id = ? ";
       if (checkActive)
       {
         sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
       }

       stmt = con.prepareStatement(sqlStatement);
       int idx = 1;
       stmt.setLong(idx++, employeeNumber);
       stmt.setLong(idx++, plantID);

       if(checkActive)
       {
        Date sysDate = Date.valueOf(LocalDate.now());
        stmt.setDate(idx++,sysDate);
        stmt.setDate(idx++,sysDate);
       }

       rs = stmt.executeQuery();

       return rs.next();
     }
     catch (Exception e)
     {
       ExceptionHandlerServer.handle(e);
     } finally
     {
       DbUtils.close(rs, stmt);
     }
     return false;
   }

   /**
    * Loads the business unit to find its plant, then reads employees with the number from every
    * plant. decode(e.plant_id, ?, 0, 1) gives 0 for the unit's own plant and 1 elsewhere, and
    * "order by 6" sorts on that value. So with the number in plants 5 and 9 and the unit in plant
    * 9, the plant 9 row is returned; with only plant 5, that row is returned instead.
    */
   public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive)
           throws ServerArchipelException
   {
     Connection con = Transaction.getConnection();

     PreparedStatement stmt = null;
     ResultSet rs = null;
     Employee empl = null;
     try
     {
       // genericLoadInfo must fill the unit's plant, because its id is bound as the decode
       // argument.
       BusinessUnit bu = new BusinessUnit(businessUnitID);
       genericLoadInfo(bu);
       String sqlStatement =
          " select e.employee_id, e.employeenumber, e.name, e.poapprovalpincode, e.employeefunction_id, decode(e.plant_id, ?, 0, 1) a "
        + "   from employee e "
        + "  where e.employeenumber = ? ";
       if (checkActive)
       {
         sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
       }
       sqlStatement += " order by 6 ";

       stmt = con.prepareStatement(sqlStatement);
       int idx = 1;
       stmt.setLong(idx++,bu.getPlant().getID());
       stmt.setLong(idx++, employeeNumber);
       if(checkActive)
       {
        Date sysDate = Date.valueOf(LocalDate.now());
        stmt.setDate(idx++,sysDate);
        stmt.setDate(idx++,sysDate);
       }

       rs = stmt.executeQuery();

       if (rs.next())
       {
         // The result carries id, number, name, decrypted PIN and an id-only function, but no
         // plant.
         empl = new Employee(rs.getLong(1));
         empl.setEmployeeNumber(rs.getLong(2));
         empl.setName(rs.getString(3));
         String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(4));

         if(NULL_PASSWORD.equals(poApprovalPincode)) {
           poApprovalPincode = null;
         }

         empl.setPoApprovalPincode(poApprovalPincode);
         empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(5)));
       }
     }
     catch (Exception e)
     {
       ExceptionHandlerServer.handle(e);
     } finally
     {
       DbUtils.close(rs, stmt);
     }
     return empl;
   }

   /**
    * Always returns an Employee with the given id. If no row exists, number, name and dates stay
    * at their defaults, so callers cannot tell absence from the result alone.
    */
   public Employee getEmployeeNameNumberDate(long employeeID)
   throws ServerArchipelException
   {
   	Connection con = Transaction.getConnection();

   	PreparedStatement stmt = null;
   	ResultSet rs = null;
   	Employee empl = new Employee(employeeID);
   	try
   	{
     String sqlStatement =
       " select e.employeenumber, e.name, e.dateactive, e.dateinactive"
     + "    from employee e"
     + "   where e.employee_id = ? ";

     stmt = con.prepareStatement(sqlStatement);
     int idx = 1;
     stmt.setLong(idx++,employeeID);

     rs = stmt.executeQuery();

   	 if (rs.next())
   	 {
        empl.setEmployeeNumber(rs.getLong(1));
        empl.setName(rs.getString(2));
        empl.setDateActive(rs.getDate(3));
        empl.setDateInactive(rs.getDate(4));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return empl;
  }

  /**
   * Decides whether the employee with this number may work in plantId on theDate in the dialog.
   * Returns the employee id, or -1 for no employee with the number, -2 when every row belongs to
   * another plant without WORKSPOT 1, -3 outside the active range, or -4 when active but the
   * dialog is not selectable. The first row in plantId or with WORKSPOT 1 decides the result; rows
   * from other plants are skipped.
   */
  public long checkEmployeeDialog(String employeeNumber, long plantId, Date theDate, String dialogCode)
   throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean atLeastOne = false;
    try
    {
      // The CASE yields 0 only when the function's link to the dialog has SELECTABLE 'N'. With no
      // link the subquery is NULL, the comparison is not true and the value is 1, so employees
      // without a link are allowed.
      String sqlStatement =
" select e.employee_id, e.plant_id, e.workspot, e.dateactive, e.dateinactive ,    "+
"( case when 'N' =         "+
"( select efd.selectable          "+
"from employeefunctiondialog efd, dialogs d          "+
"where efd.employeefunction_id = e.employeefunction_id          "+
"and d.code = ? and d.dialog_id = efd.dialog_id        "+
")       "+
"then 0 else 1 end    "+
")  from employee e  where e.employeenumber = ?";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setString(1,dialogCode);
      // Unlike the other number lookups here, the employee number is bound as a String.
      stmt.setString(2,employeeNumber);

      rs = stmt.executeQuery();

      while(rs.next())
      {
        atLeastOne = true;
        if(rs.getLong(2) == plantId || rs.getLong(3) == 1)
        {
          // The active range is dateactive <= theDate < dateinactive, so theDate equal to
          // dateinactive returns -3.
          if(ABSDateUtils.compareSQLDates(theDate,rs.getDate(4)) >= 0)
          {
            if(ABSDateUtils.compareSQLDates(theDate,rs.getDate(5)) < 0)
            {
              if (rs.getInt(6) == 0)
              {
                return -4; // Exist, activ DB time, for workplace of correct plant or workspot, but not allowed
              }
              return rs.getLong(1); // id Employee is CORRECT;
            }
            else return -3; // Exist, activ , for workplace of correct plant or workspot, not activ DBtime
          }
          else return -3; // Exist, NOT activ , for workplace of correct plant or workspot, not activ DBtime
        }
      }
      if(!atLeastOne) return -1; // Not exist EMPLOYEE FOR WORKPLACE;
      else return -2;            // Exist, NOT for workplace of correct plant or workspot;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns after a failure, which then reads the same as "no
    // employee".
    return -1;
  }

  /**
   * Returns the EMAIL of the first employee with this number in the plant, or null when none
   * matches or the column is empty.
   */
  public String getEmployeeEmailAddressForEmpNumberAndPlant(long employeeNumber, long plantID)
          throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String mailAddress = null;

    try
    {
      String sqlStatement =
              " select e.email\n" +
              "  from employee e\n" +
              " where e.employeenumber = ?\n" +
              "   and e.plant_id = ?\n ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++,employeeNumber);
      stmt.setLong(idx++,plantID);

      rs = stmt.executeQuery();

      if(rs.next())
      {
        mailAddress = rs.getString(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return mailAddress;
  }

  /**
   * Returns distinct employee number and name pairs from V_COMMISSIONBYSALESPERSON for one plant
   * and language, with transaction dates inclusive at both ends. The Employees carry no id, only
   * number and name.
   */
  public ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID, String langCode, Date minDate, Date maxDate)
          throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
		ArrayList employeeList = new ArrayList<Employee>();

    try
    {
      String sqlStatement = "SELECT DISTINCT V_COMM.EMPLOYEENUMBER,\n" +
              "                V_COMM.EMPLOYEENAME\n" +
              "  FROM V_COMMISSIONBYSALESPERSON V_COMM\n" +
              " WHERE ((V_COMM.PLANT_ID = ?))\n" +
              "   AND ((V_COMM.LANGUAGE_CODE = ?))\n" +
              "   AND ((V_COMM.ARTRANSACTIONDATE >= ?) AND (V_COMM.ARTRANSACTIONDATE <= ?))\n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, plantID);
      stmt.setString(idx++, langCode);
      stmt.setDate(idx++, minDate);
      stmt.setDate(idx++, maxDate);

      rs = stmt.executeQuery();

      while(rs.next())
      {
        Employee empl = new Employee();
        empl.setEmployeeNumber(rs.getLong(1)) ;
        empl.setName(rs.getString(2));
        employeeList.add(empl);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return employeeList;
  }

  /**
   * Uses today's date from the application server clock.
   */
  public List<Employee> getAllReliefDriversForExportToPDA(Plant plant) throws SQLException {
    return  getAllReliefDriversForExportToPDA(plant.getID(), Date.valueOf(LocalDate.now()));
  }

  /**
   * Returns relief drivers active on the date who belong to the plant or have WORKSPOT 1. The SQL
   * compares RELIEFDRIVER with 'Y' exactly, matching what create and store write. Unlike the other
   * lookups, SQL failures propagate as SQLException instead of going to ExceptionHandlerServer.
   */
  private List<Employee> getAllReliefDriversForExportToPDA(long plantID, Date date) throws SQLException {
    List<Employee> employees = new ArrayList<>();
    Connection con = Transaction.getConnection();
    String sql = "select e.employee_id, e.employeenumber, e.name\n"+
            "  from employee e\n"+
            " where ((e.plant_id = ?) or\n"+
            "       (e.workspot = 1))\n"+
            "   and e.reliefdriver = 'Y'\n"+
            "   and e.dateactive <= ?\n"+
            "   and e.dateinactive > ?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Employee emp = null;

    try
    {
      stmt = con.prepareStatement(sql);

      stmt.setLong(1,plantID);
      stmt.setDate(2,date);
      stmt.setDate(3,date);

      rs = stmt.executeQuery();

      while(rs.next())
      {
        emp = new Employee(rs.getLong(1));
        emp.setEmployeeNumber(rs.getLong(2));
        emp.setName(rs.getString(3));
        employees.add(emp);
      }
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return employees;
  }

  /**
   * Follows SYSTEMUSER.EMPLOYEE_ID to the employee and returns id, number, name and email, or null
   * when the user has no linked employee.
   */
  public Employee getEmployeeForSystemUser(long systemUserID)  throws ServerArchipelException
  {
    Employee employee = null;
    Connection con = Transaction.getConnection();
    String sql = " select EM.EMPLOYEE_ID, EM.EMPLOYEENUMBER, EM.NAME, EM.EMAIL \n"+
                 "  from EMPLOYEE EM, SYSTEMUSER SU \n"+
                 " where EM.EMPLOYEE_ID = SU.EMPLOYEE_ID \n"+
                 "   and SU.SYSTEMUSER_ID = ? ";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement(sql);

      stmt.setLong(1,systemUserID);

      rs = stmt.executeQuery();

      if(rs.next())
      {
        int index = 1;
        employee = new Employee(rs.getLong(index++));
        employee.setEmployeeNumber(rs.getLong(index++));
        employee.setName(rs.getString(index++));
        employee.setEmail(rs.getString(index));
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }

    return employee;
  }

  /**
   * Returns the route's driver only when that employee belongs to the same plant as the route;
   * otherwise, or with no route, the result is null.
   */
  public Employee getDriverForRoute(long routeID) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    Employee driver = null;
    try
    {
      String sqlStatement = "select E.EMPLOYEE_ID, E.PLANT_ID, E.EMPLOYEENUMBER, E.NAME, E.SEARCHNAME "+
              "from EMPLOYEE E, ROUTE R "+
              "where R.ROUTE_ID = ? and "+
              "      E.PLANT_ID = R.PLANT_ID and "+
              "      E.EMPLOYEE_ID = R.DRIVER_ID";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,routeID);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        driver = new Employee(rs.getLong(1));
        driver.setPlant(new Plant(rs.getLong(2)));
        driver.setEmployeeNumber(rs.getLong(3));
        driver.setName(rs.getString(4));
        driver.setSearchName(rs.getString(5));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return driver;
  }

  /**
   * Ends the employee's active period by setting DATEINACTIVE to the database's sysdate. The row
   * timestamp comes from the application clock and the system user from getSysUserID(). Nothing is
   * reported when no row has the id, because the update count is ignored.
   */
  public void  updateEmployeeToInactive(long employeeID)
           throws ServerArchipelException
   {
     Connection con = Transaction.getConnection();

     PreparedStatement stmt = null;

     try
     {
       String sqlStatement =
                 "update EMPLOYEE\r\n" +
                 "   set DATEINACTIVE = sysdate, TIMESTAMP = ?, SYSTEMUSER_ID = ?\r\n" +
                 " where EMPLOYEE_ID = ?\r\n";


       stmt = con.prepareStatement(sqlStatement);
       int idx = 1;
       stmt.setTimestamp(idx++,Timestamp.valueOf(LocalDateTime.now()));
       stmt.setLong(idx++,getSysUserID());
       stmt.setLong(idx++,employeeID);


       stmt.executeUpdate();
     }
     catch (Exception e)
     {
       ExceptionHandlerServer.handle(e);
     } finally
     {
       DbUtils.close(stmt);
     }
   }

  /**
   * Reads the customer's SERVICEEMPLOYEE_ID through a subquery and returns that employee's id,
   * email and name. Returns null when the customer or its service employee is missing.
   */
  public Employee getServiceEmployeeForCustomer(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    Employee empl = null;
    try
    {

      String sqlStatement = " select E.EMPLOYEE_ID, E.EMAIL, E.NAME "+
      " from EMPLOYEE E where E.EMPLOYEE_ID = (select C.SERVICEEMPLOYEE_ID from CUSTOMER C where C.CUSTOMER_ID = ?)";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
      rs = stmt.executeQuery();

      if(rs.next())
      {
      	empl = new Employee(rs.getLong(1));
      	empl.setEmail(rs.getString(2));
      	empl.setName(rs.getString(3));
      }
    }

    catch (Exception e)
    {
    	ExceptionHandlerServer.handle(e);
    } finally
    {
    	DbUtils.close(rs, stmt);
    }
    return empl;
  }


  /**
   * UPPER is applied only to the stored name, not to the argument, so partialName must already be
   * upper case to match regardless of case; a lower-case letter in the argument never matches.
   * Function description and plant name come from scalar subqueries and are null when the
   * reference is missing.
   */
  public List<DTOEmployee> getEmployeesByName(String partialName) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOEmployee> result = new ArrayList<>();
    try {
      String sqlStatement = "select E.EMPLOYEE_ID," +
              "        E.EMPLOYEENUMBER," +
              "        E.NAME," +
              "        (select EF.DESCRIPTION" +
              "           from EMPLOYEEFUNCTION EF" +
              "          where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID)," +
              "        (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID)" +
              "   from EMPLOYEE E" +
              "  where UPPER(E.NAME) like '%'||?||'%'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, partialName);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int index = 1;
        DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
        employee.setNumber(rs.getLong(index++));
        employee.setName(rs.getString(index++));
        employee.setFunctionDesc(rs.getString(index++));
        employee.setPlantName(rs.getString(index++));
        result.add(employee);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Requires at least one ROUTETRANSACTION for the route control, and matches its driver by number
   * and plant. Returns -1 when nothing matches.
   */
  public long getEmployeeIDFromRouteControl(long routeControlID)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    long employeeID = -1;
    try
    {
      String sqlStatement = "select distinct EM.EMPLOYEE_ID " +
              "  from ROUTETRANSACTION RT, ROUTECONTROL RC, EMPLOYEE EM" +
              "  where RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
              "   and RC.DRIVERNUMBER = EM.EMPLOYEENUMBER " +
              "   and RC.PLANT_ID = EM.PLANT_ID " +
              "   and RC.ROUTECONTROL_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx,routeControlID);
      rs = stmt.executeQuery();
      if(rs.next())
      {
        employeeID = rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return employeeID;
  }

  /**
   * Returns the smallest employee id in the session's current plant among employees with
   * dateactive < today <= dateinactive. These bounds differ from the other active checks: an
   * employee starting today is left out and one ending today is kept. Because min() always
   * produces one row, an empty match still gives a row whose NULL getLong reads as 0, so the
   * result is then an Employee with id 0.
   */
  public Employee getMinEmployee() throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    try
    {
      String sqlStatement =
      "select min(E.EMPLOYEE_ID)\r\n" +
      "  from EMPLOYEE E\r\n" +
      " where E.PLANT_ID = ?\r\n" +
      "   and E.DATEACTIVE < ?\r\n" +
      "   and E.DATEINACTIVE >= ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, getSession().getCurrentPlantID());
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      stmt.setDate(index, Date.valueOf(LocalDate.now()));

      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return null;
      }
      return new Employee(rs.getLong(1));
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Goes from the customer to its DEBTOR_ID, then to that customer's SERVICEEMPLOYEE_ID, and
   * returns the employee number as text. Returns an empty string when any link is missing.
   */
  public String getServiceEmployeeNumberForBillToCustomer(long customerID)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select E.EMPLOYEENUMBER\r\n" +
              "  from EMPLOYEE E, CUSTOMER C\r\n" +
              " where E.EMPLOYEE_ID = C.SERVICEEMPLOYEE_ID\r\n" +
              "   and C.CUSTOMER_ID =\r\n" +
              "       (select CU.DEBTOR_ID from CUSTOMER CU where CU.CUSTOMER_ID = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        return "";
      }
      return rs.getString(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return "";
  }

  /**
   * Ids of zero or below return false without a query. Route controls are matched by driver number
   * only, not by plant, and ROWNUM = 1 stops at the first unsettled one.
   */
  public boolean isDriverForUnsettledRoute(long employeeID) throws ServerArchipelException
  {

    if (employeeID <= 0)
      return false;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlString = "select 1\r\n" +
              "  from ROUTECONTROL RC, EMPLOYEE E\r\n" +
              " where RC.SETTLEMENTSTATUS !=3\r\n" +
              "   and E.EMPLOYEE_ID = ?\r\n" +
              "   and RC.DRIVERNUMBER = E.EMPLOYEENUMBER\r\n" +
              "   and ROWNUM = 1";
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, employeeID);
      rs = stmt.executeQuery();
      return (rs.next());

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Always returns a DTO; when no employee has the number, its fields keep their defaults. The
   * scalar subquery yields 1 when the function has any link to the dialog, whatever its SELECTABLE
   * value, and NULL otherwise, which getInt reads as 0 and so as not allowed.
   */
  public EmployeeAllowedInDialogDTO getEmployeeForNumberAndDialogCode(long employeeNumber, String dialogCode)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    EmployeeAllowedInDialogDTO employee = new EmployeeAllowedInDialogDTO();
    try
    {
      String sqlStatement = "select E.EMPLOYEE_ID,\n" +
              "       E.DATEACTIVE,\n" +
              "       E.DATEINACTIVE,\n" +
              "       E.PLANT_ID,\n" +
              "       E.WORKSPOT,\n" +
              "       EF.ACTIVE,\n" +
              "       (select 1\n" +
              "          from EMPLOYEEFUNCTIONDIALOG EFD\n" +
              "          join DIALOGS D\n" +
              "            on EFD.DIALOG_ID = D.DIALOG_ID\n" +
              "           and EF.EMPLOYEEFUNCTION_ID = EFD.EMPLOYEEFUNCTION_ID\n" +
              "           and D.CODE = ?)\n" +
              "  from EMPLOYEE E\n" +
              "  join EMPLOYEEFUNCTION EF\n" +
              "    on E.EMPLOYEEFUNCTION_ID = EF.EMPLOYEEFUNCTION_ID\n" +
              " where E.EMPLOYEENUMBER = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setString(idx++, dialogCode);
      stmt.setLong(idx, employeeNumber);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        idx = 1;
        employee.setEmployeeID(rs.getLong(idx++));
        // Dates are converted to longs by ABSDateUtilsJavaScript for the client DTO.
        employee.setEmployeeDateActive(ABSDateUtilsJavaScript.fromDateToLong(rs.getDate(idx++)));
        employee.setEmployeeDateInactive(ABSDateUtilsJavaScript.fromDateToLong(rs.getDate(idx++)));
        employee.setPlantID(rs.getLong(idx++));
        employee.setWorkspot(rs.getInt(idx++));
        // The function counts as active only for y or Y in EF.ACTIVE.
        employee.setEmployeeFunctionActive("Y".equalsIgnoreCase(rs.getString(idx++)));
        employee.setAllowedInDialog(rs.getInt(idx) > 0);
      }
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return employee;
  }


  /**
   * Lists employees whose number appears on no ROUTECONTROL row with POCKETPCSTATUS 1 or 3, sorted
   * by name. When shouldDriversBeFromCurrentPlant is true, the list is limited to the session's
   * current plant.
   */
  public List<DriverInfoDTO> getDriversNotTransferedToPDA() throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DriverInfoDTO> driversList = new ArrayList<>();
    try
    {
      String sqlStatement =
      """
      select EMP.EMPLOYEENUMBER, EMP.NAME, EMP.PHONENO, EMP.RELIEFDRIVER
        from EMPLOYEE EMP
       where not exists (select 1
           from ROUTECONTROL RC
          where EMP.EMPLOYEENUMBER = RC.DRIVERNUMBER
            and RC.POCKETPCSTATUS in (%d, %d))
      """.formatted(1, 3);
      // The text block ends with a line break after the NOT EXISTS, so the appended plant clause
      // continues the outer WHERE.
      sqlStatement += shouldDriversBeFromCurrentPlant() ? " and EMP.PLANT_ID = ?\n" : "";
      sqlStatement = sqlStatement + " order by EMP.NAME asc";

      stmt = con.prepareStatement(sqlStatement);
      // shouldDriversBeFromCurrentPlant is evaluated again here, and both calls must agree or the
      // placeholder count will not match the binds.
      if (shouldDriversBeFromCurrentPlant()) {
        stmt.setLong(1, getSession().getCurrentPlantID());
      }
      rs = stmt.executeQuery();

      while (rs.next())
      {
        int index = 1;
        DriverInfoDTO driverInfo = new DriverInfoDTO();
        driverInfo.setDriverNumber(rs.getLong(index++));
        driverInfo.setDriverName(rs.getString(index++));
        driverInfo.setDriverPhoneNumber(rs.getString(index++));
        driverInfo.setReliefDriver("Y".equalsIgnoreCase(rs.getString(index)));
        driversList.add(driverInfo);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return driversList;
  }

  /**
   * True when any of the four route assistant or combined route logistics modules is present.
   */
  private boolean shouldDriversBeFromCurrentPlant()
  {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTEU) ||
            systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID) ||
            systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT) ||
            systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
  }

  /**
   * Reads contact details, sharing flags and image of the employee with this number in the
   * session's current plant, or returns null when there is none. The Employee carries no id or
   * number; the image is read the same way as in loadInfo and set only when at least one byte was
   * read.
   */
  public Employee getChangedDriverEmailInfo(long employeeNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement =
              "\tselect EMP.NAME,\n" +
              "             EMP.PHONENO,\n" +
              "             EMP.MOBILENO,\n" +
              "             EMP.EMAIL,\n" +
              "             EMP.ALLOWSHARECONTACTINFO,\n" +
              "             EMP.ALLOWSHAREIMAGE,\n" +
              "             EMP.IMAGE\n" +
              "        from EMPLOYEE EMP\n" +
              "       where EMP.PLANT_ID = ? and EMP.EMPLOYEENUMBER = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentPlantID());
      stmt.setLong(idx, employeeNumber);
      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return null;
      }

      idx = 1;
      Employee empl = new Employee();
      empl.setName(rs.getString(idx++));
      empl.setPhoneNo(rs.getString(idx++));
      empl.setMobileNo(rs.getString(idx++));
      empl.setEmail(rs.getString(idx++));
      empl.setAllowShareContactInfo("Y".equalsIgnoreCase(rs.getString(idx++)));
      empl.setAllowShareImage("Y".equalsIgnoreCase(rs.getString(idx++)));
      Blob blob = rs.getBlob(idx);

      if(!rs.wasNull())
      {
        int noOfBytesRead = 0;
        InputStream instream;
        instream = blob.getBinaryStream();
        byte buff[] = new byte[(int) blob.length()];
        if (blob.length() != 0)
        {
          noOfBytesRead = instream.readNBytes(buff, 0, buff.length);
        }
        instream.close();
        if(noOfBytesRead > 0)
        {
          InternalImage image = new InternalImage();
          image.setImage(buff);
          empl.setImage(image);
        }
      }

      return empl;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

}
