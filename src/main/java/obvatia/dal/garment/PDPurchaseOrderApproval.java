/*
 * Reads the approval history of purchase orders straight into DTOs with a single query. It does
 * not use the create, load and store cycle of the other delegates in this package, and nothing
 * here writes approvals.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOPurchaseOrderApproval;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The approvals of the purchase orders (PURCHASEORDERAPPROVAL), per approval level. */
@Repository
public class PDPurchaseOrderApproval {

	/** The approvals of the criteria's purchase order, in time order. */
	public List<DTOPurchaseOrderApproval> getPurchaseOrderApprovalCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException {
		// With -1, the value handed here as the fallback, the query's "? = -1" test drops the
		// order filter, so approvals of every order are returned. That is why the ID is bound
		// twice, once for the test and once for the comparison.
		long poID = DbUtils.conditionLong(conditions, "purchaseOrderHeader", -1);
		List<DTOPurchaseOrderApproval> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select PURCHASEORDERHEADER_ID, APPROVALLEVEL, APPROVALSTATUS, REMARK, TRANSACTIONTIMESTAMP, SYSTEMUSER_ID "
				+ "from PURCHASEORDERAPPROVAL where (? = -1 or PURCHASEORDERHEADER_ID = ?) order by TRANSACTIONTIMESTAMP", poID, poID)) {
			DTOPurchaseOrderApproval dto = new DTOPurchaseOrderApproval();
			dto.setPurchaseOrderHeaderID(DbUtils.asLong(row[0]));
			// Level and status come back as database numbers and are narrowed to int for the DTO.
			dto.setApprovalLevel((int) DbUtils.asLong(row[1]));
			dto.setApprovalStatus((int) DbUtils.asLong(row[2]));
			dto.setRemark((String) row[3]);
			dto.setTransactionTimestamp((Timestamp) row[4]);
			dto.setSystemUserID(DbUtils.asLong(row[5]));
			result.add(dto);
		}
		return result;
	}
}
