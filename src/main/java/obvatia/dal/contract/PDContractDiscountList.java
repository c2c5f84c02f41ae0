package obvatia.dal.contract;

import org.springframework.stereotype.Repository;

/** The discount lists of the contracts (table CONTRACTDISCOUNTLIST). */
@Repository
public class PDContractDiscountList {
}
