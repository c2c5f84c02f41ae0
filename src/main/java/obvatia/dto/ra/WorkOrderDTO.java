/*
 * Serializable Lombok bean for one work order with its IDs and number. Its line list starts as an
 * empty ArrayList, so lines can be added without a null check.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** An open or recently completed work order of a wearer, for the Route Assistant. */
@Getter
@Setter
public class WorkOrderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long workOrderNumber;
    private long customerID;
    private long statusID;
    private long reasonCodeID;
    private long wearerID;
    private List<WorkOrderLineDTO> workOrderLineList = new ArrayList<>();
}
