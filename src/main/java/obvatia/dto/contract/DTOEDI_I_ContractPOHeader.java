/*
 * A serializable bean with one field, the USPS order number string, which is null until set. It
 * declares no constructor, so Java supplies the default one.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A contract purchase order header of the EDI import that awaits import, keyed by its USPS order number. */
public class DTOEDI_I_ContractPOHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uspsOrderNumber;

    public String getUspsOrderNumber() {
        return uspsOrderNumber;
    }

    public void setUspsOrderNumber(String uspsOrderNumber) {
        this.uspsOrderNumber = uspsOrderNumber;
    }
}
