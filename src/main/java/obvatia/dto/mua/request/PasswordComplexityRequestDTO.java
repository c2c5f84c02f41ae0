/*
 * Declares no fields at all; only a serialVersionUID is defined here.
 */
package obvatia.dto.mua.request;

import java.io.Serializable;

/** A request for the password complexity rules of My Uniform Account. */
public class PasswordComplexityRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
