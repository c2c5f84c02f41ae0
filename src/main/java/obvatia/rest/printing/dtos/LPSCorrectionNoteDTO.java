/*
 * Correction note request; it carries only the shared LPS values.
 */
package obvatia.rest.printing.dtos;

public class LPSCorrectionNoteDTO extends LPSBasicDTO {
}
