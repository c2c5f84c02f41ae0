/*
 * Links a system user, by ID and username, to a route control ID; Lombok's @Getter and @Setter
 * generate all accessors.
 */
package obvatia.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A system user who manages a route control. */
@Getter
@Setter
public class DTORouteSystemUserManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private long systemUserID;
    private String systemUsername;
    private long routeControlID;
}
