package obvatia.bl.price;

import java.util.Locale;

import obvatia.util.ABSResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Price updates of price lists: the names of the price list types (1 wash, 2 rent, 3 replacement,
 * 4 sales, 5 weight, 6 repair, 7 emblem, 9 insurance, 10 special charge, 12 special size charge,
 * 13 container rent, 14 container delivery, 15 container return credit, 16 service event).
 */
@Service
public class PriceUpdates {

	public static final String BUNDLE_NAME = "PriceUpdates_Res";

	/** The name of the price list type in the language of the locale, else its number. */
	public static String getPriceListTypeCode(int priceListType, Locale locale) {
		ABSResourceBundle res = ABSResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
		String key = "priceListType" + priceListType;
		return res.containsKey(key) ? res.getString(key) : String.valueOf(priceListType);
	}
}
