/*
 * Row tying one unique item to a cleanroom batch and to the batch customer entry, with a
 * sterilization run, an outscanned flag and a sterilization date; CleanroomBatchCountContent is
 * its counterpart for counted quantities.
 */
package obvatia.bl.ors;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

/** A unique item in a cleanroom batch (table CLEANROOMBATCHCONTENT). */
public class CleanroomBatchContent extends PersistentObject {

	/**
	 * Fixed serialization version; it must change when a field change breaks compatibility with
	 * earlier serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The batch is held directly and is also reachable through
	 * CleanroomBatchCustomer.getCleanroomBatch; nothing here keeps the two equal.
	 */
	private CleanroomBatch cleanroomBatch;
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private UniqueItem uniqueItem;
	private SterilizationRun sterilizationRun;
	/**
	 * false until set.
	 */
	private boolean outscanned;
	/**
	 * A java.sql.Date held apart from the batch customer's required date; the two are not kept in
	 * sync.
	 */
	private Date sterilizationDate;

	public CleanroomBatchContent() {
	}

	public CleanroomBatchContent(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public boolean isOutscanned() {
		return outscanned;
	}

	public void setOutscanned(boolean outscanned) {
		this.outscanned = outscanned;
	}

	public Date getSterilizationDate() {
		return sterilizationDate;
	}

	public void setSterilizationDate(Date sterilizationDate) {
		this.sterilizationDate = sterilizationDate;
	}
}
