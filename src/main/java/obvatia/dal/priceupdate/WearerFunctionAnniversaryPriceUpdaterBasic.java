package obvatia.dal.priceupdate;

/**
 * The common part of the updaters of the prices of a wearer function (default wearer inventory),
 * which belong to the standard inventory rather than to a customer product.
 *
 * @param <T> the kind of price that the updater raises
 */
public abstract class WearerFunctionAnniversaryPriceUpdaterBasic<T> extends AnniversaryPriceUpdaterBasic<T> {
}
