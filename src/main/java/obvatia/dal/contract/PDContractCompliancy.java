/*
 * Maps the compliancy rules of contracts, each linking a contract and an attribute to a rule, to
 * and from CONTRACTCOMPLIANCY. The constructor sets the SQL texts that the PersistenceDelegate
 * base prepares for create, store and loadInfo. values lists the five non-key columns in FIELDS
 * order for both insert and update, and read is the shared row decoder. getCollection goes through
 * select with criteria. getComplianceRulesForContractAttribute reads attribute ID and rule pairs
 * directly, and the two update methods write one rule across every row of a contract in two other
 * tables.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the compliancy rules of the contracts (table CONTRACTCOMPLIANCY). */
@Repository
public class PDContractCompliancy extends PersistenceDelegate<ContractCompliancy> {

    /**
     * This order sets the CREATE placeholders and the indexes read uses. A new column must be
     * added to values, read and STORE together.
     */
    private static final String FIELDS = "CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractCompliancy() {
        TABLENAME = "CONTRACTCOMPLIANCY";
        // There are six placeholders: the ID plus the five entries of values.
        CREATE = "insert into CONTRACTCOMPLIANCY (" + FIELDS + ") values (" + getParams(6) + ")";
        // The key comes last, so store binds it at values.length + 1, which is 6.
        STORE = "update CONTRACTCOMPLIANCY set CONTRACT_ID = ?, CONTRACTATTRIBUTE_ID = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCOMPLIANCY_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ?";
        REMOVE = "delete from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractCompliancy obj, long sysUserID) {
        // The contract and the attribute are each written as an ID through DbUtils.idOf. The
        // timestamp is the server clock when the values are built.
        return new Object[] {DbUtils.idOf(obj.getContract()),
                DbUtils.idOf(obj.getContractAttribute()),
                obj.getCompliancyRule(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractCompliancy obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID on the transaction's connection before the insert.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTCOMPLIANCY");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Offset 2 skips the ID: the contract ID goes to 2, the attribute ID to 3, the rule to
            // 4, the user to 5 and the timestamp to 6.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        // The object gets its ID only after the insert has returned.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractCompliancy obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        stmt.setLong(values.length + 1, obj.getID());
        // If no row was updated, an SQLException is raised.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractCompliancy obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same exception as in store.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractCompliancy obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractID = rs.getLong(2);
        // An ID of 0 (also what getLong returns for NULL) becomes null. Otherwise the object holds
        // only the ID.
        obj.setContract(contractID == 0 ? null : new Contract(contractID));
        long contractAttributeID = rs.getLong(3);
        obj.setContractAttribute(contractAttributeID == 0 ? null : new ContractAttribute(contractAttributeID));
        // getInt returns 0 for a NULL rule, so a NULL rule cannot be told apart from a rule of 0.
        obj.setCompliancyRule(rs.getInt(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<ContractCompliancy> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With null criteria, or an empty where from them, every rule is selected.
        String where = sc == null ? null : getSQLWhere(sc);
        // The clause starts with a space because select appends it right after the table name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTCOMPLIANCY for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractCompliancy> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractCompliancy> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTCOMPLIANCY" + clause);
            // Criteria, when given, replace the varargs for binding.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractCompliancy obj = new ContractCompliancy();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns without throwing, the list holds the rows read before the
            // failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Per attribute of the contract (its ID) its compliancy rule. */
    public Map<String, Integer> getComplianceRulesForContractAttribute(long contractID) throws ServerArchipelException {
        Map<String, Integer> rules = new HashMap<>();
        // The contract ID binds to the single placeholder. Each row is an array whose index 0 is
        // the attribute ID and index 1 is the rule.
        for (Object[] row : DbUtils.queryRows("select CONTRACTATTRIBUTE_ID, COMPLIANCYRULE from CONTRACTCOMPLIANCY where CONTRACT_ID = ?", contractID)) {
            // The key is the attribute ID as a decimal string, for example 42 becomes "42". If two
            // rows name the same attribute, the row read later overwrites the earlier one.
            rules.put(String.valueOf(DbUtils.asLong(row[0])), (int) DbUtils.asLong(row[1]));
        }
        return rules;
    }

    public void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException {
        // Sets the rule on every CONTRACTEMBTEMP row of the contract. The rule binds before the
        // contract ID, matching the placeholder order.
        DbUtils.update("update CONTRACTEMBTEMP set COMPLIANCYRULE = ? where CONTRACT_ID = ?", compliancyRule, contractID);
    }

    public void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException {
        // Sets the rule on every CONTRACTWEARERFUNCTION row of the contract, binding the rule
        // first and then the contract ID.
        DbUtils.update("update CONTRACTWEARERFUNCTION set COMPLIANCYRULE = ? where CONTRACT_ID = ?", compliancyRule, contractID);
    }
}
