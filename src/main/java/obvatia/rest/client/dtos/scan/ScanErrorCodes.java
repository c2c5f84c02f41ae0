/*
 * Defines scan error codes as string constants whose value equals the constant's name, so a code
 * received as text can be matched with equals or a switch against these fields. The class is final
 * and has a private constructor, so it is used only through its static fields.
 */
package obvatia.rest.client.dtos.scan;

public final class ScanErrorCodes {

    /**
     * Each value is a compile-time constant, so classes that use it copy the text in when they are
     * compiled and must be recompiled if a value changes.
     */
    public static final String ITEM_NOT_FOUND = "ITEM_NOT_FOUND";

    public static final String ITEM_ALREADY_SCANNED_IN = "ITEM_ALREADY_SCANNED_IN";

    public static final String ITEM_NOT_IN_CIRCULATION = "ITEM_NOT_IN_CIRCULATION";

    public static final String ITEM_ALREADY_SCANNED_WITHIN_ALLOWED_INTERVAL = "ITEM_ALREADY_SCANNED_WITHIN_ALLOWED_INTERVAL";

    public static final String ITEM_RAGGED = "ITEM_RAGGED";

    public static final String ITEM_BELONGS_TO_PACK = "ITEM_BELONGS_TO_PACK";

    public static final String ITEM_IN_STOCKROOM = "ITEM_IN_STOCKROOM";

    public static final String DUPLICATE_IDCODE = "DUPLICATE_IDCODE";

    /**
     * The codes ending in _CHANGED cover route, customer, department, distribution point and
     * wearer number, each as its own constant.
     */
    public static final String ROUTE_CHANGED = "ROUTE_CHANGED";

    public static final String CUSTOMER_CHANGED = "CUSTOMER_CHANGED";

    public static final String DEPARTMENT_CHANGED = "DEPARTMENT_CHANGED";

    public static final String MAX_REWASHES_REACHED = "MAX_REWASHES_REACHED";

    public static final String ITEM_ALREADY_IN_REWASH = "ITEM_ALREADY_IN_REWASH";

    public static final String ITEM_ALREADY_REWASHED = "ITEM_ALREADY_REWASHED";

    public static final String ITEM_ALREADY_REWASHED_WITHIN_ALLOWED_INTERVAL = "ITEM_ALREADY_REWASHED_WITHIN_ALLOWED_INTERVAL";

    public static final String POOL_ITEM = "POOL_ITEM";

    public static final String ITEM_OR_PACK = "ITEM_OR_PACK";

    public static final String MAXIMUM_NUMBER_OF_WASHES_REACHED = "MAXIMUM_NUMBER_OF_WASHES_REACHED";

    public static final String PROHIBIT_DELIVERY = "PROHIBIT_DELIVERY";

    public static final String ITEM_CHARGED_FOR_LOSS = "ITEM_CHARGED_FOR_LOSS";

    public static final String DISTRIBUTIONPOINT_CHANGED = "DISTRIBUTIONPOINT_CHANGED";

    public static final String WEARER_NUMBER_CHANGED = "WEARER_NUMBER_CHANGED";
    
    public static final String WEARER_NUMBER_OUT_OF_SEQUENCE = "WEARER_NUMBER_OUT_OF_SEQUENCE";
    
    public static final String ITEM_ACTIVITY_HANDLED_BY_OTHER_BU = "ITEM_ACTIVITY_HANDLED_BY_OTHER_BU";
    
    public static final String WRONG_OR_PACK_STATUS = "WRONG_OR_PACK_STATUS";
    
    public static final String REPAIR_NOT_ALLOWED = "REPAIR_NOT_ALLOWED";
    
    public static final String NO_AUTO_REPAIR_TYPE = "NO_AUTO_REPAIR_TYPE";

    /**
     * Private and empty so the holder cannot be instantiated, and being final it cannot be
     * subclassed either.
     */
    private ScanErrorCodes() {
    }

}
