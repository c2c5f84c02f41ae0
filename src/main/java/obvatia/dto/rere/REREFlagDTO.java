/*
 * Holds a flag's ID, description and color as a serializable Lombok bean; the ID is 0 and the
 * strings null until set.
 */
package obvatia.dto.rere;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A flag selectable in the residential repair registration. */
@Getter
@Setter
public class REREFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String description;
    private String color;
}
