/*
 * Declares only a serialVersionUID and an empty public constructor; it holds no data of its own.
 */
package obvatia.dto.multiread;

import java.io.Serializable;

/** A variable service shortcut button and its details. */
public class VariableServiceShortcutDetails implements Serializable {

    private static final long serialVersionUID = 1L;


    public VariableServiceShortcutDetails() {
    }
}
