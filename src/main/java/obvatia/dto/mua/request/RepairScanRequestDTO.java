/*
 * Names the wearer and the scanned garment code of a repair scan, with Lombok accessors;
 * fullIDCode tells how idCode is to be read.
 */
package obvatia.dto.mua.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A wearer's scan of a garment to register a repair: the wearer and the garment's ID code. */
@Getter
@Setter
public class RepairScanRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long wearerID;
    private String idCode;
    /** Whether idCode is the full ID code of the garment rather than its primary ID. */
    private boolean fullIDCode;
}
