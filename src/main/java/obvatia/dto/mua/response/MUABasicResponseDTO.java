/*
 * Declares no fields of its own, only a serialVersionUID.
 */
package obvatia.dto.mua.response;

import java.io.Serializable;

/** The answer of a My Uniform Account credentials request. */
public class MUABasicResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
