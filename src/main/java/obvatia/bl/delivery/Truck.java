package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoomLocation;

public class Truck extends PersistentObject {

	private StockRoomLocation stockRoomLocation;

	public Truck() {
	}

	public Truck(long id) {
		super(id);
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}
}
