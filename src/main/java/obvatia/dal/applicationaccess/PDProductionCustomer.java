/*
 * Answers two lookups on PRODUCTIONCUSTOMER through DbUtils.queryRows, which returns each row as
 * an Object array in select-list order; DbUtils.asLong converts the numeric cells. One lookup
 * lists every business unit that uses a production customer number. The other resolves a number
 * within the session's current business unit to a DistributionPoint that holds only ids. No state
 * is kept between calls.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ProductionCustomerValidationInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads PRODUCTIONCUSTOMER: the production (internal) customer numbers that a business unit uses
 * for a customer's distribution point.
 */
@Repository
public class PDProductionCustomer implements IPersistenceDelegateBasic {

	/** The customers that use the production customer number, per business unit. */
	public List<ProductionCustomerValidationInfoDTO> getProductionCustomerValidationInfo(long productionCustomerNumber) throws ServerArchipelException {
		List<ProductionCustomerValidationInfoDTO> list = new ArrayList<>();
		// The join to CUSTOMER supplies the name. One DTO is built per matching row, ordered by
		// business unit, and an unused number gives an empty list.
		for (Object[] row : DbUtils.queryRows("select P.BUSINESSUNIT_ID, P.CUSTOMER_ID, C.NAME from PRODUCTIONCUSTOMER P "
				+ "join CUSTOMER C on C.CUSTOMER_ID = P.CUSTOMER_ID where P.PRODUCTIONCUSTOMERNUMBER = ? order by P.BUSINESSUNIT_ID", productionCustomerNumber)) {
			ProductionCustomerValidationInfoDTO dto = new ProductionCustomerValidationInfoDTO();
			dto.setBusinessUnitID(DbUtils.asLong(row[0]));
			dto.setCustomerID(DbUtils.asLong(row[1]));
			dto.setCustomerName((String) row[2]);
			list.add(dto);
		}
		return list;
	}

	/** The distribution point (with its department and customer) of the internal customer number in the current business unit, or null. */
	public DistributionPoint getDistributionPointForInternalCustomerNo(long internalCustomerNumber) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select D.DISTRIBUTIONPOINT_ID, D.DEPARTMENT_ID, DE.CUSTOMER_ID from PRODUCTIONCUSTOMER P "
				+ "join DISTRIBUTIONPOINT D on D.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join DEPARTMENT DE on DE.DEPARTMENT_ID = D.DEPARTMENT_ID "
				+ "where P.PRODUCTIONCUSTOMERNUMBER = ? and P.BUSINESSUNIT_ID = ?", internalCustomerNumber,
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
		if (rows.isEmpty()) {
			return null;
		}
		// Only the first row is used. The returned objects carry nothing but their ids, linked
		// from distribution point to department to customer.
		DistributionPoint distributionPoint = new DistributionPoint(DbUtils.asLong(rows.get(0)[0]));
		Department department = new Department(DbUtils.asLong(rows.get(0)[1]));
		department.setCustomer(new Customer(DbUtils.asLong(rows.get(0)[2])));
		distributionPoint.setDepartment(department);
		return distributionPoint;
	}
}
