/*
 * Serializable Lombok bean with only an ID and a description, both at their defaults until set
 * through the generated setters.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A modification group as sent to the Route Assistant. */
@Getter
@Setter
public class ModificationGroupDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String description;
}
