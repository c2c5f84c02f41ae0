package obvatia.bl;

/** The manager that builds the messages (e-mails, exports) of documents: purchase orders, delivery notes, invoices, reports. */
public interface IMessageMgr {
}
