/*
 * Persistent record of one numbered button on a touch-screen page, bound to a product and a
 * finishing method and carrying a count.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;

public class TouchScreenButton extends PersistentObject {

	/**
	 * The page this button belongs to; null until set.
	 */
	private TouchScreenPage touchScreenPage;
	private int buttonNumber;
	private Product product;
	/**
	 * Null when no finishing method is set.
	 */
	private FinishingMethod finishingMethod;
	/**
	 * A long that starts at 0; nothing in this class changes it except the setter.
	 */
	private long count;


	public TouchScreenButton() {
	}

	public TouchScreenButton(long id) {
		super(id);
	}

	public TouchScreenPage getTouchScreenPage() {
		return touchScreenPage;
	}

	public void setTouchScreenPage(TouchScreenPage touchScreenPage) {
		this.touchScreenPage = touchScreenPage;
	}

	public int getButtonNumber() {
		return buttonNumber;
	}

	public void setButtonNumber(int buttonNumber) {
		this.buttonNumber = buttonNumber;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
