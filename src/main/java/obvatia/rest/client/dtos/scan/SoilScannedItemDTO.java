package obvatia.rest.client.dtos.scan;

/**
 * Soil scan view of a scanned item: the shared scanned item fields.
 */
public class SoilScannedItemDTO extends ScannedItemDTO {
}
