package obvatia.dal.customer;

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
        this.CREATE = "insert into CUSTOMER (CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(68) + ")";
        this.LOAD = "select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER where CUSTOMER_ID = ?";
        this.STORE = "update CUSTOMER set ACTIVE = ?, ALLOCATIONMETHOD = ?, CHARGELOSSCHARGE = ?, CHARGEREPAIRCOG = ?, CHARGEREPAIRS = ?, CHARGEWASHFIRSTISSUE = ?, COMMONCUSTOMER_ID = ?, CONSIGNMENTNOTELEVEL = ?, CONTRACTCOEFFICIENT = ?, CONTRACTUSAGE = ?, CORRECTOVERDELIVERIES = ?, CORRECTSHORTAGES = ?, COUNTRY_ID = ?, CURRENCY_ID = ?, CUSTOMERRELATED = ?, CUSTOMERTYPE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DEBTOR_ID = ?, DEFAULTBUSINESSUNIT_ID = ?, DEFAULTINVOICEBUSINESSUNIT_ID = ?, DELIVERYNOTEWITHPRICES = ?, DELNOTEFORBULKPUTUPITEMS = ?, DIRECTINVDELIVERIES = ?, EMAIL = ?, EMBLEMSPECIFICATION = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, FAXNO = ?, GARMENTINSURANCE = ?, GARMENTRENTSPECIFICATION = ?, ILNNUMBER = ?, INSURANCEPRICETYPE = ?, INVOICEADDRESS_ID = ?, INVOICEFREQUENCY_ID = ?, LANGUAGE_ID = ?, LEGACYCUSTOMERNUMBER = ?, LEGALNAME = ?, LOCKERMANAGEMENT = ?, MARKETSEGMENT_ID = ?, NAME = ?, CUSTOMERNUMBER = ?, OUTSCANCONFIRMDEPTCPCHANGE = ?, OWNEDCONTAINER = ?, PAYMENTTYPE = ?, PHONENO = ?, PLANTDEPARTMENT_ID = ?, PNNUMBER = ?, REMARK = ?, RENTPERIOD = ?, RETURNGARMENTS = ?, SCANSONDELIVERYNOTE = ?, SEARCHNAME = ?, SENDINVOICETO = ?, SPLITINVOICES = ?, STANDARDQTYDEFINITION = ?, STATES_ID = ?, SUPPRESSPRINTDELNOTE = ?, SUPPRESSPRINTDELNOTEBATCH = ?, SWINGSUITDELIVERY = ?, TAXABLE = ?, USEPRODSIZESURCHARGEPRICING = ?, USESBUNDLES = ?, USESGARMENTDISPENSER = ?, VISITADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
        this.REMOVE = "delete from CUSTOMER where CUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getAllocationMethod());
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
        stmt.setString(index++, obj.getGarmentRentSpecification());
        stmt.setLong(index++, obj.getIlnNumber());
        stmt.setInt(index++, obj.getInsurancePriceType());
        setRef(stmt, index++, obj.getInvoiceAddress());
        stmt.setLong(index++, obj.getInvoiceFrequency());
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
        stmt.setString(index++, obj.getReturnGarments());
        stmt.setString(index++, obj.getScansOnDeliveryNote());
        stmt.setString(index++, obj.getSearchName());
        stmt.setString(index++, obj.getSendInvoiceTo());
        stmt.setInt(index++, obj.getSplitInvoices());
        stmt.setString(index++, obj.getStandardQtyDefinition() ? "Y" : "N");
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
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getAllocationMethod());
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
        stmt.setString(index++, obj.getGarmentRentSpecification());
        stmt.setLong(index++, obj.getIlnNumber());
        stmt.setInt(index++, obj.getInsurancePriceType());
        setRef(stmt, index++, obj.getInvoiceAddress());
        stmt.setLong(index++, obj.getInvoiceFrequency());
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
        stmt.setString(index++, obj.getReturnGarments());
        stmt.setString(index++, obj.getScansOnDeliveryNote());
        stmt.setString(index++, obj.getSearchName());
        stmt.setString(index++, obj.getSendInvoiceTo());
        stmt.setInt(index++, obj.getSplitInvoices());
        stmt.setString(index++, obj.getStandardQtyDefinition() ? "Y" : "N");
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
        stmt.setLong(index, obj.getID());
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
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
        long communicationMethodID = queryLong("select COMMUNICATIONMETHOD_ID from CUSTOMER where CUSTOMER_ID = ? and COMMUNICATIONMETHOD_ID is not null", obj.getID());
        obj.setCommunicationMethod(communicationMethodID > 0 ? new obvatia.bl.customer.CommunicationMethod(communicationMethodID) : null);
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Customer obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setAllocationMethod(rs.getString(3));
            obj.setChargeLossCharge("Y".equals(rs.getString(4)));
            obj.setChargeRepairCog(rs.getInt(5));
            obj.setChargeRepairs(rs.getInt(6));
            obj.setChargeWashFirstIssue("Y".equals(rs.getString(7)));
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
            if (!rs.wasNull()) {
                obj.setCurrency(new Currency(currencyID));
            }
            obj.setCustomerRelated(rs.getInt(16));
            obj.setCustomerType(rs.getInt(17));
            obj.setDateActive(rs.getDate(18));
            obj.setDateInactive(rs.getDate(19));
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
            obj.setGarmentRentSpecification(rs.getString(32));
            obj.setIlnNumber(rs.getLong(33));
            obj.setInsurancePriceType(rs.getInt(34));
            long invoiceAddressID = rs.getLong(35);
            if (!rs.wasNull()) {
                obj.setInvoiceAddress(new Address(invoiceAddressID));
            }
            obj.setInvoiceFrequency(rs.getLong(36));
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
            obj.setReturnGarments(rs.getString(52));
            obj.setScansOnDeliveryNote(rs.getString(53));
            obj.setSearchName(rs.getString(54));
            obj.setSendInvoiceTo(rs.getString(55));
            obj.setSplitInvoices(rs.getInt(56));
            obj.setStandardQtyDefinition("Y".equals(rs.getString(57)));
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
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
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

    public List<Customer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, ACTIVE, ALLOCATIONMETHOD, CHARGELOSSCHARGE, CHARGEREPAIRCOG, CHARGEREPAIRS, CHARGEWASHFIRSTISSUE, COMMONCUSTOMER_ID, CONSIGNMENTNOTELEVEL, CONTRACTCOEFFICIENT, CONTRACTUSAGE, CORRECTOVERDELIVERIES, CORRECTSHORTAGES, COUNTRY_ID, CURRENCY_ID, CUSTOMERRELATED, CUSTOMERTYPE, DATEACTIVE, DATEINACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, DELIVERYNOTEWITHPRICES, DELNOTEFORBULKPUTUPITEMS, DIRECTINVDELIVERIES, EMAIL, EMBLEMSPECIFICATION, EXTRANAME1, EXTRANAME2, FAXNO, GARMENTINSURANCE, GARMENTRENTSPECIFICATION, ILNNUMBER, INSURANCEPRICETYPE, INVOICEADDRESS_ID, INVOICEFREQUENCY_ID, LANGUAGE_ID, LEGACYCUSTOMERNUMBER, LEGALNAME, LOCKERMANAGEMENT, MARKETSEGMENT_ID, NAME, CUSTOMERNUMBER, OUTSCANCONFIRMDEPTCPCHANGE, OWNEDCONTAINER, PAYMENTTYPE, PHONENO, PLANTDEPARTMENT_ID, PNNUMBER, REMARK, RENTPERIOD, RETURNGARMENTS, SCANSONDELIVERYNOTE, SEARCHNAME, SENDINVOICETO, SPLITINVOICES, STANDARDQTYDEFINITION, STATES_ID, SUPPRESSPRINTDELNOTE, SUPPRESSPRINTDELNOTEBATCH, SWINGSUITDELIVERY, TAXABLE, USEPRODSIZESURCHARGEPRICING, USESBUNDLES, USESGARMENTDISPENSER, VISITADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMER where " + sqlWhere);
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    private Customer first(List<Customer> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private Customer byID(long customerID) throws ServerArchipelException {
        return first(selectList("where CUSTOMER_ID = ?", customerID));
    }

    /** The customer (number, name and settings of its own row) of the id. */
    public Customer getCustomerMinimalInfo(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    public Customer getCustomerMinimalInfoForPDA(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    public Customer getCustomerMinimalInfoForWO(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    /** The customer with its active flag and active dates. */
    public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
        return byID(customerID);
    }

    /** The customer with its master account loaded. */
    public Customer getCustomerInfoMasterAcc(long customerID) throws ServerArchipelException {
        Customer customer = byID(customerID);
        if (customer != null && customer.getMasterAccount() != null) {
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
            for (Customer related : new Customer[] {customer.getCommonCustomer(), customer.getDebtor(), customer.getMasterAccount()}) {
                if (related != null) {
                    loadInfo(related);
                }
            }
        }
        return customer;
    }

    public Customer getCustomerForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return first(selectList("where CUSTOMER_ID = (select d.CUSTOMER_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and dp.DISTRIBUTIONPOINT_ID = ?)", distributionPointID));
    }

    /** The active customers served by the plant (through their default business unit). */
    public List<Customer> getCustomerListForPlant(long plantID) throws ServerArchipelException {
        return selectList("where ACTIVE = 'Y' and DEFAULTBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
                + " order by CUSTOMERNUMBER", plantID);
    }

    public Currency getCustomerCurrency(long customerID) throws ServerArchipelException {
        Customer customer = byID(customerID);
        if (customer == null || customer.getCurrency() == null) {
            return null;
        }
        getPersistenceDelegateByPO(Currency.class).loadInfo(customer.getCurrency());
        return customer.getCurrency();
    }

    public BusinessUnit getCustomerDefaultBU(long customerID) throws ServerArchipelException {
        long buID = queryLong("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
        return buID <= 0 ? null : new BusinessUnit(buID);
    }

    /** The invoice business unit of the customer of the distribution point (its default one when it has no invoice business unit). */
    public BusinessUnit getCustomerInvoiceBUForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        long buID = queryLong("select coalesce(c.DEFAULTINVOICEBUSINESSUNIT_ID, c.DEFAULTBUSINESSUNIT_ID) from CUSTOMER c, DEPARTMENT d,"
                + " DISTRIBUTIONPOINT dp where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
        return buID <= 0 ? null : new BusinessUnit(buID);
    }

    /** True when the business unit is the customer's default business unit or processes for it (customer activities). */
    public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER c where c.CUSTOMER_ID = ? and (c.DEFAULTBUSINESSUNIT_ID = ?"
                + " or exists (select 1 from CUSTOMERACTIVITIES ca where ca.CUSTOMER_ID = c.CUSTOMER_ID and ca.PROCESSINGBU_ID = ?))",
                customerID, businessUnitID, businessUnitID) > 0;
    }

    public int getCustomerPaymentType(long customerID) throws ServerArchipelException {
        return (int) queryLong("select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
        return (int) queryLong("select SPLITINVOICES from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public int getOwnBatchLevelForCustomerID(long customerID) throws ServerArchipelException {
        return (int) queryLong("select OWNBATCHLEVEL from CUSTOMER where CUSTOMER_ID = ?", customerID);
    }

    public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {
        return queryLongs("select 1 from CUSTOMER where CUSTOMER_ID = ? and USEPRODSIZESURCHARGEPRICING = 'Y'", customerID).size() > 0;
    }

    /** The customer that is billed: the pay-by customer of the billing info, else the customer itself. */
    public long getBillToCustomerID(long customerID) throws ServerArchipelException {
        long payBy = queryLong("select PAYBYCUSTOMER from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and PAYBYCUSTOMER is not null", customerID);
        return payBy > 0 ? payBy : customerID;
    }

    /** True when other customers are billed to this one (it is their debtor). */
    public boolean isCustDebtor(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from CUSTOMER where DEBTOR_ID = ? and CUSTOMER_ID <> ?", customerID, customerID) > 0;
    }

    /** True when the customer rents garments (has product list lines of garment products). */
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from PRODUCTLISTPERCUSTOMER plpc, PRODUCT p where plpc.PRODUCT_ID = p.PRODUCT_ID"
                + " and plpc.CUSTOMER_ID = ? and p.GARMENT = 'Y'", customerID) > 0;
    }

    public String getSendInvoiceTo(Customer customer) throws ServerArchipelException {
        Customer loaded = byID(customer.getID());
        return loaded == null ? null : loaded.getSendInvoiceTo();
    }

    public void updateUsesBundles(long customerID, boolean usesBundles) throws ServerArchipelException {
        execUpdate("update CUSTOMER set USESBUNDLES = ? where CUSTOMER_ID = ?", usesBundles ? "Y" : "N", customerID);
    }

    /** Sets the first service date of the customer when it has none yet. */
    public void updateFirstServiceDate(long customerID, Date serviceDate) throws ServerArchipelException {
        execUpdate("update CUSTOMER set FIRSTSERVICEDATE = ? where CUSTOMER_ID = ? and FIRSTSERVICEDATE is null",
                new java.sql.Date(serviceDate.getTime()), customerID);
    }

    /** The date of the customer's last invoice, null when it has none. */
    public Date getLastInvoiceDate(long customerID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select max(INVOICEDATE) from INVOICEHEADER where CUSTOMER_ID = ?");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getDate(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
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
            stmt = Transaction.getConnection().prepareStatement("select cdd.DAY_ID, d.DAYNUMBER, cdd.DELIVERYTYPE from CUSTOMERDELIVERYDAY cdd, DAY d"
                    + " where cdd.DAY_ID = d.DAY_ID and cdd.CUSTOMER_ID = ? and cdd.TYPEOFMERCHADISE = ? order by d.DAYNUMBER");
            stmt.setLong(1, customerID);
            stmt.setInt(2, typeOfMerchandise);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryDay day = new DeliveryDay(rs.getLong(1));
                day.setDayNumber(rs.getInt(2));
                String type = rs.getString(3);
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
        return loadDeliveryDays(customerID, typeOfMerchandise);
    }

    /** The id of the customer's delivery day with the day number (of any merchandise), -1 when it is not delivered that day. */
    public long isDeliveryDay(long customerID, int dayNumber) throws ServerArchipelException {
        return queryLong("select cdd.DAY_ID from CUSTOMERDELIVERYDAY cdd, DAY d where cdd.DAY_ID = d.DAY_ID"
                + " and cdd.CUSTOMER_ID = ? and d.DAYNUMBER = ?", customerID, dayNumber);
    }

    /** True when the customer has a delivery day on the day of week of the date. */
    public boolean isCustomerDeliveredOnDate(long customerID, Date date) throws ServerArchipelException {
        return isDeliveryDay(customerID, ABSDateUtils.getABSDayOfWeek(new java.sql.Date(date.getTime()))) > 0;
    }

    /** Loads the customer's own row (number, name, settings). */
    public void loadCustomerShortInfo(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
    }

    public void loadCustomerNumberAndName(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
    }

    /** Loads the customer with its linen and garment delivery days, as invoicing needs them. */
    public void loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
        loadInfo(customer);
        customer.setLinenDeliveryDays(loadDeliveryDays(customer.getID(), 1));
        customer.setGarmentDeliveryDays(loadDeliveryDays(customer.getID(), 2));
    }

    public static String getDBColumnByPropertyName(String propertyName) {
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
        ArrayList<Customer> customers = new ArrayList<>(selectList("where MARKETSEGMENT_ID in (select MARKETSEGMENT_ID from MARKETSEGMENT"
                + " where CODE >= ? and CODE <= ?) order by CUSTOMERNUMBER", minClusterCode, maxClusterCode));
        for (Customer customer : customers) {
            obvatia.bl.customer.MarketSegment segment = customer.getMarketSegment();
            getPersistenceDelegateByPO(obvatia.bl.customer.MarketSegment.class).loadInfo(segment);
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = Transaction.getConnection().prepareStatement("select DESCRIPTION from MARKETSEGMENT_DESC where MARKETSEGMENT_ID = ? and LANGUAGE_ID = ?");
                stmt.setLong(1, segment.getID());
                stmt.setLong(2, language.getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    segment.addDescription(new obvatia.bl.DescriptionObject('X', language, rs.getString(1)));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            if (customer.getVisitAddress() != null) {
                getPersistenceDelegateByPO(obvatia.bl.customer.Address.class).loadInfo(customer.getVisitAddress());
            }
            if (customer.getDebtor() != null) {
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
        return first(selectList("where upper(NAME) = upper(?) and ACTIVE = 'Y' order by CUSTOMERNUMBER", customerName));
    }

    /** Sets whether loss charge and residual value are charged for the customer (bill assure). */
    public void updateChargeLossChargeAndResidualValueForBillAssure(boolean enableBillAssure, long customerID) throws ServerArchipelException {
        execUpdate("update CUSTOMER set CHARGELOSSCHARGE = ? where CUSTOMER_ID = ?", enableBillAssure ? "Y" : "N", customerID);
    }

    /** Loads the customer's own row, its grades included. */
    public void loadCustomerGrades(Customer customer) throws ServerArchipelException {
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
                    + " (select CUSTOMER_ID from CUSTOMERBILLINGINFO where PAYBYCUSTOMER = ?))"
                    + (allBu ? "" : " and c.DEFAULTBUSINESSUNIT_ID = (select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?)")
                    + " order by c.CUSTOMERNUMBER");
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
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
