/*
 * Reads and writes OUTOFCIRCULATIONHISTORY rows as OutOfCirculationHistory objects, and also
 * builds several read-only views of them. The constructor's CREATE, STORE and LOAD strings fix the
 * column order that createOrStore binds and loadInfo reads. The other queries walk their columns
 * with a running index that must match each SELECT list. Invoicing selects uninvoiced lines FOR
 * UPDATE through a getLinesToInvoice overload and getLinesToInvoiceFromRS, and setLinesToInvoiced
 * then stamps the invoice data onto them. A NULL residual value, packing note or loss-charge line
 * is held as -999 and a NULL invoice header as 0, and the writers turn these back into NULL.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCircHistExtraInfo;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.OutOfCirculationHistoryDTO;
import obvatia.bl.scan.OutOfCirculationRestockingHistoryDTO;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the OUTOFCIRCULATIONHISTORY table. Every query method takes its
 * connection from Transaction.getConnection() and passes only its result set and statement to
 * DbUtils.close.
 */
@Repository
public class PDOutOfCirculationHistory extends PersistenceDelegate<OutOfCirculationHistory> {

  /**
   * Supplies the invoicing business unit for a customer and product pair when
   * actionsBeforeCreatePO finds none set on the history line.
   */
  private PDProduct pdProduct;

  /**
   * Called once per row in the dynamic collection methods. getHistoryCostCenter returns a list
   * whose element 0 is copied as the cost-center code and element 1 as its description. An empty
   * list leaves both unset.
   */
  private PDCostCenter pdCostCenter;

  /**
   * Loads the invoice header details attached to each line of the residual-value export read from
   * v_outofcirculationhistory, once per change of invoice header id.
   */
  private PDInvoiceHeader pdInvoiceHeader;
  /**
   * Answers the AUSCUSTOM and BUDGETPROTECTION module checks, which add or drop joins and columns
   * in the residual-value invoicing query.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


  /**
   * Assigns the inherited statement strings. CREATE and LOAD list the same 47 columns in the same
   * order. STORE sets 43 of them, leaving out the id, origin, creationsystemuser_id and
   * creationtimestamp, and keys on the id. A column added here must be added at the same position
   * in createOrStore and loadInfo.
   */
  public PDOutOfCirculationHistory() {

    CREATE = "insert into OUTOFCIRCULATIONHISTORY "
        + "(outofcirculationhistory_id, processbusinessunit_id, forbusinessunit_id, uniqueitem_link_id, outofcircdate, incircdate "
        + " , reasoncode_id, quantity, outofcircyear, outofcircweek, outofcircday, weeksinuseprevissue "
        + " , weeksinusethisissue, normlifetime, enddatefullrent, theoreticalpercentage, enteredpercentage, tobechargedpercentage "
        + " , ragreason_id, customer_link_id, status, weareremployment_link_id, distributionpoint_link_id, invoiceheader_id "
        + " , product_link_id, workstationcode, customerowned, customerrelated, qualitygrade_id, residualvalue "
        + " , currency_id, invoicebusinessunit_id, systemuser_id, timestamp, primaryid, sizedefinition_link_id "
        + " , amount, stockroom_id, chargetype, rowcode, locationcode, packingnote_id, areacode, losschargeinvoiceline_id, origin, creationsystemuser_id, creationtimestamp) "
        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
        + " , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
        + " , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
        + " , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    // Origin and the two creation columns are absent, so an update leaves who created the row and
    // when untouched. createOrStore binds the id last to fill the where marker.
    STORE = "update OUTOFCIRCULATIONHISTORY set processbusinessunit_id = ?, forbusinessunit_id = ?, uniqueitem_link_id = ?, outofcircdate = ?, "
        + " incircdate = ?, reasoncode_id = ?, quantity = ?, outofcircyear = ?, outofcircweek = ?, outofcircday = ?, "
        + " weeksinuseprevissue = ?, weeksinusethisissue = ?, normlifetime = ?, enddatefullrent = ?, theoreticalpercentage = ?, enteredpercentage = ?, "
        + " tobechargedpercentage = ?, ragreason_id = ?, customer_link_id = ?, status = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, "
        + " invoiceheader_id = ?, product_link_id = ?, workstationcode = ?, customerowned = ?, customerrelated = ?, qualitygrade_id = ?, "
        + " residualvalue = ?, currency_id = ?, invoicebusinessunit_id = ?, systemuser_id = ?, timestamp = ?, primaryid = ?, "
        + " sizedefinition_link_id = ?, amount = ?, stockroom_id = ?, chargetype = ?, rowcode = ?, locationcode = ?, packingnote_id = ?,  areacode = ?, losschargeinvoiceline_id = ? "
        + " where outofcirculationhistory_id = ?";
    // Column 1 is the id the caller already knows, which is why loadInfo starts reading at column
    // 2.
    LOAD = "select outofcirculationhistory_id, processbusinessunit_id, forbusinessunit_id, uniqueitem_link_id, outofcircdate, incircdate "
        + " , reasoncode_id, quantity, outofcircyear, outofcircweek, outofcircday, weeksinuseprevissue "
        + " , weeksinusethisissue, normlifetime, enddatefullrent, theoreticalpercentage, enteredpercentage, tobechargedpercentage "
        + " , ragreason_id, customer_link_id, status, weareremployment_link_id, distributionpoint_link_id, invoiceheader_id "
        + " , product_link_id, workstationcode, customerowned, customerrelated, qualitygrade_id, residualvalue "
        + " , currency_id, invoicebusinessunit_id, systemuser_id, timestamp, primaryid, sizedefinition_link_id "
        + " , amount, stockroom_id, chargetype, rowcode, locationcode, packingnote_id, areacode, losschargeinvoiceline_id, origin, creationsystemuser_id, creationtimestamp from OUTOFCIRCULATIONHISTORY where outofcirculationhistory_id = ? ";
    REMOVE = "delete from OUTOFCIRCULATIONHISTORY where outofcirculationhistory_id = ?";
  }

  /**
   * Fills in the invoiced business unit only when it is missing. It first asks pdProduct for the
   * line's customer and product. If that answer is null, or the customer or product is absent, it
   * takes the session's current business unit. An invoiced business unit that is already set is
   * never replaced.
   */
  @Override
  protected void actionsBeforeCreatePO(OutOfCirculationHistory obj) throws ServerArchipelException {

    OutOfCirculationHistory history = obj;
    if (history.getCustomer() != null && history.getProduct() != null
        && history.getInvoicedBusinessUnit() == null) {
      history.setInvoicedBusinessUnit(
          pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(),
              history.getProduct().getID()));
    }
    // Checked again after the product lookup, so a null answer from pdProduct also falls back to
    // the session unit.
    if (history.getInvoicedBusinessUnit() == null) {
      history.setInvoicedBusinessUnit(getSession().getCurrentBusinessUnit());
    }
  }

  /**
   * Applies the same defaulting on update, so a line being stored without an invoiced business
   * unit gets the same default as a new one.
   */
  @Override
  protected void actionsBeforeStorePO(OutOfCirculationHistory obj) throws ServerArchipelException {
    actionsBeforeCreatePO(obj);
  }

  /**
   * Loads full history objects with their display data for any selection criteria. The
   * comma-listed product_link, customer_link and reasoncode tables are inner joined through the
   * where clause, so rows lacking any of them are not returned. Every other related table is left
   * outer joined. Each nullable column group is read only when its id is non-NULL; otherwise the
   * index skips the group's remaining columns so later reads stay aligned.
   */
  @Override
  public List<OutOfCirculationHistory> getCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<OutOfCirculationHistory> al = null;

    try {
      // This column order is the contract for the reader loop below. For example, the reason code
      // id, code and description sit at positions 6 to 8, and the rag reason block at 20 to 23 is
      // id, description, code, bypass flag. Description subselects use the session's current
      // language id.
      String sqlStatement = "select oh.outofcirculationhistory_id, oh.processbusinessunit_id, oh.forbusinessunit_id, " +
          "oh.outofcircdate, oh.incircdate, oh.reasoncode_id, reasoncode.code, "
          + getCFsDescriptionSubSelect("OH.REASONCODE_ID", "REASONCODE",
          String.valueOf(getSession().getCurrentLanguage().getID()))
          + ", oh.quantity, oh.outofcircyear, oh.outofcircweek, oh.outofcircday,  "
          + "oh.weeksinuseprevissue, oh.weeksinusethisissue, oh.normlifetime,  oh.enddatefullrent, "
          + "oh.theoreticalpercentage, oh.enteredpercentage,  oh.tobechargedpercentage, "
          + "oh.ragreason_id, "
          + getCFsDescriptionSubSelect("oh.ragreason_id", "RAGREASON",
          String.valueOf(getSession().getCurrentLanguage().getID()))
          + ", ragreason.code , ragreason.bypasscustomerinsurance, "
          + "oh.status,  oh.distributionpoint_link_id,  oh.invoiceheader_id, "
          + "oh.product_link_id, oh.workstationcode,  oh.customerowned, oh.customerrelated, "
          + "oh.qualitygrade_id, oh.residualvalue,  oh.currency_id, oh.systemuser_id, "
          + "oh.timestamp, ui.uniqueitem_id, ui.poolitem, ui.primaryid, ri.raggeditem_id, ri.primaryid , "
          + "oh.customer_link_id, cust.customernumber,cust.name , "
          + "oh.weareremployment_link_id, wearer.wearernumber, wearer.wearername, "
          + "prod.product_link_id, prod.code, "
          + getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK",
          String.valueOf(getSession().getCurrentLanguage().getID()))
          + ", "
          + "oh.invoicebusinessunit_id, bu.code,bu.description,oh.primaryid,"
          + "oh.sizedefinition_link_id , oh.amount, oh.chargetype, size2.sizedefinition_link_id,size2.code, "
          + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK",
          String.valueOf(getSession().getCurrentLanguage().getID()))
          + ", oh.qualitygrade_id,q.code,oh.stockroom_id,s.code"
          + ",oh.currency_id,currency.code,invoiceheader.invoicenumber, "
          + "oh.rowcode, oh.locationcode, "
          + " distrpnt.distributionpointnumber , packingnote_id, areacode, origin, creationsystemuser_id, creationtimestamp "
          + "from outofcirculationhistory oh "
          + "     left outer join                "
          + "(uniqueitem_link uil                    left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id                    left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id ) "
          + "            on oh.uniqueitem_link_id = uil.uniqueitem_link_id       "
          + "left outer join invoiceheader on oh.invoiceheader_id = invoiceheader.invoiceheader_id        "
          + "left outer join weareremployment_link wearer on oh.weareremployment_link_id = wearer.weareremployment_link_id        "
          + "left outer join businessunit bu on oh.invoicebusinessunit_id = bu.businessunit_id       "
          + "left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = size2.sizedefinition_link_id       "
          + "left outer join qualitygrade q on oh.qualitygrade_id = q.qualitygrade_id        "
          + "left outer join stockroom s on oh.stockroom_id = s.stockroom_id        "
          + "left outer join currency on oh.currency_id = currency.currency_id       "
          + "left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id       "
          + "left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = distrpnt.distributionpoint_link_id   "
          + ", product_link prod, customer_link cust, reasoncode "
          + "where oh.product_link_id = prod.product_link_id and "
          + "      oh.customer_link_id = cust.customer_link_id and "
          + "      oh.reasoncode_id = reasoncode.reasoncode_id  ";

      // getSQLWhere turns the criteria into a condition that is ANDed onto the fixed join
      // conditions; null means no extra filter.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      // Variables are bound only when a where fragment was produced, since otherwise the statement
      // has no markers.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();

      // The fetch size only sets the initial capacity; the list still grows as rows are added.
      al = new ArrayList<OutOfCirculationHistory>(rs.getFetchSize());
      int index = 0;
      while (rs.next()) {
        // Reset for each row and advanced once per selected column, including the columns that are
        // skipped.
        index = 1;
        long id = rs.getLong(index++);
        OutOfCirculationHistory outofcirculationhistory = new OutOfCirculationHistory(id);

        // getLong returns 0 for a NULL foreign key, so wasNull decides between a null reference
        // and an id-only object.
        long processBusinessUnitId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setProcessBusinessUnit(null);
        } else {
          outofcirculationhistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitId));
        }

        long forBusinessUnitId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setForBusinessUnit(null);
        } else {
          outofcirculationhistory.setForBusinessUnit(new BusinessUnit(forBusinessUnitId));
        }

        // The out-of-circulation date keeps its time of day, while the in-circulation date is read
        // as a plain date.
        outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(index++));
        outofcirculationhistory.setInCircDate(rs.getDate(index++));

        long reasonCodeId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setReasonCode(null);
        } else {
          outofcirculationhistory.setReasonCode(new ReasonCode(reasonCodeId));
        }
        // When the reason code is null, its code and description columns are still consumed by the
        // two increments below.
        if (outofcirculationhistory.getReasonCode() != null) {
          outofcirculationhistory.getReasonCode().setCode(rs.getString(index++));
          outofcirculationhistory.getReasonCode().addDescription(new DescriptionObject(' ',
              getSession().getCurrentLanguage(), rs.getString(index++)));
        } else {
          index++;
          index++;
        }
        outofcirculationhistory.setQuantity(rs.getInt(index++));
        outofcirculationhistory.setOutOfCircYear(rs.getInt(index++));
        outofcirculationhistory.setOutOfCircWeek(rs.getInt(index++));
        outofcirculationhistory.setOutOfCircDay(rs.getInt(index++));
        outofcirculationhistory.setWeeksInUsePrevIssue(rs.getInt(index++));
        outofcirculationhistory.setWeeksInUseThisIssue(rs.getInt(index++));
        outofcirculationhistory.setNormLifeTime(rs.getInt(index++));
        outofcirculationhistory.setEndDateFullRent(rs.getDate(index++));
        outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(index++));
        outofcirculationhistory.setEnteredPercentage(rs.getDouble(index++));
        outofcirculationhistory.setToBeChargePercentage(rs.getDouble(index++));
        long ragReasonId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setRagReason(null);
        } else {
          outofcirculationhistory.setRagReason(new RagReason(ragReasonId));
        }
        // The skip branch advances three columns: description, code and bypass flag. The bypass
        // flag is stored as an integer where 1 means true.
        if (outofcirculationhistory.getRagReason() != null) {
          outofcirculationhistory.getRagReason().addDescription(new DescriptionObject(' ',
              getSession().getCurrentLanguage(), rs.getString(index++)));
          outofcirculationhistory.getRagReason().setCode(rs.getString(index++));
          outofcirculationhistory.getRagReason().setBypassCustomerInsurance(rs.getInt(index++) == 1);

        } else {
          index++;
          index++;
          index++;
        }

        outofcirculationhistory.setStatus(rs.getInt(index++));
        long distributionPointId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setDistributionPoint(null);
        } else {
          outofcirculationhistory.setDistributionPoint(new DistributionPoint(distributionPointId));
        }
        // A NULL invoice header is held as 0. createOrStore writes 0 back as NULL, and the
        // invoicing queries' nvl(INVOICEHEADER_ID, 0) = 0 test treats it as not yet invoiced.
        long idIH = rs.getLong(index++);
        if (rs.wasNull()) {
          idIH = 0;
        }
        outofcirculationhistory.setInvoiceHeaderID(idIH);
        long productId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setProduct(null);
        } else {
          outofcirculationhistory.setProduct(new Product(productId));
        }
        outofcirculationhistory.setWorkstationCode(rs.getString(index++));
        // Flags are stored as Y or N. Anything other than exactly Y, including NULL, reads as
        // false.
        outofcirculationhistory.setCustomerOwned("Y".equals(rs.getString(index++)));
        outofcirculationhistory.setCustomerRelated("Y".equals(rs.getString(index++)));
        long qualityGradeId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setQualityGrade(null);
        } else {
          outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeId));
        }
        // -999 marks a NULL residual value. createOrStore and setLinesToInvoiced write NULL
        // whenever they see it, so a real residual value of -999 cannot be stored.
        outofcirculationhistory.setResidualValue(rs.getDouble(index++));
        if (rs.wasNull()) {
          outofcirculationhistory.setResidualValue(-999);
        }
        long currencyId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setCurrency(null);
        } else {
          outofcirculationhistory.setCurrency(new Currency(currencyId));
        }
        // System user and timestamp record the last writer; createOrStore overwrites both on every
        // create and store.
        outofcirculationhistory.setSystemUserID(rs.getLong(index++));
        outofcirculationhistory.setTimestamp(rs.getTimestamp(index++));

        // A linked unique item becomes a pool item when poolitem is 1 and a non-pool item
        // otherwise, followed by its primary id. Without one, the poolitem and primary id columns
        // are skipped.
        long uiID = rs.getLong(index++);
        if (!rs.wasNull()) {
          int poolItem = rs.getInt(index++);
          if (poolItem == 1) {
            outofcirculationhistory.setUniqueItem(new UniqueItemPool(uiID));
          } else {
            outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(uiID));
          }
          outofcirculationhistory.getUniqueItem().setPrimaryID(rs.getString(index++));
        } else {
          index++;
          index++;
        }

        // A linked ragged item replaces any unique item set above with a non-pool item carrying
        // the ragged item's id and primary id.
        long riID = rs.getLong(index++);
        if (!rs.wasNull()) {
          outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(riID));

          outofcirculationhistory.getUniqueItem().setPrimaryID(rs.getString(index++));

        } else {
          index++;
        }
        // Customer number and name are attached to a new Customer holding the link id. The skip
        // branch advances over both columns.
        long custId = rs.getLong(index++);
        if (!rs.wasNull()) {
          Customer cust = new Customer(custId);
          cust.setNumber(rs.getLong(index++));
          cust.setName(rs.getString(index++));

          outofcirculationhistory.setCustomer(cust);
        } else {
          outofcirculationhistory.setCustomer(null);
          index++;
          index++;
        }
        // The wearer employment gets a new Wearer holding only the wearer number and full name.
        long wearerEmpl = rs.getLong(index++);
        if (!rs.wasNull()) {
          WearerEmployment wel = new WearerEmployment(wearerEmpl);
          wel.setWearer(new Wearer());
          wel.getWearer().setWearerNumber(rs.getLong(index++));
          wel.getWearer().setFullName(rs.getString(index++));
          outofcirculationhistory.setWearerEmployment(wel);
        } else {
          outofcirculationhistory.setWearerEmployment(null);
          index++;
          index++;
        }
        // Replaces the id-only product set earlier from oh.product_link_id with one carrying the
        // code and the description in the session language.
        long prodId = rs.getLong(index++);
        if (!rs.wasNull()) {
          Product prod = new Product(prodId);
          prod.setCode(rs.getString(index++));
          String prodDesc = rs.getString(index++);
          prod.addDescription(
              new DescriptionObject(' ', getSession().getCurrentLanguage(), prodDesc));
          outofcirculationhistory.setProduct(prod);
        } else {
          index++;
          outofcirculationhistory.setProduct(null);
        }

        // The invoiced business unit comes with its code and description; when its id is NULL,
        // both are skipped.
        long invoicedBusinessUnitId = rs.getLong(index++);
        if (rs.wasNull()) {
          index++;
          index++;
          outofcirculationhistory.setInvoicedBusinessUnit(null);
        } else {
          outofcirculationhistory.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitId));
          outofcirculationhistory.getInvoicedBusinessUnit().setCode(rs.getString(index++));
          outofcirculationhistory.getInvoicedBusinessUnit().setDescription(rs.getString(index++));
        }
        // oh.primaryid is the history line's own primary id, separate from the item primary id
        // read above.
        outofcirculationhistory.setPrimaryID(rs.getString(index++));
        // Sets a size definition from oh.sizedefinition_link_id first. It is replaced just below
        // by the joined size2 row, or set to null when that join finds nothing.
        outofcirculationhistory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        outofcirculationhistory.setAmount(rs.getDouble(index++));
        outofcirculationhistory.setChargeType(rs.getInt(index++));
        long sizeDefinitionId = rs.getLong(index++);
        if (rs.wasNull()) {
          index++;
          index++;
          outofcirculationhistory.setSizeDefinition(null);
        } else {
          outofcirculationhistory.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
          outofcirculationhistory.getSizeDefinition().setCode(rs.getString(index++));

          String sizeDesc = rs.getString(index++);
          outofcirculationhistory.getSizeDefinition()
              .addDescription(
                  new DescriptionObject(' ', getSession().getCurrentLanguage(), sizeDesc));

        }
        // The SELECT lists oh.qualitygrade_id a second time, paired with q.code. This copy
        // replaces the earlier quality grade and adds its code. Stock room and currency below
        // follow the same id-then-code pattern, with one skip when the id is NULL.
        long qualityGradeLinkId = rs.getLong(index++);
        if (rs.wasNull()) {
          index++;
          outofcirculationhistory.setQualityGrade(null);
        } else {
          outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeLinkId));
          outofcirculationhistory.getQualityGrade().setCode(rs.getString(index++));
        }
        long stockRoomId = rs.getLong(index++);
        if (rs.wasNull()) {
          index++;
          outofcirculationhistory.setStockRoom(null);
        } else {
          outofcirculationhistory.setStockRoom(new StockRoom(stockRoomId));
          outofcirculationhistory.getStockRoom().setCode(rs.getString(index++));
        }
        long currencyLinkId = rs.getLong(index++);
        if (rs.wasNull()) {
          index++;
          outofcirculationhistory.setCurrency(null);
        } else {
          outofcirculationhistory.setCurrency(new Currency(currencyLinkId));
          outofcirculationhistory.getCurrency().setCode(rs.getString(index++));
        }
        // getLong gives 0 when no invoice header is joined.
        outofcirculationhistory.setInvoiceNumber(rs.getLong(index++));

        outofcirculationhistory.setRowCode(rs.getString(index++));
        outofcirculationhistory.setLocationCode(rs.getString(index++));

        // The distribution point number is attached only when the line's distribution point id was
        // non-NULL earlier; otherwise its column is skipped.
        if (outofcirculationhistory.getDistributionPoint() != null) {
          outofcirculationhistory.getDistributionPoint()
              .setDistributionPointNumber(rs.getLong(index++));
        } else {
          index++;
        }
        // A NULL packing note is held as -999, which createOrStore writes back as NULL.
        long packingNoteId = rs.getLong(index++);
        if (rs.wasNull()) {
          outofcirculationhistory.setPackingNoteID(-999);
        } else {
          outofcirculationhistory.setPackingNoteID(packingNoteId);
        }
        outofcirculationhistory.setAreaCode(rs.getString(index++));

        outofcirculationhistory.setOrigin(rs.getInt(index++));
        outofcirculationhistory.setCreationSystemUserId(rs.getLong(index++));
        // This is the last column, so the index is not advanced.
        outofcirculationhistory.setCreationTimestamp(rs.getTimestamp(index));
        al.add(outofcirculationhistory);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Returns either a one-element list holding a Long count, or
   * OutOfCirculationRestockingHistoryDTO rows with cost center, origin, creation data and invoice
   * price attached. The result type depends on isCountSelect. prepareDynamicSql combines the
   * FROM/WHERE text with fixedColumns and the id key column according to the criteria. Exceptions
   * of any type are handed to ExceptionHandlerServer.handle.
   */
  public List<Object> getRestockingCollectionPerf(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Object> al = null;

    try {

      // Starts at FROM, so the helper can put the column list in front. The comma-listed
      // product_link, customer_link and reasoncode tables are inner joined by the where clause,
      // while the others are outer joined.
      String sqlStatement =
          "  from outofcirculationhistory oh " +
              "   left outer join" +
              "(uniqueitem_link uil " +
              "   left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id " +
              "   left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id) " +
              "on oh.uniqueitem_link_id = uil.uniqueitem_link_id " +
              "   left outer join invoiceheader on oh.invoiceheader_id = " +
              "                                   invoiceheader.invoiceheader_id " +
              "   left outer join weareremployment_link wearer on oh.weareremployment_link_id = " +
              "                                                   wearer.weareremployment_link_id " +
              "   left outer join businessunit bu on oh.invoicebusinessunit_id = " +
              "                                      bu.businessunit_id " +
              "   left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = " +
              "                                                size2.sizedefinition_link_id " +
              "   left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id " +
              "   left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = "
              +
              "                                                      distrpnt.distributionpoint_link_id "
              +
              "   left outer join qualitygrade q on oh.qualitygrade_id = q.qualitygrade_id " +
              "   left outer join stockroom s on oh.stockroom_id = s.stockroom_id " +
              "   left outer join currency on oh.currency_id = currency.currency_id," +
              "     product_link prod, " +
              " customer_link cust, " +
              " reasoncode " +
              " where oh.product_link_id = prod.product_link_id " +
              "    and oh.customer_link_id = cust.customer_link_id " +
              "    and oh.reasoncode_id = reasoncode.reasoncode_id ";

      // Order matters here. The first 34 columns feed the DTO constructor by position. After them
      // come the wearer's and the line's distribution point ids, the customer link id, origin,
      // creation user, creation timestamp and price, which the loop reads one at a time. The
      // primary id prefers the line's own value, then the unique item's, then the ragged item's.
      String fixedColumns =
          " oh.outofcirculationhistory_id, " +
              "       oh.systemuser_id, " +
              "       oh.timestamp, " +
              "       oh.outofcircdate, " +
              "       cust.customernumber, " +
              "       cust.name, " +
              "       wearer.wearernumber, " +
              "       wearer.wearername, " +
              "       nvl(oh.primaryid, nvl(ui.primaryid, ri.primaryid)), " +
              "       prod.code prodcode, "
              + getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK",
              String.valueOf(getSession().getCurrentLanguage().getID()))
              + " proddesc, " +
              "       reasoncode.code rccode, " + getCFsDescriptionSubSelect("OH.REASONCODE_ID",
              "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + " rcdesc, "
              +
              "       oh.quantity, " +
              "       oh.incircdate, " +
              "       oh.outofcircyear, " +
              "       oh.outofcircweek, " +
              "       oh.outofcircday, " +
              "       oh.status, " +
              "       oh.residualvalue, " +
              "       bu.code bucode, " +
              "       bu.description budesc, " +
              "       oh.amount, " +
              "       currency.code cucode, " +
              "       oh.customerowned, " +
              "       oh.customerrelated, " +
              "       size2.code, "
              + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK",
              String.valueOf(getSession().getCurrentLanguage().getID())) + " sdesc, " +
              "       q.code qcode, " +
              "       oh.workstationcode, " +
              "       s.code scode, " +
              "       invoiceheader.invoicenumber, " +
              "       oh.chargetype, " +
              "\t\t\t\toh.invoiceheader_id, " +
              "       wearer.distributionpoint_link_id we_dp_id, " +
              "       oh.distributionpoint_link_id oh_dp_id, " +
              "       oh.customer_link_id, oh.origin, oh.creationsystemuser_id, oh.creationtimestamp, "
              +
              "       (select distinct il.price from invoiceline il " +
              "        where il.invoiceheader_id = oh.invoiceheader_id " +
              "              and il.invoicelinetype_id = 12 " +
              "              and il.invoicelinesubtype = 12) price ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // The helper gets the criteria, the FROM/WHERE text, the column list and
      // oh.outofcirculationhistory_id. Its output is bound with the where variables first and the
      // row-load variables after them.
      String sqlToExecute = persistenceDelegateHelper
          .prepareDynamicSql(sc, sqlStatement, fixedColumns,
              "oh.outofcirculationhistory_id", this);
      stmt = con.prepareStatement(sqlToExecute);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      // Row-load variables are bound whether or not a where fragment exists.
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList<Object>();
      // For a count request the list holds one Long, and no DTOs are built.
      if (isCountSelect(sc) && rs.next()) {
        al.add(rs.getLong(1));
        return al;
      }

      OutOfCirculationRestockingHistoryDTO outofcirculationhistory = null;
      int idx = 0;
      while (rs.next()) {
        idx = 1;
        // Constructor arguments take columns 1 to 34 by position. customerowned and
        // customerrelated become booleans through a case-insensitive Y check.
        outofcirculationhistory = new OutOfCirculationRestockingHistoryDTO(rs.getLong(idx++),
            rs.getLong(idx++), rs.getTimestamp(idx++), rs.getTimestamp(idx++), rs.getLong(idx++),
            rs.getString(idx++), rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++),
            rs.getString(idx++), rs.getString(idx++),
            rs.getString(idx++), rs.getString(idx++), rs.getInt(idx++),
            rs.getDate(idx++), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++),
            rs.getInt(idx++), rs.getDouble(idx++), rs.getString(idx++),
            rs.getString(idx++), rs.getDouble(idx++), rs.getString(idx++),
            "Y".equalsIgnoreCase(rs.getString(idx++)), "Y".equalsIgnoreCase(rs.getString(idx++)),
            rs.getString(idx++), rs.getString(idx++),
            rs.getString(idx++), rs.getString(idx++), rs.getString(idx++), rs.getLong(idx++),
            rs.getInt(idx++), rs.getLong(idx++));

        // The wearer's distribution point wins, the line's own is the fallback, and -1 means
        // neither is set. For example, we_dp_id NULL and oh_dp_id 57 gives 57. we_dp_id 12 gives
        // 12, and column 36 is skipped.
        long distPointLinkID = rs.getLong(idx++);

        if (rs.wasNull()) {
          distPointLinkID = rs.getLong(idx++); // fall back to the history line's distribution point
          if (rs.wasNull()) {
            distPointLinkID = -1; // neither distribution point is set
          }
        } else {
          idx++; // skip the history line's distribution point
        }

        // The cost center lookup uses the chosen distribution point and the customer link id read
        // in the same call, one lookup per row.
        ArrayList cc = new ArrayList(2);
        cc = pdCostCenter.getHistoryCostCenter(distPointLinkID,
            rs.getLong(idx++));
        if (!cc.isEmpty()) {
          outofcirculationhistory.setCostCenterCode((String) cc.get(0));
          outofcirculationhistory.setCostCenterDesc((String) cc.get(1));
        }
        outofcirculationhistory.setOrigin(rs.getInt(idx++));
        outofcirculationhistory.setCreationSystemUserId(rs.getLong(idx++));
        outofcirculationhistory.setCreationTimestamp(rs.getTimestamp(idx++));
        // Price is the last column and is read without advancing. A NULL from the price subselect,
        // for example on a line without an invoice header, becomes 0.0.
        outofcirculationhistory.setPrice(rs.getDouble(idx));
        if (!al.add(outofcirculationhistory)) {
          break;
        }

      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Builds per-customer history rows for a screen form. It uses the shared FROM clause and column
   * list with the helper, then attaches the cost center and extra info to each row. There is no
   * count branch. The list is created before the try block, so a normal return never gives null.
   */
  public List<OutOfCirculationHistoryPerCustomer> dynamicGetCollectionForCustomer(
      SelectionCriteria sc) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<OutOfCirculationHistoryPerCustomer> al = new ArrayList<OutOfCirculationHistoryPerCustomer>();

    try {
      String sqlStatement = getSqlSelectForGetCollection();
      String fixedColumns = getFixedColumnsForGetCollection();

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      String sqlToExecute = persistenceDelegateHelper
          .prepareDynamicSql(sc, sqlStatement, fixedColumns,
              "oh.outofcirculationhistory_id", this);
      stmt = con.prepareStatement(sqlToExecute);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      OutOfCirculationHistoryPerCustomer outofcirculationhistory = null;

      while (rs.next()) {
        int idx = 1;
        // Columns 1 to 32 of getFixedColumnsForGetCollection are read in order; reordering either
        // side shifts every field after the change.
        outofcirculationhistory = new OutOfCirculationHistoryPerCustomer(rs.getLong(idx++));

        outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(idx++));
        outofcirculationhistory.setCustNo(rs.getLong(idx++));
        outofcirculationhistory.setCustName(rs.getString(idx++));
        outofcirculationhistory.setWearerNo(rs.getLong(idx++));
        outofcirculationhistory.setWearerName(rs.getString(idx++));
        outofcirculationhistory.setPrimaryID(rs.getString(idx++));
        outofcirculationhistory.setProdCode(rs.getString(idx++));
        outofcirculationhistory.setProdDesc(rs.getString(idx++));
        outofcirculationhistory.setReasonCode(rs.getString(idx++));
        outofcirculationhistory.setReasonCodeDesc(rs.getString(idx++));
        outofcirculationhistory.setQuantity(rs.getInt(idx++));
        outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(idx++));
        outofcirculationhistory.setToBeChargePercentage((rs.getDouble(idx++)));
        outofcirculationhistory.setEnteredPercentage(rs.getDouble(idx++));
        outofcirculationhistory.setStatus(rs.getInt(idx++));
        outofcirculationhistory.setSystemUserID(rs.getLong(idx++));
        outofcirculationhistory.setTimestamp(rs.getTimestamp(idx++));
        outofcirculationhistory.setEndDateFullRent(rs.getDate(idx++));
        outofcirculationhistory.setResidualValue(rs.getDouble(idx++));
        outofcirculationhistory.setInvoiceBUCode(rs.getString(idx++));
        outofcirculationhistory.setInvoiceBUDesc(rs.getString(idx++));
        outofcirculationhistory.setAmount(rs.getDouble(idx++));
        outofcirculationhistory.setRowcode(rs.getString(idx++));
        outofcirculationhistory.setLocationCode(rs.getString(idx++));
        outofcirculationhistory.setChargeType(rs.getInt(idx++));
        outofcirculationhistory.setRagReasonCode(rs.getString(idx++));
        outofcirculationhistory.setRagReasonDesc(rs.getString(idx++));
        outofcirculationhistory.setSizeCode(rs.getString(idx++));
        outofcirculationhistory.setSizeDesc(rs.getString(idx++));
        outofcirculationhistory.setDistributionPointNumber(rs.getLong(idx++));
        outofcirculationhistory.setInvoiceHeaderID(rs.getLong(idx++));

        // Same distribution point preference as in the restocking query: the wearer's first, then
        // the line's, and -1 when both are NULL.
        long distPointLinkID = rs.getLong(idx++);

        if (rs.wasNull()) {
          distPointLinkID = rs.getLong(idx++); // fall back to the history line's distribution point
          if (rs.wasNull()) {
            distPointLinkID = -1; // neither distribution point is set
          }
        } else {
          idx++; // skip the history line's distribution point
        }
        long customerLinkId = rs.getLong(idx++);
        outofcirculationhistory.setCustomerLinkID(customerLinkId);

        List cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, customerLinkId);
        if (!cc.isEmpty()) {
          outofcirculationhistory.setCostCenterCode((String) cc.get(0));
          outofcirculationhistory.setCostCenterDesc((String) cc.get(1));
        }
        // The minimum-amount flag is Y or N in the column; NULL reads as false.
        outofcirculationhistory.setMinimumAmountCharged("Y".equals(rs.getString(idx++)));
        outofcirculationhistory.setOrigin(rs.getInt(idx++));
        outofcirculationhistory.setCreationSystemUserId(rs.getLong(idx++));
        outofcirculationhistory.setCreationTimestamp(rs.getTimestamp(idx));

        // Runs one more load per row through genericLoadInfo, so a page of n rows adds n extra
        // loads on top of n cost center lookups.
        fillExtraInfo(outofcirculationhistory);
        if (!al.add(outofcirculationhistory)) {
          break;
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Counts rows for the per-customer listing by prefixing COUNT(1) to the shared FROM clause and
   * ANDing the criteria. Unlike the listing, it binds no row-load variables. The final return of 0
   * is reached only if the exception handler returns instead of throwing.
   */
  public long countOutOfCirculationHistoryPerCustomer(SelectionCriteria sc)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select COUNT(1) " + getSqlSelectForGetCollection();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // COUNT yields exactly one row, so the result of next() is not checked.
      rs.next();
      return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Called once per row by dynamicGetCollectionForCustomer. It loads an OutOfCircHistExtraInfo
   * keyed by the history id and attaches it.
   */
  private void fillExtraInfo(OutOfCirculationHistoryPerCustomer outofcirculationhistory)
      throws ServerArchipelException {
    OutOfCircHistExtraInfo extraInfo = new OutOfCircHistExtraInfo(outofcirculationhistory.getID());
    genericLoadInfo(extraInfo, false);
    outofcirculationhistory.setExtraInfo(extraInfo);
  }

  /**
   * Generic dynamic listing. When isCountSelect holds, it returns a one-element list with a Long
   * count. Otherwise it returns OutOfCirculationHistoryDTO rows built by position from the first
   * 32 shared columns, each with its cost center, minimum-amount flag, origin and creation data.
   */
  @Override
  public List dynamicGetCollection(SelectionCriteria sc)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement = getSqlSelectForGetCollection();
      String fixedColumns = getFixedColumnsForGetCollection();

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      String sqlToExecute = persistenceDelegateHelper
          .prepareDynamicSql(sc, sqlStatement, fixedColumns,
              "oh.outofcirculationhistory_id", this);
      stmt = con.prepareStatement(sqlToExecute);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList();
      if (isCountSelect(sc) && rs.next()) {
        al.add(rs.getLong(1));
        return al;
      }
      OutOfCirculationHistoryDTO outofcirculationhistory = null;

      int index = 0;
      while (rs.next()) {
        index = 1;
        // The constructor takes columns 1 to 32 of the shared list by position.
        outofcirculationhistory = new OutOfCirculationHistoryDTO(rs.getLong(index++),
            rs.getTimestamp(index++), rs.getLong(index++), rs.getString(index++),
            rs.getLong(index++), rs.getString(index++), rs.getString(index++),
            rs.getString(index++),
            rs.getString(index++), rs.getString(index++), rs.getString(index++), rs.getInt(index++),
            rs.getDouble(index++), rs.getDouble(index++), rs.getDouble(index++), rs.getInt(index++),
            rs.getLong(index++),
            rs.getTimestamp(index++), rs.getDate(index++), rs.getDouble(index++),
            rs.getString(index++),
            rs.getString(index++), rs.getDouble(index++), rs.getString(index++),
            rs.getString(index++),
            rs.getInt(index++), rs.getString(index++), rs.getString(index++), rs.getString(index++),
            rs.getString(index++),
            rs.getLong(index++), rs.getLong(index++));

        // Same wearer-then-line distribution point choice, with -1 when neither is set.
        long distPointLinkID = rs.getLong(index++);

        if (rs.wasNull()) {
          distPointLinkID = rs.getLong(index++); // fall back to the history line's distribution point
          if (rs.wasNull()) {
            distPointLinkID = -1; // neither distribution point is set
          }
        } else {
          index++; // skip the history line's distribution point
        }
        long customerLinkId = rs.getLong(index++);

        List cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, customerLinkId);
        if (!cc.isEmpty()) {
          outofcirculationhistory.setCostCenterCode((String) cc.get(0));
          outofcirculationhistory.setCostCenterDesc((String) cc.get(1));
        }
        outofcirculationhistory.setMinimumAmountCharged("Y".equals(rs.getString(index++)));
        outofcirculationhistory.setOrigin(rs.getInt(index++));
        outofcirculationhistory.setCreationSystemUserId(rs.getLong(index++));
        outofcirculationhistory.setCreationTimestamp(rs.getTimestamp(index));

        if (!al.add(outofcirculationhistory)) {
          break;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Select list shared by both dynamic collection methods, tied to the aliases in
   * getSqlSelectForGetCollection. Its 39 columns are: 32 read by position into DTO or form fields,
   * then the wearer's and the line's distribution point ids, the customer link id, the
   * minimum-amount flag, origin, creation user and creation timestamp.
   */
  private String getFixedColumnsForGetCollection() {
    return
        " oh.outofcirculationhistory_id, " +
            "oh.outofcircdate, " +
            "cust.customernumber, " +
            "cust.name, " +
            "wearer.wearernumber, " +
            "wearer.wearername, " +
            "       nvl(oh.primaryid, nvl(ui.primaryid, ri.primaryid)), " +
            "prod.code prodcode,"
            + getCFsDescriptionSubSelect("PROD.PRODUCT_LINK_ID", "PRODUCT_LINK",
            String.valueOf(getSession().getCurrentLanguage().getID()))
            + " proddesc, " +
            "       reasoncode.code rccode, " + getCFsDescriptionSubSelect("OH.REASONCODE_ID",
            "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + " rcdesc, "
            +
            "oh.quantity, " +
            "oh.theoreticalpercentage, " +
            "       oh.tobechargedpercentage, " +
            " oh.enteredpercentage, " +
            " oh.status, " +
            " oh.systemuser_id, " +
            " oh.timestamp, " +
            " oh.enddatefullrent, " +
            " oh.residualvalue, " +
            "       bu.code bucode, " +
            " bu.description, " +
            " oh.amount, " +
            " oh.rowcode, " +
            " oh.locationcode, " +
            " oh.chargetype, " +
            " ragreason.code rrcode, " + getCFsDescriptionSubSelect("oh.ragreason_id", "RAGREASON",
            String.valueOf(getSession().getCurrentLanguage().getID())) + " rrdesc, " +
            "       size2.code, "
            + getCFsDescriptionSubSelect("SIZE2.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK",
            String.valueOf(getSession().getCurrentLanguage().getID())) + " sdesc, " +
            "       distrpnt.distributionpointnumber, " +
            "       oh.invoiceheader_id,  " +
            "       wearer.distributionpoint_link_id we_dp_id, " +
            "       oh.distributionpoint_link_id oh_dp_id, " +
            "       oh.customer_link_id, oh.minimumamountcharged, oh.origin, oh.creationsystemuser_id, oh.creationtimestamp ";
  }

  /**
   * FROM and WHERE text with no select list, so callers prepend either the columns through the
   * helper or COUNT(1). Criteria are appended with AND after the last join condition. Product,
   * customer and reason code are inner joined; the rest are outer joined.
   */
  private String getSqlSelectForGetCollection() {
    return "  from outofcirculationhistory oh " +
        "   left outer join invoiceheader on oh.invoiceheader_id = " +
        "                                   invoiceheader.invoiceheader_id " +
        "   left outer join" +
        "(uniqueitem_link uil " +
        "   left outer join uniqueitem ui on uil.uniqueitem_id = ui.uniqueitem_id " +
        "   left outer join raggeditem ri on uil.raggeditem_id = ri.raggeditem_id) " +
        "on oh.uniqueitem_link_id = uil.uniqueitem_link_id " +
        "   left outer join weareremployment_link wearer on oh.weareremployment_link_id = " +
        "                                                   wearer.weareremployment_link_id " +
        "   left outer join businessunit bu on oh.invoicebusinessunit_id = " +
        "                                      bu.businessunit_id " +
        "   left outer join sizedefinition_link size2 on oh.sizedefinition_link_id = " +
        "                                                size2.sizedefinition_link_id " +
        "   left outer join ragreason on oh.ragreason_id = ragreason.ragreason_id " +
        "   left outer join distributionpoint_link distrpnt on oh.distributionpoint_link_id = " +
        "                                                      distrpnt.distributionpoint_link_id, "
        +
        "        product_link prod, " +
        " customer_link cust, " +
        " reasoncode " +
        " where oh.product_link_id = prod.product_link_id " +
        "    and oh.customer_link_id = cust.customer_link_id " +
        "    and oh.reasoncode_id = reasoncode.reasoncode_id ";
  }

  /**
   * Fills an existing object from LOAD by its id and throws NoDataFoundException when no row
   * matches. Related objects receive ids only, with no codes or descriptions. A present unique
   * item is built as non-pool, because LOAD does not select the pool flag.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, OutOfCirculationHistory po)
      throws Exception {
    ResultSet rs = null;
    try {
      OutOfCirculationHistory outofcirculationhistory = po;
      stmt.setLong(1, outofcirculationhistory.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new NoDataFoundException("", "");
      }

      // Starts at 2 because column 1 is the id the object already has.
      int index = 2;
      long processBusinessUnitId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setProcessBusinessUnit(null);
      } else {
        outofcirculationhistory.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitId));
      }
      long forBusinessUnitId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setForBusinessUnit(null);
      } else {
        outofcirculationhistory.setForBusinessUnit(new BusinessUnit(forBusinessUnitId));
      }

      long uniqueItemId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setUniqueItem(null);
      } else {
        outofcirculationhistory.setUniqueItem(new UniqueItemNonPool(uniqueItemId));

      }
      outofcirculationhistory.setOutOfCircDate(rs.getTimestamp(index++));
      outofcirculationhistory.setInCircDate(rs.getDate(index++));

      long reasonCodeId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setReasonCode(null);
      } else {
        outofcirculationhistory.setReasonCode(new ReasonCode(reasonCodeId));
      }

      outofcirculationhistory.setQuantity(rs.getInt(index++));
      outofcirculationhistory.setOutOfCircYear(rs.getInt(index++));
      outofcirculationhistory.setOutOfCircWeek(rs.getInt(index++));
      outofcirculationhistory.setOutOfCircDay(rs.getInt(index++));
      outofcirculationhistory.setWeeksInUsePrevIssue(rs.getInt(index++));
      outofcirculationhistory.setWeeksInUseThisIssue(rs.getInt(index++));
      outofcirculationhistory.setNormLifeTime(rs.getInt(index++));
      outofcirculationhistory.setEndDateFullRent(rs.getDate(index++));
      outofcirculationhistory.setTheoreticalPercentage(rs.getDouble(index++));
      outofcirculationhistory.setEnteredPercentage(rs.getDouble(index++));
      outofcirculationhistory.setToBeChargePercentage(rs.getDouble(index++));
      long ragReasonId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setRagReason(null);
      } else {
        outofcirculationhistory.setRagReason(new RagReason(ragReasonId));
      }
      long customerId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setCustomer(null);
      } else {
        outofcirculationhistory.setCustomer(new Customer(customerId));
      }
      outofcirculationhistory.setStatus(rs.getInt(index++));
      long wearerEmploymentId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setWearerEmployment(null);
      } else {
        outofcirculationhistory.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
      }
      long distributionPointId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setDistributionPoint(null);
      } else {
        outofcirculationhistory.setDistributionPoint(new DistributionPoint(distributionPointId));
      }
      // A NULL invoice header is held as 0, as in getCollection.
      long idIH = rs.getLong(index++);
      if (rs.wasNull()) {
        idIH = 0;
      }
      outofcirculationhistory.setInvoiceHeaderID(idIH);
      long productId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setProduct(null);
      } else {
        outofcirculationhistory.setProduct(new Product(productId));
      }
      outofcirculationhistory.setWorkstationCode(rs.getString(index++));
      outofcirculationhistory.setCustomerOwned("Y".equals(rs.getString(index++)));
      outofcirculationhistory.setCustomerRelated("Y".equals(rs.getString(index++)));
      long qualityGradeId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setQualityGrade(null);
      } else {
        outofcirculationhistory.setQualityGrade(new QualityGrade(qualityGradeId));
      }
      // A NULL residual value is marked as -999, so storing the object again writes NULL.
      outofcirculationhistory.setResidualValue(rs.getDouble(index++));
      if (rs.wasNull()) {
        outofcirculationhistory.setResidualValue(-999);
      }
      long currencyId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setCurrency(null);
      } else {
        outofcirculationhistory.setCurrency(new Currency(currencyId));
      }
      long invoicedBusinessUnitId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setInvoicedBusinessUnit(null);
      } else {
        outofcirculationhistory.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitId));
      }
      outofcirculationhistory.setSystemUserID(rs.getLong(index++));
      outofcirculationhistory.setTimestamp(rs.getTimestamp(index++));
      outofcirculationhistory.setPrimaryID(rs.getString(index++));
      // Set even from a NULL column, because getLong turns NULL into 0, so a loaded object always
      // carries a size definition for createOrStore to read.
      outofcirculationhistory.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      outofcirculationhistory.setAmount(rs.getDouble(index++));

      long stockRoomId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setStockRoom(null);
      } else {
        outofcirculationhistory.setStockRoom(new StockRoom(stockRoomId));
      }

      outofcirculationhistory.setChargeType(rs.getInt(index++));
      outofcirculationhistory.setRowCode(rs.getString(index++));
      outofcirculationhistory.setLocationCode(rs.getString(index++));

      // The -999 markers for packing note and loss-charge invoice line match the checks in
      // createOrStore.
      long packingNoteId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setPackingNoteID(-999);
      } else {
        outofcirculationhistory.setPackingNoteID(packingNoteId);
      }
      outofcirculationhistory.setAreaCode(rs.getString(index++));

      long lossChargeInvoiceLineId = rs.getLong(index++);
      if (rs.wasNull()) {
        outofcirculationhistory.setLossChargeInvoiceLineID(-999);
      } else {
        outofcirculationhistory.setLossChargeInvoiceLineID(lossChargeInvoiceLineId);
      }
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Binds one INSERT or UPDATE and executes it. On create, a new id fills marker 1, and the last
   * three markers take origin, the caller's user and the current time. On store, binding starts at
   * processbusinessunit_id and the id fills the final where marker. Create binds 47 values and
   * store binds 44. Returns the new id on create and 0 on store.
   */
  private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
      boolean createOperation)
      throws Exception {

    long id = 0;

    OutOfCirculationHistory outofcirculationhistory = (OutOfCirculationHistory) po;
    int index = 1;
    if (createOperation) {
      // The id comes from getTableNextID on the transaction's connection before any other marker
      // is bound.
      id = getTableNextID(Transaction.getConnection(), "OUTOFCIRCULATIONHISTORY");
      stmt.setLong(index++, id);
    }
    if (outofcirculationhistory.getProcessBusinessUnit() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getProcessBusinessUnit().getID());
    }
    if (outofcirculationhistory.getForBusinessUnit() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getForBusinessUnit().getID());
    }
    if (outofcirculationhistory.getUniqueItem() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getUniqueItem().getID());
    }
    stmt.setTimestamp(index++, outofcirculationhistory.getOutOfCircDate());
    stmt.setDate(index++, outofcirculationhistory.getInCircDate());
    if (outofcirculationhistory.getReasonCode() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getReasonCode().getID());
    }
    stmt.setInt(index++, outofcirculationhistory.getQuantity());
    stmt.setInt(index++, outofcirculationhistory.getOutOfCircYear());
    stmt.setInt(index++, outofcirculationhistory.getOutOfCircWeek());
    stmt.setInt(index++, outofcirculationhistory.getOutOfCircDay());
    stmt.setInt(index++, outofcirculationhistory.getWeeksInUsePrevIssue());
    stmt.setInt(index++, outofcirculationhistory.getWeeksInUseThisIssue());
    stmt.setInt(index++, outofcirculationhistory.getNormLifeTime());
    stmt.setDate(index++, outofcirculationhistory.getEndDateFullRent());
    stmt.setDouble(index++, outofcirculationhistory.getTheoreticalPercentage());
    stmt.setDouble(index++, outofcirculationhistory.getEnteredPercentage());
    stmt.setDouble(index++, outofcirculationhistory.getToBeChargePercentage());
    if (outofcirculationhistory.getRagReason() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getRagReason().getID());
    }

    if (outofcirculationhistory.getCustomer() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getCustomer().getID());
    }
    stmt.setInt(index++, outofcirculationhistory.getStatus());
    if (outofcirculationhistory.getWearerEmployment() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getWearerEmployment().getID());
    }
    if (outofcirculationhistory.getDistributionPoint() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getDistributionPoint().getID());
    }
    // Invoice header 0 means none and is written as NULL, which the invoicing queries'
    // nvl(INVOICEHEADER_ID, 0) = 0 filter then matches.
    if (outofcirculationhistory.getInvoiceHeaderID() == 0) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getInvoiceHeaderID());
    }
    if (outofcirculationhistory.getProduct() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getProduct().getID());
    }
    stmt.setString(index++, outofcirculationhistory.getWorkstationCode());
    stmt.setString(index++, outofcirculationhistory.isCustomerOwned() ? "Y" : "N");
    stmt.setString(index++, outofcirculationhistory.isCustomerRelated() ? "Y" : "N");
    if (outofcirculationhistory.getQualityGrade() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getQualityGrade().getID());
    }
    // -999 is written as NULL; any other value, including 0, is stored as given.
    if (outofcirculationhistory.getResidualValue() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setDouble(index++, outofcirculationhistory.getResidualValue());
    }
    if (outofcirculationhistory.getCurrency() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getCurrency().getID());
    }
    if (outofcirculationhistory.getInvoicedBusinessUnit() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getInvoicedBusinessUnit().getID());
    }

    // The last-change user and time come from the caller and the clock, not from the object, so
    // the object's own timestamp is not written.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setString(index++, outofcirculationhistory.getPrimaryID());
    // No null check here, so the object must carry a size definition before create or store.
    stmt.setLong(index++, outofcirculationhistory.getSizeDefinition().getID());
    stmt.setDouble(index++, outofcirculationhistory.getAmount());
    if (outofcirculationhistory.getStockRoom() != null) {
      stmt.setLong(index++, outofcirculationhistory.getStockRoom().getID());
    } else {
      stmt.setNull(index++, Types.NUMERIC);
    }
    stmt.setInt(index++, outofcirculationhistory.getChargeType());
    stmt.setString(index++, outofcirculationhistory.getRowCode());
    stmt.setString(index++, outofcirculationhistory.getLocationCode());

    if (outofcirculationhistory.getPackingNoteID() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getPackingNoteID());
    }
    stmt.setString(index++, outofcirculationhistory.getAreaCode());
    if (outofcirculationhistory.getLossChargeInvoiceLineID() == -999) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, outofcirculationhistory.getLossChargeInvoiceLineID());
    }

    // Creation columns are written only on insert. A second LocalDateTime.now() call means
    // creationtimestamp can differ slightly from timestamp.
    if (createOperation) {
      stmt.setInt(index++, outofcirculationhistory.getOrigin());
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    }

    if (!createOperation) {
      // On update, index now points at the where marker, the 44th.
      stmt.setLong(index, po.getID());
    }

    stmt.execute();

    return id;
  }

  /**
   * Inserts a row and returns the id taken from getTableNextID.
   */
  @Override
  public long create(PreparedStatement stmt, OutOfCirculationHistory po, long sysUserID)
      throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Updates the row with po's id and leaves the creation columns as they are.
   */
  @Override
  public void store(PreparedStatement stmt, OutOfCirculationHistory po, long sysUserID)
      throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Translates a property name into a column expression using the aliases of the collection
   * queries. Matching is exact and case-sensitive, so chargetype works while chargeType, like any
   * unlisted name, throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("customer")) {
      return "oh.customer_link_id";
    } else
    if (property.equals("invoiceHeaderID")) {
      return "oh.INVOICEHEADER_ID";
    } else
    if (property.equals("invoicedBusinessUnit")) {
      return "oh.INVOICEBUSINESSUNIT_ID";
    } else
    if (property.equals("status")) {
      return "oh.status";
    } else
    if (property.equals("outOfCircDate")) {
      return "oh.outofcircdate";
    } else
    if (property.equals("invoiceNumber")) {
      // Uses the invoiceheader alias, which getCollection, the restocking query and
      // getSqlSelectForGetCollection all join.
      return "invoiceheader.invoicenumber";
    } else
    if (property.equals("uniqueItem")) {
      return "oh.UNIQUEITEM_LINK_ID";
    } else
    if (property.equals("chargetype")) {
      return "oh.chargetype";
    }

    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Single charge type overload; it wraps the value in a one-element list.
   */
  public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit invoiceBU,
      Customer customer,
      Date startDate, Date endDate, int chargeType,
      List<CustomerActivities> customerActivities)
      throws ServerArchipelException {
    ArrayList allowedChargeTypes = new ArrayList();
    allowedChargeTypes.add(chargeType);
    return getLinesToInvoice(invoiceBU, customer, startDate, endDate, allowedChargeTypes,
        customerActivities);
  }

  /**
   * Selects one customer's uninvoiced lines whose out-of-circulation day falls between startDate
   * and endDate inclusive. It can also filter by invoicing business unit and by product group
   * activities. Rows stay locked FOR UPDATE until the transaction ends. allowedChargeTypes must
   * hold at least one Integer.
   */
  public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit invoiceBU,
      Customer customer,
      Date startDate, Date endDate,
      ArrayList allowedChargeTypes,
      List<CustomerActivities> customerActivities)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Per-activity invoicing adds the PRODUCTGROUP join and an IN list of activity markers; a null
    // or empty list disables both.
    boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();

    try {
      // The BM subselect takes a BILLINGMETHOD from PRODUCTLISTPERCUSTOMER for the line's customer
      // and product, accepting either the line's size or the size coded '*', active on the
      // out-of-circulation date. The finishing method must equal the wearer inventory's when that
      // exists and may be any otherwise. An exact size ranks before '*', then the lowest billing
      // method, and one rank-1 row is returned. DISTRIBUTIONPOINT, REASONCODE and PRODUCT are
      // inner joins.
      String sqlStatement = "select "
          + "OCH.OUTOFCIRCULATIONHISTORY_ID, OCH.DISTRIBUTIONPOINT_LINK_ID, "
          + "DIP.COSTCENTER_ID, OCH.PRODUCT_LINK_ID, PR.TYPEOFMERCHANDISE, "
          + "OCH.SIZEDEFINITION_LINK_ID, OCH.TOBECHARGEDPERCENTAGE, OCH.QUANTITY, "
          + "OCH.STATUS, OCH.OUTOFCIRCDATE, OCH.RESIDUALVALUE, "
          + "OCH.CHARGETYPE, OCH.AMOUNT, OCH.WEAREREMPLOYMENT_LINK_ID, "
          + " OCH.REASONCODE_ID, RC.INVOICECATEGORY, OCH.PROCESSBUSINESSUNIT_ID, "
          // placeholder values for the columns only the residual value query fills
          + "1, 0, -1, 0, 0, null, null, OCH.FORBUSINESSUNIT_ID, "
          + "       (select BILLINGMETHOD\r\n"
          + "          from (select PLPC.BILLINGMETHOD ,                        ROW_NUMBER() OVER(partition by PLPC.CUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID \t\t\t\t\t\t\t\t\t\t\torder by  \t\t\t\t\t\t\t\t\t\t\tCASE                           WHEN PLPC.SIZEDEFINITION_ID = OCH.SIZEDEFINITION_LINK_ID THEN 0                           ELSE 1                        END,\t\t\t\t\t\t\t\t\t\t\t\tPLPC.BILLINGMETHOD asc) as RN                  from PRODUCTLISTPERCUSTOMER PLPC                  where PLPC.CUSTOMER_ID = OCH.CUSTOMER_LINK_ID                        and PLPC.PRODUCT_ID = OCH.PRODUCT_LINK_ID                        and                        PLPC.SIZEDEFINITION_ID in                        (OCH.SIZEDEFINITION_LINK_ID,                            (select SDSTAR.SIZEDEFINITION_ID                               from SIZEDEFINITION SDSTAR                              where SDSTAR.CODE = '*'))                        and PLPC.DATEACTIVE <= OCH.OUTOFCIRCDATE                        and PLPC.DATEINACTIVE >= OCH.OUTOFCIRCDATE\t\t\t\t\t\t\t\t\t\t\t\tand PLPC.FINISHINGMETHOD_ID = coalesce (                 (select WI.FINISHINGMETHOD_ID from WEARERINVENTORY WI                  where WI.WEAREREMPLOYMENT_ID=OCH.WEAREREMPLOYMENT_LINK_ID                 and WI.PRODUCT_ID=OCH.PRODUCT_LINK_ID and WI.SIZEDEFINITION_ID=OCH.SIZEDEFINITION_LINK_ID                 ), PLPC.FINISHINGMETHOD_ID ))          where RN = 1 fetch first 1 ROWS only ) as BM "
          + "from OUTOFCIRCULATIONHISTORY OCH, DISTRIBUTIONPOINT DIP, REASONCODE RC, PRODUCT PR "
          + (isInvoicedPerActivity ? ", PRODUCTGROUP PRG " : "") +
          "where OCH.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
          (isInvoicedPerActivity ? (
              " and PR.PRODUCTGROUP_ID = PRG.PRODUCTGROUP_ID and  PRG.ACTIVITY_ID in " +
                  (addMarksInSQLStatement(customerActivities.size())))
              : " ") +
          (invoiceBU != null ? " and OCH.INVOICEBUSINESSUNIT_ID = ? " : "") +
          "and OCH.CUSTOMER_LINK_ID = ? " +
          "and  TRUNC(OCH.OUTOFCIRCDATE) >= ? " +
          "and  TRUNC(OCH.OUTOFCIRCDATE) <= ? " +
          "and nvl(OCH.INVOICEHEADER_ID, 0) = 0 " +
          "and OCH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
          "and OCH.REASONCODE_ID = RC.REASONCODE_ID " +
          "and OCH.CHARGETYPE in (";

      StringBuilder result = new StringBuilder(sqlStatement);

      // Emits one "?, " per charge type except the last, whose marker is appended below, so three
      // charge types give in (?, ?, ? ). An empty list makes the last bind ask for element -1.
      for (int i = 0; i < (allowedChargeTypes.size() - 1); i++) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?, "});
      }
      sqlStatement = result.toString();

      sqlStatement = sqlStatement + "? ) ";
      sqlStatement =
          sqlStatement + " order by OCH.PROCESSBUSINESSUNIT_ID, RC.INVOICECATEGORY ";

      // Another transaction selecting the same lines FOR UPDATE waits until this one commits or
      // rolls back.
      sqlStatement = sqlStatement + " for update of OCH.OUTOFCIRCULATIONHISTORY_ID ";

      stmt = con.prepareStatement(sqlStatement);

      // Binding follows the marker order in the text: activities, optional business unit,
      // customer, start and end dates, then charge types.
      int index = 1;
      if (isInvoicedPerActivity) {
        Iterator<CustomerActivities> cua = customerActivities.iterator();
        while (cua.hasNext()) {
          // One marker per activity in list order, so the marker count addMarksInSQLStatement
          // produces must equal customerActivities.size().
          stmt.setLong(index++, cua.next().getActivity().getID());
        }
      }
      if (invoiceBU != null) {
        stmt.setLong(index++, invoiceBU.getID());
      }
      stmt.setLong(index++, customer.getID());
      stmt.setDate(index++, startDate);
      stmt.setDate(index++, endDate);
      for (int i = 0; i < (allowedChargeTypes.size() - 1); i++) {
        stmt.setInt(index++, (int) allowedChargeTypes.get(i));
      }
      // The last charge type fills the marker appended after the loop.
      stmt.setInt(index++, (int) allowedChargeTypes.get(allowedChargeTypes.size() - 1));
      rs = stmt.executeQuery();
      // The constant columns make the reader see finishing method 1, rag reason RagReason(-1) with
      // both flags false, no budget protection and subtype -1. The billing method lands in
      // setDummyNANNumber.
      return getLinesToInvoiceFromRS(invoiceBU, rs, false);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Checked afresh at each call. The query text and getLinesToInvoiceFromRS keep the same column
   * positions either way, because a null fills the subtype slot when the module is absent.
   */
  private boolean hasAUSCustom() {
    return systemSettingsAndModulesMgr
        .hasModule(ABSModules.AUSCUSTOM);
  }

  /**
   * Single charge type overload. Its excludeBudgetProtection argument is passed through in the
   * calculateForResidualValue position of the main overload.
   */
  public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer,
      Date endDate, int chargeType, boolean excludeBudgetProtection, boolean isGenerateFromProcess)
      throws ServerArchipelException {
    ArrayList allowedChargeTypes = new ArrayList<>();
    allowedChargeTypes.add(chargeType);
    return getLinesToInvoice(invoiceBU, customer, endDate, allowedChargeTypes,
        excludeBudgetProtection, isGenerateFromProcess);
  }

  /**
   * Selects one customer's uninvoiced lines dated on or before invoiceDate by day, with wearer
   * inventory, rag reason and optional budget protection and subtype data, locked FOR UPDATE. With
   * isGenerateFromProcess the filter is the plant of the invoicing business unit, taken from the
   * session. Otherwise invoiceBU's id is used, and invoiceBU must then be non-null. Earlier
   * uninvoiced lines have no lower date bound.
   */
  public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer,
      Date invoiceDate, ArrayList allowedChargeTypes,
      boolean calculateForResidualValue,
      boolean isGenerateFromProcess)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Only one of these filters is used, chosen by isGenerateFromProcess. Both end with "and" so
    // the customer condition can follow.
    String filterByBU = "OCH.INVOICEBUSINESSUNIT_ID = ? and ";
    String filterByPlant = "BU.PLANT_ID = ? and ";
    try {
      // Budget protection joins only when the module is active, the customer has budget
      // protection, and the flag for the mode is set: garment maintenance for residual-value runs,
      // garment setup otherwise. For example, a residual-value run for a customer with only
      // garment setup leaves this false.
      boolean excludeBudgetProtection = hasBudgetProtection() &&
          customer.getCustomerBudgetProtection() != null &&
          ((calculateForResidualValue &&
              customer.getCustomerBudgetProtection().isGarmentMaintenance()) ||
              (!calculateForResidualValue &&
                  customer.getCustomerBudgetProtection().isGarmentSetup()));

      // Layout for getLinesToInvoiceFromRS: 17 line columns, then finishing method, reason code
      // charge-residual flag, rag reason id, rag reason charge-residual and bypass flags, the
      // budget protection flag or null, the subtype id or null, the for-business unit, and a
      // constant -1.
      String sqlStatement = "select OCH.OUTOFCIRCULATIONHISTORY_ID, " +
          "OCH.DISTRIBUTIONPOINT_LINK_ID, " +
          "DIP.COSTCENTER_ID, " +
          "OCH.PRODUCT_LINK_ID, PR.TYPEOFMERCHANDISE, " +
          "OCH.SIZEDEFINITION_LINK_ID, " +
          "OCH.TOBECHARGEDPERCENTAGE, " +
          "OCH.QUANTITY, " +
          "OCH.STATUS, " +
          "OCH.OUTOFCIRCDATE, " +
          "OCH.RESIDUALVALUE, " +
          "OCH.CHARGETYPE, " +
          "OCH.AMOUNT, " +
          "OCH.WEAREREMPLOYMENT_LINK_ID, " +
          "OCH.REASONCODE_ID, " +
          "RC.INVOICECATEGORY, " +
          "OCH.PROCESSBUSINESSUNIT_ID, " +
          "WI.FINISHINGMETHOD_ID, " +
          "RC.CHARGERESIDUALINSURANCE, " +
          "OCH.RAGREASON_ID, " +
          "RR.CHARGERESIDUALINSURANCE, " +
          "RR.BYPASSCUSTOMERINSURANCE  " +
          "" + (excludeBudgetProtection ?
          (calculateForResidualValue ? ", DIPBP.GARMENTMAINTENANCE " : ", DIPBP.GARMENTSETUP ")
          : ", null ") +
          "" + (hasAUSCustom() ? ", ILSUBTYPE.INVOICELINESUBTYPE_ID " : ", null ") +
          ", OCH.FORBUSINESSUNIT_ID, -1 " +
          "from OUTOFCIRCULATIONHISTORY OCH " +
          " " + (isGenerateFromProcess ? " join BUSINESSUNIT BU on OCH.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n " : "") +
          "join PRODUCT PR on OCH.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
          "left outer join RAGREASON RR ON OCH.RAGREASON_ID = RR.RAGREASON_ID " +
          "" + (hasAUSCustom() ?
          " left outer join RAGREASONILSUBTYPE ILSUBTYPE on RR.RAGREASON_ID = ILSUBTYPE.RAGREASON_ID "
          : "") +
          ", DISTRIBUTIONPOINT DIP " +
          "" + (excludeBudgetProtection ? ", DISTRIBPOINTBGPROTECTION DIPBP " : "") +
          ", REASONCODE RC, WEARERINVENTORY WI " +
          " where " + (isGenerateFromProcess ? filterByPlant : filterByBU) +
          " OCH.CUSTOMER_LINK_ID = ? " +
          "and  TRUNC(OCH.OUTOFCIRCDATE) <= ? " +
          "and nvl(OCH.INVOICEHEADER_ID, 0) = 0 " +
          "and OCH.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
          "and OCH.REASONCODE_ID = RC.REASONCODE_ID " +
          "AND OCH.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
          "and OCH.PRODUCT_LINK_ID = WI.PRODUCT_ID and \n" +
          "OCH.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID and \n" +
          "" + (excludeBudgetProtection ? "DIPBP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
          : "") +
          "OCH.CHARGETYPE in (";

      StringBuilder result = new StringBuilder(sqlStatement);

      for (int i = 0; i < (allowedChargeTypes.size() - 1); i++) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?, "});
      }
      sqlStatement = result.toString();

      sqlStatement = sqlStatement + "? ) ";
      // Lines are grouped per wearer, product and size (and subtype under AUSCUSTOM), with higher
      // status first and then by bypass flag. The inner join to WEARERINVENTORY drops lines
      // without a matching inventory row.
      sqlStatement = sqlStatement +
          " order by OCH.WEAREREMPLOYMENT_LINK_ID, " +
          " OCH.PRODUCT_LINK_ID, OCH.SIZEDEFINITION_LINK_ID " +
          "" + (hasAUSCustom() ? ", ILSUBTYPE.INVOICELINESUBTYPE_ID " : "") +
          ", OCH.Status desc, " +
          "RR.Bypasscustomerinsurance ";
      sqlStatement =
          sqlStatement + " for update of OCH.OUTOFCIRCULATIONHISTORY_ID ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // Marker 1 is the plant id or the business unit id, matching the filter placed in the where
      // clause.
      if (isGenerateFromProcess) {
        stmt.setLong(index++, getSession().getCurrentPlantID());
      } else {
        stmt.setLong(index++, invoiceBU.getID());
      }
      stmt.setLong(index++, customer.getID());
      stmt.setDate(index++, invoiceDate);
      for (int i = 0; i < (allowedChargeTypes.size() - 1); i++) {
        stmt.setInt(index++, (int) allowedChargeTypes.get(i));
      }
      stmt.setInt(index++, (int) allowedChargeTypes.get(allowedChargeTypes.size() - 1));
      rs = stmt.executeQuery();
      return getLinesToInvoiceFromRS(invoiceBU, rs, calculateForResidualValue);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Maps rows from either invoicing query into history objects holding ids and the fields needed
   * for invoicing. Both queries must deliver 26 columns in the same order. A NULL residual value
   * becomes -999.
   */
  private ArrayList<OutOfCirculationHistory> getLinesToInvoiceFromRS(BusinessUnit invoiceBU,
      ResultSet rs,
      boolean calculateForResidualValue)
      throws SQLException {
    ArrayList<OutOfCirculationHistory> al = new ArrayList<>(rs.getFetchSize());

    int index = 1;
    while (rs.next()) {
      index = 1;
      OutOfCirculationHistory och = new OutOfCirculationHistory(rs.getLong(index++));
      // Every line gets the caller's invoiceBU, even when the query filtered by plant or by no
      // business unit.
      och.setInvoicedBusinessUnit(invoiceBU);
      och.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
      och.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
      och.setProduct(new Product(rs.getLong(index++)));
      och.getProduct().setTypeOfMerchandise(rs.getInt(index++));
      och.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      och.setToBeChargePercentage(rs.getDouble(index++));
      och.setQuantity(rs.getInt(index++));
      och.setStatus(rs.getInt(index++));
      och.setOutOfCircDate(rs.getTimestamp(index++));
      och.setResidualValue(rs.getDouble(index++));
      if (rs.wasNull()) {
        och.setResidualValue(-999);
      }
      och.setChargeType(rs.getInt(index++));
      och.setAmount(rs.getDouble(index++));
      long wEmplID = rs.getLong(index++);
      if (!rs.wasNull()) {
        och.setWearerEmployment(new WearerEmployment(wEmplID));
      } else {
        och.setWearerEmployment(null);
      }
      och.setReasonCode(new ReasonCode(rs.getLong(index++)));
      och.getReasonCode().setInvoiceCategory(rs.getInt(index++));
      // These queries select no unique item, so each line carries a non-pool item with id -1.
      och.setUniqueItem(new UniqueItemNonPool(-1));
      och.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
      // Column 18 is the wearer inventory finishing method in the residual-value query and the
      // constant 1 in the date-range query.
      och.setDummyFinishingMethodID(rs.getLong(index++));

      och.getReasonCode().setChargeResidualInsurance(rs.getInt(index++));
      // A NULL rag reason id skips its two flag columns, so the index reaches the budget
      // protection column either way.
      long ragReasonID = rs.getLong(index++);
      if (!rs.wasNull()) {
        och.setRagReason(new RagReason(ragReasonID));
        och.getRagReason().setChargeResidualInsurance(rs.getInt(index++));
        och.getRagReason().setBypassCustomerInsurance(rs.getInt(index++) == 1);
      } else {
        och.setRagReason(null);
        index = index + 2;
      }
      // The budget protection value is read at the current index, which is advanced here rather
      // than inside the helper.
      setExcludeBudgetProtectRelatedInfo(och, rs, calculateForResidualValue, index);
      index++;
      // The subtype column is read only under AUSCUSTOM but always skipped, since the query
      // supplies a null in its place otherwise.
      if (hasAUSCustom()) {
        setSubtypeId(och, rs, index);
      }
      index++;
      och.setForBusinessUnit(new BusinessUnit(rs.getLong(index++)));
      // Last column: -1 in the residual-value query, the billing method subselect in the
      // date-range query.
      och.setDummyNANNumber(rs.getLong(index));
      al.add(och);
    }
    return al;
  }

  /**
   * A non-NULL value, which only a budget protection join supplies, builds a protection record
   * keyed by the distribution point id. The mode's flag is set to whether the value is Y. NULL
   * leaves the distribution point without one.
   */
  private void setExcludeBudgetProtectRelatedInfo(OutOfCirculationHistory och, ResultSet rs,
      boolean calculateForResidualValue,
      int index) throws SQLException {
    String bp = rs.getString(index);
    if (!rs.wasNull()) {
      DistribPointBgProtection dipbp = new DistribPointBgProtection(
          och.getDistributionPoint().getID());
      if (calculateForResidualValue) {
        dipbp.setGarmentMaintenance("Y".equals(bp));
      } else {
        dipbp.setGarmentSetup("Y".equals(bp));
      }
      och.getDistributionPoint().setDistributionPointBgProtection(dipbp);
    }
  }

  /**
   * A NULL subtype, such as a rag reason without a subtype row, is stored as -1.
   */
  private void setSubtypeId(OutOfCirculationHistory och, ResultSet rs, int index)
      throws SQLException {
    Long invoiceLineSubtypeID = rs.getLong(index);
    if (!rs.wasNull()) {
      och.setInvoiceLineSubtypeID(invoiceLineSubtypeID);
    } else {
      och.setInvoiceLineSubtypeID(-1L);
    }
  }

  /**
   * Marks lines as invoiced under invoiceHeader. It writes the header id and currency, the line's
   * residual value (NULL for -999), amount, status and minimum-amount flag, and the current user.
   * One timestamp is shared by every line in the call. Each line is a separate execution; null or
   * empty input does nothing.
   */
  public void setLinesToInvoiced(List outOfCircLines, InvoiceHeader invoiceHeader)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      if (outOfCircLines == null || outOfCircLines.isEmpty()) {
        return;
      }
      String sqlStatement = "update OUTOFCIRCULATIONHISTORY set INVOICEHEADER_ID = ?, CURRENCY_ID = ?, "
          +
          "RESIDUALVALUE = ?, AMOUNT = ?, " +
          "SYSTEMUSER_ID = ?, TIMESTAMP = ?, STATUS = ?, MINIMUMAMOUNTCHARGED = ? " +
          "where OUTOFCIRCULATIONHISTORY_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      Iterator it = outOfCircLines.iterator();

      while (it.hasNext()) {

        OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();

        stmt.setLong(1, invoiceHeader.getID());
        // The header's currency is read without a null check, so it must be set.
        stmt.setLong(2, invoiceHeader.getCurrency().getID());
        if (och.getResidualValue() == -999) {
          stmt.setNull(3, Types.NUMERIC);
        } else {
          stmt.setDouble(3, och.getResidualValue());
        }
        stmt.setDouble(4, och.getAmount());
        stmt.setLong(5, getSysUserID());
        stmt.setTimestamp(6, timestamp);
        stmt.setInt(7, och.getStatus());
        stmt.setString(8, och.isMinimumAmountCharged() ? "Y" : "N");

        stmt.setLong(9, och.getID());

        stmt.executeUpdate();
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Lists one invoice header's residual-value lines for export, merging consecutive identical rows
   * into one entry whose quantity counts them. Only lines with status 0, charge type 1 and a
   * non-zero amount are read, with reason code and product descriptions in the given language.
   */
  public List<OutOfCirculationHistory> getLinesRotaformExport_ResidValue(long invoiceHeaderID,
      Language language)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<OutOfCirculationHistory> ochList = new ArrayList<>();

    try {
      String sqlStatement = "select b.reasoncode_id, b.code, b.invoicecategory, "
          +
          "       (select x.description from reasoncode_desc x \n" +
          "                where x.reasoncode_id = a.reasoncode_id and x.language_id = ?), "
          +
          "       a.weareremployment_link_id, w.wearername,"
          + " a.product_link_id, p.code, " +
          "       (select z.description from product_link_desc z \n" +
          "                where z.product_link_id = a.product_link_id and z.language_id = ?), "
          +
          "       a.outofcircyear, a.outofcircweek, "
          + " a.amount from outofcirculationhistory a "
          +
          " left outer join weareremployment_link w on (a.weareremployment_link_id = w.weareremployment_link_id), "
          +
          " reasoncode b, product_link p where a.reasoncode_id = b.reasoncode_id \n" +
          "      and a.product_link_id = p.product_link_id \n" +
          "      and a.status = ? \n" +
          "      and a.chargetype = ? \n" +
          "      and a.invoiceheader_id = ? \n" +
          "      and a.amount <> 0 \n" +
          "order by b.invoicecategory, w.wearername, p.code, a.outofcircweek, a.amount ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, language.getID());
      stmt.setLong(idx++, language.getID());
      // Status and charge type are bound as the literals 0 and 1.
      stmt.setInt(idx++, 0);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, invoiceHeaderID);

      OutOfCirculationHistory och = null;

      boolean firstTime = true;
      int prevInvCateg = -1;
      int invCateg = 0;
      String prevName = null;
      String name = " ";
      String prevProd = null;
      String prod = " ";
      int prevWeek = -1;
      int week = 0;
      double prevAmt = -1.0;
      double amt = 0.0;
      int count = 0;
      long id = -1;

      rs = stmt.executeQuery();

      while (rs.next()) {
        // Columns are read by fixed position: 3 is the invoice category, 6 the wearer name, 8 the
        // product code, 11 the week and 12 the amount.
        invCateg = rs.getInt(3);

        name = rs.getString(6);
        // A missing wearer name is compared as a single space so NULL names group together; the
        // entry still stores the raw value.
        if (name == null) {
          name = " ";
        }
        prod = rs.getString(8);
        week = rs.getInt(11);
        amt = rs.getDouble(12);

        // consecutive identical rows are merged into one line with a higher quantity
        if (firstTime || invCateg != prevInvCateg || prevName == null ||
            !name.equals(prevName) ||
            prevProd == null || !prod.equals(prevProd) ||
            prevWeek != week || prevAmt != amt) {
          // Rows are ordered by category, wearer name, product code, week and amount, so equal
          // rows arrive together. Three rows for the same wearer, product, week and amount give
          // one entry with quantity 3. Year, reason code id and wearer employment id are not
          // compared.
          och = new OutOfCirculationHistory();
          och.setReasonCode(new ReasonCode(rs.getLong(1)));
          och.getReasonCode().setCode(rs.getString(2));
          och.getReasonCode().setInvoiceCategory(invCateg);
          och.getReasonCode()
              .addDescription(
                  new DescriptionObject('X', language, rs.getString(4)));
          // A NULL wearer employment becomes an object with id -1.
          id = rs.getLong(5);
          if (rs.wasNull()) {
            id = -1;
          }
          och.setWearerEmployment(new WearerEmployment(id));
          och.getWearerEmployment().setWearer(new Wearer());
          och.getWearerEmployment().getWearer().setFullName(rs.getString(6));
          och.setProduct(new Product(rs.getLong(7)));
          och.getProduct().setCode(prod);
          och.getProduct()
              .addDescription(
                  new DescriptionObject('X', language, rs.getString(9)));
          och.setOutOfCircYear(rs.getInt(10));
          och.setOutOfCircWeek(week);
          och.setAmount(amt);
          och.setQuantity(1);
          ochList.add(och);
          firstTime = false;
        } else {
          // Same key as the previous row, so the current entry's quantity grows by one.
          och.setQuantity(och.getQuantity() + 1);
        }
        prevInvCateg = invCateg;
        prevName = name;
        prevProd = prod;
        prevWeek = week;
        prevAmt = amt;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ochList;
  }

  /**
   * Residual-value lines for export, read from v_outofcirculationhistory in the given language. A
   * positive parentHeaderID selects the lines of all child headers of that parent; otherwise only
   * invoiceHeaderID's lines are read. Only status 0, the given charge type and non-zero residual
   * values qualify.
   */
  public ArrayList getLinesStralforsExport_ResidValue(long invoiceHeaderID, long parentHeaderID,
      Language language, int chargeType)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList ochList = new ArrayList();
    InvoiceHeader ih = null;

    try {
      String sqlStatement =
          "select v.productcode, v.productdesc, v.reasoncode, v.reasondesc, v.incircdate, v.outofcircdate, v.residualvalue,v.tobechargedpercentage\n"
              +
              "       ,v.outofcircyear, v.outofcircweek, v.departmentnumber,v.departmentdesc,v.wearernumber, v.wearername,v.invoiceheader_id\n"
              +
              " from v_outofcirculationhistory v \n" +
              "where " + (parentHeaderID > 0 ? " v.invoiceheader_id in " +
              "(select distinct h.invoiceheader_id from invoiceheader h where h.parentinvoiceheader_id = ?) \n"
              : " v.invoiceheader_id  = ? ") +
              "      and v.chargetype = ? \n" +
              "      and v.residualvalue <> 0 \n" +
              "      and v.status = 0 \n" +
              "      and v.language_id = ? \n" +
              "order by v.invoiceheader_id";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      // The text has exactly one header marker, filled by the parent id or the single header id.
      if (parentHeaderID > 0) {
        stmt.setLong(idx++, parentHeaderID);
      } else {
        stmt.setLong(idx++, invoiceHeaderID);
      }
      stmt.setInt(idx++, chargeType);
      stmt.setLong(idx++, language.getID());

      VOutOfCirculationHistory och = null;

      long prevInvoiceHeader_id = -1;
      rs = stmt.executeQuery();

      while (rs.next()) {
        idx = 1;
        och = new VOutOfCirculationHistory();
        och.setProductcode(rs.getString(idx++));
        och.setProductdesc(rs.getString(idx++));
        och.setReasoncode(rs.getString(idx++));
        och.setReasondesc(rs.getString(idx++));
        och.setIncircdate(rs.getDate(idx++));
        och.setOutofcircdate(rs.getDate(idx++));
        och.setResidualvalue(rs.getDouble(idx++));
        och.setTobechargedpercentage(rs.getDouble(idx++));
        och.setYear(rs.getInt(idx++));
        och.setWeek(rs.getInt(idx++));
        och.setDepartmentNumber(rs.getLong(idx++));
        och.setDepartmentDesc(rs.getString(idx++));
        och.setWearerNumber(rs.getLong(idx++));
        och.setWearerName(rs.getString(idx++));
        long invoiceHeader_id = rs.getLong(idx++);
        // Rows are ordered by invoice header, so header details are loaded once per run of equal
        // ids and one InvoiceHeader object is shared by that run's lines. For ids 5, 5, 7 two
        // loads happen.
        if (prevInvoiceHeader_id != invoiceHeader_id) {
          ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(invoiceHeader_id, language);
        }
        och.setInvoiceHeader(ih);

        prevInvoiceHeader_id = invoiceHeader_id;

        ochList.add(och);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ochList;
  }

  /**
   * Module check that decides whether budget protection data joins the residual-value invoicing
   * query.
   */
  private boolean hasBudgetProtection() {
    return systemSettingsAndModulesMgr
        .hasModule(ABSModules.BUDGETPROTECTION);
  }


  /**
   * Finds the newest history line, by highest id, for a unique item link whose TIMESTAMP is after
   * midnight thirty days before today. createOrStore and setLinesToInvoiced overwrite TIMESTAMP
   * with the current time, so an older line updated recently also qualifies. Returns null when
   * nothing matches, otherwise fills only id, invoice header, primary id, status, rag reason and
   * reason code.
   */
  public OutOfCirculationHistory findOutOfCircForUniqueItem(long uniqueitemID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    OutOfCirculationHistory history = null;
    try {
      String sqlStatement =
          "select OUTOFCIRCULATIONHISTORY_ID,INVOICEHEADER_ID, PRIMARYID,  Status, ragreason_id, reasonCode_id\r\n"
              + " from OUTOFCIRCULATIONHISTORY OOH \r\n"
              + " where OOH.UNIQUEITEM_LINK_ID = ? \r\n"
              + " and OOH.TIMESTAMP > ? " // within the last 30 days
              + " ORDER BY OUTOFCIRCULATIONHISTORY_ID DESC ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueitemID);
      // The cutoff is today's date moved by -30 days through ABSDateUtils, combined with a
      // midnight time.
      Time currentZeroTimestamp = Time.valueOf(LocalTime.of(0, 0, 0));
      Date currentDate = Date.valueOf(LocalDate.now());
      Timestamp fourWeeksAgo = ABSDateUtils
          .getSQLTimestamp(ABSDateUtils.getDatePlusDays(currentDate, -30), currentZeroTimestamp, 0);
      stmt.setTimestamp(2, fourWeeksAgo);

      rs = stmt.executeQuery();

      if (rs.next()) {
        history = new OutOfCirculationHistory();
        history.setID(rs.getLong(1));
        // A NULL invoice header becomes 0 and a NULL rag reason becomes null. The reason code
        // object is always created, with id 0 if its column is NULL.
        history.setInvoiceHeaderID(rs.getLong(2));
        if (rs.wasNull()) {
          history.setInvoiceHeaderID(0);
        }
        history.setPrimaryID(rs.getString(3));
        history.setStatus(rs.getInt(4));
        history.setRagReason(new RagReason(rs.getLong(5)));
        if (rs.wasNull()) {
          history.setRagReason(null);
        }
        history.setReasonCode(new ReasonCode(rs.getLong(6)));

      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return history;
  }
}
