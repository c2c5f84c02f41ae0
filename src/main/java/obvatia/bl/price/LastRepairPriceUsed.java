/*
 * A last-used price record that adds, to what AbstractLastPriceUsed holds, the plain id of the
 * repair type it was used for.
 */
package obvatia.bl.price;


/**
 * The last repair used for a customer.
 */
public class LastRepairPriceUsed extends AbstractLastPriceUsed {

	private long repairTypeId;

	public LastRepairPriceUsed() {
	}

	public LastRepairPriceUsed(long id) {
		super(id);
	}

	public long getRepairTypeId() {
		return repairTypeId;
	}

	public void setRepairTypeId(long repairTypeId) {
		this.repairTypeId = repairTypeId;
	}

}
