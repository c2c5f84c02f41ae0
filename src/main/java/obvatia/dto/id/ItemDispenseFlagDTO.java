/*
 * A Serializable pair of an ID and a description, with accessors generated by Lombok's @Getter and
 * @Setter.
 */
package obvatia.dto.id;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A flag that can be set on a garment when it is dispensed. */
@Getter
@Setter
public class ItemDispenseFlagDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String description;
}
