package obvatia.bl.contract;

/**
 * A part of a contract product (its billing, order and delivery, miscellaneous settings ...) that
 * is copied to the product lines of the contract's customers.
 */
public interface IContractProduct {
}
