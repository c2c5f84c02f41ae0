package obvatia.dal.contract;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The garment charges of the contract components (table CONTRACTCOMPONENTGRMCHARGES). */
@Repository
public class PDContractComponentGrmCharges {

    /** How the contract charges garment rent (0 when it does not say). */
    public int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select GARMENTRENTSPECIFICATION from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?", contractID);
    }
}
