package obvatia.dto.customer;

import java.io.Serializable;

/** A tax area that the tax service found for an address. */
public class DTOTaxAreaResult implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOTaxAreaResult() {
    }
}
