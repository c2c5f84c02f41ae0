/*
 * Fixed set of mobile app codes; each constant's code string equals its own name, so getCode() and
 * name() give the same text, e.g. SITAG gives "SITAG".
 */
package obvatia.proxy;

/** The mobile assistant apps that call the server, by their code. */
public enum MobileAppCode {
    /** Route assistant. */
    RA("RA"),
    /** Exchange cart assistant. */
    ECA("ECA"),
    /** Packing assistant. */
    PA("PA"),
    /** Truck load assistant. */
    TLA("TLA"),
    /** Bulk packing assistant. */
    BPA("BPA"),
    /** Linen assistant. */
    LA("LA"),
    /** Garment assistant. */
    GA("GA"),
    /** Client item (SI) tag assistant. */
    SITAG("SITAG"),
    /** Item dispense assistant. */
    ITEMDISP("ITEMDISP");

    private final String code;

    MobileAppCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
