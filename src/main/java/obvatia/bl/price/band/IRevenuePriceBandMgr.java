package obvatia.bl.price.band;

/**
 * The manager of revenue price bands as its clients know it.
 */
public interface IRevenuePriceBandMgr {
}
