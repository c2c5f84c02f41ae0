package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerBillingInfo (table CUSTOMERBILLINGINFO). */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> {

    public PDCustomerBillingInfo() {
        this.TABLENAME = "CUSTOMERBILLINGINFO";
        this.CREATE = "insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
        this.LOAD = "select CUSTOMERBILLINGINFO_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where CUSTOMERBILLINGINFO_ID = ?";
        this.STORE = "update CUSTOMERBILLINGINFO set ATTACHINVOICECOPIES = ?, CONSOLIDATEDINVOICE = ?, CREDITSQUEEZEPERC = ?, PAYMENTTERMS_ID = ?, PRINTINVOICE = ?, SENDSTATEMENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBILLINGINFO_ID = ?";
        this.REMOVE = "delete from CUSTOMERBILLINGINFO where CUSTOMERBILLINGINFO_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBILLINGINFO");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.isAttachInvoiceCopies() ? "Y" : "N");
        stmt.setString(index++, obj.isConsolidatedInvoice() ? "Y" : "N");
        stmt.setString(index++, obj.getCreditSqueezePerc());
        setRef(stmt, index++, obj.getPaymentTerms());
        stmt.setString(index++, obj.getPrintInvoice());
        stmt.setString(index++, obj.getSendStatement());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerBillingInfo obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isAttachInvoiceCopies() ? "Y" : "N");
        stmt.setString(index++, obj.isConsolidatedInvoice() ? "Y" : "N");
        stmt.setString(index++, obj.getCreditSqueezePerc());
        setRef(stmt, index++, obj.getPaymentTerms());
        stmt.setString(index++, obj.getPrintInvoice());
        stmt.setString(index++, obj.getSendStatement());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerBillingInfo obj) throws Exception {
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
    protected void readRow(ResultSet rs, CustomerBillingInfo obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setAttachInvoiceCopies("Y".equals(rs.getString(2)));
            obj.setConsolidatedInvoice("Y".equals(rs.getString(3)));
            obj.setCreditSqueezePerc(rs.getString(4));
            long paymentTermsID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setPaymentTerms(new PaymentTerms(paymentTermsID));
            }
            obj.setPrintInvoice(rs.getString(6));
            obj.setSendStatement(rs.getString(7));
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerBillingInfo> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerBillingInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERBILLINGINFO_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBillingInfo obj = new CustomerBillingInfo();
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

    public List<CustomerBillingInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerBillingInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERBILLINGINFO_ID, ATTACHINVOICECOPIES, CONSOLIDATEDINVOICE, CREDITSQUEEZEPERC, PAYMENTTERMS_ID, PRINTINVOICE, SENDSTATEMENT, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGINFO where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerBillingInfo obj = new CustomerBillingInfo();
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

    /** Loads the minimal billing info (pay-by customer and consolidation) of the object. */
    public void loadMinimalInfo(CustomerBillingInfo info) throws ServerArchipelException {
        loadInfo(info);
    }
}
