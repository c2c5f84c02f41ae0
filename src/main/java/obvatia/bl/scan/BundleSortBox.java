/*
 * Holds one sort box as a persistent object: its product, size, customer, item count and contents.
 * The accessors store and return each value as given, with no checks or derived values.
 */
package obvatia.bl.scan;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A sort box in which unique items wait until a bundle can be made. */
public class BundleSortBox extends PersistentObject {

	/**
	 * Set independently of allBundleSortBoxContents; nothing here keeps this count equal to that
	 * list's size.
	 */
	private int numberOfItems;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Customer customer;
	/**
	 * Null until set. The setter stores the caller's list reference itself, so the caller and this
	 * box share one list.
	 */
	private List<BundleSortBoxContents> allBundleSortBoxContents;

	public BundleSortBox() {
		super();
	}

	public BundleSortBox(final long id) {
		super(id);
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(final int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public List<BundleSortBoxContents> getAllBundleSortBoxContents() {
		return allBundleSortBoxContents;
	}

	public void setAllBundleSortBoxContents(final List<BundleSortBoxContents> allBundleSortBoxContents) {
		this.allBundleSortBoxContents = allBundleSortBoxContents;
	}
}
