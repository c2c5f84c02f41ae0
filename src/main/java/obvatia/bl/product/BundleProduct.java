/*
 * Extends Product with methods that add one size or one finishing method at a time, creating the
 * inherited list on first use.
 */
package obvatia.bl.product;

import java.util.ArrayList;

/**
 * A product as bundles offer it: with the sizes and finishing methods that the bundle uses.
 */
public class BundleProduct extends Product {

	public BundleProduct() {
	}

	public BundleProduct(long id) {
		super(id);
	}

	public void addProductSize(ProductSize productSize) {
		// Creates the list the first time, so the add below never meets a null list; duplicates
		// are not filtered.
		if (getAllProductSizes() == null)
			setAllProductSizes(new ArrayList<>());
		getAllProductSizes().add(productSize);
	}

	public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod) {
		if (getAllProductFinishingMethods() == null)
			setAllProductFinishingMethods(new ArrayList<>());
		getAllProductFinishingMethods().add(productFinishingMethod);
	}
}
