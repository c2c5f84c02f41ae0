package obvatia.bl.price;

/**
 * A price that a persistence delegate finds as the actual price of its parent; the caller casts it
 * to the price class it asked for.
 */
public interface IPOPrice {
}
