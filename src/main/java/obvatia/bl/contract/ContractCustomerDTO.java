package obvatia.bl.contract;

import java.io.Serializable;

/** A customer of a contract as the contract screens list it. */
public class ContractCustomerDTO implements Serializable {

    private static final long serialVersionUID = 1L;


    public ContractCustomerDTO() {
    }
}
