/*
 * Declares only a serial version and an empty public constructor, so it carries no dates.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** The dates of the notes of a contact. */
public class DTOContactNotesDates implements Serializable {

    private static final long serialVersionUID = 1L;


    public DTOContactNotesDates() {
    }
}
