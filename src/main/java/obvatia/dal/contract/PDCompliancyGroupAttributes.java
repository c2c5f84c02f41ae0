package obvatia.dal.contract;

import org.springframework.stereotype.Repository;

/** The attributes of the compliancy groups (table COMPLIANCYGROUPATTRIBUTES). */
@Repository
public class PDCompliancyGroupAttributes {
}
