/*
 * Consignment note request with only the shared LPS values and no field of its own.
 */
package obvatia.rest.printing.dtos;

public class LPSConsignmentNoteDTO extends LPSBasicDTO {
}
