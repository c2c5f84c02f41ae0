package obvatia.dto.contract;

import java.io.Serializable;

/** The delivery frequency compliancy status of a contract product at a customer. */
public class DTODeliveryCompliancyStatus implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTODeliveryCompliancyStatus() {
    }
}
