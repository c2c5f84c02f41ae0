/*
 * Declares no fields of its own, only a serialVersionUID.
 */
package obvatia.dto.mua.response;

import java.io.Serializable;

/** The password complexity rules of My Uniform Account. */
public class PasswordComplexityResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
