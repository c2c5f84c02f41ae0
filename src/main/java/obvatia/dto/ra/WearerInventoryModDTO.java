/*
 * Serializable Lombok bean pairing a modification ID with its modification group ID, both 0 until
 * set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A modification (emblem, repair ...) set on a wearer inventory line. */
@Getter
@Setter
public class WearerInventoryModDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modificationID;
    private long modificationGroupID;
}
