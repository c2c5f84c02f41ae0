/*
 * Holds a token with its ID, both final and set by the constructor; Lombok's @Getter generates
 * getId and getToken, and there are no setters.
 */
package obvatia.dto;

import java.io.Serializable;

import lombok.Getter;

/** A Firebase device token of a route control, to which a sync notification is sent. */
@Getter
public class DTOFirebaseToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String token;

    public DTOFirebaseToken(long id, String token) {
        this.id = id;
        this.token = token;
    }
}
