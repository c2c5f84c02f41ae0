/*
 * Serializable Lombok bean for one wearer inventory line, keyed by its own ID and by the customer,
 * wearer and employment IDs.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A wearer inventory line (product, size, finishing method and quantities) for the Route Assistant. */
@Getter
@Setter
public class WearerInventoryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long wearerInventoryID;
    private long customerID;
    private long wearerID;
    private long wearerEmploymentID;
    private long productID;
    private long sizeID;
    private long finishingMethodID;
    private long emblemTemplateID;
    private String remark;
    private int maxInv;
    private int circInv;
    private int changesPerWeek;
    private long dateActive;
    private long dateInactive;
    private int freeOfChargeQty;
    private double replacementPrice;
    private long specialGradeId;
    /**
     * Unlike the lists in WearerDTO, wearerInvModifications has no initial value and stays null
     * until set, so callers must check it before adding.
     */
    private List<WearerInventoryModDTO> wearerInvModifications;
    private boolean suppressStateTaxLoss;
}
