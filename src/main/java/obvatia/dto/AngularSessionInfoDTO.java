/*
 * Carries the user name and password of a web client login as a serializable bean; Lombok
 * generates the getters and setters of both fields.
 */
package obvatia.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Login data of a web (Angular) client session: the system user and the password. */
@Getter
@Setter
public class AngularSessionInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
}
