package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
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
        this.CREATE = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(98) + ")";
        this.LOAD = "select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
        this.STORE = "update PRODUCTLISTPERCUSTOMER set ALLOWMODIFICATIONSFORRENT = ?, ALLOWMODIFICATIONSFORSALES = ?, ALLOWPREWASH = ?, ALLOWRETURNTOSTOCK = ?, AUTOREPLAFTERLIFETIME = ?, AUTOMATICSALES = ?, BM1RENTCPWMAX = ?, BILLINGMETHOD = ?, BUDGETRELEVANT = ?, BUDGETUSAGE = ?, CHANGESPERWEEK = ?, CHARGELOSSFORPOOL = ?, CHARGEOVERUSE = ?, CHARGERENTONSTOCK = ?, CHARGESERVICECOSTS = ?, CHARGESERVICECOSTSFOR = ?, CHARGEWASHESONLYFORCOG = ?, CHARGEWASHESPACK = ?, CLEANCOUNT = ?, CODEUNIQUELY = ?, COMMISSIONENDDATE = ?, COMMISSIONPAYABLE = ?, CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, COSTPRICEINCLCOSTREPORTPRICE = ?, COSTPRICEINCLRENTPRICE = ?, COSTPRICEINCLWASHSALESPRICE = ?, COSTPRICEINCLWEIGHTPRICE = ?, CUSTOMBUNDLESIZE = ?, CUSTOMCODE = ?, CUSTOMDESCRIPTION = ?, CUSTOMER_ID = ?, CUSTOMERCOSTSPECIFICATION_ID = ?, CUSTOMERRELATED = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DEFAULTSUPPLIER_ID = ?, DELAYEDEVENEXCHANGE = ?, EANNUMBER = ?, ENDRENTDATEMETHOD = ?, FINISHINGMETHOD_ID = ?, FIXEDSTOCKROOM = ?, GAINREASON_ID = ?, GDIMPORTRELEVANT = ?, GENERALPRICELIST_ID = ?, IMAGECARE = ?, INTERNALCALCPERCENTAGECOG = ?, INTERNALCALCPERCENTAGELOG = ?, INVENTORYBILLINGTYPE = ?, INVOICEFREQRELATEDRENTPRICE = ?, LOSTREASON_ID = ?, MAXQTYTODELIVER = ?, MAXWASHES = ?, MINQTYTODELIVER = ?, MINRESIDUALVALUEAMOUNT = ?, MINIMUMQUANTITY = ?, MINIMUMTURNAROUND = ?, NANNUMBER = ?, NOTCHARGEOUTSTANDINGLOANS = ?, NUMBERWASHESSPECIALTREATMENT = ?, ONSITEINVENTORYCOUNT = ?, PERCENTAGEAFTERDEPRECIATION = ?, PRICETYPE = ?, PRICEUSAGE = ?, PRIORITY = ?, PRODUCT_ID = ?, QTYFREEOFCHARGE = ?, REMARK = ?, RENTBUSINESSUNIT_ID = ?, RENTCUSTBUDGETDEFINITION_ID = ?, RESETRVUPONREISSUE = ?, RESIDUALVALUESCHEME_ID = ?, RETURNSTOCKALLOWED = ?, SALESCUSTBUDGETDEFINITION_ID = ?, SEASONTYPE_ID = ?, SEASONALRENT = ?, SELFPAYMENT = ?, SHOWFOCRENTONINVOICE = ?, SIZEDEFINITION_ID = ?, SOILCOUNTMETHOD = ?, SOILWEIGHT = ?, SPECIFICFILLPERCENTAGE = ?, SPECIFICPUTUPTYPE = ?, SPECIFICWEIGHINGCATEGORY_ID = ?, SRCCHARGERENT = ?, SRCFREQUENCY = ?, SRCMETHOD = ?, SRCPERCENTAGEBILLEDQTY = ?, SRCPERCENTAGEDELIVEREDQTY = ?, SRCPERCENTAGEINVENTORY = ?, SRCPERCENTAGESOILCOUNT = ?, STRAIGHTEVENEXCHANGE = ?, TOTALINCIRCULATION = ?, TOTALINCIRCULATIONCHARGED = ?, TREATMENTCHECKSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
        this.REMOVE = "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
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
        stmt.setString(index++, obj.getCustomBundleSize());
        stmt.setString(index++, obj.getCustomCode());
        stmt.setString(index++, obj.getCustomDescription());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getCustomerCostSpecification());
        stmt.setString(index++, obj.isCustomerRelated() ? "Y" : "N");
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDefaultSupplier());
        stmt.setString(index++, obj.getDelayedEvenExchange());
        stmt.setLong(index++, obj.getEANNumber());
        stmt.setInt(index++, obj.getEndRentDateMethod());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.isFixedStockRoom() ? "Y" : "N");
        setRef(stmt, index++, obj.getGainReason());
        stmt.setString(index++, obj.getGdImportRelevant() ? "Y" : "N");
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setInt(index++, obj.getImageCare());
        stmt.setInt(index++, obj.getInternalCalcPercentageCog());
        stmt.setInt(index++, obj.getInternalCalcPercentageLog());
        stmt.setInt(index++, obj.getInventoryBillingType());
        stmt.setString(index++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getLostReason());
        stmt.setInt(index++, obj.getMaxQtyToDeliver());
        stmt.setString(index++, obj.getMaxWashes());
        stmt.setInt(index++, obj.getMinQtyToDeliver());
        stmt.setString(index++, obj.getMinResidualValueAmount() ? "Y" : "N");
        stmt.setInt(index++, obj.getMinimumQuantity());
        stmt.setDouble(index++, obj.getMinimumTurnAround());
        stmt.setLong(index++, obj.getNANNumber());
        stmt.setString(index++, obj.getNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setString(index++, obj.getNumberWashesSpecialTreatment());
        stmt.setString(index++, obj.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setInt(index++, obj.getPercentageAfterDepreciation());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setString(index++, obj.getPriceUsage());
        stmt.setString(index++, obj.getPriority());
        setRef(stmt, index++, obj.getProduct());
        stmt.setDouble(index++, obj.getQtyFreeOfCharge());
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
        stmt.setInt(index++, obj.getSpecificFillPercentage());
        stmt.setInt(index++, obj.getSpecificPutUpType());
        setRef(stmt, index++, obj.getSpecificWeighingCategory());
        stmt.setString(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setString(index++, obj.getSrcMethod());
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageDeliveredQty());
        stmt.setString(index++, obj.getSrcPercentageInventory());
        stmt.setInt(index++, obj.getSrcPercentageSoilCount());
        stmt.setString(index++, obj.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, obj.getTotalInCirculation());
        stmt.setInt(index++, obj.getTotalInCirculationCharged());
        setRef(stmt, index++, obj.getTreatmentCheckScheme());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        int index = 1;
        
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
        stmt.setString(index++, obj.getCustomBundleSize());
        stmt.setString(index++, obj.getCustomCode());
        stmt.setString(index++, obj.getCustomDescription());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getCustomerCostSpecification());
        stmt.setString(index++, obj.isCustomerRelated() ? "Y" : "N");
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDefaultSupplier());
        stmt.setString(index++, obj.getDelayedEvenExchange());
        stmt.setLong(index++, obj.getEANNumber());
        stmt.setInt(index++, obj.getEndRentDateMethod());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.isFixedStockRoom() ? "Y" : "N");
        setRef(stmt, index++, obj.getGainReason());
        stmt.setString(index++, obj.getGdImportRelevant() ? "Y" : "N");
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setInt(index++, obj.getImageCare());
        stmt.setInt(index++, obj.getInternalCalcPercentageCog());
        stmt.setInt(index++, obj.getInternalCalcPercentageLog());
        stmt.setInt(index++, obj.getInventoryBillingType());
        stmt.setString(index++, obj.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getLostReason());
        stmt.setInt(index++, obj.getMaxQtyToDeliver());
        stmt.setString(index++, obj.getMaxWashes());
        stmt.setInt(index++, obj.getMinQtyToDeliver());
        stmt.setString(index++, obj.getMinResidualValueAmount() ? "Y" : "N");
        stmt.setInt(index++, obj.getMinimumQuantity());
        stmt.setDouble(index++, obj.getMinimumTurnAround());
        stmt.setLong(index++, obj.getNANNumber());
        stmt.setString(index++, obj.getNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setString(index++, obj.getNumberWashesSpecialTreatment());
        stmt.setString(index++, obj.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setInt(index++, obj.getPercentageAfterDepreciation());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setString(index++, obj.getPriceUsage());
        stmt.setString(index++, obj.getPriority());
        setRef(stmt, index++, obj.getProduct());
        stmt.setDouble(index++, obj.getQtyFreeOfCharge());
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
        stmt.setInt(index++, obj.getSpecificFillPercentage());
        stmt.setInt(index++, obj.getSpecificPutUpType());
        setRef(stmt, index++, obj.getSpecificWeighingCategory());
        stmt.setString(index++, obj.getSrcChargeRent());
        stmt.setInt(index++, obj.getSrcFrequency());
        stmt.setString(index++, obj.getSrcMethod());
        stmt.setFloat(index++, obj.getSrcPercentageBilledQty());
        stmt.setFloat(index++, obj.getSrcPercentageDeliveredQty());
        stmt.setString(index++, obj.getSrcPercentageInventory());
        stmt.setInt(index++, obj.getSrcPercentageSoilCount());
        stmt.setString(index++, obj.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, obj.getTotalInCirculation());
        stmt.setInt(index++, obj.getTotalInCirculationCharged());
        setRef(stmt, index++, obj.getTreatmentCheckScheme());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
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
            obj.setID(rs.getLong(1));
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
            obj.setCustomBundleSize(rs.getString(30));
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
            obj.setDelayedEvenExchange(rs.getString(39));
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
            obj.setInternalCalcPercentageCog(rs.getInt(48));
            obj.setInternalCalcPercentageLog(rs.getInt(49));
            obj.setInventoryBillingType(rs.getInt(50));
            obj.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(51)));
            long lostReasonID = rs.getLong(52);
            if (!rs.wasNull()) {
                obj.setLostReason(new GainLostReason(lostReasonID));
            }
            obj.setMaxQtyToDeliver(rs.getInt(53));
            obj.setMaxWashes(rs.getString(54));
            obj.setMinQtyToDeliver(rs.getInt(55));
            obj.setMinResidualValueAmount("Y".equals(rs.getString(56)));
            obj.setMinimumQuantity(rs.getInt(57));
            obj.setMinimumTurnAround(rs.getDouble(58));
            obj.setNANNumber(rs.getLong(59));
            obj.setNotChargeOutstandingLoans("Y".equals(rs.getString(60)));
            obj.setNumberWashesSpecialTreatment(rs.getString(61));
            obj.setOnSiteInventoryCount("Y".equals(rs.getString(62)));
            obj.setPercentageAfterDepreciation(rs.getInt(63));
            obj.setPriceType(rs.getInt(64));
            obj.setPriceUsage(rs.getString(65));
            obj.setPriority(rs.getString(66));
            long productID = rs.getLong(67);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setQtyFreeOfCharge(rs.getDouble(68));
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
            obj.setSpecificFillPercentage(rs.getInt(83));
            obj.setSpecificPutUpType(rs.getInt(84));
            long specificWeighingCategoryID = rs.getLong(85);
            if (!rs.wasNull()) {
                obj.setSpecificWeighingCategory(new WeighingCategory(specificWeighingCategoryID));
            }
            obj.setSrcChargeRent(rs.getString(86));
            obj.setSrcFrequency(rs.getInt(87));
            obj.setSrcMethod(rs.getString(88));
            obj.setSrcPercentageBilledQty(rs.getFloat(89));
            obj.setSrcPercentageDeliveredQty(rs.getFloat(90));
            obj.setSrcPercentageInventory(rs.getString(91));
            obj.setSrcPercentageSoilCount(rs.getInt(92));
            obj.setStraightEvenExchange("Y".equals(rs.getString(93)));
            obj.setTotalInCirculation(rs.getInt(94));
            obj.setTotalInCirculationCharged(rs.getInt(95));
            long treatmentCheckSchemeID = rs.getLong(96);
            if (!rs.wasNull()) {
                obj.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
            }
            obj.setSystemUserID(rs.getLong(97));
            obj.setTimestamp(rs.getTimestamp(98));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductListPerCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductListPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER " + where);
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
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductListPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERCUSTOMER_ID, ALLOWMODIFICATIONSFORRENT, ALLOWMODIFICATIONSFORSALES, ALLOWPREWASH, ALLOWRETURNTOSTOCK, AUTOREPLAFTERLIFETIME, AUTOMATICSALES, BM1RENTCPWMAX, BILLINGMETHOD, BUDGETRELEVANT, BUDGETUSAGE, CHANGESPERWEEK, CHARGELOSSFORPOOL, CHARGEOVERUSE, CHARGERENTONSTOCK, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, CHARGEWASHESONLYFORCOG, CHARGEWASHESPACK, CLEANCOUNT, CODEUNIQUELY, COMMISSIONENDDATE, COMMISSIONPAYABLE, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, COSTPRICEINCLCOSTREPORTPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLWEIGHTPRICE, CUSTOMBUNDLESIZE, CUSTOMCODE, CUSTOMDESCRIPTION, CUSTOMER_ID, CUSTOMERCOSTSPECIFICATION_ID, CUSTOMERRELATED, DATEACTIVE, DATEINACTIVE, DEFAULTSUPPLIER_ID, DELAYEDEVENEXCHANGE, EANNUMBER, ENDRENTDATEMETHOD, FINISHINGMETHOD_ID, FIXEDSTOCKROOM, GAINREASON_ID, GDIMPORTRELEVANT, GENERALPRICELIST_ID, IMAGECARE, INTERNALCALCPERCENTAGECOG, INTERNALCALCPERCENTAGELOG, INVENTORYBILLINGTYPE, INVOICEFREQRELATEDRENTPRICE, LOSTREASON_ID, MAXQTYTODELIVER, MAXWASHES, MINQTYTODELIVER, MINRESIDUALVALUEAMOUNT, MINIMUMQUANTITY, MINIMUMTURNAROUND, NANNUMBER, NOTCHARGEOUTSTANDINGLOANS, NUMBERWASHESSPECIALTREATMENT, ONSITEINVENTORYCOUNT, PERCENTAGEAFTERDEPRECIATION, PRICETYPE, PRICEUSAGE, PRIORITY, PRODUCT_ID, QTYFREEOFCHARGE, REMARK, RENTBUSINESSUNIT_ID, RENTCUSTBUDGETDEFINITION_ID, RESETRVUPONREISSUE, RESIDUALVALUESCHEME_ID, RETURNSTOCKALLOWED, SALESCUSTBUDGETDEFINITION_ID, SEASONTYPE_ID, SEASONALRENT, SELFPAYMENT, SHOWFOCRENTONINVOICE, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT, SPECIFICFILLPERCENTAGE, SPECIFICPUTUPTYPE, SPECIFICWEIGHINGCATEGORY_ID, SRCCHARGERENT, SRCFREQUENCY, SRCMETHOD, SRCPERCENTAGEBILLEDQTY, SRCPERCENTAGEDELIVEREDQTY, SRCPERCENTAGEINVENTORY, SRCPERCENTAGESOILCOUNT, STRAIGHTEVENEXCHANGE, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER where " + sqlWhere);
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
            stmt = Transaction.getConnection().prepareStatement("select distinct p.PRODUCT_ID, p.CODE from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p"
                    + " where plpc.PRODUCT_ID = p.PRODUCT_ID and plpc.CUSTOMER_ID = ? and plpc.DATEACTIVE <= current_date"
                    + " and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE > current_date) order by p.CODE");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                products.add(new Product(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        for (Product product : products) {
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
        java.sql.Date day = date == null ? null : new java.sql.Date(date.getTime());
        return selectList("where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)"
                + " and (cast(? as date) is null or (DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE > ?))) order by DATEACTIVE desc",
                customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, day, day, day);
    }

    private static ProductListPerCustomer first(List<ProductListPerCustomer> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID) throws ServerArchipelException {
        return first(lines(date, customerID, productID, -1, -1));
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        return first(lines(date, customerID, productID, sizeID, finishingMethodID));
    }

    /** As above; the further arguments (line type and loading options) leave the match unchanged. */
    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int type, boolean option1, boolean option2) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomer(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID,
            int type, boolean option1, boolean option2, boolean option3, boolean option4) throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    public ProductListPerCustomer getProductListPerCustomerLoadInfo(java.util.Date date, long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        return getProductListPerCustomer(date, customerID, productID, sizeID, finishingMethodID);
    }

    /** The customer's line of the product, size and finishing method that is active today. */
    public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int type, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        return first(lines(new java.util.Date(), customerID, productID, sizeID, finishingMethodID));
    }

    /**
     * True when items of the product (size and finishing method) of the customer must be sterilized: the customer's line
     * active today says so (only lines of cleanroom customers count when asked).
     */
    public boolean isSterilizationRequired(long customerID, long productID, long sizeID, long finishingMethodID, boolean onlyCleanroomCustomers)
            throws ServerArchipelException {
        return queryLong("select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? and plpc.PRODUCT_ID = ?"
                + " and (? <= 0 or plpc.SIZEDEFINITION_ID = ?) and (? <= 0 or plpc.FINISHINGMETHOD_ID = ?) and plpc.STERILIZATION = 'Y'"
                + " and plpc.DATEACTIVE <= current_date and (plpc.DATEINACTIVE is null or plpc.DATEINACTIVE > current_date)"
                + (onlyCleanroomCustomers ? " and exists (select 1 from CUSTOMEREXTRAINFO cei where cei.CUSTOMER_ID = plpc.CUSTOMER_ID"
                        + " and cei.CLEANROOMCUSTOMERTYPE_ID is not null)" : ""),
                customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID) > 0;
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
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
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
