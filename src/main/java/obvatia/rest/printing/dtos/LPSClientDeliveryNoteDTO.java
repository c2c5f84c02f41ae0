/*
 * Client delivery note request; it adds no field, so only the shared LPS values travel.
 */
package obvatia.rest.printing.dtos;

public class LPSClientDeliveryNoteDTO extends LPSBasicDTO {
}
