/*
 * Ties a product and stock type to a ledger account type and one ledger account. allTypes holds a
 * list of account types; unlike LedgerAccountType's description list, it is not set up at
 * construction.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockType;
import obvatia.bl.product.Product;

/**
 * The ledger accounts of a product (per stock type).
 */
public class LedgerAccountsPerProduct extends PersistentObject {

	private Product product;
	private StockType stockType;
	private LedgerAccountType ledgerAccntType;
	/**
	 * Holds a single LedgerAccount, not a collection.
	 */
	private LedgerAccount ledgerAccnts;
	/**
	 * Null until setAllTypes is called, so callers of getAllTypes must allow for null.
	 */
	private List<LedgerAccountType> allTypes;

	public LedgerAccountsPerProduct() {
	}

	public LedgerAccountsPerProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public StockType getStockType() {
		return stockType;
	}

	public void setStockType(StockType stockType) {
		this.stockType = stockType;
	}

	public LedgerAccountType getLedgerAccntType() {
		return ledgerAccntType;
	}

	public void setLedgerAccntType(LedgerAccountType ledgerAccntType) {
		this.ledgerAccntType = ledgerAccntType;
	}

	public LedgerAccount getLedgerAccnts() {
		return ledgerAccnts;
	}

	public void setLedgerAccnts(LedgerAccount ledgerAccnts) {
		this.ledgerAccnts = ledgerAccnts;
	}

	public List<LedgerAccountType> getAllTypes() {
		return allTypes;
	}

	public void setAllTypes(List<LedgerAccountType> allTypes) {
		// Stores the caller's list reference as given; changes the caller makes later show through
		// here.
		this.allTypes = allTypes;
	}

}
