package obvatia.dto.contract;

import java.io.Serializable;

/** The compliancy of a customer with the rules of its contract. */
public class DTOCustomerContractCompliancy implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOCustomerContractCompliancy() {
    }
}
