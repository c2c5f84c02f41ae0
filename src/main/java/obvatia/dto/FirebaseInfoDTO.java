/*
 * Holds a username and a password as two strings that start null; Lombok's @Getter and @Setter
 * generate the accessors.
 */
package obvatia.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Login data of the Firebase messaging service: the system user it signs in with and the password. */
@Getter
@Setter
public class FirebaseInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
}
