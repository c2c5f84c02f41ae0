package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: cleanroom batch per customer.
 */
public class DTOCleanroomBatchPerCustomer {
}
