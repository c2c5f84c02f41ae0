/*
 * Answers three questions about how special scans and product list entries relate to a business
 * unit, each with one query through DbUtils.
 */
package obvatia.dal.plant;

import obvatia.dal.DbUtils;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.scan.SpecialScan;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnitSpecialScan {

	public boolean existSpecialScansNotDefinedInBU(long businessUnitID) throws ServerArchipelException {
		// True when at least one special scan has no BUSINESSUNITSPECIALSCAN row for this unit,
		// which means the unit has not been given every scan.
		return DbUtils.queryLong(0, "select count(*) from SPECIALSCAN S where not exists (select 1 from BUSINESSUNITSPECIALSCAN B "
				+ "where B.SPECIALSCAN_ID = S.SPECIALSCAN_ID and B.BUSINESSUNIT_ID = ?)", businessUnitID) > 0;
	}

	/**
	 * The unit ID is bound twice, once for the renting unit and once for the default unit of the
	 * entry's customer, and a match on either side counts.
	 */
	public boolean existPLPCForProductAndBU(long productID, long businessUnitID) throws ServerArchipelException {
		// A product list entry of the product that the business unit rents out.
		return DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and (RENTBUSINESSUNIT_ID = ? or CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where DEFAULTBUSINESSUNIT_ID = ?))",
				productID, businessUnitID, businessUnitID) > 0;
	}

	public List<SpecialScan> getAvailableSpecialScansForBU(long businessUnitID) throws ServerArchipelException {
		List<SpecialScan> result = new ArrayList<>();
		// Returns one ID-only scan per link in ID order, and an empty list when the unit has none.
		for (Long id : DbUtils.queryLongs("select SPECIALSCAN_ID from BUSINESSUNITSPECIALSCAN where BUSINESSUNIT_ID = ? order by SPECIALSCAN_ID", businessUnitID)) {
			result.add(new SpecialScan(id));
		}
		return result;
	}
}
