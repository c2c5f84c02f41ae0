package obvatia.bl.garment;

/**
 * The type of the stock room manager. StockRoomMgr marks none of its methods as the interface's
 * and no caller goes through this type, so it declares none.
 */
public interface IStockRoomMgr {
}
