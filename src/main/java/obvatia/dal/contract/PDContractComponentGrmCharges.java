/*
 * Maps the garment-charge rows of one contract to ContractComponentGrmCharges objects and back.
 * The constructor hands the insert, update and delete statements to PDPOChild. The create and
 * store overrides bind values into those prepared statements in the exact order of their
 * placeholders. loadAll rebuilds every row of a contract as a child that points at a bare Contract
 * holding only its ID. getParentID gives the contract ID that ties a child to its parent.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The garment charges of the contract components (table CONTRACTCOMPONENTGRMCHARGES), children of the contract. */
@Repository
public class PDContractComponentGrmCharges extends PDPOChild<ContractComponentGrmCharges> {

    public PDContractComponentGrmCharges() {
        // The insert binds four placeholders (ID, contract, specification, user) and the database
        // fills TIMESTAMP itself. The update puts its ID placeholder last, after the two values it
        // sets.
        super("insert into CONTRACTCOMPONENTGRMCHARGES (CONTRACTCOMPONENTGRMCHARGES_ID, CONTRACT_ID, GARMENTRENTSPECIFICATION, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, current_timestamp)",
                "update CONTRACTCOMPONENTGRMCHARGES set GARMENTRENTSPECIFICATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp"
                        + " where CONTRACTCOMPONENTGRMCHARGES_ID = ?",
                "delete from CONTRACTCOMPONENTGRMCHARGES where CONTRACTCOMPONENTGRMCHARGES_ID = ?");
        this.TABLENAME = "CONTRACTCOMPONENTGRMCHARGES";
        // REMOVE_ALL deletes every charge row of a contract in one statement, keyed by CONTRACT_ID
        // rather than by each row's own ID.
        this.REMOVE_ALL = "delete from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?";
    }

    /** How the contract charges garment rent (0 when it does not say). */
    public int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException {
        // Casts the queried long to int, so the specification is expected to fit in an int.
        return (int) DbUtils.queryLong(0, "select GARMENTRENTSPECIFICATION from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?", contractID);
    }

    @Override
    public List<ContractComponentGrmCharges> loadAll(long contractID) throws ServerArchipelException {
        List<ContractComponentGrmCharges> result = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select CONTRACTCOMPONENTGRMCHARGES_ID, GARMENTRENTSPECIFICATION from CONTRACTCOMPONENTGRMCHARGES"
                + " where CONTRACT_ID = ? order by CONTRACTCOMPONENTGRMCHARGES_ID", contractID)) {
            ContractComponentGrmCharges charges = new ContractComponentGrmCharges(DbUtils.asLong(row[0]));
            charges.setContract(new Contract(contractID));
            // A null specification column is read as 0, the same value that
            // getContractGarmentRentSpecification documents for a contract that has no setting.
            charges.setGarmentRentSpecification(row[1] == null ? 0 : (int) DbUtils.asLong(row[1]));
            result.add(charges);
        }
        return result;
    }

    @Override
    protected long create(PreparedStatement stmt, long contractID, ContractComponentGrmCharges po, long sysUserID) throws Exception {
        long id = getTableNextID(stmt.getConnection(), "CONTRACTCOMPONENTGRMCHARGES");
        // The order must match the insert's placeholders: new ID, contract, specification, user.
        DbUtils.bind(stmt, id, contractID, po.getGarmentRentSpecification(), sysUserID);
        stmt.executeUpdate();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long contractID, ContractComponentGrmCharges po, long sysUserID) throws Exception {
        DbUtils.bind(stmt, po.getGarmentRentSpecification(), sysUserID, po.getID());
        // An update that changes no row means the ID is no longer in the table, so it is raised as
        // an SQLException instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        Contract contract = ((ContractComponentGrmCharges) po).getContract();
        // A child with no contract set yields -1 instead of failing on a null.
        return contract == null ? -1 : contract.getID();
    }
}
