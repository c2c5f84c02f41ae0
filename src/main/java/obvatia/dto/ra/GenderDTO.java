/*
 * Serializable Lombok bean holding an ID, a code and a description, each at its default until its
 * generated setter is called.
 */
package obvatia.dto.ra;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A gender as sent to the Route Assistant. */
@Getter
@Setter
public class GenderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String description;
}
