/*
 * Carries the fixed settings that decide which extra columns the products-in-service table shows:
 * the application server cache, the language and five on/off switches. All fields are final and
 * set once by the constructor, and the getters only read them back, so one instance can serve
 * every row of a table.
 */
package obvatia.bl.customer;

import java.io.Serializable;

import obvatia.bl.session.AppServerCache;

/** What the table of the products in service shows: the modules and settings that add its columns. */
public class ProductsInServiceTableRowHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization skips it and a deserialized copy holds null here
     * while the other settings survive.
     */
    private final transient AppServerCache appServerCache;
    private final Language language;
    private final boolean underuse;
    private final boolean recordOnSite;
    private final boolean cogEnabled;
    private final boolean displayPrices;
    private final boolean displayDiscounts;

    public ProductsInServiceTableRowHelper(AppServerCache appServerCache, Language language, boolean underuse, boolean recordOnSite,
            boolean cogEnabled, boolean displayPrices, boolean displayDiscounts) {
        this.appServerCache = appServerCache;
        this.language = language;
        this.underuse = underuse;
        this.recordOnSite = recordOnSite;
        this.cogEnabled = cogEnabled;
        this.displayPrices = displayPrices;
        this.displayDiscounts = displayDiscounts;
    }

    public AppServerCache getAppServerCache() {
        return appServerCache;
    }

    public Language getLanguage() {
        return language;
    }

    public boolean isUnderuse() {
        return underuse;
    }

    public boolean isRecordOnSite() {
        return recordOnSite;
    }

    public boolean isCogEnabled() {
        return cogEnabled;
    }

    public boolean isDisplayPrices() {
        return displayPrices;
    }

    public boolean isDisplayDiscounts() {
        return displayDiscounts;
    }
}
