/*
 * Maps customer product list lines in PRODUCTLISTPERCUSTOMER: one line per customer, product, size
 * and finishing method, valid from DATEACTIVE up to but not including DATEINACTIVE. The
 * constructor sets the table SQL; create and store bind the object's fields in the SQL's column
 * order, readRow maps the wider LOAD select back, and selectList runs any where clause through
 * readRow. Most lookups build on the KEY and ACTIVE fragments, filled by key() and day(), and on
 * active() and activeColumn(), which pick the latest-started line active on a date. Further
 * methods cover delivery days, BM6 recalculation, prices, soil count, conversions and flag
 * updates, mostly as direct SQL through DbUtils.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.MissingPricePlpc;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductListPerCustomer (table PRODUCTLISTPERCUSTOMER). */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    public PDProductListPerCustomer() {
        this.TABLENAME = "PRODUCTLISTPERCUSTOMER";
        // CREATE lists 98 columns and getParams(98) supplies one placeholder per column; the count
        // must change together with the list.
        this.CREATE = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(98) + ")";
        // LOAD reads three columns that CREATE and STORE do not write: BM4ALLOWSALES,
        // WASHINGPROCESS_ID and EMBLEMTEMPLATE_ID, at positions 97 to 99. An insert therefore
        // leaves them to the database, and an update keeps their stored values.
        this.LOAD = "select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, BM4ALLOWSALES, WASHINGPROCESS_ID, EMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
        // STORE sets the same columns as CREATE without the ID, which comes last in the where
        // clause; the binding in store must keep this order.
        this.STORE = "update PRODUCTLISTPERCUSTOMER set ALLOWMODIFICATIONSFORRENT = ?, ALLOWMODIFICATIONSFORSALES = ?, ALLOWPREWASH = ?, ALLOWRETURNTOSTOCK = ?, AUTOREPLAFTERLIFETIME = ?, AUTOMATICSALES = ?, BM1RENTCPWMAX = ?, BILLINGMETHOD = ?, BUDGETRELEVANT = ?, BUDGETUSAGE = ?, CHANGESPERWEEK = ?, CHARGELOSSFORPOOL = ?, CHARGEOVERUSE = ?, CHARGERENTONSTOCK = ?, CHARGESERVICECOSTS = ?, CHARGESERVICECOSTSFOR = ?, CHARGEWASHESONLYFORCOG = ?, CHARGEWASHESPACK = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, COMMISSIONENDDATE = ?, COMMISSIONPAYABLE = ?, CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, COSTPRICEINCLCOSTREPORTPRICE = ?, COSTPRICEINCLRENTPRICE = ?, COSTPRICEINCLWASHSALESPRICE = ?, COSTPRICEINCLWEIGHTPRICE = ?, CUSTOMBUNDLESIZE = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, CUSTOMER_ID = ?, CUSTOMERCOSTSPECIFICATION_ID = ?, CUSTOMERRELATED = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DEFAULTSUPPLIER_ID = ?, DELAYEDEVENEXCHANGE = ?, EANNUMBER = ?, ENDRENTDATEMETHOD = ?, FINISHINGMETHOD_ID = ?, FIXEDSTOCKROOM = ?, GAINREASON_ID = ?, GDIMPORTRELEVANT = ?, GENERALPRICELIST_ID = ?, IMAGECARE = ?, INTERNALCALCPERCENTAGECOG = ?, INTERNALCALCPERCENTAGELOG = ?, INVENTORYBILLINGTYPE = ?, INVOICEFREQRELATEDRENTPRICE = ?, LOSTREASON_ID = ?, MAXQTYTODELIVER = ?, MAXWASHES = ?, MINQTYTODELIVER = ?, MINRESIDUALVALUEAMOUNT = ?, MINIMUMQUANTITY = ?, MINIMUMTURNAROUND = ?, NANNUMBER = ?, NOTCHARGEOUTSTANDINGLOANS = ?, NUMBERWASHESSPECIALTREATMENT = ?, ONSITEINVENTORYCOUNT = ?, PERCENTAGEAFTERDEPRECIATION = ?, PRICETYPE = ?, PRICEUSAGE = ?, PRIORITY = ?, PRODUCT_ID = ?, QTYFREEOFCHARGE = ?, REMARK = ?, RENTBUSINESSUNIT_ID = ?, RENTCUSTBUDGETDEFINITION_ID = ?, RESETRVUPONREISSUE = ?, RESIDUALVALUESCHEME_ID = ?, RETURNSTOCKALLOWED = ?, SALESCUSTBUDGETDEFINITION_ID = ?, SEASONTYPE_ID = ?, SEASONALRENT = ?, SELFPAYMENT = ?, SHOWFOCRENTONINVOICE = ?, SIZEDEFINITION_ID = ?, SOILCOUNTMETHOD = ?, SOILWEIGHT = ?, SPECIFICFILLPERCENTAGE = ?, SPECIFICPUTUPTYPE = ?, SPECIFICWEIGHINGCATEGORY_ID = ?, SRCCHARGERENT = ?, SRCFREQUENCY = ?, SRCMETHOD = ?, SRCPERCENTAGEBILLEDQTY = ?, SRCPERCENTAGEDELIVEREDQTY = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGESOILCOUNT = ?, STRAIGHTEVENEXCHANGE = ?, TOTALINCIRCULATION = ?, TOTALINCIRCULATIONCHARGED = ?, TREATMENTCHECKSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
        this.REMOVE = "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        // The new ID comes from getTableNextID before the insert and is put on the object only
        // after execute succeeds.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Boolean fields are stored as "Y" or "N" text, and readRow reads back only "Y" as true.
        stmt.setString(index++, obj.getAllowModificationsForRent() ? "Y" : "N");
        stmt.setString(index++, obj.getAllowModificationsForSales() ? "Y" : "N");
        stmt.setInt(index++, obj.getAllowPreWash());
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setString(index++, obj.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(index++, obj.isAutomaticSales() ? "Y" : "N");
        stmt.setInt(index++, obj.getBM1RentCPWMax());
        stmt.setInt(index++, obj.getBillingMethod());
        stmt.setString(index++, obj.getBudgetRelevant() ? "Y" : "N");
        stmt.setInt(index++, obj.getBudgetUsage());
        stmt.setString(index++, obj.isChangesPerWeek() ? "Y" : "N");
        stmt.setString(index++, obj.isChargeLossForPool() ? "Y" : "N");
        stmt.setString(index++, obj.isChargeOverUse() ? "Y" : "N");
        stmt.setString(index++, obj.getChargeRentOnStock() ? "Y" : "N");
        stmt.setInt(index++, obj.getChargeServiceCosts());
        stmt.setInt(index++, obj.getChargeServiceCostsFor());
        stmt.setInt(index++, obj.getChargeWashesOnlyForCOG());
        stmt.setInt(index++, obj.getChargeWashesPack());
        stmt.setString(index++, obj.isCleanCount() ? "Y" : "N");
        stmt.setString(index++, obj.isCodeUniquely() ? "Y" : "N");
        // java.util.Date values become java.sql.Date through their milliseconds; a null date is
        // passed to setDate as null.
        stmt.setDate(index++, obj.getCommissionEndDate() == null ? null : new java.sql.Date(obj.getCommissionEndDate().getTime()));
        stmt.setString(index++, obj.isCommissionPayable() ? "Y" : "N");
        // Object references go through setRef, which writes a NUMERIC NULL for a missing reference
        // and the reference's ID otherwise.
        setRef(stmt, index++, obj.getContractPurchaseOrder());
        setRef(stmt, index++, obj.getContractPurchaseOrderLine());
        stmt.setInt(index++, obj.getCostPriceInclCostReportPrice());
        stmt.setInt(index++, obj.getCostPriceInclRentPrice());
        stmt.setInt(index++, obj.getCostPriceInclWashSalesPrice());
        stmt.setInt(index++, obj.getCostPriceInclWeightPrice());
        stmt.setInt(index++, obj.getCustomBundleSize());
        stmt.setString(index++, obj.getCustomCode());
        stmt.setString(index++, obj.getCustomDescription());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getCustomerCostSpecification());
        stmt.setString(index++, obj.isCustomerRelated() ? "Y" : "N");
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDefaultSupplier());
        stmt.setInt(index++, obj.getDelayedEvenExchange());
        stmt.setLong(index++, obj.getEANNumber());
        stmt.setInt(index++, obj.getEndRentDateMethod());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.isFixedStockRoom() ? "Y" : "N");
        setRef(stmt, index++, obj.getGainReason());
        stmt.setString(index++, obj.getGdImportRelevant() ? "Y" : "N");
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setInt(index++, obj.getImageCare());
        // The two internal calculation percentages, the minimum turnaround and the soil weight are
        // bound as double, and the four SRC percentages below as float, matching what readRow
        // reads back for them.
        stmt.setDouble(index++, obj.getInternalCalcPercentageCog());
        stmt.setDouble(index++, obj.getInternalCalcPercentageLog());
        stmt.setInt(index++, obj.getInventoryBillingType());
        stmt.setString(index++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getLostReason());
        stmt.setInt(index++, obj.getMaxQtyToDeliver());
        stmt.setInt(index++, obj.getMaxWashes());
        stmt.setInt(index++, obj.getMinQtyToDeliver());
        stmt.setString(index++, obj.getMinResidualValueAmount() ? "Y" : "N");
        stmt.setInt(index++, obj.getMinimumQuantity());
        stmt.setDouble(index++, obj.getMinimumTurnAround());
        stmt.setLong(index++, obj.getNANNumber());
        stmt.setString(index++, obj.getNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(index++, obj.getNumberWashesSpecialTreatment());
        stmt.setString(index++, obj.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setInt(index++, obj.getPercentageAfterDepreciation());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setInt(index++, obj.getPriceUsage());
        stmt.setString(index++, obj.getPriority());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getQtyFreeOfCharge());
        stmt.setString(index++, obj.getRemark());
        setRef(stmt, index++, obj.getRentBusinessUnit());
        setRef(stmt, index++, obj.getRentCustBudgetDefinition());
        stmt.setInt(index++, obj.getResetRvUponReissue());
        setRef(stmt, index++, obj.getResidualValueScheme());
        stmt.setString(index++, obj.isReturnStockAllowed() ? "Y" : "N");
        setRef(stmt, index++, obj.getSalesCustBudgetDefinition());
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setInt(index++, obj.getSeasonalRent());
        stmt.setInt(index++, obj.getSelfPayment());
        stmt.setString(index++, obj.isShowFOCRentOnInvoice() ? "Y" : "N");
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setDouble(index++, obj.getSoilWeight());
        // The fill percentage goes through setObject because it can be null; readRow restores null
        // from wasNull.
        stmt.setObject(index++, obj.getSpecificFillPercentage());
        stmt.setInt(index++, obj.getSpecificPutUpType());
        setRef(stmt, index++, obj.getSpecificWeighingCategory());
        stmt.setInt(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setInt(index++, obj.getSrcMethod());
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageDeliveredQty());
        stmt.setFloat(index++, obj.getSrcPercentageInventory());
        stmt.setFloat(index++, obj.getSrcPercentageSoilCount());
        stmt.setString(index++, obj.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, obj.getTotalInCirculation());
        stmt.setInt(index++, obj.getTotalInCirculationCharged());
        setRef(stmt, index++, obj.getTreatmentCheckScheme());
        // The last two binds are the system user and the server's current time; the index is not
        // incremented after the 98th.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        
        // store binds the same getters in the same order as create, starting at index 1 with the
        // first field because the ID goes last; a field changed in one must change in the other.
        stmt.setString(index++, obj.getAllowModificationsForRent() ? "Y" : "N");
        stmt.setString(index++, obj.getAllowModificationsForSales() ? "Y" : "N");
        stmt.setInt(index++, obj.getAllowPreWash());
        stmt.setInt(index++, obj.getAllowReturnToStock());
        stmt.setString(index++, obj.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(index++, obj.isAutomaticSales() ? "Y" : "N");
        stmt.setInt(index++, obj.getBM1RentCPWMax());
        stmt.setInt(index++, obj.getBillingMethod());
        stmt.setString(index++, obj.getBudgetRelevant() ? "Y" : "N");
        stmt.setInt(index++, obj.getBudgetUsage());
        stmt.setString(index++, obj.isChangesPerWeek() ? "Y" : "N");
        stmt.setString(index++, obj.isChargeLossForPool() ? "Y" : "N");
        stmt.setString(index++, obj.isChargeOverUse() ? "Y" : "N");
        stmt.setString(index++, obj.getChargeRentOnStock() ? "Y" : "N");
        stmt.setInt(index++, obj.getChargeServiceCosts());
        stmt.setInt(index++, obj.getChargeServiceCostsFor());
        stmt.setInt(index++, obj.getChargeWashesOnlyForCOG());
        stmt.setInt(index++, obj.getChargeWashesPack());
        stmt.setString(index++, obj.isCleanCount() ? "Y" : "N");
        stmt.setString(index++, obj.isCodeUniquely() ? "Y" : "N");
        stmt.setDate(index++, obj.getCommissionEndDate() == null ? null : new java.sql.Date(obj.getCommissionEndDate().getTime()));
        stmt.setString(index++, obj.isCommissionPayable() ? "Y" : "N");
        setRef(stmt, index++, obj.getContractPurchaseOrder());
        setRef(stmt, index++, obj.getContractPurchaseOrderLine());
        stmt.setInt(index++, obj.getCostPriceInclCostReportPrice());
        stmt.setInt(index++, obj.getCostPriceInclRentPrice());
        stmt.setInt(index++, obj.getCostPriceInclWashSalesPrice());
        stmt.setInt(index++, obj.getCostPriceInclWeightPrice());
        stmt.setInt(index++, obj.getCustomBundleSize());
        stmt.setString(index++, obj.getCustomCode());
        stmt.setString(index++, obj.getCustomDescription());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getCustomerCostSpecification());
        stmt.setString(index++, obj.isCustomerRelated() ? "Y" : "N");
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDefaultSupplier());
        stmt.setInt(index++, obj.getDelayedEvenExchange());
        stmt.setLong(index++, obj.getEANNumber());
        stmt.setInt(index++, obj.getEndRentDateMethod());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.isFixedStockRoom() ? "Y" : "N");
        setRef(stmt, index++, obj.getGainReason());
        stmt.setString(index++, obj.getGdImportRelevant() ? "Y" : "N");
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setInt(index++, obj.getImageCare());
        stmt.setDouble(index++, obj.getInternalCalcPercentageCog());
        stmt.setDouble(index++, obj.getInternalCalcPercentageLog());
        stmt.setInt(index++, obj.getInventoryBillingType());
        stmt.setString(index++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getLostReason());
        stmt.setInt(index++, obj.getMaxQtyToDeliver());
        stmt.setInt(index++, obj.getMaxWashes());
        stmt.setInt(index++, obj.getMinQtyToDeliver());
        stmt.setString(index++, obj.getMinResidualValueAmount() ? "Y" : "N");
        stmt.setInt(index++, obj.getMinimumQuantity());
        stmt.setDouble(index++, obj.getMinimumTurnAround());
        stmt.setLong(index++, obj.getNANNumber());
        stmt.setString(index++, obj.getNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(index++, obj.getNumberWashesSpecialTreatment());
        stmt.setString(index++, obj.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setInt(index++, obj.getPercentageAfterDepreciation());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setInt(index++, obj.getPriceUsage());
        stmt.setString(index++, obj.getPriority());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getQtyFreeOfCharge());
        stmt.setString(index++, obj.getRemark());
        setRef(stmt, index++, obj.getRentBusinessUnit());
        setRef(stmt, index++, obj.getRentCustBudgetDefinition());
        stmt.setInt(index++, obj.getResetRvUponReissue());
        setRef(stmt, index++, obj.getResidualValueScheme());
        stmt.setString(index++, obj.isReturnStockAllowed() ? "Y" : "N");
        setRef(stmt, index++, obj.getSalesCustBudgetDefinition());
        setRef(stmt, index++, obj.getSeasonType());
        stmt.setInt(index++, obj.getSeasonalRent());
        stmt.setInt(index++, obj.getSelfPayment());
        stmt.setString(index++, obj.isShowFOCRentOnInvoice() ? "Y" : "N");
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setInt(index++, obj.getSoilCountMethod());
        stmt.setDouble(index++, obj.getSoilWeight());
        stmt.setObject(index++, obj.getSpecificFillPercentage());
        stmt.setInt(index++, obj.getSpecificPutUpType());
        setRef(stmt, index++, obj.getSpecificWeighingCategory());
        stmt.setInt(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setInt(index++, obj.getSrcMethod());
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageDeliveredQty());
        stmt.setFloat(index++, obj.getSrcPercentageInventory());
        stmt.setFloat(index++, obj.getSrcPercentageSoilCount());
        stmt.setString(index++, obj.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, obj.getTotalInCirculation());
        stmt.setInt(index++, obj.getTotalInCirculationCharged());
        setRef(stmt, index++, obj.getTreatmentCheckScheme());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID lands at index 98: 95 field columns plus user and timestamp take 1 to 97.
        stmt.setLong(index, obj.getID());
        // A count of 0 means no row has that ID, and an SQLException with vendor code 1403 is
        // thrown.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductListPerCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The passed statement is the LOAD select with the ID as its only placeholder; only
            // the result set is closed afterwards.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ProductListPerCustomer obj) throws SQLException {
            // Positions follow LOAD exactly; a column added to LOAD must be read here at its
            // position, shifting every later index.
            obj.setID(rs.getLong(1));
            // Flag columns count as true only for "Y"; NULL or any other text gives false.
            obj.setAllowModificationsForRent("Y".equals(rs.getString(2)));
            obj.setAllowModificationsForSales("Y".equals(rs.getString(3)));
            obj.setAllowPreWash(rs.getInt(4));
            obj.setAllowReturnToStock(rs.getInt(5));
            obj.setAutoReplAfterLifeTime("Y".equals(rs.getString(6)));
            obj.setAutomaticSales("Y".equals(rs.getString(7)));
            obj.setBM1RentCPWMax(rs.getInt(8));
            obj.setBillingMethod(rs.getInt(9));
            obj.setBudgetRelevant("Y".equals(rs.getString(10)));
            obj.setBudgetUsage(rs.getInt(11));
            obj.setChangesPerWeek("Y".equals(rs.getString(12)));
            obj.setChargeLossForPool("Y".equals(rs.getString(13)));
            obj.setChargeOverUse("Y".equals(rs.getString(14)));
            obj.setChargeRentOnStock("Y".equals(rs.getString(15)));
            obj.setChargeServiceCosts(rs.getInt(16));
            obj.setChargeServiceCostsFor(rs.getInt(17));
            obj.setChargeWashesOnlyForCOG(rs.getInt(18));
            obj.setChargeWashesPack(rs.getInt(19));
            obj.setCleanCount("Y".equals(rs.getString(20)));
            obj.setCodeUniquely("Y".equals(rs.getString(21)));
            obj.setCommissionEndDate(rs.getDate(22));
            obj.setCommissionPayable("Y".equals(rs.getString(23)));
            // For each reference, wasNull after getLong tells NULL from an ID, since getLong gives
            // 0 for NULL; a NULL leaves the object's reference unset rather than setting it to
            // null.
            long contractPurchaseOrderID = rs.getLong(24);
            if (!rs.wasNull()) {
                obj.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderID));
            }
            long contractPurchaseOrderLineID = rs.getLong(25);
            if (!rs.wasNull()) {
                obj.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(contractPurchaseOrderLineID));
            }
            obj.setCostPriceInclCostReportPrice(rs.getInt(26));
            obj.setCostPriceInclRentPrice(rs.getInt(27));
            obj.setCostPriceInclWashSalesPrice(rs.getInt(28));
            obj.setCostPriceInclWeightPrice(rs.getInt(29));
            obj.setCustomBundleSize(rs.getInt(30));
            obj.setCustomCode(rs.getString(31));
            obj.setCustomDescription(rs.getString(32));
            long customerID = rs.getLong(33);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long customerCostSpecificationID = rs.getLong(34);
            if (!rs.wasNull()) {
                obj.setCustomerCostSpecification(new CustomerCostSpecification(customerCostSpecificationID));
            }
            obj.setCustomerRelated("Y".equals(rs.getString(35)));
            obj.setDateActive(rs.getDate(36));
            obj.setDateInactive(rs.getDate(37));
            long defaultSupplierID = rs.getLong(38);
            if (!rs.wasNull()) {
                obj.setDefaultSupplier(new Supplier(defaultSupplierID));
            }
            obj.setDelayedEvenExchange(rs.getInt(39));
            obj.setEANNumber(rs.getLong(40));
            obj.setEndRentDateMethod(rs.getInt(41));
            long finishingMethodID = rs.getLong(42);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            obj.setFixedStockRoom("Y".equals(rs.getString(43)));
            long gainReasonID = rs.getLong(44);
            if (!rs.wasNull()) {
                obj.setGainReason(new GainLostReason(gainReasonID));
            }
            obj.setGdImportRelevant("Y".equals(rs.getString(45)));
            long generalPriceListID = rs.getLong(46);
            if (!rs.wasNull()) {
                obj.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
            }
            obj.setImageCare(rs.getInt(47));
            obj.setInternalCalcPercentageCog(rs.getDouble(48));
            obj.setInternalCalcPercentageLog(rs.getDouble(49));
            obj.setInventoryBillingType(rs.getInt(50));
            obj.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(51)));
            long lostReasonID = rs.getLong(52);
            if (!rs.wasNull()) {
                obj.setLostReason(new GainLostReason(lostReasonID));
            }
            obj.setMaxQtyToDeliver(rs.getInt(53));
            obj.setMaxWashes(rs.getInt(54));
            obj.setMinQtyToDeliver(rs.getInt(55));
            obj.setMinResidualValueAmount("Y".equals(rs.getString(56)));
            obj.setMinimumQuantity(rs.getInt(57));
            obj.setMinimumTurnAround(rs.getDouble(58));
            obj.setNANNumber(rs.getLong(59));
            obj.setNotChargeOutstandingLoans("Y".equals(rs.getString(60)));
            obj.setNumberWashesSpecialTreatment(rs.getInt(61));
            obj.setOnSiteInventoryCount("Y".equals(rs.getString(62)));
            obj.setPercentageAfterDepreciation(rs.getInt(63));
            obj.setPriceType(rs.getInt(64));
            obj.setPriceUsage(rs.getInt(65));
            obj.setPriority(rs.getString(66));
            long productID = rs.getLong(67);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setQtyFreeOfCharge(rs.getInt(68));
            obj.setRemark(rs.getString(69));
            long rentBusinessUnitID = rs.getLong(70);
            if (!rs.wasNull()) {
                obj.setRentBusinessUnit(new BusinessUnit(rentBusinessUnitID));
            }
            long rentCustBudgetDefinitionID = rs.getLong(71);
            if (!rs.wasNull()) {
                obj.setRentCustBudgetDefinition(new CustomerBudgetDefinition(rentCustBudgetDefinitionID));
            }
            obj.setResetRvUponReissue(rs.getInt(72));
            long residualValueSchemeID = rs.getLong(73);
            if (!rs.wasNull()) {
                obj.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeID));
            }
            obj.setReturnStockAllowed("Y".equals(rs.getString(74)));
            long salesCustBudgetDefinitionID = rs.getLong(75);
            if (!rs.wasNull()) {
                obj.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(salesCustBudgetDefinitionID));
            }
            long seasonTypeID = rs.getLong(76);
            if (!rs.wasNull()) {
                obj.setSeasonType(new SeasonType(seasonTypeID));
            }
            obj.setSeasonalRent(rs.getInt(77));
            obj.setSelfPayment(rs.getInt(78));
            obj.setShowFOCRentOnInvoice("Y".equals(rs.getString(79)));
            long sizeDefinitionID = rs.getLong(80);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            obj.setSoilCountMethod(rs.getInt(81));
            obj.setSoilWeight(rs.getDouble(82));
            int specificFillPercentage = rs.getInt(83);
            // The fill percentage is the one plain numeric field kept as null for a NULL column;
            // the others take 0 from getInt, getDouble or getFloat.
            obj.setSpecificFillPercentage(rs.wasNull() ? null : specificFillPercentage);
            obj.setSpecificPutUpType(rs.getInt(84));
            long specificWeighingCategoryID = rs.getLong(85);
            if (!rs.wasNull()) {
                obj.setSpecificWeighingCategory(new WeighingCategory(specificWeighingCategoryID));
            }
            obj.setSrcChargeRent(rs.getInt(86));
            obj.setSrcFrequency(rs.getInt(87));
            obj.setSrcMethod(rs.getInt(88));
            obj.setSrcPercentageBilledQty(rs.getFloat(89));
            obj.setSrcPercentageDeliveredQty(rs.getFloat(90));
            obj.setSrcPercentageInventory(rs.getFloat(91));
            obj.setSrcPercentageSoilCount(rs.getFloat(92));
            obj.setStraightEvenExchange("Y".equals(rs.getString(93)));
            obj.setTotalInCirculation(rs.getInt(94));
            obj.setTotalInCirculationCharged(rs.getInt(95));
            long treatmentCheckSchemeID = rs.getLong(96);
            if (!rs.wasNull()) {
                obj.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
            }
            // Positions 97 to 99 hold the columns that LOAD reads but CREATE and STORE do not
            // write.
            obj.setAllowSales(rs.getInt(97));
            long washingProcessID = rs.getLong(98);
            if (!rs.wasNull()) {
                obj.setWashProcess(new WashingProcess(washingProcessID));
            }
            long emblemTemplateID = rs.getLong(99);
            if (!rs.wasNull()) {
                obj.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
            }
            obj.setSystemUserID(rs.getLong(100));
            obj.setTimestamp(rs.getTimestamp(101));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductListPerCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductListPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name, so it must be empty or start with
            // "where"; values are bound to its placeholders from 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, BM4ALLOWSALES, WASHINGPROCESS_ID, EMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer obj = new ProductListPerCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the lines read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or a null where clause from getSQLWhere, selects every line of the table.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductListPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, BM4ALLOWSALES, WASHINGPROCESS_ID, EMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where " + sqlWhere);
            // The criteria bind the values for the placeholders that getSQLWhere wrote.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerCustomer obj = new ProductListPerCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        // A missing reference is written as a NULL of type NUMERIC; otherwise its ID.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /** The products of the customer's active product list lines, by code, for the order form. */
    public List<Product> getAllProductsForASCIIOrderForm(long customerID, long languageID) throws ServerArchipelException {
        List<Product> products = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // distinct keeps one row per product when the customer has several active lines of it;
            // a line counts when it started on or before today and has no end date or one after
            // today.
            stmt = Transaction.getConnection().prepareStatement("select distinct p.PRODUCT_ID, p.CODE from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p"
                    + " where plpc.PRODUCT_ID = p.PRODUCT_ID and plpc.CUSTOMER_ID = ? and plpc.DATEACTIVE <= current_date"
                    + " and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE > current_date) order by p.CODE");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only IDs are collected while the result set is open; each product is loaded
                // after the statement has been closed.
                products.add(new Product(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        for (Product product : products) {
            // Each product costs its own load through the Product persistence delegate; errors
            // there are outside the try above and do not pass through its handler.
            getPersistenceDelegateByPO(Product.class).loadInfo(product);
        }
        return products;
    }

    /**
     * The customer's product list lines of the product (of the size and finishing method when given, that is above 0) that
     * are active on the date (any date when null), the one started last first.
     */
    private List<ProductListPerCustomer> lines(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Unlike day(), a null date stays null here and then turns the date check off.
        java.sql.Date day = date == null ? null : new java.sql.Date(date.getTime());
        // The date is bound three times: cast(? as date) is null is true only for a null date, so
        // every line matches; otherwise the line must have started on or before the date and not
        // ended by it. Descending DATEACTIVE puts the latest-started line first; size and
        // finishing method of 0 or less match any.
        return selectList("where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)"
                + " and (cast(? as date) is null or (DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE > ?))) order by DATEACTIVE desc",
                customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, day, day, day);
    }

    private static ProductListPerCustomer first(List<ProductListPerCustomer> list) {
        // null for an empty list; the order, and so which line is first, comes from the caller's
        // query.
        return list.isEmpty() ? null : list.get(0);
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID) throws ServerArchipelException {
        // -1 for size and finishing method switches off both filters, and a null date matches
        // lines of any period.
        return first(lines(date, customerID, productID, -1, -1));
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // A null date here means any period, not today; in active() null means today.
        return first(lines(date, customerID, productID, sizeID, finishingMethodID));
    }

    /** As above; the further arguments (line type and loading options) leave the match unchanged. */
    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int type, boolean option1, boolean option2) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int type, boolean option1, boolean option2, boolean option3, boolean option4) throws ServerArchipelException {
        // The extra arguments take no part in the lookup; a null date matches any period.
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int billingMethod, boolean loadInfo) throws ServerArchipelException {
        // billingMethod and loadInfo take no part in the lookup.
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    /** As above; with useSizeStar, the customer's size-star line stands in when the size has none. */
    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int billingMethod, boolean loadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive,
            boolean loadDeliveryDays) throws ServerArchipelException {
        // The exact lookup goes through lines() with the given date, so a null date searches every
        // period here as well.
        ProductListPerCustomer plpc = getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
        // The size-star fallback runs only when the exact size gave no line, so a line of the
        // exact size takes precedence.
        if (plpc == null && useSizeStar) {
            // The size-star line is found through the SIZEDEFINITION row with code "*"; when that
            // row is missing, -1 comes back and no second lookup is made.
            long starID = DbUtils.queryLong(-1, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
            plpc = starID > 0 ? getProductListPerCustomer(date, customerID, productID, starID, finishingMethodID) : null;
        }
        return plpc;
    }

    /** The customer's lines (those active on the date when one is given); the flags leave the selection unchanged. */
    public List<ProductListPerCustomer> getCollection(SelectionCriteria sc, long customerID, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
            throws ServerArchipelException {
        // Passes a null date, which selects all of the customer's lines without a date check.
        return getCollection(sc, customerID, flag1, flag2, flag3, flag4, null);
    }

    public List<ProductListPerCustomer> getCollection(SelectionCriteria sc, long customerID, boolean flag1, boolean flag2, boolean flag3, boolean flag4,
            java.util.Date date) throws ServerArchipelException {
        if (date == null) {
            // Without a date every line of the customer is returned, whatever its period, each
            // with its product, size and finishing method codes filled in.
            return withProductCodes(selectList("where CUSTOMER_ID = ?", customerID));
        }
        // day() keeps the given date, and ACTIVE's two placeholders get it twice.
        java.sql.Date d = day(date);
        return withProductCodes(selectList("where CUSTOMER_ID = ?" + ACTIVE, customerID, d, d));
    }

    public ProductListPerCustomer getProductListPerCustomerLoadInfo(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Same lookup as getProductListPerCustomer: a null date matches any period.
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    /** The customer's line of the product, size and finishing method that is active today. */
    public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int type, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Today's date is passed explicitly because lines() treats null as any date.
        return first(lines(new java.util.Date(), customerID, productID, sizeID, finishingMethodID));
    }

    /**
     * True when items of the product (size and finishing method) of the customer must be sterilized: the customer's line
     * active today says so (only lines of cleanroom customers count when asked).
     */
    public boolean isSterilizationRequired(long customerID, long productID, long sizeID, long finishingMethodID, boolean onlyCleanroomCustomers)
            throws ServerArchipelException {
        // Uses this class's queryLong; count(*) yields one row, so its -1 for no row does not
        // arise on success. Size and finishing method of 0 or less match any, and STERILIZATION
        // must be "Y" on a line active today.
        return queryLong("select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ?"
                + " and (? <= 0 or plpc.SIZEDEFINITION_ID = ?) and (? <= 0 or plpc.FINISHINGMETHOD_ID = ?) and plpc.STERILIZATION = 'Y'"
                + " and plpc.DATEACTIVE <= current_date and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE > current_date)"
                + (onlyCleanroomCustomers ? " and exists (select 1 from CUSTOMEREXTRAINFO cei where cei.CUSTOMER_ID = plpc.CUSTOMER_ID"
                        + " and cei.CLEANROOMCUSTOMERTYPE_ID is not null)" : ""),
                customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID) > 0;
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        // -1 stands for no row, so a query whose value can itself be -1 cannot be told apart from
        // an empty result.
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Every row is read, so single-value callers take the first; the order is whatever
                // the SQL gives.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle; if it returns, the values read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Messages that the BM6 recalculation returns. */
    public enum BM6RecalculationMessage {
        /**
         * Each constant's message equals its name; callRecalculation returns these texts.
         */
        OK("OK"), ERRBM6_RECALCCIRCINV("ERRBM6_RECALCCIRCINV"), ERRBM6_RECALCSTDDELIVERYQTY("ERRBM6_RECALCSTDDELIVERYQTY");

        private final String message;

        BM6RecalculationMessage(String message) {
            this.message = message;
        }

        public String returnedMessage() {
            return message;
        }
    }

    /**
     * Both placeholders take the same date: the line must have started on or before it and must
     * not have ended on or before it, so DATEINACTIVE itself is the first day the line no longer
     * counts as active.
     */
    private static final String ACTIVE = " and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE > ?)";
    /**
     * Six placeholders: customer, product, then size and finishing method each twice, so a value
     * of 0 or less turns that filter off; key() builds the values in this order.
     */
    private static final String KEY = "CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)";

    private static java.sql.Date day(java.util.Date date) {
        // A null date becomes the current time, so callers passing null compare against today.
        return new java.sql.Date((date == null ? new java.util.Date() : date).getTime());
    }

    private static Object[] key(long customerID, long productID, long sizeID, long finishingMethodID, Object... more) {
        // The six KEY values come first, then the extra values in order. Example: key(7, 3, -1, 9,
        // d, d) gives {7, 3, -1, -1, 9, 9, d, d}, which fits KEY followed by ACTIVE.
        Object[] values = new Object[6 + more.length];
        Object[] head = {customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID};
        System.arraycopy(head, 0, values, 0, 6);
        System.arraycopy(more, 0, values, 6, more.length);
        return values;
    }

    /** The active line (today or on the date) of the customer, product, size and finishing method, or null. */
    private ProductListPerCustomer active(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // A null date means today here, unlike lines(), where it means any date; descending
        // DATEACTIVE resolves overlapping active lines to the one started last.
        java.sql.Date d = day(date);
        return first(selectList("where " + KEY + ACTIVE + " order by DATEACTIVE desc", key(customerID, productID, sizeID, finishingMethodID, d, d)));
    }

    private long activeColumn(String column, java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        java.sql.Date d = day(date);
        // Reads one column of that same line; -1 is the value given to DbUtils.queryLong for no
        // row, and callers test for a value above 0.
        return DbUtils.queryLong(-1, "select " + column + " from PRODUCTLISTPERCUSTOMER where " + KEY + ACTIVE + " order by DATEACTIVE desc",
                key(customerID, productID, sizeID, finishingMethodID, d, d));
    }

    private boolean exists(String sql, Object... values) throws ServerArchipelException {
        // Prefixes "select count(*) ", so sql must start with its from clause.
        return DbUtils.queryLong(0, "select count(*) " + sql, values) > 0;
    }

    private ProductListPerCustomer byID(long plpcID) throws ServerArchipelException {
        // Looks the line up by ID without a date check.
        return first(selectList("where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID));
    }

    /** Stores the weekly usage of the BM6 line. */
    public void callBM6RecalculateCircInv(PLPCBM6 plpcBM6) throws ServerArchipelException {
        // The BM6 object's ID is used as the line ID for both PLPCBM6 and PRODUCTLISTPERCUSTOMER,
        // so it must equal the line's ID.
        DbUtils.update("update PLPCBM6 set WEEKLYUSAGE = ?, INVENTORYMAINTPERC = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
                plpcBM6.getWeeklyUsage(), plpcBM6.getInventoryMaintPerc(), plpcBM6.getID());
        // Total in circulation is the weekly usage raised by the maintenance percentage and
        // rounded up: usage 40 with 25 gives 40 × 1.25 = 50, and usage 41 gives 51.25, stored as
        // 52.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set TOTALINCIRCULATION = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
                (int) Math.ceil(plpcBM6.getWeeklyUsage() * (1 + plpcBM6.getInventoryMaintPerc() / 100d)), plpcBM6.getID());
    }

    /** Sets the standard delivery amount of the line's active standard delivery lines to the weekly usage. */
    public void callBM6RecalculateStdDeliveryQty(PLPCBM6 plpcBM6) throws ServerArchipelException {
        // Only standard delivery lines still active today are changed, and each gets the weekly
        // usage as its amount.
        DbUtils.update("update STANDARDDELIVERYLINE set AMOUNT = ? where PRODUCTLISTPERCUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > current_date)",
                plpcBM6.getWeeklyUsage(), plpcBM6.getID());
    }

    /** Recalculates the circulation inventory and standard delivery quantity; the message of the step that failed, else OK. */
    public String callRecalculation(PLPCBM6 plpcBM6) throws ServerArchipelException {
        // The steps run in order and stop at the first failure: when the circulation update fails,
        // the delivery quantities are not touched and that step's message is returned.
        try {
            callBM6RecalculateCircInv(plpcBM6);
        } catch (ServerArchipelException e) {
            return BM6RecalculationMessage.ERRBM6_RECALCCIRCINV.returnedMessage();
        }
        try {
            callBM6RecalculateStdDeliveryQty(plpcBM6);
        } catch (ServerArchipelException e) {
            return BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage();
        }
        return BM6RecalculationMessage.OK.returnedMessage();
    }

    /** Records the recalculated weekly usage of the BM6 line in its history, with the action that caused it. */
    public void callRecalculationDeliveryVariations(PLPCBM6 plpcBM6, String action) throws ServerArchipelException {
        // The new row's ID comes from getTableNextID, both dates from the database clock, and the
        // action text goes into CHANGEDBY.
        DbUtils.update("insert into PLPCBM6HISTORY (PLPCBM6HISTORY_ID, PRODUCTLISTPERCUSTOMER_ID, CHANGEDATE, WEEKLYUSAGE, INVENTORYMAINTPERC, CHANGEDBY,"
                + " TIMESTAMP) values (?, ?, current_date, ?, ?, ?, current_timestamp)", getTableNextID("PLPCBM6HISTORY"), plpcBM6.getID(),
                plpcBM6.getWeeklyUsage(), plpcBM6.getInventoryMaintPerc(), action);
    }

    /** Adds a line for each product, size and finishing method of the price list that the customer does not have yet. */
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, java.util.Date startDate) throws ServerArchipelException {
        // The not exists subquery compares product, size and finishing method by equality, so only
        // combinations the customer lacks come back; distinct removes repeats of one combination
        // across price rows.
        List<Object[]> rows = DbUtils.queryRows("select distinct g.PRODUCT_ID, g.SIZEDEFINITION_ID, g.FINISHINGMETHOD_ID from GENERALWASHPRICE g"
                + " where g.GENERALPRICELIST_ID = ? and not exists (select 1 from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = ?"
                + " and p.PRODUCT_ID = g.PRODUCT_ID and p.SIZEDEFINITION_ID = g.SIZEDEFINITION_ID and p.FINISHINGMETHOD_ID = g.FINISHINGMETHOD_ID)",
                generalPriceListID, customerID);
        for (Object[] row : rows) {
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomer(new Customer(customerID));
            plpc.setProduct(new Product(DbUtils.asLong(row[0])));
            plpc.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[1])));
            plpc.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[2])));
            plpc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
            // day() turns a null start date into today.
            plpc.setDateActive(day(startDate));
            // Each new line carries only customer, product, size, finishing method, price list and
            // start date; every other field keeps the value a new ProductListPerCustomer starts
            // with.
            create(plpc);
        }
    }

    /** Gives the customer's lines the customer's delivery days of the merchandise (1 linen, 2 garments) that they lack. */
    public void copyProductDeliveryDaysFromCustomer(long customerID, int deliveryType) throws ServerArchipelException {
        // Each of the customer's lines gets each customer delivery day of the given merchandise
        // type that it does not already have by DAY_ID; DELIVERYTYPE is copied from the customer
        // day.
        DbUtils.update("insert into PLPCDELIVERYDAY (PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE) select p.PRODUCTLISTPERCUSTOMER_ID, c.DAY_ID, c.DELIVERYTYPE"
                + " from PRODUCTLISTPERCUSTOMER p, CUSTOMERDELIVERYDAY c where p.CUSTOMER_ID = ? and c.CUSTOMER_ID = p.CUSTOMER_ID and c.TYPEOFMERCHADISE = ?"
                + " and not exists (select 1 from PLPCDELIVERYDAY d where d.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID and d.DAY_ID = c.DAY_ID)",
                customerID, deliveryType);
    }

    /** Removes the delivery days of the customer's lines that the customer no longer has (line days don't keep their merchandise). */
    public void removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        // A line day stays only while the customer has a day with the same DAY_ID and
        // DELIVERYTYPE; the customer ID is bound twice, once for the lines and once for the
        // customer days.
        DbUtils.update("delete from PLPCDELIVERYDAY d where d.PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID"
                + " from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?) and not exists (select 1 from CUSTOMERDELIVERYDAY c where c.CUSTOMER_ID = ?"
                + " and c.DAY_ID = d.DAY_ID and c.DELIVERYTYPE = d.DELIVERYTYPE)", customerID, customerID);
    }

    /** The delivery days of the line (its own, or its customer's when it has none and ownOnly is false). */
    public List<DeliveryDay> loadDeliveryDays(long plpcID, boolean ownOnly) throws ServerArchipelException {
        // The line's own days come first; the customer's days are read only when the line has none
        // and ownOnly is false.
        List<Object[]> rows = DbUtils.queryRows("select DAY_ID, DELIVERYTYPE from PLPCDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = ? order by DAY_ID", plpcID);
        if (rows.isEmpty() && !ownOnly) {
            rows = DbUtils.queryRows("select c.DAY_ID, c.DELIVERYTYPE from CUSTOMERDELIVERYDAY c, PRODUCTLISTPERCUSTOMER p"
                    + " where p.PRODUCTLISTPERCUSTOMER_ID = ? and c.CUSTOMER_ID = p.CUSTOMER_ID order by c.DAY_ID", plpcID);
        }
        List<DeliveryDay> days = new ArrayList<>();
        for (Object[] row : rows) {
            // DAY_ID serves as both the object's ID and its day number.
            DeliveryDay day = new DeliveryDay(DbUtils.asLong(row[0]));
            day.setDayNumber((int) DbUtils.asLong(row[0]));
            // The delivery type keeps only its first character; a NULL or empty value becomes a
            // blank.
            String type = row[1] == null ? "" : row[1].toString();
            day.setDeliveryType(type.isEmpty() ? ' ' : type.charAt(0));
            days.add(day);
        }
        return days;
    }

    /** Ends the soil count per product of the plant's customers' lines (soil count method 0 = none). */
    public void disableSoilCountPerProduct(PlantProcess plantProcess) throws ServerArchipelException {
        // Only lines that have already ended, with DATEINACTIVE on or before today, and still have
        // a soil count method are reset, and only for customers whose default business unit
        // belongs to the plant.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set SOILCOUNTMETHOD = 0 where SOILCOUNTMETHOD <> 0 and DATEINACTIVE is not null and DATEINACTIVE <= current_date"
                + " and CUSTOMER_ID in (select c.CUSTOMER_ID from CUSTOMER c, BUSINESSUNIT b where b.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID and b.PLANT_ID = ?)", plantProcess.getPlant().getID());
    }

    public boolean existActivePLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // A null date makes active() check today.
        return active(null, customerID, productID, sizeID, finishingMethodID) != null;
    }

    public boolean isActivePLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // Same result as existActivePLPC.
        return existActivePLPC(customerID, productID, sizeID, finishingMethodID);
    }

    public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // Billing method 1 with a BM1 rent maximum above 0, on a line active today.
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and BILLINGMETHOD = 1 and BM1RENTCPWMAX > 0" + ACTIVE, customerID, d, d);
    }

    /** The line that the given line was converted to (by a product conversion line), or null. */
    public ProductListPerCustomer existsConvertedPlpc(long plpcID) throws ServerArchipelException {
        // PRODUCTCONVERSIONLINE links a source line to a destination line; with several
        // destinations, the first returned, in no set order, is taken.
        return first(selectList("where PRODUCTLISTPERCUSTOMER_ID in (select DESTINATIONPLPC_ID from PRODUCTCONVERSIONLINE where SOURCEPLPC_ID = ?)", plpcID));
    }

    /** True when the customer has a line of the product (size, finishing method) that was not converted to another. */
    public boolean existsNotConvertedPlpc(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // KEY.replace qualifies its customer column with the alias p; the other KEY columns
        // resolve to p as the only table of the outer from. A line counts as converted when it
        // appears as SOURCEPLPC_ID in PRODUCTCONVERSIONLINE.
        return exists("from PRODUCTLISTPERCUSTOMER p where " + KEY.replace("CUSTOMER_ID", "p.CUSTOMER_ID")
                + " and not exists (select 1 from PRODUCTCONVERSIONLINE l where l.SOURCEPLPC_ID = p.PRODUCTLISTPERCUSTOMER_ID)",
                key(customerID, productID, sizeID, finishingMethodID));
    }

    /** True when the customer has lines (that allow pre-wash, when filtering on the line; the product filter adds nothing here). */
    public boolean existsPLPCForAllowPreWashCustomer(long customerID, boolean filterProduct, boolean filterPLPC) throws ServerArchipelException {
        // With filterPLPC false, any line of the customer counts, whatever its pre-wash value.
        return exists("from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = ?" + (filterPLPC ? " and p.ALLOWPREWASH = 1" : ""), customerID);
    }

    /** True when the product has lines (that allow pre-wash, or do not when plpcWithPreWash is false, when filtering on the line). */
    public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash)
            throws ServerArchipelException {
        // coalesce treats a NULL ALLOWPREWASH as 0, so with plpcWithPreWash false such a line
        // counts as not allowing pre-wash.
        return exists("from PRODUCTLISTPERCUSTOMER p where p.PRODUCT_ID = ?" + (filterPLPC ? " and coalesce(p.ALLOWPREWASH, 0) "
                + (plpcWithPreWash ? "= 1" : "<> 1") : ""), productID);
    }

    public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException {
        // Any line of the customer counts, active or not.
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CHARGERENTONSTOCK = 'Y'", customerID);
    }

    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and DEEDELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
    }

    public boolean existsPLPCWithNoSoilCount(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // SOILCOUNTMETHOD 0 means no soil count; the line must also be active today.
        return exists("from PRODUCTLISTPERCUSTOMER where " + KEY + " and SOILCOUNTMETHOD = 0" + ACTIVE, key(customerID, productID, sizeID, finishingMethodID, d, d));
    }

    /** True when another line has the location (in the business unit, in the period when given; any customer when unique). */
    public boolean existsPlpcLocation(long plpcID, long businessUnitID, String location, boolean uniqueLocation, boolean sameCustomerOnly,
            java.util.Date from, java.util.Date to) throws ServerArchipelException {
        // When uniqueLocation holds and sameCustomerOnly does not, lines of any customer count;
        // otherwise the customer of plpcID must match, which adds a placeholder, so the value
        // array gains a second plpcID in fourth place. from and to are each bound twice: a null
        // from drops the end date check and a null to drops the start date check, leaving lines
        // that overlap the period.
        return exists("from PLPCLOCATION l, PRODUCTLISTPERCUSTOMER p where l.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID"
                + " and l.PRODUCTLISTPERCUSTOMER_ID <> ? and l.BUSINESSUNIT_ID = ? and l.LOCATION = ?"
                + (uniqueLocation && !sameCustomerOnly ? "" : " and p.CUSTOMER_ID = (select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?)")
                + " and (cast(? as date) is null or p.DATEINACTIVE is null or p.DATEINACTIVE > ?) and (cast(? as date) is null or p.DATEACTIVE <= ?)",
                uniqueLocation && !sameCustomerOnly ? new Object[] {plpcID, businessUnitID, location, sqlOrNull(from), sqlOrNull(from), sqlOrNull(to), sqlOrNull(to)}
                        : new Object[] {plpcID, businessUnitID, location, plpcID, sqlOrNull(from), sqlOrNull(from), sqlOrNull(to), sqlOrNull(to)});
    }

    private static java.sql.Date sqlOrNull(java.util.Date date) {
        // Unlike day(), a null date stays null, which the cast(? as date) is null checks rely on.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException {
        // Any line of the product, of any customer and period, with a put-up type above 0.
        return exists("from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and SPECIFICPUTUPTYPE > 0", productID);
    }

    public int existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Checks active lines only, without the size-star step.
        return existsProductListPerCustomer(plpc, true, false);
    }

    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean checkActive) throws ServerArchipelException {
        return existsProductListPerCustomer(plpc, checkActive, false);
    }

    /**
     * 0: no other line of the customer, product, size and finishing method; 1: an active one; 2: one with size star (when
     * asked) ; 3: an inactive one.
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean checkActive, boolean sizeStar) throws ServerArchipelException {
        // A missing size or finishing method becomes -1, which switches off that part of KEY.
        long sizeID = plpc.getSizeDefinition() == null ? -1 : plpc.getSizeDefinition().getID();
        long fmID = plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID();
        java.sql.Date d = day(null);
        String other = " and PRODUCTLISTPERCUSTOMER_ID <> ?";
        // The line's own ID is bound after KEY to exclude it, then today twice for ACTIVE.
        Object[] k = key(plpc.getCustomer().getID(), plpc.getProduct().getID(), sizeID, fmID, plpc.getID(), d, d);
        // Checks run in a fixed order and the first hit wins: an active other line gives 1, then a
        // size-star line when asked gives 2, then, only with checkActive false, any other line of
        // any period gives 3. Example: only an ended line exists and checkActive is true, so the
        // result is 0.
        if (exists("from PRODUCTLISTPERCUSTOMER where " + KEY + other + ACTIVE, k)) {
            return 1;
        }
        if (sizeStar && existsSizeStarForProductListPerCustomer(plpc, d) == 2) {
            return 2;
        }
        if (!checkActive && exists("from PRODUCTLISTPERCUSTOMER where " + KEY + other, key(plpc.getCustomer().getID(), plpc.getProduct().getID(), sizeID, fmID, plpc.getID()))) {
            return 3;
        }
        return 0;
    }

    /** 2 when the customer has an active line of the product and finishing method with size star ("*"), else 0. */
    public int existsSizeStarForProductListPerCustomer(ProductListPerCustomer plpc, java.util.Date date) throws ServerArchipelException {
        // day() makes a null date today.
        java.sql.Date d = day(date);
        long fmID = plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID();
        // The line's own size is not compared: any active line of the product and finishing method
        // whose size has code "*" counts; 2 is the code existsProductListPerCustomer returns for
        // this case.
        return exists("from PRODUCTLISTPERCUSTOMER p, SIZEDEFINITION s where p.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID and s.CODE = '*'"
                + " and p.CUSTOMER_ID = ? and p.PRODUCT_ID = ? and (? <= 0 or p.FINISHINGMETHOD_ID = ?) and p.DATEACTIVE <= ?"
                + " and (p.DATEINACTIVE is null or p.DATEINACTIVE > ?)", plpc.getCustomer().getID(), plpc.getProduct().getID(), fmID, fmID, d, d) ? 2 : 0;
    }

    /** True when the customer (number, of the customer type) has lines. */
    public boolean existsProductOverview(long customerNumber, int customerType) throws ServerArchipelException {
        // Customer number and type name the customer; any of its lines counts, active or not.
        return exists("from PRODUCTLISTPERCUSTOMER p, CUSTOMER c where p.CUSTOMER_ID = c.CUSTOMER_ID and c.CUSTOMERNUMBER = ? and c.CUSTOMERTYPE = ?",
                customerNumber, customerType);
    }

    /** The customer's (number, type) lines, each with product code, size code, finishing method code, dates. */
    public List getProductOverview(long customerNumber, int customerType) throws ServerArchipelException {
        // Left joins keep lines without a size or finishing method, whose codes are then null;
        // rows are sorted by product, size and finishing method code.
        return DbUtils.queryRows("select pr.CODE, s.CODE, f.CODE, p.DATEACTIVE, p.DATEINACTIVE from PRODUCTLISTPERCUSTOMER p"
                + " join CUSTOMER c on c.CUSTOMER_ID = p.CUSTOMER_ID join PRODUCT pr on pr.PRODUCT_ID = p.PRODUCT_ID"
                + " left join SIZEDEFINITION s on s.SIZEDEFINITION_ID = p.SIZEDEFINITION_ID left join FINISHINGMETHOD f on f.FINISHINGMETHOD_ID = p.FINISHINGMETHOD_ID"
                + " where c.CUSTOMERNUMBER = ? and c.CUSTOMERTYPE = ? order by pr.CODE, s.CODE, f.CODE", customerNumber, customerType);
    }

    public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException {
        // Any standard delivery line of the line counts, active or not.
        return exists("from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    /** Fills the line's price list from the customer's price lists (the first that has the product). */
    public void fillPrices(ProductListPerCustomer plpc, HashMap allPricelists, HashMap allDiscountlists, java.util.Date date, boolean onlyActive,
            int priceType, boolean withSurcharge, SizeBillingGroup standardSizeBillingGroup, boolean useProdSizeSurchargePricing)
            throws ServerArchipelException {
        // A price list already on the line is kept; otherwise the map is looked up by the
        // customer's ID and only a GeneralPriceList value is taken, so a missing or other entry
        // leaves the line unchanged.
        if (plpc.getGeneralPriceList() == null && allPricelists != null) {
            Object list = allPricelists.get(plpc.getCustomer().getID());
            if (list instanceof GeneralPriceList) {
                plpc.setGeneralPriceList((GeneralPriceList) list);
            }
        }
    }

    public List<ProductListPerCustomer> getActivePLPCForCustomer(long customerID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // Lines active today, in no set order.
        return selectList("where CUSTOMER_ID = ?" + ACTIVE, customerID, d, d);
    }

    /** The customer's active lines that have a budget protection of their own. */
    public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // Lines with at least one PLPCBUDGETPROTECTION row that are active today.
        return selectList("where CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID from PLPCBUDGETPROTECTION)" + ACTIVE,
                customerID, d, d);
    }

    /** The IDs of the other lines of the line's customer that match the criteria. */
    public List<Long> getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        List<Long> ids = new ArrayList<>();
        // The selection comes wholly from the criteria through getCollection; the given line is
        // then left out by ID.
        for (ProductListPerCustomer p : getCollection(sc)) {
            if (p.getID() != plpcID) {
                ids.add(p.getID());
            }
        }
        return ids;
    }

    /** Product, size and finishing method of the customer's active lines whose short count code starts with the code. */
    public List<DTOSelectProductSizeFinMethod> getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException {
        // A % is appended for a prefix match: "AB" matches short count codes "AB" and "AB12".
        return psfm("like ?", customerID, shortCode + "%");
    }

    public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws ServerArchipelException {
        // Exact match; the first matching active line wins when several share the code.
        List<DTOSelectProductSizeFinMethod> list = psfm("= ?", customerID, shortCode);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<DTOSelectProductSizeFinMethod> psfm(String match, long customerID, String code) throws ServerArchipelException {
        java.sql.Date d = day(null);
        List<DTOSelectProductSizeFinMethod> result = new ArrayList<>();
        // match is pasted in after SHORTCOUNTCODE and carries the code's placeholder; bind order
        // is customer, code, then today twice for ACTIVE.
        for (Object[] row : DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?"
                + " and SHORTCOUNTCODE " + match + ACTIVE, customerID, code, d, d)) {
            DTOSelectProductSizeFinMethod dto = new DTOSelectProductSizeFinMethod();
            dto.setProductID(DbUtils.asLong(row[0]));
            dto.setSizeDefinitionID(DbUtils.asLong(row[1]));
            dto.setFinishingMethodID(DbUtils.asLong(row[2]));
            result.add(dto);
        }
        return result;
    }

    /** The line with its price list of the date loaded. */
    public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer plpc, java.util.Date date, int frequency) throws ServerArchipelException {
        // The line is reread by ID; if no row exists, the object passed in is returned unchanged.
        ProductListPerCustomer loaded = byID(plpc.getID());
        return loaded == null ? plpc : loaded;
    }

    /** The customer's lines (of the merchandise and billing types when given). */
    public List<ProductListPerCustomer> getAllProductListPerCustomer(long customerID, List<Integer> merchandiseTypes, List<Integer> billingTypes,
            boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
        List<ProductListPerCustomer> result = new ArrayList<>();
        // filterForInternalCalcAndBatchJob keeps only lines with an internal COG percentage above
        // 0.
        for (ProductListPerCustomer p : selectList("where CUSTOMER_ID = ?" + (filterForInternalCalcAndBatchJob ? " and INTERNALCALCPERCENTAGECOG > 0" : ""), customerID)) {
            // A null or empty type list means no filter on that type. The merchandise type costs
            // one query per line and is fetched only when merchandise types are given and the
            // billing filter has passed. Example: billing types [1, 6] keep lines with billing
            // method 1 or 6.
            if ((billingTypes == null || billingTypes.isEmpty() || billingTypes.contains(p.getBillingMethod()))
                    && (merchandiseTypes == null || merchandiseTypes.isEmpty()
                            || merchandiseTypes.contains(getTypeOfMerchandiseFromPLPC(p.getID())))) {
                result.add(p);
            }
        }
        return result;
    }

    /** The products of the customer's active lines (only budget-relevant ones when asked). */
    public List<Product> getAllProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean onlyActive, boolean budgetRelevant)
            throws ServerArchipelException {
        java.sql.Date d = day(null);
        List<Product> products = new ArrayList<>();
        // When onlyActive is false, " and ? = ?" takes the two date values instead of ACTIVE, so
        // one bind list fits both forms and that test is true.
        for (Long id : DbUtils.queryLongs("select distinct PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?"
                + (budgetRelevant ? " and BUDGETRELEVANT = 'Y'" : "") + (onlyActive ? ACTIVE : " and ? = ?"), customerID, d, d)) {
            products.add(new Product(id));
        }
        return products;
    }

    public FactorsBM6 getBM6CurrentFactors(long plpcID) throws ServerArchipelException {
        // The line's product is looked up first, -1 when the line is missing, and passed to a new
        // PDProductGroupBM6 at the PLPCBM6 level with -1 for the other two IDs.
        return new PDProductGroupBM6().getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
                DbUtils.queryLong(-1, "select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID), -1L);
    }

    public double getBM6InventoryMaintPercFactor(long plpcID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select INVENTORYMAINTPERC from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        // 0 when the line has no PLPCBM6 row.
        return rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
    }

    public int getBundleSize(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // 0 when no line is active today.
        ProductListPerCustomer plpc = active(null, customerID, productID, sizeID, finishingMethodID);
        return plpc == null ? 0 : plpc.getCustomBundleSize();
    }

    /** The sum of the amounts of the line's active standard delivery lines. */
    public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException {
        // coalesce gives 0 when no standard delivery line is active.
        return DbUtils.queryLong(0, "select coalesce(sum(AMOUNT), 0) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?"
                + " and (DATEINACTIVE is null or DATEINACTIVE > current_date)", plpcID);
    }

    /** The customer's lines active on the date that have no price list (for the price type). */
    public List<MissingPricePlpc> getCollectionForMissingPrices(long customerID, int priceType, java.util.Date date) throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<MissingPricePlpc> result = new ArrayList<>();
        // Here a price type below 0 drops the filter, so 0 is a real price type to match, unlike
        // the <= 0 filters elsewhere.
        for (ProductListPerCustomer p : selectList("where CUSTOMER_ID = ? and GENERALPRICELIST_ID is null and (? < 0 or PRICETYPE = ?)" + ACTIVE,
                customerID, priceType, priceType, d, d)) {
            MissingPricePlpc missing = new MissingPricePlpc();
            missing.setPlpc(p);
            result.add(missing);
        }
        return result;
    }

    public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, int reasonCodeID,
            boolean checkExistingPLPC) throws ServerArchipelException {
        // The work is done by the PDStockRoom bean obtained from Main.
        return Main.getBean(PDStockRoom.class).getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC);
    }

    /** The delayed even exchange setting of the active line (0 when none). */
    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerCustomer plpc = active(null, customerID, productID, sizeID, finishingMethodID);
        // 0 when no line is active today.
        return plpc == null ? 0 : plpc.getDelayedEvenExchange();
    }

    /** A contract product (not stored) for each of the customer's (active) lines that the contract lacks. */
    public List<ContractProduct> getDummyContractProductsFromPLPC(long customerID, long contractID, boolean allActive) throws ServerArchipelException {
        java.sql.Date d = day(null);
        List<ContractProduct> result = new ArrayList<>();
        // " and ? = ?" stands in for ACTIVE when allActive is false, so the contract ID still
        // lands on the fourth placeholder. The contract check is by product only, so a product in
        // the contract excludes all its sizes and finishing methods.
        for (ProductListPerCustomer p : selectList("where CUSTOMER_ID = ?" + (allActive ? ACTIVE : " and ? = ?")
                + " and PRODUCT_ID not in (select PRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ?)", customerID, d, d, contractID)) {
            // Only product, size and finishing method are copied into each contract product.
            ContractProduct cp = new ContractProduct();
            cp.setProduct(p.getProduct());
            cp.setSizeDefinition(p.getSizeDefinition());
            cp.setFinishingMethod(p.getFinishingMethod());
            result.add(cp);
        }
        return result;
    }

    public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeID) throws ServerArchipelException {
        // Finishing method -1 matches any; a result of 0 or less gives null.
        long id = activeColumn("EMBLEMTEMPLATE_ID", null, customerID, productID, sizeID, -1);
        return id <= 0 ? null : new EmblemTemplate(id);
    }

    /** Today plus the line's minimum turnaround (weeks) less the days already in circulation. */
    public java.sql.Date getEndDateFullRent(long customerID, long productID, long sizeID, long finishingMethodID, int daysInCirculation)
            throws ServerArchipelException {
        ProductListPerCustomer plpc = active(null, customerID, productID, sizeID, finishingMethodID);
        if (plpc == null) {
            return null;
        }
        // The turnaround in weeks becomes days, rounded, less the days already in circulation,
        // never below 0. Example: 2.5 weeks gives round(17.5) = 18; with 5 days in circulation the
        // end date is today plus 13 days, and with 20 it is today.
        long days = Math.round(plpc.getMinimumTurnAround() * 7) - daysInCirculation;
        return java.sql.Date.valueOf(LocalDateTime.now().toLocalDate().plusDays(Math.max(days, 0)));
    }

    /** The ID of the customer's line of the product marked standard, -1 if none. */
    public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException {
        // Any line of the customer and product flagged standard counts, whatever its period.
        return DbUtils.queryLong(-1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and STANDARDPRODUCT = 'Y'",
                customerID, productID);
    }

    public void removeStandardFromProduct(long plpcID) throws ServerArchipelException {
        // Clears the standard flag on that one line only.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set STANDARDPRODUCT = 'N' where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // Returns the finishing method of the matching active line, which with a finishing method
        // above 0 is that method itself; -1 when no line is active.
        return activeColumn("FINISHINGMETHOD_ID", null, customerID, productID, sizeID, finishingMethodID);
    }

    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
        // Any finishing method matches; the latest-started active line supplies it.
        return activeColumn("FINISHINGMETHOD_ID", null, customerID, productID, sizeID, -1);
    }

    /** The finishing method of the customer's line on the date: the given one when the customer has it, else the line's first. */
    public long getPLPCFinishingMethodForUISI(long customerID, long productID, long sizeID, long finishingMethodID, long dateL)
            throws ServerArchipelException {
        java.util.Date date = ABSDateUtils.fromLongToDate(dateL);
        // A finishing method above 0 is kept when a line with it is active on the date; otherwise
        // the latest-started active line of the product and size gives its method, and -1 when
        // there is none.
        long fm = finishingMethodID > 0 ? activeColumn("FINISHINGMETHOD_ID", date, customerID, productID, sizeID, finishingMethodID) : -1;
        return fm > 0 ? fm : activeColumn("FINISHINGMETHOD_ID", date, customerID, productID, sizeID, -1);
    }

    public long getFirstProductOfProductListPerCustomer(long customerID) throws ServerArchipelException {
        // Ordered by product code, so the product with the lowest code comes back; -1 when the
        // customer has no line.
        return DbUtils.queryLong(-1, "select p.PRODUCT_ID from PRODUCTLISTPERCUSTOMER p, PRODUCT pr where p.PRODUCT_ID = pr.PRODUCT_ID and p.CUSTOMER_ID = ? order by pr.CODE",
                customerID);
    }

    public long getFirstSizeNotStar(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
        // Ordered by size code as text, skipping the "*" size; no date check.
        return DbUtils.queryLong(-1, "select p.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER p, SIZEDEFINITION s where p.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID"
                + " and s.CODE <> '*' and p.CUSTOMER_ID = ? and p.PRODUCT_ID = ? and (? <= 0 or p.FINISHINGMETHOD_ID = ?) order by s.CODE",
                customerID, productID, finishingMethodID, finishingMethodID);
    }

    /** The fixed rent quantity (total in circulation charged) of the line active on the date (any line when not checking the date). */
    public int getFixedRentQuantity(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID, boolean checkDate)
            throws ServerArchipelException {
        // With checkDate the line must be active on the date, today when null; without it, lines()
        // with a null date takes the latest-started line of any period.
        ProductListPerCustomer plpc = checkDate ? active(date, customerID, productID, sizeID, finishingMethodID)
                : getProductListPerCustomer(null, customerID, productID, sizeID, finishingMethodID);
        // 0 when no line matches.
        return plpc == null ? 0 : plpc.getTotalInCirculationCharged();
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // A null date makes the lookup use today.
        return getPLPCBillingMethod(customerID, productID, sizeID, finishingMethodID, null);
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingMethodID, java.util.Date date) throws ServerArchipelException {
        // -1 when no active line matches.
        return (int) activeColumn("BILLINGMETHOD", date, customerID, productID, sizeID, finishingMethodID);
    }

    public int getPLPCChargeWashOnlyForCog(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Math.max turns the -1 of no line into 0.
        return (int) Math.max(0, activeColumn("CHARGEWASHESONLYFORCOG", date, customerID, productID, sizeID, finishingMethodID));
    }

    public int getPLPCChargeWashOnlyForCog(long plpcID) throws ServerArchipelException {
        // By ID with no date check; 0 when the line is missing.
        return (int) DbUtils.queryLong(0, "select CHARGEWASHESONLYFORCOG from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerCustomer plpc = active(null, customerID, productID, sizeID, finishingMethodID);
        // False also when no line is active today.
        return plpc != null && plpc.isCustomerRelated();
    }

    /** The delivery history (packing note lines) of the line that the criteria name. */
    public List getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        // The line ID is read from the criteria under "plpcID", with -1 as default.
        long plpcID = DbUtils.conditionLong(sc, "plpcID", -1);
        // Packing note lines are matched on the line's customer, product and size, so deliveries
        // of every finishing method of that product and size count; newest delivery date first.
        return DbUtils.queryRows("select pn.DELIVERYDATE, pnl.AMOUNT from PACKINGNOTELINE pnl, PACKINGNOTE pn, PRODUCTLISTPERCUSTOMER p"
                + " where pnl.PACKINGNOTE_ID = pn.PACKINGNOTE_ID and p.PRODUCTLISTPERCUSTOMER_ID = ? and pn.CUSTOMER_ID = p.CUSTOMER_ID"
                + " and pnl.PRODUCT_ID = p.PRODUCT_ID and pnl.SIZEDEFINITION_ID = p.SIZEDEFINITION_ID order by pn.DELIVERYDATE desc", plpcID);
    }

    /** The finishing methods of the customer's lines of the product and size active on the date (clean-count ones only when asked). */
    public List<FinishingMethod> getPLPCFinishingMethods(long customerID, long productID, long sizeID, boolean checkClean, java.util.Date date)
            throws ServerArchipelException {
        // day() makes a null date today, and finishing method -1 keeps every method in the result.
        java.sql.Date d = day(date);
        List<FinishingMethod> result = new ArrayList<>();
        for (Long id : DbUtils.queryLongs("select distinct FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where " + KEY + (checkClean ? " and CLEANCOUNT = 'Y'" : "")
                + ACTIVE, key(customerID, productID, sizeID, -1, d, d))) {
            result.add(new FinishingMethod(id));
        }
        return result;
    }

    /** The customer's lines with pool loss charging, active on the invoice date. */
    public List<ProductListPerCustomer> getPLPCForLossChargesToInvoice(Customer customer, java.util.Date invoiceDate, long languageID, Object extra,
            boolean fromProcess) throws ServerArchipelException {
        java.sql.Date d = day(invoiceDate);
        // The invoice date, or today when null, fills both ACTIVE placeholders.
        return selectList("where CUSTOMER_ID = ? and CHARGELOSSFORPOOL = 'Y'" + ACTIVE, customer.getID(), d, d);
    }

    public ProductListPerCustomer getPLPCForScanning(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // A null date means today.
        return active(date, customerID, productID, sizeID, finishingMethodID);
    }

    /** The active line with its rent business unit (on the date, today when null). */
    public ProductListPerCustomer getPLPCRentBU(long customerID, long productID, long sizeID, long finishingMethodID, java.util.Date date)
            throws ServerArchipelException {
        return active(date, customerID, productID, sizeID, finishingMethodID);
    }

    public List<ProductListPerCustomer> getPLPCShortInfoForIDs(List<Long> plpcIDs) throws ServerArchipelException {
        List<ProductListPerCustomer> result = new ArrayList<>();
        for (Long id : plpcIDs) {
            // IDs without a row are skipped; each ID costs one query.
            ProductListPerCustomer p = byID(id);
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    /** The customer's lines active on the invoice date that are invoiced (billing method set). */
    public List<ProductListPerCustomer> getPLPCToInvoice(Customer customer, java.util.Date invoiceDate, long languageID, boolean fromProcess)
            throws ServerArchipelException {
        java.sql.Date d = day(invoiceDate);
        // A billing method above 0 counts as invoiced.
        return selectList("where CUSTOMER_ID = ? and BILLINGMETHOD > 0" + ACTIVE, customer.getID(), d, d);
    }

    public List<ProductListPerCustomer> getPLPCToInvoiceLOSSPOOL(Customer customer, java.util.Date invoiceDate, long languageID, boolean fromProcess)
            throws ServerArchipelException {
        // Same selection as getPLPCForLossChargesToInvoice.
        return getPLPCForLossChargesToInvoice(customer, invoiceDate, languageID, null, fromProcess);
    }

    /** The customer's active line of the product and size with the first finishing method (by code). */
    public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long customerID, long productID, long sizeID, boolean anyDate) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // The order is by finishing method ID. With anyDate, " and ? = ?" takes the two date
        // values in place of ACTIVE, so the bind list fits both forms.
        return first(selectList("where " + KEY + (anyDate ? " and ? = ?" : ACTIVE) + " order by FINISHINGMETHOD_ID", key(customerID, productID, sizeID, -1, d, d)));
    }

    /** Another line of the customer with the same short count code, or null. */
    public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // A line whose product, size and finishing method all equal the given ones is excluded, so
        // a line does not clash with itself; no date check.
        return first(selectList("where CUSTOMER_ID = ? and SHORTCOUNTCODE = ? and not (PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?)",
                customerID, shortCountCode, productID, sizeID, finishingMethodID));
    }

    /** A line of the customer that has no own billing day other than the day, or null. */
    public ProductListPerCustomer getPLPCWithoutOtherBillingDay(long customerID, long dayID) throws ServerArchipelException {
        // The subquery refers to the outer row through the table name, since selectList's from
        // clause has no alias; a line qualifies when it has no delivery day at all or only the
        // given day.
        return first(withProductCodes(selectList("where CUSTOMER_ID = ? and not exists (select 1 from PLPCDELIVERYDAY d where d.PRODUCTLISTPERCUSTOMER_ID"
                + " = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID and d.DAY_ID <> ?)", customerID, dayID)));
    }

    /** The customer's lines of the delivery scheme that have no other billing days. */
    public ArrayList<ProductListPerCustomer> getPLPCWithoutOtherBillingDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
        // Here a line qualifies only when it has no delivery day at all.
        return new ArrayList<>(withProductCodes(selectList("where CUSTOMER_ID = ? and DEEDELIVERYSCHEME_ID = ? and not exists (select 1 from PLPCDELIVERYDAY d"
                + " where d.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID)", customerID, deliverySchemeID)));
    }

    /**
     * The lines with their product's code and description in the session's language and their size's and finishing method's codes,
     * which the refusals to delete a delivery day name and the copy of the list to a consumption point shows and checks.
     */
    private List<ProductListPerCustomer> withProductCodes(List<ProductListPerCustomer> lines) throws ServerArchipelException {
        // Without a session or language, -1 is bound as the language ID.
        obvatia.bl.customer.Language language = getSession() == null ? null : getSession().getCurrentLanguage();
        for (ProductListPerCustomer plpc : lines) {
            // Lines without a product are skipped and keep their objects unchanged.
            if (plpc.getProduct() == null) {
                continue;
            }
            // One query per line with a product: the product code, its description from the
            // description subselect, which takes the first bound value, the language ID, and the
            // size and finishing method codes by subselect, NULL for ID -1. Bind order is
            // language, size, finishing method, product.
            for (Object[] row : DbUtils.queryRows("select P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", (select S.CODE from SIZEDEFINITION S"
                    + " where S.SIZEDEFINITION_ID = ?), (select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = ?) from PRODUCT P where P.PRODUCT_ID = ?",
                    language == null ? -1 : language.getID(), plpc.getSizeDefinition() == null ? -1 : plpc.getSizeDefinition().getID(),
                    plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID(), plpc.getProduct().getID())) {
                plpc.getProduct().setCode((String) row[0]);
                // The description is attached under the session language, or a null language when
                // there is none.
                plpc.getProduct().addDescription(new obvatia.bl.DescriptionObject('X', language, (String) row[1]));
                if (plpc.getSizeDefinition() != null) {
                    plpc.getSizeDefinition().setCode((String) row[2]);
                }
                if (plpc.getFinishingMethod() != null) {
                    plpc.getFinishingMethod().setCode((String) row[3]);
                }
            }
        }
        return lines;
    }

    /** The standard delivery lines of the customer (distribution point when given) not yet delivered in the visit period. */
    public List getPendingDeliveries(SelectionCriteria sc, long distributionPointID, long customerID, java.util.Date from, java.util.Date to)
            throws ServerArchipelException {
        // A standard delivery line is pending when its period overlaps from to to: it starts on or
        // before to and ends, if at all, on or after from. day() makes null bounds today, and a
        // distribution point of 0 or less matches any.
        return DbUtils.queryRows("select sdl.STANDARDDELIVERYLINE_ID, sdl.PRODUCTLISTPERCUSTOMER_ID, sdl.AMOUNT from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERCUSTOMER p,"
                + " STANDARDDELIVERY sd where sdl.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID and sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID"
                + " and p.CUSTOMER_ID = ? and (? <= 0 or sd.DISTRIBUTIONPOINT_ID = ?) and (sdl.DATEACTIVE is null or sdl.DATEACTIVE <= ?)"
                + " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?)", customerID, distributionPointID, distributionPointID,
                day(to), day(from));
    }

    public PersistenceDelegateHelper getPersistenceDelegate() {
        // Returns the helper held in the inherited field.
        return persistenceDelegateHelper;
    }

    public long getPlpcId(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // -1 when no line is active today.
        return activeColumn("PRODUCTLISTPERCUSTOMER_ID", null, customerID, productID, sizeID, finishingMethodID);
    }

    /** The rent, wash and sales price of the line on the date, from its price list (0 where none). */
    public List<Double> getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, java.util.Date date) throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<Double> prices = new ArrayList<>();
        // One price per table in the order rent, wash, sales. Only the wash price filters on
        // finishing method; the other two bind finishingMethodID into " and ? = ?" so the bind
        // list is the same for all three.
        for (String table : new String[] {"GENERALRENTPRICE", "GENERALWASHPRICE", "GENERALSALESPRICE"}) {
            List<Object[]> rows = DbUtils.queryRows("select g.PRICE from " + table + " g, PRODUCTLISTPERCUSTOMER p where p.PRODUCTLISTPERCUSTOMER_ID = ?"
                    + " and g.GENERALPRICELIST_ID = p.GENERALPRICELIST_ID and g.PRODUCT_ID = ? and (? <= 0 or g.SIZEDEFINITION_ID = ?)"
                    + (table.equals("GENERALWASHPRICE") ? " and (? <= 0 or g.FINISHINGMETHOD_ID = ?)" : " and ? = ?")
                    + " and g.STARTDATE <= ? and (g.ENDDATE is null or g.ENDDATE >= ?) order by g.STARTDATE desc", plpcID, productID, sizeID, sizeID,
                    finishingMethodID, finishingMethodID, d, d);
            // The latest-started price valid on the date wins; a missing price or NULL gives 0.
            // Example: no rent price gives [0.0, wash, sales].
            prices.add(rows.isEmpty() || rows.get(0)[0] == null ? 0d : DbUtils.asDouble(rows.get(0)[0]));
        }
        return prices;
    }

    /** One report parameter per active line of the customers (number range, business unit) with its price list. */
    public List<ReportParam> getPricesPerCustomerForReport(ProxyCallbackProgressListener listener, java.util.Date date, long minCustomerNumber,
            long maxCustomerNumber, long businessUnitID) throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<ReportParam> params = new ArrayList<>();
        // The customer number range is inclusive at both ends; a business unit of 0 or less
        // matches any.
        for (Object[] row : DbUtils.queryRows("select p.PRODUCTLISTPERCUSTOMER_ID, c.CUSTOMERNUMBER, p.GENERALPRICELIST_ID from PRODUCTLISTPERCUSTOMER p, CUSTOMER c"
                + " where p.CUSTOMER_ID = c.CUSTOMER_ID and c.CUSTOMERNUMBER between ? and ? and (? <= 0 or p.RENTBUSINESSUNIT_ID = ?)"
                + " and p.DATEACTIVE <= ? and (p.DATEINACTIVE is null or p.DATEINACTIVE > ?)", minCustomerNumber, maxCustomerNumber, businessUnitID,
                businessUnitID, d, d)) {
            // The customer number is carried as a double, and the price list ID goes to number1, 0
            // when the line has none.
            ReportParam param = new ReportParam(DbUtils.asLong(row[0]), DbUtils.asDouble(row[1]));
            param.setNumber1Value(row[2] == null ? 0 : DbUtils.asDouble(row[2]));
            params.add(param);
        }
        return params;
    }

    /** The finishing methods of the customer's lines of the product active on the date (not converted ones when asked). */
    public List<FinishingMethod> getProdContractFinMethCollection(long customerID, long productID, java.util.Date date, boolean excludeConverted)
            throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<FinishingMethod> result = new ArrayList<>();
        // excludeConverted leaves out lines that appear as a source in PRODUCTCONVERSIONLINE.
        for (Long id : DbUtils.queryLongs("select distinct FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = ? and p.PRODUCT_ID = ?"
                + " and p.DATEACTIVE <= ? and (p.DATEINACTIVE is null or p.DATEINACTIVE > ?)"
                + (excludeConverted ? " and not exists (select 1 from PRODUCTCONVERSIONLINE l where l.SOURCEPLPC_ID = p.PRODUCTLISTPERCUSTOMER_ID)" : ""),
                customerID, productID, d, d)) {
            result.add(new FinishingMethod(id));
        }
        return result;
    }

    /** The finishing methods of the product that the price list per customer (customer, size when given) has. */
    public List<FinishingMethod> getProdContractFinMethInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID, long sizeID)
            throws ServerArchipelException {
        List<FinishingMethod> result = new ArrayList<>();
        // A priceListCustomerID of 0 or less drops the price list filter; otherwise the line's
        // price list must be one of that customer's in PRICELISTPERCUSTOMER. Size 0 or less
        // matches any, and there is no date check.
        for (Long id : DbUtils.queryLongs("select distinct p.FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = ? and p.PRODUCT_ID = ?"
                + " and (? <= 0 or p.SIZEDEFINITION_ID = ?) and (? <= 0 or p.GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER"
                + " where CUSTOMER_ID = ?))", customerID, productID, sizeID, sizeID, priceListCustomerID, priceListCustomerID)) {
            result.add(new FinishingMethod(id));
        }
        return result;
    }

    public List<SizeDefinition> getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID, long finishingMethodID)
            throws ServerArchipelException {
        List<SizeDefinition> result = new ArrayList<>();
        // Same filters, with the finishing method in place of the size.
        for (Long id : DbUtils.queryLongs("select distinct p.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER p where p.CUSTOMER_ID = ? and p.PRODUCT_ID = ?"
                + " and (? <= 0 or p.FINISHINGMETHOD_ID = ?) and (? <= 0 or p.GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER"
                + " where CUSTOMER_ID = ?))", customerID, productID, finishingMethodID, finishingMethodID, priceListCustomerID, priceListCustomerID)) {
            result.add(new SizeDefinition(id));
        }
        return result;
    }

    /** The customer's lines of the product (active ones unless all): their size and finishing method combinations. */
    public List<ProductListPerCustomer> getProdContractValidCombinations(long customerID, long productID, boolean all) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // With all, " and ? = ?" takes the two date values in place of ACTIVE.
        return selectList("where CUSTOMER_ID = ? and PRODUCT_ID = ?" + (all ? " and ? = ?" : ACTIVE), customerID, productID, d, d);
    }

    public ProductListPerCustomer getProductListPerCustomerBasicInfo(java.util.Date date, long customerID, long productID, long sizeID,
            long finishingMethodID, boolean anyDate) throws ServerArchipelException {
        // anyDate takes the latest-started line of any period; otherwise the line active on the
        // date, today when null.
        return anyDate ? getProductListPerCustomer(null, customerID, productID, sizeID, finishingMethodID)
                : active(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomerForIssue(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // A null date means today.
        return active(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(java.util.Date date, long customerID, long productID, long sizeID,
            long finishingMethodID) throws ServerArchipelException {
        return active(date, customerID, productID, sizeID, finishingMethodID);
    }

    /** As above; the fallback line is used when the customer has no active line. */
    public ProductListPerCustomer getProductListPerCustomerForResValue(java.util.Date date, long customerID, long productID, long sizeID,
            long finishingMethodID, ProductListPerCustomer fallback) throws ServerArchipelException {
        ProductListPerCustomer plpc = active(date, customerID, productID, sizeID, finishingMethodID);
        // The fallback is returned as given, null included.
        return plpc == null ? fallback : plpc;
    }

    /** The products of the customer's active lines that have a stock location. */
    public List<Product> getProductsForActiveStockLocations(long customerID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        List<Product> result = new ArrayList<>();
        // Lines with at least one PLPCLOCATION row that are active on today's date.
        for (Long id : DbUtils.queryLongs("select distinct PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER_ID in"
                + " (select PRODUCTLISTPERCUSTOMER_ID from PLPCLOCATION)" + ACTIVE, customerID, d, d)) {
            result.add(new Product(id));
        }
        return result;
    }

    public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long customerID) throws ServerArchipelException {
        // Same as getActivePLPCForCustomer.
        return getActivePLPCForCustomer(customerID);
    }

    public List<Product> getProductsForSoilCount(long customerID, java.util.Date date) throws ServerArchipelException {
        // A soil count method above 0 marks a line as counted.
        return soilCountProducts("SOILCOUNTMETHOD > 0", customerID, date);
    }

    public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, java.util.Date date) throws ServerArchipelException {
        // Also requires a price list on the line.
        return soilCountProducts("SOILCOUNTMETHOD > 0 and GENERALPRICELIST_ID is not null", customerID, date);
    }

    private List<Product> soilCountProducts(String condition, long customerID, java.util.Date date) throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<Product> result = new ArrayList<>();
        // condition is pasted into the SQL and carries no placeholders; only the customer and the
        // date twice are bound.
        for (Long id : DbUtils.queryLongs("select distinct PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and " + condition + ACTIVE, customerID, d, d)) {
            result.add(new Product(id));
        }
        return result;
    }

    public List<SizeDefinition> getSizesForSoilCount(long customerID, java.util.Date date, long productID) throws ServerArchipelException {
        return soilCountSizes("SOILCOUNTMETHOD > 0", customerID, date, productID);
    }

    public List<SizeDefinition> getSizesForSoilCountFromWashPriceTable(long customerID, java.util.Date date, long productID) throws ServerArchipelException {
        return soilCountSizes("SOILCOUNTMETHOD > 0 and GENERALPRICELIST_ID is not null", customerID, date, productID);
    }

    private List<SizeDefinition> soilCountSizes(String condition, long customerID, java.util.Date date, long productID) throws ServerArchipelException {
        java.sql.Date d = day(date);
        List<SizeDefinition> result = new ArrayList<>();
        // Same pattern for sizes, with the product bound after the customer.
        for (Long id : DbUtils.queryLongs("select distinct SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and "
                + condition + ACTIVE, customerID, productID, d, d)) {
            result.add(new SizeDefinition(id));
        }
        return result;
    }

    /** Codes of the customer's products that the master account restricts. */
    public List<String> getRestrictedProductsByMasterAccount(long customerID, long masterAccountID) throws ServerArchipelException {
        List<String> codes = new ArrayList<>();
        // Codes of the customer's products that the master account has no line of; one row per
        // line, so a product with several lines repeats.
        for (Object[] row : DbUtils.queryRows("select pr.CODE from PRODUCTLISTPERCUSTOMER p, PRODUCT pr where p.PRODUCT_ID = pr.PRODUCT_ID and p.CUSTOMER_ID = ?"
                + " and p.PRODUCT_ID not in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", customerID, masterAccountID)) {
            codes.add((String) row[0]);
        }
        return codes;
    }

    public long getSeasonTypeID(long plpcID) throws ServerArchipelException {
        // -1 when the line is missing.
        return DbUtils.queryLong(-1, "select SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    /** The soil weight of the active line, else of the product size. */
    public double getSoilWeightFromPLPCorProductSize(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        ProductListPerCustomer plpc = active(date, customerID, productID, sizeID, finishingMethodID);
        // The line's weight counts only above 0; otherwise PRODUCTSIZE gives it, and 0 when
        // neither has one.
        if (plpc != null && plpc.getSoilWeight() > 0) {
            return plpc.getSoilWeight();
        }
        List<Object[]> rows = DbUtils.queryRows("select SOILWEIGHT from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, sizeID);
        return rows.isEmpty() || rows.get(0)[0] == null ? 0 : DbUtils.asDouble(rows.get(0)[0]);
    }

    public String getSortAddressForPlpcIdAndPlantId(long plpcID, long plantID) throws ServerArchipelException {
        // null when the line has no sort address for the plant.
        List<Object[]> rows = DbUtils.queryRows("select SORTADDRESS from PLPCSORTADDRESS where PRODUCTLISTPERCUSTOMER_ID = ? and PLANT_ID = ?", plpcID, plantID);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    public int getSpecificPutUpTypeByPLPC(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Math.max turns the -1 of no line into 0.
        return (int) Math.max(0, activeColumn("SPECIFICPUTUPTYPE", date, customerID, productID, sizeID, finishingMethodID));
    }

    public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        // null when the line is missing.
        return rows.isEmpty() ? null : (Timestamp) rows.get(0)[0];
    }

    public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException {
        // -1 when the line is missing.
        return (int) DbUtils.queryLong(-1, "select pr.TYPEOFMERCHANDISE from PRODUCTLISTPERCUSTOMER p, PRODUCT pr where p.PRODUCT_ID = pr.PRODUCT_ID"
                + " and p.PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    public boolean isBM6Customer(long customerID) throws ServerArchipelException {
        // Any line with billing method 6, active or not, marks the customer.
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and BILLINGMETHOD = 6", customerID);
    }

    public boolean isEANNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
        // The line itself is excluded by ID, so keeping a line's current EAN number counts as
        // unique; lines of other customers are not compared.
        return !exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER_ID <> ? and EANNUMBER = ?", customerID, plpcID, eanNumber);
    }

    public boolean isNANNumberUnique(ProductListPerCustomer plpc, long nanNumber) throws ServerArchipelException {
        // Same rule for the NAN number, with customer and ID taken from the line.
        return !exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER_ID <> ? and NANNUMBER = ?",
                plpc.getCustomer().getID(), plpc.getID(), nanNumber);
    }

    /** True when the customer has no other line of the product that is coded uniquely. */
    public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID, long productID) throws ServerArchipelException {
        // Lines of any period count, inactive ones included.
        return !exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and CODEUNIQUELY = 'Y'", customerID, productID);
    }

    public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        // True when any line of the customer has NOCHARGEMERCHANDISEBUYOUT "Y".
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and NOCHARGEMERCHANDISEBUYOUT = 'Y'", customerID);
    }

    public void resetNoChargeMerchandiseBuyout(long customerID) throws ServerArchipelException {
        // Resets the flag on every line of the customer.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set NOCHARGEMERCHANDISEBUYOUT = 'N' where CUSTOMER_ID = ?", customerID);
    }

    public boolean isPLPCCodeUniquely(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // False also when no line is active on the date.
        ProductListPerCustomer plpc = active(date, customerID, productID, sizeID, finishingMethodID);
        return plpc != null && plpc.isCodeUniquely();
    }

    public boolean isPLPCUniqueCoded(long customerID) throws ServerArchipelException {
        // Any line of the customer, active or not.
        return exists("from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CODEUNIQUELY = 'Y'", customerID);
    }

    /** True when the active line is seasonal and the week lies in an active season of its season type that charges washings. */
    public boolean isProductInActiveSeasonChargedWashings(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int weekNo) throws ServerArchipelException {
        // The season type comes from the line active on the date; without such a line or season
        // type, the result is false without a second query.
        long seasonTypeID = activeColumn("SEASONTYPE_ID", date, customerID, productID, sizeID, finishingMethodID);
        // The week must lie between STARTWEEK and ENDWEEK inclusive. Example: a season from week
        // 10 to week 20 with CHARGEWASHINGS "Y" matches weeks 10 and 20 but not week 21.
        return seasonTypeID > 0 && exists("from SEASON where SEASONTYPE_ID = ? and STARTWEEK <= ? and ENDWEEK >= ? and CHARGEWASHINGS = 'Y'",
                seasonTypeID, weekNo, weekNo);
    }

    public boolean isSeasonLinkedToSDL(long plpcID) throws ServerArchipelException {
        // Any standard delivery line of the line with a season counts.
        return exists("from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? and SEASON_ID is not null", plpcID);
    }

    /** Loads the line's extra info (its PLPCEXTRAINFO row, null when it has none) into the line. */
    public void loadPLPCExtraInfo(ProductListPerCustomer plpc) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CONTROLMAXINVENTORY, CONTROLCIRCINVENTORYPERC from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ?",
                plpc.getID());
        // The extra info is set on the line even without a row, so an earlier value is replaced by
        // null.
        PLPCExtraInfo info = null;
        if (!rows.isEmpty()) {
            info = new PLPCExtraInfo(plpc.getID());
            // NULL columns read as 0.
            info.setControlMaxInventory(rows.get(0)[0] == null ? 0 : (int) DbUtils.asLong(rows.get(0)[0]));
            info.setControlCircInventoryPerc(rows.get(0)[1] == null ? 0 : DbUtils.asDouble(rows.get(0)[1]));
        }
        plpc.setPlpcExtraInfo(info);
    }

    public ProductListPerCustomer loadPLPCminInfo(long plpcID) throws ServerArchipelException {
        // Same as byID: no date check.
        return byID(plpcID);
    }

    public ProductListPerCustomer loadPLPForWeb(long productID, long sizeID, long finishingMethodID, long customerID) throws ServerArchipelException {
        // Argument order differs from active(): the customer comes last here.
        return active(null, customerID, productID, sizeID, finishingMethodID);
    }

    public void updateChargeExcess(int chargeExcess, List<Long> plpcIDs) throws ServerArchipelException {
        for (Long id : plpcIDs) {
            // One update per ID.
            DbUtils.update("update PRODUCTLISTPERCUSTOMER set CHARGEEXCESS = ? where PRODUCTLISTPERCUSTOMER_ID = ?", chargeExcess, id);
        }
    }

    /** Marks the customer's lines customer related. */
    public void updateCustomerRelated(long customerID) throws ServerArchipelException {
        // All lines of the customer, of any period.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set CUSTOMERRELATED = 'Y' where CUSTOMER_ID = ?", customerID);
    }

    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        // An ID of 0 or less writes NULL, which removes the scheme from the line.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set DEEDELIVERYSCHEME_ID = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
                deliverySchemeID > 0 ? deliverySchemeID : null, plpcID);
    }

    /** Sets the put-up type of the lines of the product at customers of the plant (that have no specific one). */
    public void updateForPlantSpecificSettings(long plantID, long productID, int putUpType, long washingProcessID) throws ServerArchipelException {
        // Only lines without a put-up type of their own, NULL or 0 or less, are changed, for
        // customers whose default business unit belongs to the plant, in any period.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set SPECIFICPUTUPTYPE = ? where PRODUCT_ID = ? and (SPECIFICPUTUPTYPE is null or SPECIFICPUTUPTYPE <= 0)"
                + " and CUSTOMER_ID in (select c.CUSTOMER_ID from CUSTOMER c, BUSINESSUNIT b where b.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID and b.PLANT_ID = ?)", putUpType, productID, plantID);
    }

    public void updateMinQtyInProductListPerCustomer(long customerID, long productID, long sizeID, long finishingMethodID, int quantity,
            java.util.Date date) throws ServerArchipelException {
        // Only the latest-started line active on the date, today when null, is changed; nothing
        // happens when none is active.
        long plpcID = activeColumn("PRODUCTLISTPERCUSTOMER_ID", date, customerID, productID, sizeID, finishingMethodID);
        if (plpcID > 0) {
            DbUtils.update("update PRODUCTLISTPERCUSTOMER set MINIMUMQUANTITY = ? where PRODUCTLISTPERCUSTOMER_ID = ?", quantity, plpcID);
        }
    }

    /** Sets the rent business unit of the active line to the customer's business unit. */
    public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        // Only the line active today is changed; the subselect sets its rent business unit to the
        // customer's default business unit.
        long plpcID = activeColumn("PRODUCTLISTPERCUSTOMER_ID", null, customerID, productID, sizeID, finishingMethodID);
        if (plpcID > 0) {
            DbUtils.update("update PRODUCTLISTPERCUSTOMER set RENTBUSINESSUNIT_ID = (select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?)"
                    + " where PRODUCTLISTPERCUSTOMER_ID = ?", customerID, plpcID);
        }
    }
}
