/*
 * Holds the USPS order number string and a long line number. With no constructor declared, Java
 * supplies a default one, which leaves the string null and the number 0.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A line of a contract purchase order of the EDI import that awaits import. */
public class DTOEDI_I_ContractPOLine implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uspsOrderNumber;
    private long lineNumber;

    public String getUspsOrderNumber() {
        return uspsOrderNumber;
    }

    public void setUspsOrderNumber(String uspsOrderNumber) {
        this.uspsOrderNumber = uspsOrderNumber;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        this.lineNumber = lineNumber;
    }
}
