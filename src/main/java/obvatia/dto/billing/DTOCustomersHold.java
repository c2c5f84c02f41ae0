package obvatia.dto.billing;

import java.io.Serializable;

/** A customer on hold at a route check-in. */
public class DTOCustomersHold implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOCustomersHold() {
    }
}
