package obvatia.bl.price;


/**
 * A container repair price: per repair type, fixed and per minute.
 */
public class GenericContainerRepairPrice extends GenericPrice {

	private double pricePerMinute;

	public GenericContainerRepairPrice() {
	}

	public GenericContainerRepairPrice(long id) {
		super(id);
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

}
