package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: or pack status control pack contents.
 */
public class DTOORPackStatusControlPackContents {
}
