/*
 * Serializable Lombok bean carrying three longs, the wearer's ID, the customer ID and the wearer
 * number, each 0 until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A wearer that has become inactive, for the Route Assistant to remove. */
@Getter
@Setter
public class InactiveWearerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long customerID;
    private long wearerNumber;
}
