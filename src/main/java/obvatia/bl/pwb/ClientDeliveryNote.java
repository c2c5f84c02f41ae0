/*
 * A plain data holder for a client delivery note, with no logic of its own.
 * ClientDeliveryNoteProcessing reads and writes its dates, batch, weights and process business
 * unit when it closes the note. It turns the weights into weighing history and the lines into
 * delivery history. A null closingDate marks an open note: the batch-closing query selects only
 * such notes, and closing sets the date.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * A delivery note of a client of a residential-care customer.
 */
public class ClientDeliveryNote extends PersistentObject {

	private Client client;
	private Customer customer;
	/**
	 * When null, the history rows get process business unit ID 0.
	 */
	private BusinessUnit processBU;
	private Batch batch;
	/**
	 * A long, so note numbers beyond the int range fit.
	 */
	private long noteNumber;
	private String name;
	private String roomNumber;
	/**
	 * Closing keeps a date that is already set and fills it only when null.
	 * updateDeliveryDateAndRouteInfoOnCDN overwrites it in the database whatever it was.
	 */
	private Date deliveryDate;
	/**
	 * Set to the time of closing; it stays null while the note is open.
	 */
	private Date closingDate;
	private Date movedDate;
	/**
	 * Held as a ClientLink rather than a full Client, so only the reference of the earlier client
	 * is kept.
	 */
	private ClientLink movedFromClient;
	/**
	 * Refers to another ClientDeliveryNote; nothing here stops a chain or a loop of corrections.
	 */
	private ClientDeliveryNote correctionClientDelNote;
	private DeliveryPoint deliveryPoint;
	/**
	 * The route update fills ROUTE_ID in the database only when it is still null, so a route set
	 * here is not overwritten there.
	 */
	private Route route;
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * An Integer, so a note can be without a stop number, while sequenceNumber is always an int.
	 */
	private Integer stopNumber;
	/**
	 * Closing a batch works through its open notes in ascending order of this number.
	 */
	private int sequenceNumber;
	private int boxNumber;
	/**
	 * Nullable. When a positive presort is requested, batch closing and the delivery-date fill
	 * touch only notes whose PRESORTNUMBER equals it.
	 */
	private Integer presortNumber;
	private PackingNote packingNote;
	/**
	 * A bare ID; a value of 0 or less means the note adds no weighing history when closed.
	 */
	private long weighingCategoryID;
	/**
	 * With gross 0 no weighing history is written. Otherwise the net is gross less tare, for
	 * example 12.5 - 2.0 = 10.5.
	 */
	private double grossWeight;
	private double tareWeight;
	private InvoiceLine invoiceLine;
	/**
	 * Closing does not read this list; it takes lines passed in or loads them through
	 * PDClientDeliveryNoteLine.
	 */
	private java.util.List<ClientDeliveryNoteLine> clientDeliveryNoteLines;

	public ClientDeliveryNote() {
	}

	public ClientDeliveryNote(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public ClientLink getMovedFromClient() {
		return movedFromClient;
	}

	public void setMovedFromClient(ClientLink movedFromClient) {
		this.movedFromClient = movedFromClient;
	}

	public ClientDeliveryNote getCorrectionClientDelNote() {
		return correctionClientDelNote;
	}

	public void setCorrectionClientDelNote(ClientDeliveryNote correctionClientDelNote) {
		this.correctionClientDelNote = correctionClientDelNote;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public Integer getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(Integer presortNumber) {
		this.presortNumber = presortNumber;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public long getWeighingCategoryID() {
		return weighingCategoryID;
	}

	public void setWeighingCategoryID(long weighingCategoryID) {
		this.weighingCategoryID = weighingCategoryID;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public java.util.List<ClientDeliveryNoteLine> getClientDeliveryNoteLines() {
		return clientDeliveryNoteLines;
	}

	public void setClientDeliveryNoteLines(java.util.List<ClientDeliveryNoteLine> clientDeliveryNoteLines) {
		this.clientDeliveryNoteLines = clientDeliveryNoteLines;
	}
}
