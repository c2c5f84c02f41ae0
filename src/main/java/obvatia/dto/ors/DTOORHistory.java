package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: or history.
 */
public class DTOORHistory {
}
