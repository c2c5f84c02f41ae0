/*
 * Configures the generic PDPOLink for the BUSINESSUNITPERRAGREASON table, with its RAGREASON_ID
 * and BUSINESSUNIT_ID columns and BusinessUnitPerRagReason::new to build its objects.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.BusinessUnitPerRagReason;
import obvatia.dal.PDPOLink;

import org.springframework.stereotype.Repository;

/** The business units of a rag reason (table BUSINESSUNITPERRAGREASON): each has the ID of its business unit. */
@Repository
public class PDBusinessUnitPerRagReason extends PDPOLink<BusinessUnitPerRagReason> {

	public PDBusinessUnitPerRagReason() {
		super("BUSINESSUNITPERRAGREASON", "RAGREASON_ID", "BUSINESSUNIT_ID", BusinessUnitPerRagReason::new);
	}
}
