package obvatia.dto.customer;

import java.io.Serializable;

/** The sorting definition information of a customer. */
public class DTOCustomerSortingDefinitionInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOCustomerSortingDefinitionInfo() {
    }
}
