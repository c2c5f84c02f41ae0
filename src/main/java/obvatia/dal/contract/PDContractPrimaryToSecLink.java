/*
 * Both methods answer with one DbUtils query each and keep no state: the first turns a link into
 * the end date of the other contract, the second turns a link into the primary contract's ID.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.util.List;

import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Repository;

/** The links of the primary contracts to their secondary contracts (table CONTRACTPRIMARYTOSECLINK: PRIMARYCONTRACT_ID, SECONDARYCONTRACT_ID, CATEGORY). */
@Repository
public class PDContractPrimaryToSecLink {

    /** The end date (as a long) of the contract that the contract is linked to in the category, 0 when there is none or it has none. */
    public long getRelatedEndDate(long contractID, long date, int category) throws ServerArchipelException {
        // The case expression joins to whichever side of the link is not contractID, so this works
        // whether the contract is the primary or the secondary one. Only partners whose end date
        // is open or not before the date are counted. contractID is bound three times, once for
        // each of its placeholders.
        List<Object[]> rows = DbUtils.queryRows("select C.ENDDATE from CONTRACTPRIMARYTOSECLINK L join CONTRACT C on C.CONTRACT_ID = "
                + "case when L.PRIMARYCONTRACT_ID = ? then L.SECONDARYCONTRACT_ID else L.PRIMARYCONTRACT_ID end "
                + "where (L.PRIMARYCONTRACT_ID = ? or L.SECONDARYCONTRACT_ID = ?) and L.CATEGORY = ? and (C.ENDDATE is null or C.ENDDATE >= ?) order by C.ENDDATE",
                contractID, contractID, contractID, category, ABSDateUtils.fromLongToDate(date));
        // Only the first row is read, and an empty result or a null end date there gives 0.
        return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ABSDateUtils.fromDateToLong(DbUtils.asDate(rows.get(0)[0]));
    }

    /** The primary contract of the secondary contract (its ID only), null when it has none. */
    public Contract getPrimaryContract(long secondaryID) throws ServerArchipelException {
        long id = DbUtils.queryLong(-1, "select PRIMARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?", secondaryID);
        // Any ID that is not above 0, including the -1 fallback, gives null.
        return id > 0 ? new Contract(id) : null;
    }
}
