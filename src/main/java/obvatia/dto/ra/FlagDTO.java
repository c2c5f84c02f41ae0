/*
 * Serializable Lombok bean with an ID, an int flag type and a description; the fields default to 0
 * or null until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A flag as sent to the Route Assistant. */
@Getter
@Setter
public class FlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private int flagType;
    private String flagDescription;
}
