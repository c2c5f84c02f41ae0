package obvatia.dal;

/** How an AbsTransactional method takes part in the transaction of its caller (see AbsTransactionAspect). */
public enum AbsPropagation {
    /** Joins the caller's transaction, or opens one when there is none. */
    REQUIRED,
    /** Always opens a transaction of its own. */
    REQUIRES_NEW,
    /** Joins the caller's transaction with a savepoint that a NestedTransactionProcessException rolls back to. */
    NESTED,
    /** Runs in the caller's transaction, never commits or rolls back. */
    SUPPORTS
}
