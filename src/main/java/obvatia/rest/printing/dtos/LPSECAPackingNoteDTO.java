/*
 * ECA packing note request, with nothing beyond the shared LPS values.
 */
package obvatia.rest.printing.dtos;

public class LPSECAPackingNoteDTO extends LPSBasicDTO {
}
