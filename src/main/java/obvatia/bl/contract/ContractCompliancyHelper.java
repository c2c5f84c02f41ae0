/*
 * Holds only static members and no state; the private constructor stops instances. A caller pairs
 * tables through Entity, drops columns with filterQueryColumns, trims a generated column list with
 * removeLastCharSqlStatement and normalizes fetched values with castColumnValue before comparing
 * them.
 */
package obvatia.bl.contract;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Set;

/**
 * Helps compare the settings that a customer entity holds with those of its contract (compliancy):
 * which entity table mirrors which contract table, which columns take part, and how their values
 * are compared.
 */
public final class ContractCompliancyHelper {

    /** Bookkeeping columns that never take part in a compliancy comparison. */
    private static final Set<String> EXCLUDED_COLUMNS = Set.of("SYSTEMUSER_ID", "TIMESTAMP", "CUSTOMER_ID",
            "CONTRACT_ID", "CONTRACTCUSTOMER_ID", "DATEACTIVE", "DATEINACTIVE");

    /** A customer-level table and the contract-level table that holds its agreed values. */
    public enum Entity {
        /**
         * Example: PRODUCTLISTPERCUSTOMER.getContractEntity() returns CONTRACTPRODUCT.
         */
        PRODUCTLISTPERCUSTOMER("CONTRACTPRODUCT"),
        CUSTOMERSPECIALCHARGE("CONTRACTSPECIALCHARGE");

        private final String contractEntity;

        Entity(String contractEntity) {
            this.contractEntity = contractEntity;
        }

        public String getContractEntity() {
            return contractEntity;
        }
    }

    private ContractCompliancyHelper() {
    }

    /** Strips the trailing separator (a comma and blanks) of a column list being built. */
    public static String removeLastCharSqlStatement(String sqlStatement) {
        // Example: "A, B,  " strips to "A, B,", loses the comma and returns "A, B " with one
        // blank; input with no trailing comma only loses its trailing blanks, and an empty string
        // gives a single blank.
        String trimmed = sqlStatement.stripTrailing();
        if (trimmed.endsWith(",")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + " ";
    }

    /** True for the columns left out of a comparison: ids, bookkeeping columns and large objects. */
    public static boolean filterQueryColumns(String columnName, int sqlType) {
        // Upper-casing makes the match ignore case, so customer_id is left out just like
        // CUSTOMER_ID; any name ending in _ID is left out even when it is not in the set.
        String name = columnName.toUpperCase();
        return name.endsWith("_ID") || EXCLUDED_COLUMNS.contains(name) || sqlType == Types.BLOB
                || sqlType == Types.CLOB || sqlType == Types.NCLOB || sqlType == Types.LONGVARBINARY;
    }

    /** Brings a column value to a form that compares equal between a table and its contract table. */
    public static Object castColumnValue(String columnName, Object value) {
        if (value instanceof BigDecimal number) {
            // A scale of 0 or below means a whole number, so 12 becomes 12L and 1E+2 becomes 100L;
            // 12.50 becomes the double 12.5, and 12.00 (scale 2) also becomes a double, 12.0.
            return number.scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
        }
        // Other whole-number boxes such as Integer or Short widen to long, so Integer 5 and Long 5
        // compare equal; Double and Float keep their own type.
        if (value instanceof Number number && !(value instanceof Double) && !(value instanceof Float)) {
            return number.longValue();
        }
        if (value instanceof String text) {
            // Blanks at both ends are dropped, so " A " matches "A".
            return text.trim();
        }
        return value;
    }
}
