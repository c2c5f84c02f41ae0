package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: product lot number.
 */
public class DTOProductLotNumber {
}
