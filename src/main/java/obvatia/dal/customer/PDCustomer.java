/*
 * Maps Customer objects to and from the wide CUSTOMER row and answers the many customer questions
 * of invoicing, delivery, web, locker and route screens. The constructor fills CREATE, STORE and
 * LOAD with 68 columns in one order; create and store bind in that order, readRow reads the same
 * positions, and selectList and getCollection select the same list, so every full customer read
 * goes through readRow. loadInfo adds references held outside that list with extra queries. Most
 * other methods are single queries through queryLong, queryLongs, execUpdate, DbUtils.queryRows or
 * selectList, returning -1, 0, null or an empty list when nothing matches.
 */
package obvatia.dal.customer;

import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.WebUserInfoDTO;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LinkContactExtraCustomers;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.TwoNumbersDTO;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTORoute;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Customer (table CUSTOMER). */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> {

    public PDCustomer() {
        this.TABLENAME = "CUSTOMER";
        // The 68 names here, the 68 ? marks from getParams, the bind sequence in create and the
        // read positions in readRow must stay aligned; a column added in one place only shifts
        // every later value onto the wrong column.
        this.CREATE = "insert into CUSTOMER (CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(68) + ")";
        this.LOAD = "select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER where CUSTOMER_ID = ?";
        // STORE sets 67 columns and ends with CUSTOMER_ID, so store binds the id as parameter 68
        // after the timestamp.
        this.STORE = "update CUSTOMER set ACTIVE = ?, ALLOCATIONMETHOD = ?, CHARGELOSSCHARGE = ?, CHARGEREPAIRCOG = ?, CHARGEREPAIRS = ?, CHARGEWASHFIRSTISSUE = ?, COMMONCUSTOMER_ID = ?, CONSIGNMENTNOTELEVEL = ?, CONTRACTCOEFFICIENT = ?, CONTRACTUSAGE = ?, CORRECTOVERDELIVERIES = ?, CORRECTSHORTAGES = ?, COUNTRY_ID = ?, CURRENCY_ID = ?, CUSTOMERRELATED = ?, CUSTOMERTYPE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DEBTOR_ID = ?, DEFAULTBUSINESSUNIT_ID = ?, DEFAULTINVOICEBUSINESSUNIT_ID = ?, DELIVERYNOTEWITHPRICES = ?, DELNOTEFORBULKPUTUPITEMS = ?, DIRECTINVDELIVERIES = ?, EMAIL = ?, EMBLEMSPECIFICATION = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, FAXNO = ?, GARMENTINSURANCE = ?, GARMENTRENTSPECIFICATION = ?, ILNNUMBER = ?, INSURANCEPRICETYPE = ?, INVOICEADDRESS_ID = ?, INVOICEFREQUENCY_ID = ?, LANGUAGE_ID = ?, LEGACYCUSTOMERNUMBER = ?, LEGALNAME = ?, LOCKERMANAGEMENT = ?, MARKETSEGMENT_ID = ?, NAME = ?, CUSTOMERNUMBER = ?, OUTSCANCONFIRMDEPTCPCHANGE = ?, OWNEDCONTAINER = ?, PAYMENTTYPE = ?, PHONENO = ?, PLANTDEPARTMENT_ID = ?, PNNUMBER = ?, REMARK = ?, RENTPERIOD = ?, RETURNGARMENTS = ?, SCANSONDELIVERYNOTE = ?, SEARCHNAME = ?, SENDINVOICETO = ?, SPLITINVOICES = ?, STANDARDQTYDEFINITION = ?, STATES_ID = ?, SUPPRESSPRINTDELNOTE = ?, SUPPRESSPRINTDELNOTEBATCH = ?, SWINGSUITDELIVERY = ?, TAXABLE = ?, USEPRODSIZESURCHARGEPRICING = ?, USESBUNDLES = ?, USESGARMENTDISPENSER = ?, VISITADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
        this.REMOVE = "delete from CUSTOMER where CUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        // The id is taken from getTableNextID before any binding and set on the object only after
        // the insert executed.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Flags are written as "Y" or "N"; readRow maps only "Y" back to true, so any other stored
        // value, null included, reads as false.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        // Numeric settings are written as plain ints; readRow reads a NULL back as 0 through
        // getInt, so 0 and an empty column look the same after a load.
        stmt.setInt(index++, obj.getAllocationMethod());
        stmt.setString(index++, obj.isChargeLossCharge() ? "Y" : "N");
        stmt.setInt(index++, obj.getChargeRepairCog());
        stmt.setInt(index++, obj.getChargeRepairs());
        stmt.setString(index++, obj.isChargeWashFirstIssue() ? "Y" : "N");
        // References go through setRef: a null object becomes SQL NULL, otherwise its id is
        // written.
        setRef(stmt, index++, obj.getCommonCustomer());
        stmt.setInt(index++, obj.getConsignmentNoteLevel());
        // CONTRACTCOEFFICIENT is the only double among the columns; it is written with setDouble
        // and read back with getDouble.
        stmt.setDouble(index++, obj.getContractCoefficient());
        stmt.setInt(index++, obj.getContractUsage());
        stmt.setString(index++, obj.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setString(index++, obj.isCorrectShortages() ? "Y" : "N");
        setRef(stmt, index++, obj.getCountry());
        setRef(stmt, index++, obj.getCurrency());
        stmt.setInt(index++, obj.getCustomerRelated());
        stmt.setInt(index++, obj.getCustomerType());
        // Dates are converted to java.sql.Date from their millisecond time; a missing date is
        // passed on as null instead of being converted.
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDebtor());
        setRef(stmt, index++, obj.getDefaultBU());
        setRef(stmt, index++, obj.getDefaultInvoiceBU());
        stmt.setString(index++, obj.isDeliveryNoteWithPrices() ? "Y" : "N");
        stmt.setInt(index++, obj.getDelnoteForBulkputupItems());
        stmt.setString(index++, obj.isDirectInvDeliveries() ? "Y" : "N");
        stmt.setString(index++, obj.getEMail());
        stmt.setString(index++, obj.getEmblemSpecification());
        stmt.setString(index++, obj.getExtraname1());
        stmt.setString(index++, obj.getExtraname2());
        stmt.setString(index++, obj.getFaxNo());
        stmt.setInt(index++, obj.getGarmentInsurance());
        stmt.setInt(index++, obj.getGarmentRentSpecification());
        stmt.setLong(index++, obj.getIlnNumber());
        stmt.setInt(index++, obj.getInsurancePriceType());
        setRef(stmt, index++, obj.getInvoiceAddress());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getLanguage());
        stmt.setString(index++, obj.getLegacyCustomerNumber());
        stmt.setString(index++, obj.getLegalName());
        stmt.setString(index++, obj.isLockerManagement() ? "Y" : "N");
        setRef(stmt, index++, obj.getMarketSegment());
        stmt.setString(index++, obj.getName());
        // CUSTOMERNUMBER gets getNumber(), the customer number shown to users, not the id bound
        // first.
        stmt.setLong(index++, obj.getNumber());
        stmt.setInt(index++, obj.getOutscanConfirmDeptCPChange());
        stmt.setInt(index++, obj.getOwnedContainer());
        stmt.setInt(index++, obj.getPaymentType());
        stmt.setString(index++, obj.getPhoneNo());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setString(index++, obj.getPnNumber());
        stmt.setString(index++, obj.getRemark());
        stmt.setInt(index++, obj.getRentPeriod());
        stmt.setInt(index++, obj.getReturnGarments());
        // SCANSONDELIVERYNOTE is a string column written as is, unlike the Y/N flags around it.
        stmt.setString(index++, obj.getScansOnDeliveryNote());
        stmt.setString(index++, obj.getSearchName());
        stmt.setInt(index++, obj.getSendInvoiceTo());
        stmt.setInt(index++, obj.getSplitInvoices());
        stmt.setInt(index++, obj.getStandardQtyDefinition());
        setRef(stmt, index++, obj.getStates());
        stmt.setString(index++, obj.isSuppressPrintDelNote() ? "Y" : "N");
        stmt.setString(index++, obj.isSuppressPrintDelNoteBatch() ? "Y" : "N");
        stmt.setString(index++, obj.isSwingSuitDelivery() ? "Y" : "N");
        stmt.setString(index++, obj.isTaxable() ? "Y" : "N");
        stmt.setString(index++, obj.isUseProdSizeSurchargePricing() ? "Y" : "N");
        stmt.setString(index++, obj.isUsesBundles() ? "Y" : "N");
        // getUsesGarmentDispenser returns a boolean here and follows the same Y/N rule as the
        // other flags.
        stmt.setString(index++, obj.getUsesGarmentDispenser() ? "Y" : "N");
        setRef(stmt, index++, obj.getVisitAddress());
        stmt.setLong(index++, sysUserID);
        // Parameter 68 is the last, so index is not advanced after the timestamp, which is the
        // JVM's current local time.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object gets its id only after execute returned, so a failed insert leaves the id as
        // it was.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        int index = 1;
        
        // The binds match create minus the leading id: the same 67 values in the same order,
        // starting at position 1.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setInt(index++, obj.getAllocationMethod());
        stmt.setString(index++, obj.isChargeLossCharge() ? "Y" : "N");
        stmt.setInt(index++, obj.getChargeRepairCog());
        stmt.setInt(index++, obj.getChargeRepairs());
        stmt.setString(index++, obj.isChargeWashFirstIssue() ? "Y" : "N");
        setRef(stmt, index++, obj.getCommonCustomer());
        stmt.setInt(index++, obj.getConsignmentNoteLevel());
        stmt.setDouble(index++, obj.getContractCoefficient());
        stmt.setInt(index++, obj.getContractUsage());
        stmt.setString(index++, obj.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setString(index++, obj.isCorrectShortages() ? "Y" : "N");
        setRef(stmt, index++, obj.getCountry());
        setRef(stmt, index++, obj.getCurrency());
        stmt.setInt(index++, obj.getCustomerRelated());
        stmt.setInt(index++, obj.getCustomerType());
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        setRef(stmt, index++, obj.getDebtor());
        setRef(stmt, index++, obj.getDefaultBU());
        setRef(stmt, index++, obj.getDefaultInvoiceBU());
        stmt.setString(index++, obj.isDeliveryNoteWithPrices() ? "Y" : "N");
        stmt.setInt(index++, obj.getDelnoteForBulkputupItems());
        stmt.setString(index++, obj.isDirectInvDeliveries() ? "Y" : "N");
        stmt.setString(index++, obj.getEMail());
        stmt.setString(index++, obj.getEmblemSpecification());
        stmt.setString(index++, obj.getExtraname1());
        stmt.setString(index++, obj.getExtraname2());
        stmt.setString(index++, obj.getFaxNo());
        stmt.setInt(index++, obj.getGarmentInsurance());
        stmt.setInt(index++, obj.getGarmentRentSpecification());
        stmt.setLong(index++, obj.getIlnNumber());
        stmt.setInt(index++, obj.getInsurancePriceType());
        setRef(stmt, index++, obj.getInvoiceAddress());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        setRef(stmt, index++, obj.getLanguage());
        stmt.setString(index++, obj.getLegacyCustomerNumber());
        stmt.setString(index++, obj.getLegalName());
        stmt.setString(index++, obj.isLockerManagement() ? "Y" : "N");
        setRef(stmt, index++, obj.getMarketSegment());
        stmt.setString(index++, obj.getName());
        stmt.setLong(index++, obj.getNumber());
        stmt.setInt(index++, obj.getOutscanConfirmDeptCPChange());
        stmt.setInt(index++, obj.getOwnedContainer());
        stmt.setInt(index++, obj.getPaymentType());
        stmt.setString(index++, obj.getPhoneNo());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setString(index++, obj.getPnNumber());
        stmt.setString(index++, obj.getRemark());
        stmt.setInt(index++, obj.getRentPeriod());
        stmt.setInt(index++, obj.getReturnGarments());
        stmt.setString(index++, obj.getScansOnDeliveryNote());
        stmt.setString(index++, obj.getSearchName());
        stmt.setInt(index++, obj.getSendInvoiceTo());
        stmt.setInt(index++, obj.getSplitInvoices());
        stmt.setInt(index++, obj.getStandardQtyDefinition());
        setRef(stmt, index++, obj.getStates());
        stmt.setString(index++, obj.isSuppressPrintDelNote() ? "Y" : "N");
        stmt.setString(index++, obj.isSuppressPrintDelNoteBatch() ? "Y" : "N");
        stmt.setString(index++, obj.isSwingSuitDelivery() ? "Y" : "N");
        stmt.setString(index++, obj.isTaxable() ? "Y" : "N");
        stmt.setString(index++, obj.isUseProdSizeSurchargePricing() ? "Y" : "N");
        stmt.setString(index++, obj.isUsesBundles() ? "Y" : "N");
        stmt.setString(index++, obj.getUsesGarmentDispenser() ? "Y" : "N");
        setRef(stmt, index++, obj.getVisitAddress());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // CUSTOMER_ID closes the where clause as parameter 68.
        stmt.setLong(index, obj.getID());
        // No updated row means no customer with this id; the SQLException keeps a missing row from
        // passing for a save.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An unknown id raises an SQLException before any of the extra queries run.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
        // These columns are not in the LOAD list, so each is read on its own; the is not null
        // filter makes an empty column yield no row, queryLong then gives -1, and the reference is
        // set to null rather than left as it was.
        long communicationMethodID = queryLong("select COMMUNICATIONMETHOD_ID from CUSTOMER where CUSTOMER_ID = ? and COMMUNICATIONMETHOD_ID is not null", obj.getID());
        obj.setCommunicationMethod(communicationMethodID > 0 ? new obvatia.bl.customer.CommunicationMethod(communicationMethodID) : null);
        long cityID = queryLong("select CITYTAXAUTHORITY_ID from CUSTOMER where CUSTOMER_ID = ? and CITYTAXAUTHORITY_ID is not null", obj.getID());
        obj.setCityTaxAuthority(cityID > 0 ? new obvatia.bl.billing.CityCounty(cityID) : null);
        long countyID = queryLong("select COUNTYTAXAUTHORITY_ID from CUSTOMER where CUSTOMER_ID = ? and COUNTYTAXAUTHORITY_ID is not null", obj.getID());
        obj.setCountyTaxAuthority(countyID > 0 ? new obvatia.bl.billing.CityCounty(countyID) : null);
        // The schedule is looked up in its own table by customer; with several rows the first one
        // the database returns is used.
        long scheduleID = queryLong("select CREDITCARDCHARGESCHEDULE_ID from CREDITCARDCHARGESCHEDULE where CUSTOMER_ID = ?", obj.getID());
        obj.setCreditCardChargeSchedule(scheduleID > 0 ? new obvatia.bl.billing.CreditCardChargeSchedule(scheduleID) : null);
        // the master account (MASTERACCOUNT_ID; without one, or being it, the customer is its own) and its use (MASTERACCOUNT, 1: none),
        // the ordering stock room, code label layout, grades and the wearers' garment budget
        for (Object[] row : DbUtils.queryRows("select MASTERACCOUNT_ID, nvl(MASTERACCOUNT, 0), ORDERINGSTOCKROOM_ID, CODELABELLAYOUT_ID, QUALITYGRADE_ID,"
                + " FIRSTISSUEGRADE_ID, FIRSTDAYSGRADE_ID, USEWEARERGARMENTSBUDGET from CUSTOMER where CUSTOMER_ID = ?", obj.getID())) {
            // A null MASTERACCOUNT_ID becomes -1 so the checks below treat it like no master
            // account.
            long masterAccountID = row[0] == null ? -1 : DbUtils.asLong(row[0]);
            // Trace: with a master account of id 12 already set, a column of 12 keeps that object,
            // a column of 15 replaces it, and a null column also keeps 12, because only a
            // positive, different id triggers the replacement; with none set, a positive id
            // creates one and anything else sets null.
            if (obj.getMasterAccount() == null || masterAccountID > 0 && obj.getMasterAccount().getID() != masterAccountID) { // a reload keeps the one already filled
                obj.setMasterAccount(masterAccountID > 0 ? new obvatia.bl.customer.MasterAccount(masterAccountID) : null);
            }
            // The customer counts as its own master account when it has none or when the column
            // points to itself, e.g. customer 12 with MASTERACCOUNT_ID 12.
            obj.setOwnMasterAccount(masterAccountID <= 0 || masterAccountID == obj.getID());
            // nvl in the select turns a null MASTERACCOUNT into 0 before the cast to int.
            obj.setUseMasterAccount((int) DbUtils.asLong(row[1]));
            // Each optional reference is built from its id when the column is set and cleared to
            // null when it is empty.
            obj.setOrderingStockRoom(row[2] == null ? null : new obvatia.bl.garment.StockRoom(DbUtils.asLong(row[2])));
            obj.setCodeLabelLayout(row[3] == null ? null : new obvatia.bl.garment.LabelLayout(DbUtils.asLong(row[3])));
            obj.setQualityGrade(row[4] == null ? null : new obvatia.bl.garment.QualityGrade(DbUtils.asLong(row[4])));
            obj.setFirstIssueGrade(row[5] == null ? null : new obvatia.bl.garment.QualityGrade(DbUtils.asLong(row[5])));
            obj.setFirstDaysGrade(row[6] == null ? null : new obvatia.bl.garment.QualityGrade(DbUtils.asLong(row[6])));
            // row[7] is compared as an object, so only a stored "Y" string gives true.
            obj.setWearerGarmentsBudget("Y".equals(row[7]));
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Customer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setAllocationMethod(rs.getInt(3));
            obj.setChargeLossCharge("Y".equals(rs.getString(4)));
            obj.setChargeRepairCog(rs.getInt(5));
            obj.setChargeRepairs(rs.getInt(6));
            obj.setChargeWashFirstIssue("Y".equals(rs.getString(7)));
            // getLong returns 0 for NULL, so wasNull decides; when the column is null the setter
            // is skipped and a common customer already on the object stays.
            long commonCustomerID = rs.getLong(8);
            if (!rs.wasNull()) {
                obj.setCommonCustomer(new Customer(commonCustomerID));
            }
            obj.setConsignmentNoteLevel(rs.getInt(9));
            obj.setContractCoefficient(rs.getDouble(10));
            obj.setContractUsage(rs.getInt(11));
            obj.setCorrectOverDeliveries("Y".equals(rs.getString(12)));
            obj.setCorrectShortages("Y".equals(rs.getString(13)));
            long countryID = rs.getLong(14);
            if (!rs.wasNull()) {
                obj.setCountry(new Country(countryID));
            }
            long currencyID = rs.getLong(15);
            // A Currency already on the object with the same id is kept, so fields loaded into it
            // earlier survive a reload; a null column leaves it untouched.
            if (!rs.wasNull() && (obj.getCurrency() == null || obj.getCurrency().getID() != currencyID)) { // a reload keeps the one already filled
                obj.setCurrency(new Currency(currencyID));
            }
            obj.setCustomerRelated(rs.getInt(16));
            obj.setCustomerType(rs.getInt(17));
            // getDate returns null for an empty column, so these dates stay null rather than
            // becoming a zero date.
            obj.setDateActive(rs.getDate(18));
            obj.setDateInactive(rs.getDate(19));
            // Like the other references, debtor, business units, addresses, frequency, language,
            // segment, department and states are only set when their column is not null, and then
            // hold just the id.
            long debtorID = rs.getLong(20);
            if (!rs.wasNull()) {
                obj.setDebtor(new Debtor(debtorID));
            }
            long defaultBUID = rs.getLong(21);
            if (!rs.wasNull()) {
                obj.setDefaultBU(new BusinessUnit(defaultBUID));
            }
            long defaultInvoiceBUID = rs.getLong(22);
            if (!rs.wasNull()) {
                obj.setDefaultInvoiceBU(new BusinessUnit(defaultInvoiceBUID));
            }
            obj.setDeliveryNoteWithPrices("Y".equals(rs.getString(23)));
            obj.setDelnoteForBulkputupItems(rs.getInt(24));
            obj.setDirectInvDeliveries("Y".equals(rs.getString(25)));
            obj.setEMail(rs.getString(26));
            obj.setEmblemSpecification(rs.getString(27));
            obj.setExtraname1(rs.getString(28));
            obj.setExtraname2(rs.getString(29));
            obj.setFaxNo(rs.getString(30));
            obj.setGarmentInsurance(rs.getInt(31));
            obj.setGarmentRentSpecification(rs.getInt(32));
            // getLong reads a null ILNNUMBER as 0.
            obj.setIlnNumber(rs.getLong(33));
            obj.setInsurancePriceType(rs.getInt(34));
            long invoiceAddressID = rs.getLong(35);
            if (!rs.wasNull()) {
                obj.setInvoiceAddress(new Address(invoiceAddressID));
            }
            long invoiceFrequencyID = rs.getLong(36);
            if (!rs.wasNull()) {
                obj.setInvoiceFrequency(new obvatia.bl.billing.InvoiceFrequency(invoiceFrequencyID));
            }
            long languageID = rs.getLong(37);
            if (!rs.wasNull()) {
                obj.setLanguage(new Language(languageID));
            }
            obj.setLegacyCustomerNumber(rs.getString(38));
            obj.setLegalName(rs.getString(39));
            obj.setLockerManagement("Y".equals(rs.getString(40)));
            long marketSegmentID = rs.getLong(41);
            if (!rs.wasNull()) {
                obj.setMarketSegment(new MarketSegment(marketSegmentID));
            }
            obj.setName(rs.getString(42));
            // CUSTOMERNUMBER fills number; the id was already set from position 1.
            obj.setNumber(rs.getLong(43));
            obj.setOutscanConfirmDeptCPChange(rs.getInt(44));
            obj.setOwnedContainer(rs.getInt(45));
            obj.setPaymentType(rs.getInt(46));
            obj.setPhoneNo(rs.getString(47));
            long plantDepartmentID = rs.getLong(48);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
            obj.setPnNumber(rs.getString(49));
            obj.setRemark(rs.getString(50));
            obj.setRentPeriod(rs.getInt(51));
            obj.setReturnGarments(rs.getInt(52));
            obj.setScansOnDeliveryNote(rs.getString(53));
            obj.setSearchName(rs.getString(54));
            obj.setSendInvoiceTo(rs.getInt(55));
            obj.setSplitInvoices(rs.getInt(56));
            obj.setStandardQtyDefinition(rs.getInt(57));
            long statesID = rs.getLong(58);
            if (!rs.wasNull()) {
                obj.setStates(new States(statesID));
            }
            obj.setSuppressPrintDelNote("Y".equals(rs.getString(59)));
            obj.setSuppressPrintDelNoteBatch("Y".equals(rs.getString(60)));
            obj.setSwingSuitDelivery("Y".equals(rs.getString(61)));
            obj.setTaxable("Y".equals(rs.getString(62)));
            obj.setUseProdSizeSurchargePricing("Y".equals(rs.getString(63)));
            obj.setUsesBundles("Y".equals(rs.getString(64)));
            obj.setUsesGarmentDispenser("Y".equals(rs.getString(65)));
            long visitAddressID = rs.getLong(66);
            if (!rs.wasNull()) {
                obj.setVisitAddress(new Address(visitAddressID));
            }
            obj.setSystemUserID(rs.getLong(67));
            obj.setTimestamp(rs.getTimestamp(68));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Customer> selectList(String where, Object... values) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text comes right after "from CUSTOMER " with no alias, which is why
            // subqueries elsewhere correlate through CUSTOMER.CUSTOMER_ID; pass "" for every
            // customer.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                // Values fill the ? marks of the where text in order, counting from one.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            // Each row becomes a new Customer filled only by readRow; the extra references of
            // loadInfo are not read on this path.
            while (rs.next()) {
                Customer obj = new Customer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the customers read before the failure are
            // still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Customer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that getSQLWhere turns into no clause, return every customer.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER where " + sqlWhere);
            // doBindVariables binds the values of the same criteria that produced the clause, so
            // the ? marks line up.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer obj = new Customer();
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

    /**
     * Writes a reference column: SQL NULL of type NUMERIC for a missing object, else the object's
     * id.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /**
     * The first row of a query, or null when it found none; callers order their queries when
     * several rows can match.
     */
    private Customer first(List<Customer> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Full customer by id through selectList, read by readRow only; null when no row has the id.
     */
    private Customer byID(long customerID) throws ServerArchipelException {
        return first(selectList("where CUSTOMER_ID = ?", customerID));
    }

    /** The customer (number, name and settings of its own row) of the id. */
    public Customer getCustomerMinimalInfo(long customerID) throws ServerArchipelException {
        // Reads the whole LOAD column list, not a subset; the extra references of loadInfo are not
        // included.
        return byID(customerID);
    }

    /**
     * Reads the same full row as getCustomerMinimalInfo.
     */
    public Customer getCustomerMinimalInfoForPDA(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    /**
     * Reads the same full row as getCustomerMinimalInfo.
     */
    public Customer getCustomerMinimalInfoForWO(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    /** The customer with its active flag and active dates. */
    public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
        // Reads the full row; the active flag and both dates are among its columns.
        return byID(customerID);
    }

    /** The customer with its master account loaded. */
    public Customer getCustomerInfoMasterAcc(long customerID) throws ServerArchipelException {
        Customer customer = byID(customerID);
        if (customer != null && customer.getMasterAccount() != null) {
            // The master account is read as a customer row of its own to copy its number and name
            // onto the reference object; when that row is missing the number becomes 0 and the
            // name null.
            Customer master = byID(customer.getMasterAccount().getID());
            customer.getMasterAccount().setNumber(master == null ? 0 : master.getNumber());
            customer.getMasterAccount().setName(master == null ? null : master.getName());
        }
        return customer;
    }

    /** The customer with its related customers (common, debtor and master account) loaded when asked. */
    public Customer getCustomerRelatedInfo(long customerID, boolean loadRelated) throws ServerArchipelException {
        Customer customer = byID(customerID);
        if (customer != null && loadRelated) {
            // Each non-null reference is filled from its own CUSTOMER row by loadInfo, extra
            // references included; a null one is skipped.
            for (Customer related : new Customer[] {customer.getCommonCustomer(), customer.getDebtor(), customer.getMasterAccount()}) {
                if (related != null) {
                    loadInfo(related);
                }
            }
        }
        return customer;
    }

    public Customer getCustomerForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // Distribution point, then its department, then that department's customer; a missing link
        // gives null.
        return first(selectList("where CUSTOMER_ID = (select d.CUSTOMER_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and dp.DISTRIBUTIONPOINT_ID = ?)", distributionPointID));
    }

    /** The active customers served by the plant (through their default business unit). */
    public List<Customer> getCustomerListForPlant(long plantID) throws ServerArchipelException {
        // Membership goes through DEFAULTBUSINESSUNIT_ID only, so business units named in customer
        // activities do not count; the list is ordered by customer number.
        return selectList("where ACTIVE = 'Y' and DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
                + " order by CUSTOMERNUMBER", plantID);
    }

    public Currency getCustomerCurrency(long customerID) throws ServerArchipelException {
        Customer customer = byID(customerID);
        // An unknown customer, or one without currency, gives null without a second query.
        if (customer == null || customer.getCurrency() == null) {
            return null;
        }
        // readRow leaves only the id on the currency, so the Currency delegate loads its code and
        // decimals before it is returned.
        getPersistenceDelegateByPO(Currency.class).loadInfo(customer.getCurrency());
        return customer.getCurrency();
    }

    public BusinessUnit getCustomerDefaultBU(long customerID) throws ServerArchipelException {
        // queryLong gives -1 for an unknown customer and getLong gives 0 for a null column; both
        // end as null.
        long buID = queryLong("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
        return buID <= 0 ? null : new BusinessUnit(buID);
    }

    /** The invoice business unit of the customer of the distribution point (its default one when it has no invoice business unit). */
    public BusinessUnit getCustomerInvoiceBUForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        // The distribution point leads to its department and on to the customer; -1 for no row and
        // 0 for two null columns both give null.
        long buID = queryLong("select coalesce(c.DEFAULTINVOICEBUSINESSUNIT_ID, c.DEFAULTBUSINESSUNIT_ID) from CUSTOMER c, DEPARTMENT d,"
                + " DISTRIBUTIONPOINT dp where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
        return buID <= 0 ? null : new BusinessUnit(buID);
    }

    /** True when the business unit is the customer's default business unit or processes for it (customer activities). */
    public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
        // The business unit id is bound twice, once for the default test and once for the customer
        // activities test, and c correlates the subquery to the customer row.
        return queryLong("select count(*) from CUSTOMER c where c.CUSTOMER_ID = ? and (c.DEFAULTBUSINESSUNIT_ID = ?"
                + " or exists (select 1 from CUSTOMERACTIVITIES ca where ca.CUSTOMER_ID = c.CUSTOMER_ID and ca.PROCESSBUSINESSUNIT_ID = ?))",
                customerID, businessUnitID, businessUnitID) > 0;
    }

    public int getCustomerPaymentType(long customerID) throws ServerArchipelException {
        // Gives -1 when no customer has the id and 0 when the column is null, then narrowed to
        // int.
        return (int) queryLong("select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
        // Same -1 and 0 rule as getCustomerPaymentType.
        return (int) queryLong("select SPLITINVOICES from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public int getOwnBatchLevelForCustomerID(long customerID) throws ServerArchipelException {
        // OWNBATCHLEVEL is not one of the mapped columns and is read directly; -1 for an unknown
        // customer.
        return (int) queryLong("select OWNBATCHLEVEL from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {
        // True only when a row comes back, which needs the flag to be exactly 'Y'.
        return queryLongs("select 1 from CUSTOMER where CUSTOMER_ID = ? and USEPRODSIZESURCHARGEPRICING = 'Y'", customerID).size() > 0;
    }

    /** The customer that is billed: the pay-by customer of the billing info, else the customer itself. */
    public long getBillToCustomerID(long customerID) throws ServerArchipelException {
        // The customer's billing info row supplies the pay-by customer; with no billing row or a
        // null link queryLong gives -1 and the customer itself is returned, e.g. customer 40 paid
        // by 7 gives 7, customer 41 without pay-by gives 41.
        long payBy = queryLong("select PAYBYCUSTOMER_LINK_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and PAYBYCUSTOMER_LINK_ID is not null", customerID);
        return payBy > 0 ? payBy : customerID;
    }

    /** True when other customers are billed to this one (it is their debtor). */
    public boolean isCustDebtor(long customerID) throws ServerArchipelException {
        // The customer itself is excluded because a customer can be its own debtor, the form
        // getCollectionOfDebtorsByCustomerNumberRange selects.
        return queryLong("select count(*) from CUSTOMER where DEBTOR_ID = ? and CUSTOMER_ID <> ?", customerID, customerID) > 0;
    }

    /** True when the customer rents garments (has product list lines of garment products). */
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        // Product list lines are joined to their products, and one line of merchandise type 2 is
        // enough.
        return queryLong("select count(*) from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p where plpc.PRODUCT_ID = p.PRODUCT_ID"
                + " and plpc.CUSTOMER_ID = ? and p.TYPEOFMERCHANDISE = 2", customerID) > 0;
    }

    public int getSendInvoiceTo(Customer customer) throws ServerArchipelException {
        // Re-reads the full row for the passed customer's id; 0 when it no longer exists, whatever
        // the passed object holds.
        Customer loaded = byID(customer.getID());
        return loaded == null ? 0 : loaded.getSendInvoiceTo();
    }

    public void updateUsesBundles(long customerID, boolean usesBundles) throws ServerArchipelException {
        // Writes only the USESBUNDLES flag as Y or N; other columns, the timestamp included, are
        // not touched.
        execUpdate("update CUSTOMER set USESBUNDLES = ? where CUSTOMER_ID = ?", usesBundles ? "Y" : "N", customerID);
    }

    /** Sets the first service date of the customer when it has none yet. */
    public void updateFirstServiceDate(long customerID, Date serviceDate) throws ServerArchipelException {
        // The is null condition makes only the first call count; once a date is set, later calls
        // update no row.
        execUpdate("update CUSTOMER set FIRSTSERVICEDATE = ? where CUSTOMER_ID = ? and FIRSTSERVICEDATE is null",
                new java.sql.Date(serviceDate.getTime()), customerID);
    }

    /** The date of the customer's last invoice, null when it has none. */
    public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // max() always returns one row, NULL when the customer has no invoice, so getDate
            // yields null for that case.
            stmt = Transaction.getConnection().prepareStatement("select max(INVOICEDATE) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDate(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Reached only when handle returns instead of throwing.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The delivery days of the customer for the type of merchandise (1 linen, 2 garments ...), by day number. */
    public List<DeliveryDay> loadDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        List<DeliveryDay> days = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Delivery days are joined to DAY for their number and returned in DAYNUMBER order,
            // for one type of merchandise only.
            stmt = Transaction.getConnection().prepareStatement("select cdd.DAY_ID, d.DAYNUMBER, cdd.DELIVERYTYPE from CUSTOMERDELIVERYDAY cdd, DAY d"
                    + " where cdd.DAY_ID = d.DAY_ID and cdd.CUSTOMER_ID = ? and cdd.TYPEOFMERCHADISE = ? order by d.DAYNUMBER");
            stmt.setLong(1, customerID);
            stmt.setInt(2, typeOfMerchandise);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryDay day = new DeliveryDay(rs.getLong(1));
                day.setDayNumber(rs.getInt(2));
                String type = rs.getString(3);
                // Only the first character of DELIVERYTYPE is kept; a null or empty value becomes
                // a space.
                day.setDeliveryType(type == null || type.isEmpty() ? ' ' : type.charAt(0));
                days.add(day);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return days;
    }

    public List<DeliveryDay> getAllDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        // Runs the same query as loadDeliveryDays.
        return loadDeliveryDays(customerID, typeOfMerchandise);
    }

    /** The id of the customer's delivery day with the day number (of any merchandise), -1 when it is not delivered that day. */
    public long isDeliveryDay(long customerID, int dayNumber) throws ServerArchipelException {
        // Day numbers of any merchandise type match; when several rows do, the first DAY_ID
        // returned wins, and -1 means none.
        return queryLong("select cdd.DAY_ID from CUSTOMERDELIVERYDAY cdd, DAY d where cdd.DAY_ID = d.DAY_ID"
                + " and cdd.CUSTOMER_ID = ? and d.DAYNUMBER = ?", customerID, dayNumber);
    }

    /** True when the customer has a delivery day on the day of week of the date. */
    public boolean isCustomerDeliveredOnDate(long customerID, Date date) throws ServerArchipelException {
        // The weekday from ABSDateUtils.getABSDayOfWeek is compared with DAY.DAYNUMBER, so both
        // must use the same numbering; a positive DAY_ID means delivered.
        return isDeliveryDay(customerID, ABSDateUtils.getABSDayOfWeek(new java.sql.Date(date.getTime()))) > 0;
    }

    /** Loads the customer's own row (number, name, settings). */
    public void loadCustomerShortInfo(Customer customer) throws ServerArchipelException {
        // Same as loadInfo; no other data is read.
        loadInfo(customer);
    }

    public void loadCustomerNumberAndName(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
    }

    /** Loads the customer with its linen and garment delivery days, as invoicing needs them. */
    public void loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
        // Both delivery-day lists are replaced with fresh reads, type 1 for linen and 2 for
        // garments, after the row itself is loaded.
        customer.setLinenDeliveryDays(loadDeliveryDays(customer.getID(), 1));
        customer.setGarmentDeliveryDays(loadDeliveryDays(customer.getID(), 2));
    }

    /** A loaded customer carries its linen and garment delivery days (CustomerService.getNextDeliveryDateForCustomer reads them). */
    @Override
    public void loadDetails(Customer customer) throws ServerArchipelException {
        // Replaces both lists each time it runs; the customer's id must already be set.
        customer.setLinenDeliveryDays(loadDeliveryDays(customer.getID(), 1));
        customer.setGarmentDeliveryDays(loadDeliveryDays(customer.getID(), 2));
    }

    public static String getDBColumnByPropertyName(String propertyName) {
        // A null name becomes an empty string because a switch on a null String throws; it and any
        // unknown name map to CUSTOMER_ID, e.g. "remark" gives CUSTOMER_ID.
        switch (propertyName == null ? "" : propertyName) {
            case "number": return "CUSTOMERNUMBER";
            case "name": return "NAME";
            case "searchName": return "SEARCHNAME";
            case "dateActive": return "DATEACTIVE";
            case "dateInactive": return "DATEINACTIVE";
            default: return "CUSTOMER_ID";
        }
    }

    /**
     * The customers whose market segment (cluster) code lies between the two codes, with their market segment (and its
     * description in the language), visit address and debtor (with its invoice address) loaded.
     */
    public ArrayList<Customer> getCustomerForCobraExport(String minClusterCode, String maxClusterCode, obvatia.bl.customer.Language language)
            throws ServerArchipelException {
        // The two codes are bound as the ends of an inclusive range on MARKETSEGMENT.CODE, and the
        // selected list is copied into an ArrayList to fit the return type.
        ArrayList<Customer> customers = new ArrayList<>(selectList("where MARKETSEGMENT_ID in (select MARKETSEGMENT_ID from MARKETSEGMENT"
                + " where CODE >= ? and CODE <= ?) order by CUSTOMERNUMBER", minClusterCode, maxClusterCode));
        for (Customer customer : customers) {
            obvatia.bl.customer.MarketSegment segment = customer.getMarketSegment();
            // Each customer's market segment is loaded through its own delegate, then one
            // description query per customer adds the text in the asked language.
            getPersistenceDelegateByPO(obvatia.bl.customer.MarketSegment.class).loadInfo(segment);
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = Transaction.getConnection().prepareStatement("select DESCRIPTION from MARKETSEGMENT_DESC where MARKETSEGMENT_ID = ? and LANGUAGE_ID = ?");
                stmt.setLong(1, segment.getID());
                stmt.setLong(2, language.getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // Only a found description is added; a segment without one in that language
                    // gets nothing.
                    segment.addDescription(new obvatia.bl.DescriptionObject('X', language, rs.getString(1)));
                }
            } catch (Exception e) {
                // A failure here goes to handle per customer; if handle returns, the loop goes on
                // with the next customer.
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            if (customer.getVisitAddress() != null) {
                getPersistenceDelegateByPO(obvatia.bl.customer.Address.class).loadInfo(customer.getVisitAddress());
            }
            if (customer.getDebtor() != null) {
                // The debtor is loaded through this delegate's loadInfo first, because its invoice
                // address id is only there after that load.
                loadInfo(customer.getDebtor());
                if (customer.getDebtor().getInvoiceAddress() != null) {
                    getPersistenceDelegateByPO(obvatia.bl.customer.Address.class).loadInfo(customer.getDebtor().getInvoiceAddress());
                }
            }
        }
        return customers;
    }

    /** The active customer with the name (the first by number when several share it), null when there is none. */
    public Customer getCustomerForLCTTransaction(String customerName, obvatia.util.ABSResourceBundle res) throws ServerArchipelException {
        // upper on both sides makes the match ignore case, e.g. "north" finds "North".
        return first(selectList("where upper(NAME) = upper(?) and ACTIVE = 'Y' order by CUSTOMERNUMBER", customerName));
    }

    /** Sets whether loss charge and residual value are charged for the customer (bill assure). */
    public void updateChargeLossChargeAndResidualValueForBillAssure(boolean enableBillAssure, long customerID) throws ServerArchipelException {
        execUpdate("update CUSTOMER set CHARGELOSSCHARGE = ? where CUSTOMER_ID = ?", enableBillAssure ? "Y" : "N", customerID);
    }

    /** Loads the customer's own row, its grades included. */
    public void loadCustomerGrades(Customer customer) throws ServerArchipelException {
        // Same as loadInfo, where the grade references are read by the extra query.
        loadInfo(customer);
    }

    /** Loads the customer's own row for the consignment note. */
    public void loadCustomerMinInfoForConsNoteGeneration(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
    }

    /** The master account's contract usage (number) and whether it restricts its customers to its products ("Y"/"N", name). */
    public DTONumber getCustomerMasterAccountSettings(long masterAccountID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTUSAGE, RESTRICTONMAPRODUCTS from CUSTOMER where CUSTOMER_ID = ?");
            stmt.setLong(1, masterAccountID);
            rs = stmt.executeQuery();
            // An id with no row still gets a DTONumber, with contract usage 0 and "N", so callers
            // get an answer unless the query fails.
            return rs.next() ? new DTONumber(masterAccountID, rs.getLong(1), rs.getString(2)) : new DTONumber(masterAccountID, 0, "N");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The customer's default invoice frequency, null when it has none. */
    public obvatia.bl.billing.InvoiceFrequency getCustomerDefaultFrequency(long customerID) throws ServerArchipelException {
        // The is not null filter turns an empty column into no row, so queryLong returns -1 and
        // the result is null.
        long id = queryLong("select INVOICEFREQUENCY_ID from CUSTOMER where CUSTOMER_ID = ? and INVOICEFREQUENCY_ID is not null", customerID);
        return id > 0 ? new obvatia.bl.billing.InvoiceFrequency(id) : null;
    }

    /**
     * The delivered-to customers whose debtor or pay-by customer is the given customer (itself left out), by number;
     * with allBu false only those of the customer's default business unit.
     */
    public List<obvatia.dto.customer.DTOCustomer> getDeltoCustomersForDebtorOrPayBy(long customerID, boolean allBu) throws ServerArchipelException {
        List<obvatia.dto.customer.DTOCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, cur.CURRENCY_ID, cur.CODE, cur.DECIMALS"
                    + " from CUSTOMER c left join CURRENCY cur on cur.CURRENCY_ID = c.CURRENCY_ID"
                    + " where c.CUSTOMER_ID <> ? and (c.DEBTOR_ID = ? or c.CUSTOMER_ID in"
                    + " (select CUSTOMER_ID from CUSTOMERBILLINGINFO where PAYBYCUSTOMER_LINK_ID = ?))"
                    + (allBu ? "" : " and c.DEFAULTBUSINESSUNIT_ID = (select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?)")
                    + " order by c.CUSTOMERNUMBER");
            // The customer id fills every ? in turn: the exclusion of itself, the debtor test, the
            // pay-by subquery and, when present, the business unit subquery.
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, customerID);
            if (!allBu) {
                stmt.setLong(4, customerID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new obvatia.dto.customer.DTOCustomer(rs.getLong(1), rs.getLong(2), rs.getString(3),
                        new Currency(rs.getLong(4), rs.getString(5), 0, rs.getInt(6))));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static java.sql.Date day(Date date) {
        // Converts to java.sql.Date for binding; null stays null, so callers can pass a missing
        // date.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    private static String yn(boolean value) {
        // The Y/N text used by every flag column.
        return value ? "Y" : "N";
    }

    /** " in (?, ?, ...)" for the number of values. */
    private static String inList(int count) {
        // Builds the placeholder list for an SQL in; e.g. 3 gives " in (?, ?, ?)", and zero values
        // give " in (null)", which matches no row.
        return " in (" + (count == 0 ? "null" : String.join(", ", java.util.Collections.nCopies(count, "?"))) + ")";
    }

    private Customer loaded(long customerID) throws ServerArchipelException {
        // Ids of 0 or below return null without a query.
        return customerID <= 0 ? null : byID(customerID);
    }

    /** The customer's special price list: a price list per customer of its own (priority 1), when it has none yet. */
    public void addCustomerSpecialPriceList(long customerID) throws ServerArchipelException {
        // A customer's own price list is one without GENERALPRICELIST_ID; the insert runs only
        // when none exists, with today's date, priority 1 and price type 1 written as constants.
        if (queryLong("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and GENERALPRICELIST_ID is null", customerID) == 0) {
            // getTableNextID supplies the new row id, and the values follow the column order of
            // the insert.
            execUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, DATEACTIVE, PRIORITY, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, 1, 1, ?, ?)", getTableNextID("PRICELISTPERCUSTOMER"), customerID, day(new Date()),
                    getSysUserID(), new Timestamp(System.currentTimeMillis()));
        }
    }

    /** The customer's price list for the customer-owned garments (price type 2), when it has none yet. */
    public void createCogPriceListPerCustomer(long customerID) throws ServerArchipelException {
        // The check looks at price type 2 only, so a customer with price lists of other types
        // still gets this one, with priority 2.
        if (queryLong("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = 2", customerID) == 0) {
            execUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, DATEACTIVE, PRIORITY, PRICETYPE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, 2, 2, ?, ?)", getTableNextID("PRICELISTPERCUSTOMER"), customerID, day(new Date()),
                    getSysUserID(), new Timestamp(System.currentTimeMillis()));
        }
    }

    public boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException {
        // Any locker row of the customer counts.
        return queryLong("select count(*) from LOCKER where CUSTOMER_ID = ?", subCustomerID) > 0;
    }

    /** The cost centers of the customer that the web user may move wearers to. */
    public int countMoveToCostCentersForCustomerWebUserCount(long customerID, long webUserID) throws ServerArchipelException {
        // All cost centers of the customer are counted when the web user is linked to that
        // customer at all, else 0; the link decides, not each cost center.
        return (int) queryLong("select count(*) from COSTCENTER cc where cc.CUSTOMER_ID = ? and exists (select 1 from WEBUSERCUSTOMER wuc"
                + " where wuc.CUSTOMER_ID = cc.CUSTOMER_ID and wuc.WEBUSER_ID = ?)", customerID, webUserID);
    }

    /** True when customer-owned items of one of the customers are in circulation. */
    public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID)
            throws ServerArchipelException {
        // The five ids are matched together, so an id no customer has simply matches nothing; only
        // customer-owned items with STATUS_ID 1 to 4 count.
        return queryLong("select count(*) from UNIQUEITEM where CUSTOMEROWNED = 'Y' and STATUS_ID in (1, 2, 3, 4)"
                + " and CUSTOMER_ID in (?, ?, ?, ?, ?)", customerID, debtorID, masterAccountID, commonCustomerID, otherCustomerID) > 0;
    }

    /** The delivery points of the locker main customer that the sub customer's delivery points are connected to. */
    public List<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException {
        List<DTOCodeDesc> result = new ArrayList<>();
        // The sub customer's LOCKERMAINCUSTOMER_ID picks the delivery points, and a locker of the
        // sub customer there keeps a point; the sub customer id is bound for both.
        for (Object[] row : DbUtils.queryRows("select dp.DELIVERYPOINT_ID, dp.CODE, dp.DESCRIPTION from DELIVERYPOINT dp where dp.CUSTOMER_ID ="
                + " (select LOCKERMAINCUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ?) and exists (select 1 from LOCKER l"
                + " where l.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID and l.CUSTOMER_ID = ?) order by dp.CODE", subCustomerID, subCustomerID)) {
            // Columns are read by position into id, code and description.
            result.add(new DTOCodeDesc(DbUtils.asLong(row[0]), (String) row[1], (String) row[2]));
        }
        return result;
    }

    public boolean existsCustomerWithAddress(long addressID) throws ServerArchipelException {
        // The address id is bound three times, once per address column, so a mail address counts
        // as well.
        return queryLong("select count(*) from CUSTOMER where VISITADDRESS_ID = ? or INVOICEADDRESS_ID = ? or MAILADDRESS_ID = ?",
                addressID, addressID, addressID) > 0;
    }

    /** True when the business units of the customer are all among those of a user group (business units per user group). */
    public boolean existsCustomersForBUPerUserGroup(long customerID) throws ServerArchipelException {
        // The count is above 0 as soon as one BUSINESSUNITSPERUSERGROUP row lists the customer's
        // default business unit.
        return queryLong("select count(*) from CUSTOMER c, BUSINESSUNITSPERUSERGROUP bug where c.CUSTOMER_ID = ?"
                + " and bug.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID", customerID) > 0;
    }

    /** True when other customers have the debtor; with onlyActiveDeliveryCust only those active on the date. */
    public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust, Date dateInactive) throws ServerArchipelException {
        if (!onlyActiveDeliveryCust) {
            return queryLong("select count(*) from CUSTOMER where DEBTOR_ID = ? and CUSTOMER_ID <> ?", debtorID, debtorID) > 0;
        }
        // Active here means ACTIVE 'Y' and no inactive date or one after the given date; a null
        // date is replaced by today, e.g. a customer going inactive on that very day does not
        // count.
        return queryLong("select count(*) from CUSTOMER where DEBTOR_ID = ? and CUSTOMER_ID <> ? and ACTIVE = 'Y'"
                + " and (DATEINACTIVE is null or DATEINACTIVE > ?)", debtorID, debtorID, day(dateInactive == null ? new Date() : dateInactive)) > 0;
    }

    public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where LOCKERMAINCUSTOMER_ID = ?", customerID) > 0;
    }

    public List<Customer> existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
        // Returns the customers themselves rather than a flag; the master account's own row is
        // left out.
        return selectList("where MASTERACCOUNT_ID = ? and CUSTOMER_ID <> ? order by CUSTOMERNUMBER", masterAccountID, masterAccountID);
    }

    /** True when the customer is invoiced by a business unit (customer activities) that does not invoice its debtor. */
    public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException {
        // A customer activity counts when no activity of the debtor has the same
        // INVOICEBUSINESSUNIT_ID; a customer without activities gives false.
        return queryLong("select count(*) from CUSTOMERACTIVITIES ca where ca.CUSTOMER_ID = ? and not exists (select 1 from CUSTOMERACTIVITIES d"
                + " where d.CUSTOMER_ID = ? and d.INVOICEBUSINESSUNIT_ID = ca.INVOICEBUSINESSUNIT_ID)", customerID, debtorID) > 0;
    }

    public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and AUTOMATICSALES = 'Y'", customerID) > 0;
    }

    /**
     * Runs the shared route query: active route stops joined to their routes, one row per route
     * through distinct, ordered by route code; the where text is ANDed in and its ? marks take the
     * values in order.
     */
    private List<DTORoute> routes(String where, Object... values) throws ServerArchipelException {
        List<DTORoute> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select distinct r.ROUTE_ID, r.CODE, r.DESCRIPTION from ROUTE r, ROUTESTOP rs"
                + " where rs.ROUTE_ID = r.ROUTE_ID and rs.ACTIVE = 'Y' and " + where + " order by r.CODE", values)) {
            DTORoute route = new DTORoute();
            route.setRouteID(DbUtils.asLong(row[0]));
            route.setCode((String) row[1]);
            route.setDescription((String) row[2]);
            result.add(route);
        }
        return result;
    }

    /** The routes that stop at the main customer's locker delivery points (routeID > 0: only that route). */
    public List<DTORoute> existsRoutesForLockerMainCustomer(long mainCustomerID, long routeID) throws ServerArchipelException {
        // routeID is bound twice: a value of 0 or below makes the first test true and turns the
        // route filter off, e.g. 0 lists every route, 7 only route 7; only stops at delivery
        // points with a locker count.
        return routes("rs.CUSTOMER_ID = ? and (? <= 0 or r.ROUTE_ID = ?) and exists (select 1 from LOCKER l where l.DELIVERYPOINT_ID = rs.DELIVERYPOINT_ID)",
                mainCustomerID, routeID, routeID);
    }

    /** The routes that stop at the sub customer (routeID > 0: only that route). */
    public List<DTORoute> existsRoutesForLockerSubCustomer(long subCustomerID, long routeID) throws ServerArchipelException {
        // Same route switch as for the main customer, without the locker test.
        return routes("rs.CUSTOMER_ID = ? and (? <= 0 or r.ROUTE_ID = ?)", subCustomerID, routeID, routeID);
    }

    public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID) throws ServerArchipelException {
        // The sub customer's locker main customer is looked up in the subquery; a deliveryPointID
        // of 0 or below accepts any delivery point, and the first route by code is returned, or
        // null.
        List<DTORoute> list = routes("rs.CUSTOMER_ID = (select LOCKERMAINCUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ?) and r.ROUTE_ID = ?"
                + " and (? <= 0 or rs.DELIVERYPOINT_ID = ?)", subCustomerID, routeID, deliveryPointID, deliveryPointID);
        return list.isEmpty() ? null : list.get(0);
    }

    public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID) throws ServerArchipelException {
        // Any stop of a customer whose LOCKERMAINCUSTOMER_ID is the main customer counts.
        List<DTORoute> list = routes("r.ROUTE_ID = ? and rs.CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where LOCKERMAINCUSTOMER_ID = ?)",
                routeID, mainCustomerID);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lists customers owning unique items of business units of a plant, once each; filter is
     * appended as extra conditions, and values must give the plant id first, then the filter's ?
     * values in order.
     */
    private List<DTONumber> bufferCustomers(String filter, Object... values) throws ServerArchipelException {
        List<DTONumber> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select distinct c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME from CUSTOMER c, UNIQUEITEM ui, BUSINESSUNIT bu"
                + " where ui.CUSTOMER_ID = c.CUSTOMER_ID and ui.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ?" + filter
                + " order by c.CUSTOMERNUMBER", values)) {
            result.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2]));
        }
        return result;
    }

    /** The customers with items of the plant (the process buffer). */
    public List<DTONumber> findAllCustomersForProcessBuffer(long plantID) throws ServerArchipelException {
        return bufferCustomers("", plantID);
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProduct(long plantID, int productID) throws ServerArchipelException {
        // The plant id fills the first ? and the product id the one in the filter.
        return bufferCustomers(" and ui.PRODUCT_ID = ?", plantID, productID);
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductAndSize(long plantID, int productID, int sizeDefinitionID)
            throws ServerArchipelException {
        return bufferCustomers(" and ui.PRODUCT_ID = ? and ui.SIZEDEFINITION_ID = ?", plantID, productID, sizeDefinitionID);
    }

    public List<DTONumber> findCustomersForProcessBufferWithFilterOnProductGroup(long plantID, int productGroupID) throws ServerArchipelException {
        // Products of the group are matched through a subquery on PRODUCT.
        return bufferCustomers(" and ui.PRODUCT_ID in (select PRODUCT_ID from PRODUCT where PRODUCTGROUP_ID = ?)", plantID, productGroupID);
    }

    /** The customer's address of the type ("V" visit, "I" invoice, "M" mail), loaded. */
    public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
        // Any type other than "I" or "M", null included, reads the visit address; the column name
        // is one of these three fixed names, never the argument itself.
        String column = "I".equals(addressType) ? "INVOICEADDRESS_ID" : "M".equals(addressType) ? "MAILADDRESS_ID" : "VISITADDRESS_ID";
        long addressID = queryLong("select " + column + " from CUSTOMER where CUSTOMER_ID = ? and " + column + " is not null", customerID);
        // No row, or an empty column filtered out by is not null, gives -1 and so null.
        if (addressID <= 0) {
            return null;
        }
        Address address = new Address(addressID);
        // The address is filled through its own delegate before it is returned.
        getPersistenceDelegateByPO(Address.class).loadInfo(address);
        return address;
    }

    public Address getVisitAddress(long customerID) throws ServerArchipelException {
        return getAddressForCustomer(customerID, "V");
    }

    /** The active customers of the business unit (code) delivered on the day, as "number;name" lines. */
    public String getAllActiveCustomersForBU(String businessUnitCode, int dayID) throws ServerArchipelException {
        StringBuilder list = new StringBuilder();
        for (Object[] row : DbUtils.queryRows("select c.CUSTOMERNUMBER, c.NAME from CUSTOMER c, BUSINESSUNIT bu where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID"
                + " and bu.CODE = ? and c.ACTIVE = 'Y' and exists (select 1 from CUSTOMERDELIVERYDAY cdd, DAY d where cdd.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and cdd.DAY_ID = d.DAY_ID and d.DAYNUMBER = ?) order by c.CUSTOMERNUMBER", businessUnitCode, dayID)) {
            // Each line is number, semicolon, name and a newline, e.g. 1001;Name; a null name is
            // appended as the text "null" by StringBuilder.
            list.append(DbUtils.asLong(row[0])).append(';').append(row[1]).append('\n');
        }
        // No matching customer gives an empty string.
        return list.toString();
    }

    /** The pay-by customers of the plant that receive their documents (invoices, statements) by e-mail. */
    public List<Customer> getAllPayByCustomersForEmailInvoices(long plantID, int documentType, boolean directInvoice) throws ServerArchipelException {
        // A customer qualifies when a billing info row names it as pay-by customer, or when its
        // own billing row has no pay-by link (coalesce); it also needs an e-mail, and
        // directInvoice adds the DIRECTINVDELIVERIES test.
        return selectList("where ACTIVE = 'Y' and EMAIL is not null and DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
                + " and CUSTOMER_ID in (select coalesce(PAYBYCUSTOMER_LINK_ID, CUSTOMER_ID) from CUSTOMERBILLINGINFO)"
                + (directInvoice ? " and DIRECTINVDELIVERIES = 'Y'" : "") + " order by CUSTOMERNUMBER", plantID);
    }

    public List<Customer> getAllPayByCustomersForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        // The pay-by ids are read once and the criteria's customers are filtered against that list
        // in memory.
        List<Long> payBy = queryLongs("select distinct PAYBYCUSTOMER_LINK_ID from CUSTOMERBILLINGINFO where PAYBYCUSTOMER_LINK_ID is not null");
        for (Customer customer : getCollection(sc)) {
            if (payBy.contains(customer.getID())) {
                result.add(customer);
            }
        }
        return result;
    }

    public long getBulkDeliveryDepartment(long customerID) throws ServerArchipelException {
        // Gives -1 for an unknown customer or an empty column.
        return queryLong("select BULKDELIVERYDEPARTMENT_ID from CUSTOMER where CUSTOMER_ID = ? and BULKDELIVERYDEPARTMENT_ID is not null", customerID);
    }

    /** The customer's repair charging (number) and customer-owned garment repair charging (number2). */
    public TwoNumbersDTO getChargeRepairsAndRepairsCOG(long customerID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CHARGEREPAIRS, CHARGEREPAIRCOG from CUSTOMER where CUSTOMER_ID = ?", customerID);
        // An unknown customer gives null; CHARGEREPAIRS fills the first number and CHARGEREPAIRCOG
        // the second.
        return rows.isEmpty() ? null : new TwoNumbersDTO(customerID, DbUtils.asLong(rows.get(0)[0]), DbUtils.asLong(rows.get(0)[1]), null);
    }

    public List<Customer> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The debtors (customers that are their own debtor) with numbers in the range, of the business unit when given. */
    public List<Customer> getCollectionOfDebtorsByCustomerNumberRange(long minNumber, long maxNumber, long buID) throws ServerArchipelException {
        // between is inclusive at both ends; a buID of 0 or below disables the business unit
        // filter, since it is bound twice into (? <= 0 or ...).
        return selectList("where DEBTOR_ID = CUSTOMER_ID and CUSTOMERNUMBER between ? and ? and (? <= 0 or DEFAULTBUSINESSUNIT_ID = ?)"
                + " order by CUSTOMERNUMBER", minNumber, maxNumber, buID, buID);
    }

    public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
        // Active lines have no inactive date or one after today.
        return (int) queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CUSTOMERCOSTSPECIFICATION_ID = ?"
                + " and (DATEINACTIVE is null or DATEINACTIVE > ?)", customerID, customerCostSpecificationID, day(new Date()));
    }

    public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
        return (int) queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CUSTOMERCOSTSPECIFICATION_ID = ?",
                customerID, customerCostSpecificationID);
    }

    public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException {
        // Gives -1 for an unknown customer and 0 for a customer without country.
        return queryLong("select COUNTRY_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public String getCsvFileSeparatorByCustomerNo(long customerNumber) throws ServerArchipelException {
        // Looks up by CUSTOMERNUMBER, not by id; with several matches the first row returned is
        // used.
        List<Object[]> rows = DbUtils.queryRows("select CSVFILESEPARATOR from CUSTOMER where CUSTOMERNUMBER = ?", customerNumber);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** The number of customers with the EDI method of the type (1 EDIFAKT, 2 IO ...) among the customer and its delivered-to customers. */
    public int getCustForEDIFAKTOIO(long customerID, int type) throws ServerArchipelException {
        // The type is bound as its string form, so EDIMETHOD is compared as text, e.g. type 1
        // matches '1'; the customer and the customers with it as debtor are counted.
        return (int) queryLong("select count(*) from CUSTOMER where (CUSTOMER_ID = ? or DEBTOR_ID = ?) and EDIMETHOD = ?",
                customerID, customerID, String.valueOf(type));
    }

    public long getCustomerDefaultBusinessUnitID(long customerID) throws ServerArchipelException {
        return queryLong("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    /** Another customer (not exceptThisID) with the CRM number, null when there is none. */
    public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException {
        // The customer given as exceptThisID never matches itself, so checking a customer against
        // its own CRM number finds only others; the first match is returned.
        List<Object[]> rows = DbUtils.queryRows("select CUSTOMER_ID, CUSTOMERNUMBER, NAME from CUSTOMER where CRMCUSTOMERNUMBER = ? and CUSTOMER_ID <> ?",
                crmNo, exceptThisID);
        return rows.isEmpty() ? null : new DTONumber(DbUtils.asLong(rows.get(0)[0]), DbUtils.asLong(rows.get(0)[1]), (String) rows.get(0)[2]);
    }

    /** The customer's number, name, legal name and VAT number (the fiscal document's customer data). */
    public List getCustomerInfoForCFD(long customerID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select CUSTOMERNUMBER, NAME, LEGALNAME, VATNUMBER from CUSTOMER where CUSTOMER_ID = ?", customerID);
        // Values come back raw in select order; an unknown customer gives an empty list, and the
        // copy makes the list changeable.
        return rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList(rows.get(0)));
    }

    public PersistentObject getCustomerInfoForCostCenter(long customerID) throws ServerArchipelException {
        // Full row by id, returned as its PersistentObject supertype.
        return byID(customerID);
    }

    public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException {
        return byID(customer.getID());
    }

    public String getCustomerLanguageCode(long customerID) throws ServerArchipelException {
        // The language code comes through LANGUAGE_ID; null when the customer or its language has
        // no row.
        List<Object[]> rows = DbUtils.queryRows("select l.CODE from CUSTOMER c, LANGUAGES l where c.LANGUAGE_ID = l.LANGUAGE_ID and c.CUSTOMER_ID = ?", customerID);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * Shared light query: id, number and name of the customers matching the where text, with the
     * values bound in order.
     */
    private List<DTOCustomerInfo> customerInfos(String where, Object... values) throws ServerArchipelException {
        List<DTOCustomerInfo> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CUSTOMER_ID, CUSTOMERNUMBER, NAME from CUSTOMER " + where, values)) {
            result.add(new DTOCustomerInfo(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2]));
        }
        return result;
    }

    /** The active customers whose packing notes are generated at inscan. */
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
        // INSCANBASEDFORECAST must be 'Y' as well as ACTIVE.
        return customerInfos("where ACTIVE = 'Y' and INSCANBASEDFORECAST = 'Y' order by CUSTOMERNUMBER");
    }

    /** The active customers (on the date) whose search name or name contains the text; with pendingNotes those with unfinished consignment notes. */
    public List<DTOCustomerInfo> getCustomersForSearch(String searchName, Date date, boolean pendingNotes) throws ServerArchipelException {
        // The same like pattern is bound for SEARCHNAME and NAME; a null date compares
        // DATEINACTIVE with NULL, which is never true, so then only customers without inactive
        // date are found.
        return customerInfos("where (upper(SEARCHNAME) like ? or upper(NAME) like ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)"
                + (pendingNotes ? " and CUSTOMER_ID in (select CUSTOMER_ID from CONSIGNMENTNOTE where STATUS = 0)" : "")
                + " order by CUSTOMERNUMBER", like(searchName), like(searchName), day(date));
    }

    public List<DTOCustomerInfo> getCustomersForSearchForConsNote(String searchName, Date date, boolean forGenerate) throws ServerArchipelException {
        // forGenerate adds CONSIGNMENTNOTELEVEL > 0; otherwise the search equals
        // getCustomersForSearch without pending notes.
        return customerInfos("where (upper(SEARCHNAME) like ? or upper(NAME) like ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)"
                + (forGenerate ? " and CONSIGNMENTNOTELEVEL > 0" : "") + " order by CUSTOMERNUMBER", like(searchName), like(searchName), day(date));
    }

    private static String like(String text) {
        // Wraps the upper-cased text in % for a contains match, e.g. "ab" gives "%AB%"; null gives
        // "%%", which matches any non-null value.
        return "%" + (text == null ? "" : text.toUpperCase()) + "%";
    }

    public long getCustomerNumberById(long customerID) throws ServerArchipelException {
        return queryLong("select CUSTOMERNUMBER from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public long getCustomerPlantID(long customerID) throws ServerArchipelException {
        // Plant of the default business unit; -1 when the customer or business unit row is
        // missing.
        return queryLong("select bu.PLANT_ID from CUSTOMER c, BUSINESSUNIT bu where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and c.CUSTOMER_ID = ?", customerID);
    }

    public int getCustomerRelatedValue(long customerID) throws ServerArchipelException {
        return (int) queryLong("select CUSTOMERRELATED from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public void updateCustomerRelated(long customerID, int value) throws ServerArchipelException {
        execUpdate("update CUSTOMER set CUSTOMERRELATED = ? where CUSTOMER_ID = ?", value, customerID);
    }

    /** The master customer and the customers of it (debtor or master account) that a contact can be linked to. */
    public List<LinkContactExtraCustomers> getCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException {
        List<LinkContactExtraCustomers> result = new ArrayList<>();
        // The master customer itself is left out by CUSTOMER_ID <> ?; only active customers with
        // it as debtor or master account are listed.
        for (Object[] row : DbUtils.queryRows("select CUSTOMER_ID, CUSTOMERNUMBER, NAME from CUSTOMER where CUSTOMER_ID <> ? and (DEBTOR_ID = ?"
                + " or MASTERACCOUNT_ID = ?) and ACTIVE = 'Y' order by CUSTOMERNUMBER", masterCustomerID, masterCustomerID, masterCustomerID)) {
            LinkContactExtraCustomers link = new LinkContactExtraCustomers(DbUtils.asLong(row[0]));
            // The number is passed on as text.
            link.setCustomerNumber(String.valueOf(DbUtils.asLong(row[1])));
            link.setCustomerName((String) row[2]);
            result.add(link);
        }
        return result;
    }

    /** The customers of the web user other than the excluded one. */
    public List<Customer> getCustomersForMoveClientOnWeb(long excludedCustomerID, long webUserID) throws ServerArchipelException {
        // The web user's customers come from WEBUSERCUSTOMER, minus the excluded one.
        return selectList("where CUSTOMER_ID <> ? and CUSTOMER_ID in (select CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ?)"
                + " order by CUSTOMERNUMBER", excludedCustomerID, webUserID);
    }

    public List<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException {
        // The given customer is included even when the web user is not linked to it, but only when
        // active.
        return selectList("where ACTIVE = 'Y' and (CUSTOMER_ID = ? or CUSTOMER_ID in (select CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ?))"
                + " order by CUSTOMERNUMBER", customerID, webUserID);
    }

    /** The residential (presort) customers of the criteria. */
    public List<Customer> getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
        // Presort customer ids are read once, and the criteria's customers are filtered against
        // them in memory.
        List<Long> presort = queryLongs("select CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS where PRESORTCUSTOMER = 'Y'");
        List<Customer> result = new ArrayList<>();
        for (Customer customer : getCollection(sc)) {
            if (presort.contains(customer.getID())) {
                result.add(customer);
            }
        }
        return result;
    }

    /** The active customers matching the filters that are given (> 0 or not empty), of the selected business units. */
    public List<Customer> getCustomersForProductConversionWizard(long buID, long marketSegmentID, long masterAccountID, long chainID, String partialName,
            long custNumber, List<Long> selectedBUsIDsList) throws ServerArchipelException {
        StringBuilder where = new StringBuilder("where ACTIVE = 'Y'");
        List<Object> values = new ArrayList<>();
        // Each pair holds a filter value and its condition; a value of 0 or below leaves the
        // condition out, so the ? marks and the values stay in step.
        Object[][] filters = {{buID, " and DEFAULTBUSINESSUNIT_ID = ?"}, {marketSegmentID, " and MARKETSEGMENT_ID = ?"},
            {masterAccountID, " and MASTERACCOUNT_ID = ?"}, {chainID, " and CHAIN_ID = ?"}, {custNumber, " and CUSTOMERNUMBER = ?"}};
        for (Object[] filter : filters) {
            // The values are boxed from long parameters, so the cast to Long holds.
            if ((Long) filter[0] > 0) {
                where.append(filter[1]);
                values.add(filter[0]);
            }
        }
        if (partialName != null && !partialName.isEmpty()) {
            where.append(" and upper(NAME) like ?");
            // The name filter is a contains match on the upper-cased name, e.g. buID 5 and name
            // "ab" with the rest 0 build "where ACTIVE = 'Y' and DEFAULTBUSINESSUNIT_ID = ? and
            // upper(NAME) like ?" with values 5 and "%AB%".
            values.add(like(partialName));
        }
        if (selectedBUsIDsList != null && !selectedBUsIDsList.isEmpty()) {
            where.append(" and DEFAULTBUSINESSUNIT_ID").append(inList(selectedBUsIDsList.size()));
            values.addAll(selectedBUsIDsList);
        }
        return selectList(where + " order by CUSTOMERNUMBER", values.toArray());
    }

    public List<Customer> getCustomersListForDebtor(long debtorID) throws ServerArchipelException {
        return selectList("where DEBTOR_ID = ? order by CUSTOMERNUMBER", debtorID);
    }

    /** The active customers with no route stop on a route with a truck. */
    public List<Customer> getCustomersNotAssignedToTruck() throws ServerArchipelException {
        return selectList("where ACTIVE = 'Y' and not exists (select 1 from ROUTESTOP rs, ROUTE r where rs.ROUTE_ID = r.ROUTE_ID"
                + " and rs.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and r.TRUCK_ID is not null) order by CUSTOMERNUMBER");
    }

    public List<Customer> getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException {
        return selectList("where SICCODE_ID = ? order by CUSTOMERNUMBER", sicCodeID);
    }

    /**
     * The customers to invoice: with customerID > 0 that one, else those numbered from min to max, of the invoice business unit
     * (their own or that of one of their activities); onlyDebtors: only customers that are their own debtor.
     */
    public List<Customer> getCustomersToInvoice(long customerID, long minCustomerNo, long maxCustomerNo, boolean onlyDebtors, boolean onlyConsolidated,
            List<Long> customerIDs, BusinessUnit invoiceBU, boolean onlyActive) throws ServerArchipelException {
        // A customerID above 0 replaces the number range; otherwise both range ends are bound,
        // inclusive.
        StringBuilder where = new StringBuilder(customerID > 0 ? "where CUSTOMER_ID = ?" : "where CUSTOMERNUMBER between ? and ?");
        // List.of is immutable, so it is copied into an ArrayList before more values are added.
        List<Object> values = new ArrayList<>(customerID > 0 ? List.of(customerID) : List.of(minCustomerNo, maxCustomerNo));
        if (onlyDebtors) {
            where.append(" and DEBTOR_ID = CUSTOMER_ID");
        }
        if (onlyConsolidated) {
            where.append(" and CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMERBILLINGINFO where CONSOLIDATEDINVOICE = 'Y')");
        }
        if (onlyActive) {
            where.append(" and ACTIVE = 'Y'");
        }
        if (customerIDs != null && !customerIDs.isEmpty()) {
            where.append(" and CUSTOMER_ID").append(inList(customerIDs.size()));
            values.addAll(customerIDs);
        }
        if (invoiceBU != null) {
            where.append(" and (coalesce(DEFAULTINVOICEBUSINESSUNIT_ID, DEFAULTBUSINESSUNIT_ID) = ? or CUSTOMER_ID in"
                    + " (select CUSTOMER_ID from CUSTOMERACTIVITIES where INVOICEBUSINESSUNIT_ID = ?))");
            values.add(invoiceBU.getID());
            values.add(invoiceBU.getID());
        }
        // The where text and the values were built in the same order, so each ? gets its value by
        // position.
        return selectList(where + " order by CUSTOMERNUMBER", values.toArray());
    }

    /** The customers on the route control's route whose order form is printed (communication method). */
    public List<Customer> getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException {
        // The route comes from the route control; customers need an active stop on it and a
        // communication method.
        return selectList("where ACTIVE = 'Y' and COMMUNICATIONMETHOD_ID is not null and CUSTOMER_ID in (select rs.CUSTOMER_ID from ROUTESTOP rs"
                + " where rs.ACTIVE = 'Y' and rs.ROUTE_ID = (select ROUTE_ID from ROUTECONTROL where ROUTECONTROL_ID = ?)) order by CUSTOMERNUMBER", rc.getID());
    }

    /**
     * The active customers (in the number, route, depot and communication method ranges) of the plant delivered on the date's day,
     * whose order form is printed.
     */
    public List<Customer> getCustomersToPrintOrderForm(Date deliveryDate, int selectionType, String minDepotCode, String maxDepotCode, long minRouteNr,
            long maxRouteNr, long minCustomerNr, long maxCustomerNr, String minCommMeth, String maxCommMeth, long languageID, long plantID)
            throws ServerArchipelException {
        // A languageID of 0 or below disables the language filter; the values follow the ? marks:
        // number range, language twice, method codes, plant, route numbers, depot codes and the
        // weekday from ABSDateUtils.getABSDayOfWeek, compared with the DAYNUMBER of the route's
        // driving day.
        return selectList("where ACTIVE = 'Y' and CUSTOMERNUMBER between ? and ? and (? <= 0 or LANGUAGE_ID = ?)"
                + " and COMMUNICATIONMETHOD_ID in (select COMMUNICATIONMETHOD_ID from COMMUNICATIONMETHOD where CODE between ? and ?)"
                + " and CUSTOMER_ID in (select rs.CUSTOMER_ID from ROUTESTOP rs, ROUTE r, DEPOT dp, DAY d where rs.ROUTE_ID = r.ROUTE_ID and rs.ACTIVE = 'Y'"
                + " and r.DEPOT_ID = dp.DEPOT_ID and r.DRIVINGDAY_ID = d.DAY_ID and r.PLANT_ID = ? and r.ROUTENUMBER between ? and ?"
                + " and dp.CODE between ? and ? and d.DAYNUMBER = ?) order by CUSTOMERNUMBER", minCustomerNr, maxCustomerNr, languageID, languageID,
                minCommMeth, maxCommMeth, plantID, minRouteNr, maxRouteNr, minDepotCode, maxDepotCode,
                ABSDateUtils.getABSDayOfWeek(day(deliveryDate)));
    }

    /** The customers with items of the batch that are scanned specially (residential presort). */
    public List<Customer> getCustomersWithSpecialScan(long batchID) throws ServerArchipelException {
        // Both conditions are subqueries: a presort setting, and a BATCH row with this id for the
        // customer.
        return selectList("where CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMERRESIDENTIALSETTINGS where PRESORTCUSTOMER = 'Y')"
                + " and CUSTOMER_ID in (select CUSTOMER_ID from BATCH where BATCH_ID = ?) order by CUSTOMERNUMBER", batchID);
    }

    /** Per special-scan customer of the batch (clientID > 0: that one; presortNumber > 0: that presort): id, number, name. */
    public List getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        List<DTONumber> result = new ArrayList<>();
        for (Customer customer : getCustomersWithSpecialScan(batchID)) {
            // A clientID of 0 or below keeps every special-scan customer of the batch.
            if (clientID <= 0 || customer.getID() == clientID) {
                result.add(new DTONumber(customer.getID(), customer.getNumber(), customer.getName()));
            }
        }
        return result;
    }

    public List getCustomersWithSpecialScanInfo(long batchID, int clientID, int presortNumber) throws ServerArchipelException {
        // The cast to long makes this call the long overload; without it the call would select
        // this int version again.
        return getCustomersWithSpecialScanInfo(batchID, (long) clientID, presortNumber);
    }

    public Customer getDebtorForCustomer(long customerID) throws ServerArchipelException {
        // The debtor is read as a full customer row through the customer's DEBTOR_ID; null when
        // either is missing.
        return first(selectList("where CUSTOMER_ID = (select DEBTOR_ID from CUSTOMER where CUSTOMER_ID = ?)", customerID));
    }

    /** The delivered-to customers of the debtor that have no invoice contact person or no e-mail. */
    public List<Long> getDelToCustomerListWithoutInvoiceContactPersonAndEmail(long debtorID) throws ServerArchipelException {
        // Either missing value is enough, and the debtor itself is left out.
        return queryLongs("select CUSTOMER_ID from CUSTOMER where DEBTOR_ID = ? and CUSTOMER_ID <> ? and (INVOICECONTACTPERSON is null or EMAIL is null)"
                + " order by CUSTOMERNUMBER", debtorID, debtorID);
    }

    /** The days on which the department (or, with none, the customer) is delivered the merchandise. */
    public List<Day> getDeliveryDaysForCustomerAndDepartment(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
        List<Day> days = new ArrayList<>();
        for (DeliveryDay deliveryDay : loadDeliveryDays(customerID, typeOfMerchandise)) {
            // A customer day is kept when no department is given, when the department has that
            // day, or when the department has no days at all and so follows the customer, e.g.
            // customer days 1, 3 and 5 with department day 3 give only 3, and with no department
            // days all three.
            if (departmentID <= 0 || queryLong("select count(*) from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = ? and DAY_ID = ?", departmentID,
                    deliveryDay.getID()) > 0 || queryLong("select count(*) from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = ?", departmentID) == 0) {
                // Only the day id is carried over into a new Day.
                days.add(new Day(deliveryDay.getID()));
            }
        }
        return days;
    }

    /** The customer's delivery days per type of merchandise. */
    public java.util.Map<Integer, List<DeliveryDay>> getDeliveryDaysForPLPC(long customerID) throws ServerArchipelException {
        java.util.Map<Integer, List<DeliveryDay>> result = new java.util.HashMap<>();
        // One query per distinct type found; the HashMap does not keep the types in order.
        for (Long type : queryLongs("select distinct TYPEOFMERCHADISE from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ?", customerID)) {
            result.put(type.intValue(), loadDeliveryDays(customerID, type.intValue()));
        }
        return result;
    }

    /** The days of the customer's active delivery schemes. */
    public List<Day> getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException {
        List<Day> days = new ArrayList<>();
        // Only active scheme rows count, each day once, ordered by DAY_ID.
        for (Long dayID : queryLongs("select distinct cds.DAY_ID from CUSTOMERDELIVERYSCHEME cds, DAY d where cds.DAY_ID = d.DAY_ID"
                + " and cds.CUSTOMER_ID = ? and cds.ACTIVE = 'Y' order by cds.DAY_ID", customerID)) {
            days.add(new Day(dayID));
        }
        return days;
    }

    public String getExtraname1ByCustomerId(long customerID) throws ServerArchipelException {
        Customer customer = byID(customerID);
        return customer == null ? null : customer.getExtraname1();
    }

    public List<String> getExtranamesByCustomerId(long customerID) throws ServerArchipelException {
        List<String> names = new ArrayList<>();
        Customer customer = byID(customerID);
        if (customer != null) {
            // Both names are added even when null; an unknown customer gives an empty list.
            names.add(customer.getExtraname1());
            names.add(customer.getExtraname2());
        }
        return names;
    }

    /** The lowest customer number from min on (to max) that no customer has. */
    public long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException {
        // Numbers below 1 are never returned, since the search starts at 1 at the least.
        long number = Math.max(custMin, 1);
        // Used numbers come in ascending order; each one equal to the candidate pushes it one up,
        // and the first gap stops the loop, e.g. min 1 with 1, 2 and 4 used gives 3.
        for (Long used : queryLongs("select CUSTOMERNUMBER from CUSTOMER where CUSTOMERNUMBER between ? and ? order by CUSTOMERNUMBER", number, custMax)) {
            if (used > number) {
                break;
            }
            number = used + 1;
        }
        // When the range is full the candidate passes max and -1 is returned.
        return number > custMax ? -1 : number;
    }

    public long getFirstFreeCustomerNumber() throws ServerArchipelException {
        // The upper bound is one below Long.MAX_VALUE so the candidate can reach max + 1 without
        // overflow.
        return getFirstFreeCustomerNumber(1, Long.MAX_VALUE - 1);
    }

    /** The next customer number after the highest CRM-created one. */
    public long getFirstFreeCustomerNumberCRM() throws ServerArchipelException {
        // max() over no CRM customers is NULL, read as 0, so the first CRM number is 1.
        return Math.max(queryLong("select max(CUSTOMERNUMBER) from CUSTOMER where CRMCUSTOMERNUMBER is not null"), 0) + 1;
    }

    public long getMaxCustomerNumber() throws ServerArchipelException {
        // An empty table gives a NULL max, read as 0.
        return Math.max(queryLong("select max(CUSTOMERNUMBER) from CUSTOMER"), 0);
    }

    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        long max = 0;
        for (Object[] row : DbUtils.queryRows("select LEGACYCUSTOMERNUMBER from CUSTOMER where LEGACYCUSTOMERNUMBER is not null")) {
            try {
                // Legacy numbers are text; spaces around them are trimmed before parsing, e.g. "
                // 120", "A7" and "95" give 120.
                max = Math.max(max, Long.parseLong(((String) row[0]).trim()));
            } catch (NumberFormatException notNumeric) {
                // legacy numbers that are not numeric don't count
            }
        }
        return max;
    }

    /** The highest customer number (other than exceptCustNo) of the customers processed internally by the business unit. */
    public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException {
        // exceptCustNo is left out of the max; with no match the NULL max reads as 0.
        return Math.max(queryLong("select max(c.CUSTOMERNUMBER) from CUSTOMER c where c.CUSTOMERNUMBER <> ? and c.CUSTOMER_ID in"
                + " (select CUSTOMER_ID from CUSTOMERACTIVITIES where INTERNALPROCESSINGBU_ID = ?)", exceptCustNo, internalBUID), 0);
    }

    /**
     * The customer with the lowest (min) or highest number among those that meet the filters: of the business unit (as default, invoicing or
     * processing one, as asked), debtors only, active only, of the invoice frequency, consolidated invoice only, with no cluster,
     * and of the selection criteria.
     */
    public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean onlyDebtors,
            boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster,
            boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        // Forwards to minMax with no garment insurance filter.
        return minMax(min, processedbusinessunit, invoicedbusinessunit, businessunitID, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID,
                onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
    }

    private Customer minMax(boolean min, boolean processed, boolean invoiced, long buID, boolean onlyDebtors, boolean defaultBU, boolean onlyActive,
            long invoiceFrequencyID, boolean onlyConsolidated, boolean nullCluster, boolean defaultOrInvoiced, SelectionCriteria sc, boolean invBUOrNotCA,
            List<Integer> garmentInsurances) throws ServerArchipelException {
        // 1 = 1 lets every later condition be appended with a leading and.
        StringBuilder where = new StringBuilder("where 1 = 1");
        List<Object> values = new ArrayList<>();
        // The business unit conditions are joined with or inside one bracket; a buID of 0 or
        // below, or no flag set, leaves the business unit out.
        if (buID > 0) {
            List<String> parts = new ArrayList<>();
            if (defaultBU || defaultOrInvoiced) {
                parts.add("DEFAULTBUSINESSUNIT_ID = ?");
                values.add(buID);
            }
            // invBUOrNotCA also adds this invoicing test, then the default-without-activities one
            // below, e.g. buID 4 with it set gives the two alternatives, each bound to 4.
            if (invoiced || defaultOrInvoiced || invBUOrNotCA) {
                parts.add("CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMERACTIVITIES where INVOICEBUSINESSUNIT_ID = ?)");
                values.add(buID);
            }
            if (invBUOrNotCA) {
                // CUSTOMER.CUSTOMER_ID refers to the outer select, which uses the table name
                // without alias.
                parts.add("(DEFAULTBUSINESSUNIT_ID = ? and not exists (select 1 from CUSTOMERACTIVITIES ca where ca.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID))");
                values.add(buID);
            }
            if (processed) {
                parts.add("CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMERACTIVITIES where PROCESSBUSINESSUNIT_ID = ?)");
                values.add(buID);
            }
            if (!parts.isEmpty()) {
                where.append(" and (").append(String.join(" or ", parts)).append(")");
            }
        }
        if (onlyDebtors) {
            where.append(" and DEBTOR_ID = CUSTOMER_ID");
        }
        if (onlyActive) {
            where.append(" and ACTIVE = 'Y'");
        }
        if (invoiceFrequencyID > 0) {
            where.append(" and INVOICEFREQUENCY_ID = ?");
            values.add(invoiceFrequencyID);
        }
        if (onlyConsolidated) {
            where.append(" and CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMERBILLINGINFO where CONSOLIDATEDINVOICE = 'Y')");
        }
        if (nullCluster) {
            where.append(" and CUSTOMERSPERCLUSTER_ID is null");
        }
        if (garmentInsurances != null && !garmentInsurances.isEmpty()) {
            where.append(" and GARMENTINSURANCE").append(inList(garmentInsurances.size()));
            values.addAll(garmentInsurances);
        }
        // The criteria are applied in memory: their customer ids are collected first, and only
        // when getSQLWhere gives a non-empty clause.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        List<Long> allowed = null;
        if (sqlWhere != null && !sqlWhere.isEmpty()) {
            allowed = new ArrayList<>();
            for (Customer customer : getCollection(sc)) {
                allowed.add(customer.getID());
            }
        }
        // Ordering by number, ascending for min and descending for max, makes the first allowed
        // row the answer.
        List<Customer> customers = selectList(where + " order by CUSTOMERNUMBER" + (min ? "" : " desc"), values.toArray());
        for (Customer customer : customers) {
            // Without criteria every row is allowed; with criteria that match nobody, null is
            // returned.
            if (allowed == null || allowed.contains(customer.getID())) {
                return customer;
            }
        }
        return null;
    }

    public PersistentObject getMinCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        // invoiceFrequencyID -1 and the false flags switch those filters off.
        return minMax(true, processed, invoiced, buID, false, defaultBU, false, -1, false, false, false, sc, false, null);
    }

    public PersistentObject getMinCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, SelectionCriteria sc,
            List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
        return minMax(true, processed, invoiced, buID, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
    }

    public PersistentObject getMinCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        // No criteria, so only the business unit and active filters apply.
        return minMax(true, processed, invoiced, buID, false, defaultBU, onlyActive, -1, false, false, false, null, false, null);
    }

    public PersistentObject getMaxCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return minMax(false, processed, invoiced, buID, false, defaultBU, false, -1, false, false, false, sc, false, null);
    }

    public PersistentObject getMaxCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, SelectionCriteria sc,
            List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
        return minMax(false, processed, invoiced, buID, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
    }

    public PersistentObject getMaxCustomer(boolean processed, boolean invoiced, long buID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        return minMax(false, processed, invoiced, buID, false, defaultBU, onlyActive, -1, false, false, false, null, false, null);
    }

    public PersistentObject getMinDebtor(boolean processed, boolean invoiced, long buID) throws ServerArchipelException {
        // defaultBU is set only when neither processed nor invoiced is asked, so a plain business
        // unit means the default one.
        return minMax(true, processed, invoiced, buID, true, !processed && !invoiced, false, -1, false, false, false, null, false, null);
    }

    public PersistentObject getMaxDebtor(boolean processed, boolean invoiced, long buID) throws ServerArchipelException {
        return minMax(false, processed, invoiced, buID, true, !processed && !invoiced, false, -1, false, false, false, null, false, null);
    }

    public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        // defaultOrInvoiced lets the default business unit or an invoicing customer activity
        // qualify.
        return minMax(true, false, false, invBusinessUnitID, false, false, false, invoiceFrequencyID, false, false, true, null, false, null);
    }

    public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return minMax(false, false, false, invBusinessUnitID, false, false, false, invoiceFrequencyID, false, false, true, null, false, null);
    }

    public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        // Adds the consolidated invoice filter to getMaxInvCustomer.
        return minMax(false, false, false, invBusinessUnitID, false, false, false, invoiceFrequencyID, true, false, true, null, false, null);
    }

    public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster,
            boolean filterInvBUOrNotCA) throws ServerArchipelException {
        // filterInvBUOrNotCA switches from the default-or-invoiced rule to the
        // invoiced-or-default-without-activities rule; exactly one of the two flags is true.
        return minMax(true, false, false, invBusinessUnitID, false, false, false, invoiceFrequencyID, true, filterForNullCluster, !filterInvBUOrNotCA,
                null, filterInvBUOrNotCA, null);
    }

    public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster,
            boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return minMax(false, false, false, invBusinessUnitID, false, false, false, invoiceFrequencyID, true, filterForNullCluster, !filterInvBUOrNotCA,
                null, filterInvBUOrNotCA, null);
    }

    public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where USESGARMENTDISPENSER = 'Y'");
    }

    public int getNumberOfCustomersConnectedToPayBy(long customerID) throws ServerArchipelException {
        // The customer itself is left out in case its own billing info points to it.
        return (int) queryLong("select count(*) from CUSTOMERBILLINGINFO where PAYBYCUSTOMER_LINK_ID = ? and CUSTOMER_ID <> ?", customerID, customerID);
    }

    public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
        return getNumberOfCustomersConnectedToPayBy(customerID) > 0;
    }

    /** The type of the customer's first open work order (1 service note, 2 special delivery order, 3 mounting order); 0 when it has none. */
    public int getOutstandingWOTypePerCustomer(long customerID) throws ServerArchipelException {
        // min picks the lowest open type; with none open the NULL min reads as 0, and Math.max
        // keeps the result at 0 or above.
        return (int) Math.max(queryLong("select min(WORKORDERTYPE) from WORKORDER where CUSTOMER_LINK_ID = ? and COMPLETIONDATE is null", customerID), 0);
    }

    public String getPathToOpenFile(long customerID) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select PATHTOOPENFILE from CUSTOMER where CUSTOMER_ID = ?", customerID);
        // Gives null for an unknown customer or an empty column.
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /** The web users of the customer: id, login name, e-mail, active. */
    public List<WebUserInfoDTO> getWebUserInfoListForCustomerID(long customerID) throws ServerArchipelException {
        List<WebUserInfoDTO> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select wu.WEBUSER_ID, wu.LOGINNAME, wu.EMAILADDRESS, wu.ACTIVE from WEBUSER wu, WEBUSERCUSTOMER wuc"
                + " where wuc.WEBUSER_ID = wu.WEBUSER_ID and wuc.CUSTOMER_ID = ? order by wu.LOGINNAME", customerID)) {
            // Only an ACTIVE value of "Y" marks the web user active.
            result.add(new WebUserInfoDTO(DbUtils.asLong(row[0]), (String) row[1], (String) row[2], "Y".equals(row[3])));
        }
        return result;
    }

    /** True when a customer has a driver change message to send. */
    public boolean hasEmailSettingForDriverChange() {
        try {
            // A ServerArchipelException from the count is turned into false, so this check never
            // throws.
            return queryLong("select count(*) from CUSTOMEREXTRAINFO where DRIVERCHANGEMESSAGE = 1") > 0;
        } catch (ServerArchipelException e) {
            return false;
        }
    }

    public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customerID, long businessUnitID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INTERNALPROCESSINGBU_ID = ?", customerID, businessUnitID) > 0;
    }

    /** True when the user group has the customer's default business unit, or (as asked) one of its invoicing or processing business units. */
    public boolean isCustomerAccesibleForUserGroup(long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        // The flags are bound as 'Y' or 'N' into ? = 'Y', so a false flag disables its branch
        // inside the SQL; the binding order is user group, customer, invoiced flag, customer,
        // processed flag, customer.
        return queryLong("select count(*) from BUSINESSUNITSPERUSERGROUP bug where bug.USERGROUP_ID = ? and (bug.BUSINESSUNIT_ID ="
                + " (select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?)"
                + " or (? = 'Y' and bug.BUSINESSUNIT_ID in (select INVOICEBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?))"
                + " or (? = 'Y' and bug.BUSINESSUNIT_ID in (select PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES where CUSTOMER_ID = ?)))",
                userGroupID, customerID, yn(checkInvoiced), customerID, yn(checkProcessed), customerID) > 0;
    }

    public boolean isCustomerActiveForCurrentDate(long customerID) throws ServerArchipelException {
        // today is bound twice: an active date of today or earlier is accepted, an inactive date
        // of today is not, e.g. a customer ending today reads as inactive.
        java.sql.Date today = day(new Date());
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?)"
                + " and (DATEINACTIVE is null or DATEINACTIVE > ?)", customerID, today, today) > 0;
    }

    /** True when one of the customers is ordered by its communication method (an order form). */
    public boolean isCustomerCommMethodOrder(List<Long> customerIDs) throws ServerArchipelException {
        // A null or empty list returns false without querying.
        if (customerIDs == null || customerIDs.isEmpty()) {
            return false;
        }
        // inList adds one ? per id, and the ids are bound in list order.
        return queryLong("select count(*) from CUSTOMER where COMMUNICATIONMETHOD_ID is not null and CUSTOMER_ID" + inList(customerIDs.size()),
                customerIDs.toArray()) > 0;
    }

    public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException {
        // This and the flag checks below need the column to be exactly 'Y'; an unknown customer
        // counts 0 and gives false.
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and FULLPAYMENTONDELIVERY = 'Y'", customerID) > 0;
    }

    public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and SUPPRESSPRINTDELNOTE = 'Y'", customerID) > 0;
    }

    public boolean isCustomerUsingContactsWebPortal(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from WEBUSERCUSTOMER where CUSTOMER_ID = ? and CONTACTPERSON_ID is not null", customerID) > 0;
    }

    public boolean isMasterAccountInheritPriceList(long masterAccountID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and INHERITMAPRICELIST = 'Y'", masterAccountID) > 0;
    }

    /** True when other customers have the customer as their common customer. */
    public boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where COMMONCUSTOMER_ID = ? and CUSTOMER_ID <> ?", commonCustomerID, commonCustomerID) > 0;
    }

    public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and RESTRICTONMAPRODUCTS = 'Y'", customerID) > 0;
    }

    public boolean isReturnSameContainer(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where CUSTOMER_ID = ? and RETURNSAMECONTAINER = 'Y'", customerID) > 0;
    }

    /** The customer with the number; with searchForNotExisting an unsaved customer with that number when there is none. */
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting) throws ServerArchipelException {
        // Looks up by CUSTOMERNUMBER; with searchForNotExisting a new Customer carrying only that
        // number is returned, and it is not saved here.
        Customer customer = first(selectList("where CUSTOMERNUMBER = ?", customerNumber));
        if (customer == null && searchForNotExisting) {
            customer = new Customer();
            customer.setNumber(customerNumber);
        }
        return customer;
    }

    /** The customer's data for a card payment from the web portal: number, name, payment type, currency and visit address. */
    public CustomerCardConnectInfo loadCustInfoForCardConnectWeb(long customerID, String payByType) throws ServerArchipelException {
        List<Object[]> rows = DbUtils.queryRows("select c.CUSTOMERNUMBER, c.NAME, c.PAYMENTTYPE, cur.CODE, a.STREET, a.CITY, a.STATE, a.ZIPCODE"
                + " from CUSTOMER c left join CURRENCY cur on cur.CURRENCY_ID = c.CURRENCY_ID left join ADDRESS a on a.ADDRESS_ID = c.VISITADDRESS_ID"
                + " where c.CUSTOMER_ID = ?", customerID);
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        CustomerCardConnectInfo info = new CustomerCardConnectInfo();
        info.setCustomerNumber(DbUtils.asLong(row[0]));
        info.setCustomerName((String) row[1]);
        info.setCustomerPaymentType((int) DbUtils.asLong(row[2]));
        info.setCurrency((String) row[3]);
        info.setAddress((String) row[4]);
        info.setCity((String) row[5]);
        // STATE fills the region and ZIPCODE the postal code, by select position.
        info.setRegion((String) row[6]);
        info.setPostal((String) row[7]);
        return info;
    }

    public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer customer) throws ServerArchipelException {
        // Only the two flags are copied into the passed object; the rest of the freshly read row
        // is dropped, and the same object is returned.
        Customer loaded = byID(customer.getID());
        if (loaded != null) {
            customer.setUsesGarmentDispenser(loaded.getUsesGarmentDispenser());
            customer.setLockerManagement(loaded.isLockerManagement());
        }
        return customer;
    }

    /** Loads the customer's extra info (my uniform assistant settings). */
    public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
        // The extra info is read only when none is set and a row exists; an object already set is
        // left as it is.
        if (customer.getCustomerExtraInfo() == null && queryLong("select count(*) from CUSTOMEREXTRAINFO where CUSTOMER_ID = ?", customer.getID()) > 0) {
            obvatia.bl.customer.CustomerExtraInfo extraInfo = new obvatia.bl.customer.CustomerExtraInfo(customer.getID());
            getPersistenceDelegateByPO(obvatia.bl.customer.CustomerExtraInfo.class).loadInfo(extraInfo);
            customer.setCustomerExtraInfo(extraInfo);
        }
    }

    /** Loads the customer's residential settings (null when it has none). */
    public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException {
        // Without a settings row the customer's current value is left untouched, not set to null.
        if (queryLong("select count(*) from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", customer.getID()) > 0) {
            obvatia.bl.pwb.CustomerResidentialSettings settings = new obvatia.bl.pwb.CustomerResidentialSettings(customer.getID());
            getPersistenceDelegateByPO(obvatia.bl.pwb.CustomerResidentialSettings.class).loadInfo(settings);
            customer.setCustomerResidentialSettings(settings);
        }
    }

    /** Loads the customer's own row and its visit address, as the web screens show them. */
    public void loadDetailForWeb(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
        if (customer.getVisitAddress() != null) {
            // The visit address holds only its id after readRow and is filled here through the
            // Address delegate.
            getPersistenceDelegateByPO(Address.class).loadInfo(customer.getVisitAddress());
        }
    }

    /** Sets whether the active customers of the plant are excluded from scrutiny. */
    public void updateAllCustomersForCurrentPlant(long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException {
        // EXCLUDESCRUTINY is set for active customers whose default business unit belongs to the
        // plant; inactive ones keep their value.
        execUpdate("update CUSTOMER set EXCLUDESCRUTINY = ? where ACTIVE = 'Y' and DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT"
                + " where PLANT_ID = ?)", yn(customerExcludeScrutiny), plantID);
    }

    /** Stores the customer's own-container setting. */
    public void updateCustomerContainerRecord(Customer customer) throws ServerArchipelException {
        execUpdate("update CUSTOMER set OWNEDCONTAINER = ? where CUSTOMER_ID = ?", customer.getOwnedContainer(), customer.getID());
    }

    /** Stores which identifiers the customer's EDI messages carry. */
    public void updateCustomerEdiValues(long ediInfoID, boolean ident1, boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException {
        // Each identifier is stored as Y or N on the CUSTOMEREDIINFO row, not on CUSTOMER.
        execUpdate("update CUSTOMEREDIINFO set IDENT1 = ?, IDENT2 = ?, IDENT3 = ?, IDENT4 = ? where CUSTOMEREDIINFO_ID = ?", yn(ident1), yn(ident2),
                yn(ident3), yn(ident4), ediInfoID);
    }

    public void updateCustomerPaymentTypeAndMethod(long customerID, int paymentMethod, int paymentType) throws ServerArchipelException {
        execUpdate("update CUSTOMER set PAYMENTMETHOD = ?, PAYMENTTYPE = ? where CUSTOMER_ID = ?", paymentMethod, paymentType, customerID);
    }

    /** Gives the delivered-to customers of the debtor the debtor's ILN number where they have none. */
    public void updateDelToCustomerILNNr(Customer customer) throws ServerArchipelException {
        // Delivered-to customers that already have a non-zero ILN number keep it, and the debtor
        // itself is excluded.
        execUpdate("update CUSTOMER set ILNNUMBER = ? where DEBTOR_ID = ? and CUSTOMER_ID <> ? and (ILNNUMBER is null or ILNNUMBER = 0)",
                customer.getIlnNumber(), customer.getID(), customer.getID());
    }

    public Customer getCustomerRelatedInfo(long customerID) throws ServerArchipelException {
        // This overload always loads the related customers.
        return getCustomerRelatedInfo(customerID, true);
    }

    /** As getCustomerForLCTTransaction(name, res); with createIfMissing false nothing more is done here when there is none. */
    public Customer getCustomerForLCTTransaction(String customerName, obvatia.util.ABSResourceBundle res, boolean activeOnly) throws ServerArchipelException {
        // activeOnly false drops the ACTIVE test and keeps the case-insensitive match on the name.
        return activeOnly ? getCustomerForLCTTransaction(customerName, res)
                : first(selectList("where upper(NAME) = upper(?) order by CUSTOMERNUMBER", customerName));
    }

    /** The customers of the criteria that have a weighing category of soil (and/or clean) weighing, when asked. */
    public List getCollectionForSearchField(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg)
            throws ServerArchipelException {
        // The other overload is reached with null visible columns and no garment insurance filter.
        List<Customer> result = new ArrayList<>(getCollectionForSearchField(sc, justDebtors, alsoNotExisting, (String) null, null));
        if (haveSoilWCateg || haveCleanWCateg) {
            List<Long> weighing = queryLongs("select distinct CUSTOMER_ID from WEIGHINGCATEGPERCUSTOMER");
            // Either flag keeps only customers with any WEIGHINGCATEGPERCUSTOMER row; the query
            // does not look at the kind of weighing.
            result.removeIf(c -> !weighing.contains(c.getID()));
        }
        return result;
    }

    /** The customers of the criteria (only debtors when asked; of the allowed garment insurances when given). */
    public List getCollectionForSearchField(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, String visibleColumns,
            List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>(getCollection(sc));
        if (justDebtors) {
            // A customer stays when it has no debtor or is its own debtor.
            result.removeIf(c -> c.getDebtor() != null && c.getDebtor().getID() != c.getID());
        }
        if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()) {
            // getGarmentInsurance is boxed for contains, so the list's Integer values must match
            // exactly.
            result.removeIf(c -> !allowedGarmentInsurances.contains(c.getGarmentInsurance()));
        }
        return result;
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 means no row; a NULL value in a row reads as 0, which is why callers test for > 0.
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
                // getLong returns 0 for NULL, so a null column cannot be told from 0.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // If handle returns, the values read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Reached only if handle returns; 0 then stands for no change.
            return 0;
        } finally {
            // Only a statement is opened, so only it is closed.
            DbUtils.close(stmt);
        }
    }
}
