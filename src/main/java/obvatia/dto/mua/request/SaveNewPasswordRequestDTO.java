/*
 * Declares no fields; only its serialVersionUID is defined here.
 */
package obvatia.dto.mua.request;

import java.io.Serializable;

/** A wearer's new My Uniform Account password. */
public class SaveNewPasswordRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
