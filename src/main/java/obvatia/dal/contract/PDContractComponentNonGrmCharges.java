/*
 * Persists the non-garment-charge rows of a contract. These rows carry no data of their own beyond
 * their ID, their contract and the audit columns. It follows the same PDPOChild pattern as the
 * garment charges: the constructor supplies the insert, update and delete SQL, and create and
 * store bind values in placeholder order. loadAll turns each row of a contract into a child linked
 * to a Contract that holds only the ID.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentNonGrmCharges;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The non-garment charges of the contract components (table CONTRACTCOMPONENTNONGRMCHARGES), children of the contract. */
@Repository
public class PDContractComponentNonGrmCharges extends PDPOChild<ContractComponentNonGrmCharges> {

    public PDContractComponentNonGrmCharges() {
        // Only the ID, contract and user are bound; the database sets TIMESTAMP with
        // current_timestamp on both insert and update.
        super("insert into CONTRACTCOMPONENTNONGRMCHARGES (CONTRACTCOMPONENTNONGRMCHARGES_ID, CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, current_timestamp)",
                "update CONTRACTCOMPONENTNONGRMCHARGES set SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp"
                        + " where CONTRACTCOMPONENTNONGRMCHARGES_ID = ?",
                "delete from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACTCOMPONENTNONGRMCHARGES_ID = ?");
        this.TABLENAME = "CONTRACTCOMPONENTNONGRMCHARGES";
        // REMOVE_ALL removes all such rows of one contract by CONTRACT_ID.
        this.REMOVE_ALL = "delete from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ?";
    }

    @Override
    public List<ContractComponentNonGrmCharges> loadAll(long contractID) throws ServerArchipelException {
        List<ContractComponentNonGrmCharges> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CONTRACTCOMPONENTNONGRMCHARGES_ID from CONTRACTCOMPONENTNONGRMCHARGES"
                + " where CONTRACT_ID = ? order by CONTRACTCOMPONENTNONGRMCHARGES_ID", contractID)) {
            // Each child gets only its row ID and its parent link, since the table holds no other
            // field to load.
            ContractComponentNonGrmCharges charges = new ContractComponentNonGrmCharges(DbUtils.asLong(row[0]));
            charges.setContract(new Contract(contractID));
            result.add(charges);
        }
        return result;
    }

    @Override
    protected long create(PreparedStatement stmt, long contractID, ContractComponentNonGrmCharges po, long sysUserID) throws Exception {
        long id = getTableNextID(stmt.getConnection(), "CONTRACTCOMPONENTNONGRMCHARGES");
        // Three values for the insert's three placeholders, in column order.
        DbUtils.bind(stmt, id, contractID, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long contractID, ContractComponentNonGrmCharges po, long sysUserID) throws Exception {
        DbUtils.bind(stmt, sysUserID, po.getID());
        // Zero rows updated means the ID is gone; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        Contract contract = ((ContractComponentNonGrmCharges) po).getContract();
        // A child without a contract yields -1.
        return contract == null ? -1 : contract.getID();
    }
}
