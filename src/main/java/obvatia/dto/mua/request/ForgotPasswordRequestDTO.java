/*
 * Declares no fields; only its serialVersionUID fixes the serialized form.
 */
package obvatia.dto.mua.request;

import java.io.Serializable;

/** A wearer's request to reset a forgotten My Uniform Account password. */
public class ForgotPasswordRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
