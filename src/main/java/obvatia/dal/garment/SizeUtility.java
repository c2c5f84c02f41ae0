/*
 * determineSizes fills the shared state, which the getters then return: the standard size, the
 * optional unfinished size and a list of both. Call it before any getter, and again for every
 * product size, since each call resets the previous result.
 */
package obvatia.dal.garment;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The sizes that stock can be reserved in for a product size: the size itself (the standard size)
 * and, for wearers, its unfinished size (a size of the product with an unfinished length whose
 * code starts with the standard size's code), which is finished to length on issue.
 */
@Service
@Scope("prototype")
public class SizeUtility {

	/**
	 * Set by determineSizes; null until it has run.
	 */
	private ProductSize standardSize;
	private SizeDefinition unfinishedSize;
	private final List<SizeDefinition> sizes = new ArrayList<>();

	/**
	 * Clears and rebuilds the list on each call, so a reused instance never keeps the sizes of an
	 * earlier product size.
	 */
	public void determineSizes(long productID, long sizeID, boolean forWearer) throws ServerArchipelException {
		sizes.clear();
		standardSize = new ProductSize(sizeID);
		standardSize.setProduct(new Product(productID));
		sizes.add(standardSize);
		unfinishedSize = null;
		if (forWearer) {
			// The lowest ID wins when several unfinished sizes match, and the prefix match means
			// standard code 52 also matches codes such as 520. When none match, -1 comes back, the
			// unfinished size stays null and the list holds only the standard size.
			long unfinishedID = DbUtils.queryLong(-1, "select min(sd.SIZEDEFINITION_ID) from SIZEDEFINITION sd, PRODUCTSIZE ps, SIZEDEFINITION std where "
					+ "ps.SIZEDEFINITION_ID = sd.SIZEDEFINITION_ID and ps.PRODUCT_ID = ? and std.SIZEDEFINITION_ID = ? and sd.SIZEDEFINITION_ID <> std.SIZEDEFINITION_ID "
					+ "and sd.UNFINISHEDLENGTH = 'Y' and sd.CODE like std.CODE || '%'", productID, sizeID);
			if (unfinishedID > 0) {
				unfinishedSize = new SizeDefinition(unfinishedID);
				sizes.add(unfinishedSize);
			}
		}
	}

	public ProductSize getStandardSize() {
		return standardSize;
	}

	public SizeDefinition getUnfinishedSize() {
		return unfinishedSize;
	}

	/** The sizes to reserve in, the standard size first; the caller may narrow the list. */
	public List<SizeDefinition> getSizes() {
		// The live list is returned, so narrowing it changes this object's state until the next
		// determineSizes.
		return sizes;
	}
}
