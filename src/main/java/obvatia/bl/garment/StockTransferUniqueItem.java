/*
 * Pairs a StockTransferHeader with a transfer line. Nothing checks that the line actually belongs
 * to that header.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A unique item on a stock transfer: the transfer's header and the line it belongs to. */
public class StockTransferUniqueItem extends PersistentObject {

	private StockTransferHeader stockTransferHeader;
	/**
	 * Typed only as PersistentObject, so any persistent object can be stored here. Callers must
	 * cast it to reach members specific to a line.
	 */
	private PersistentObject stockTransferLine;

	public StockTransferUniqueItem() {
		super();
	}

	public StockTransferUniqueItem(final long id) {
		super(id);
	}

	public StockTransferHeader getStockTransferHeader() {
		return stockTransferHeader;
	}

	public void setStockTransferHeader(final StockTransferHeader stockTransferHeader) {
		this.stockTransferHeader = stockTransferHeader;
	}

	public PersistentObject getStockTransferLine() {
		return stockTransferLine;
	}

	public void setStockTransferLine(final PersistentObject stockTransferLine) {
		this.stockTransferLine = stockTransferLine;
	}
}
