/*
 * Serializable Lombok bean for one work order line; the ordered, cancelled and filled quantities
 * are separate ints, with no check that they add up.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A line of a work order, for the Route Assistant. */
@Getter
@Setter
public class WorkOrderLineDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long workOrderID;
    private long productID;
    private long sizeID;
    private long finishingMethodID;
    private long reasonCodeID;
    private int qtyOrdered;
    private int qtyCancelled;
    private int qtyFilled;
}
