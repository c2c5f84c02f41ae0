package obvatia.dto.contract;

import java.io.Serializable;

/** A customer of a contract with its quantity control setting. */
public class DTOContractCustomerForQuantityControl implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOContractCustomerForQuantityControl() {
    }
}
