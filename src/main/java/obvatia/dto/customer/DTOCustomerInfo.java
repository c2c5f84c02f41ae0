package obvatia.dto.customer;

import java.io.Serializable;

/** A customer as the search screens list it. */
public class DTOCustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOCustomerInfo() {
    }
}
