package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: depositor packs.
 */
public class DTODepositORPacks {
}
