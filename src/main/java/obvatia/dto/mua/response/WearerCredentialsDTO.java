/*
 * Carries the wearer ID, username and password found for an e-mail address, as a serializable
 * Lombok bean.
 */
package obvatia.dto.mua.response;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The My Uniform Account credentials of a wearer, found by the wearer's e-mail address. */
@Getter
@Setter
public class WearerCredentialsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String username;
    private String password;
}
