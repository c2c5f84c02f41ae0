package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: depositor pack contents.
 */
public class DTODepositORPackContents {
}
