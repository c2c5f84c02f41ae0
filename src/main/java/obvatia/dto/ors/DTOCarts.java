package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: carts.
 */
public class DTOCarts {
}
