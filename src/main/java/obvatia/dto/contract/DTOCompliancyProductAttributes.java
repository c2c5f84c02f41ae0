package obvatia.dto.contract;

import java.io.Serializable;

/** The compliancy rules of a contract product for one contract attribute. */
public class DTOCompliancyProductAttributes implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOCompliancyProductAttributes() {
    }
}
