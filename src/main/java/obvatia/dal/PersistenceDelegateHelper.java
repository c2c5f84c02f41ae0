/*
 * Turns a SelectionCriteria into SQL in two passes that must stay in step. getSQLWhere writes one
 * condition per criteria entry with a marker ('?', or '(?, ?...)' for a list). doBindVariables
 * later walks the same conditions in the same order, skips those without a value, and fills the
 * markers through getBinding. prepareDynamicSql builds the grid select from the visible columns,
 * with duplicates removed, plus the key columns of the additional column rows. It then wraps the
 * select in a ROWNUM page or replaces it with a count.
 */
package obvatia.dal;

import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the SQL of searches from a SelectionCriteria for a persistence delegate (or another
 * IDynamicSqlHelper): the where clause with bind markers and its bindings, and the grid query
 * with the visible columns, the order and the page of rows wanted.
 * <p>
 * Each instance belongs to one helper object; the column tables set on it for a search are kept
 * until they are set again.
 */
public class PersistenceDelegateHelper {

    private final Class<?> ownerClass;
    private Object[][] additionalColumnsByRowNum;
    private int[][] duplicateColumnsByRowNum;

    public PersistenceDelegateHelper(Class<?> ownerClass) {
        this.ownerClass = ownerClass;
    }

    public Class<?> getOwnerClass() {
        return ownerClass;
    }

    /** SQL text of a relational operator (see SelectionCriteria). */
    static String getRelationalOperator(int relOperator) {
        // Codes 1-6 are comparisons. 7, 8, 11, 12, 15 and 16 are LIKE variants whose wildcards and
        // case come from getBinding. 13 and 14 take no value, and 17 is IN. Any other code throws
        // IllegalArgumentException.
        switch (relOperator) {
            case 1: return "=";
            case 2: return "<>";
            case 3: return ">";
            case 4: return ">=";
            case 5: return "<=";
            case 6: return "<";
            case 7: case 8: case 11: case 12: case 15: case 16: return "LIKE";
            case 13: return "IS NULL";
            case 14: return "IS NOT NULL";
            case 17: return "IN";
            default: throw new IllegalArgumentException("Wrong relational operator " + relOperator);
        }
    }

    static String getBooleanOperator(int boolOperator) {
        // Only 9 (AND) and 10 (OR) are accepted; getSQLWhere never reads the boolean operator of
        // the first condition.
        switch (boolOperator) {
            case 9: return "AND";
            case 10: return "OR";
            default: throw new IllegalArgumentException("Wrong boolean operator " + boolOperator);
        }
    }

    private static boolean isIgnoreCase(int relOperator) {
        // For these codes the column is wrapped in UPPER and getBinding upper-cases the value; 7,
        // 8 and 15 stay case-sensitive.
        return relOperator == 11 || relOperator == 12 || relOperator == 16;
    }

    private static boolean hasValue(int relOperator) {
        // IS NULL and IS NOT NULL carry no value, so they get neither a marker nor a binding.
        return relOperator != 13 && relOperator != 14;
    }

    /**
     * One condition: "column operator value". The column is fieldName, or propertyName when
     * fieldName is empty. The value is a bind marker ("?"); with buildValue it is the literal value,
     * quoted and with the wildcards of the operator.
     */
    public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
        String column = fieldName == null || fieldName.isEmpty() ? propertyName : fieldName;
        if (isIgnoreCase(relOperator)) {
            column = "UPPER(" + column + ")";
        }
        String clause = column + " " + getRelationalOperator(relOperator);
        if (!hasValue(relOperator)) {
            return clause;
        }
        if (buildValue) {
            Object bound = getBinding(relOperator, value);
            // In literal mode the value gets its wildcards and quotes, with inner quotes doubled;
            // e.g. operator 7 and it's give NAME LIKE '%it''s%'. Numbers and dates also become
            // quoted text.
            value = "'" + String.valueOf(bound).replace("'", "''") + "'";
        }
        return clause + " " + value;
    }

    /**
     * The where clause of all conditions (without "where"), with a bind marker for each value, or
     * null when there are no conditions. Columns are named by helper.getDBColumnByProperty.
     */
    public String getSQLWhere(SelectionCriteria sc, IDynamicSqlHelper helper) {
        // No criteria or no conditions give null, which the delegates read as no where clause at
        // all.
        if (sc == null || sc.getNoConditions() == 0) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        List<ConditionObject> conditions = sc.getConditions();
        for (int i = 0; i < conditions.size(); i++) {
            ConditionObject co = conditions.get(i);
            String column = helper == null ? null : helper.getDBColumnByProperty(co.getField());
            if (column == null || column.isEmpty()) {
                column = co.getField();
            }
            if (i > 0) {
                // Conditions are joined left to right with no inner grouping, so A OR B AND C
                // follows SQL precedence as A OR (B AND C).
                sql.append(' ').append(getBooleanOperator(co.getBoolOperator())).append(' ');
            }
            // A collection value gets one marker per element, e.g. three values give IN (?, ?, ?).
            sql.append(getOneWhereClause(column, co.getField(), co.getRelOperator(), co.getValue() instanceof java.util.Collection<?> list
                    ? "(" + String.join(", ", java.util.Collections.nCopies(list.size(), "?")) + ")" : "?", false));
        }
        return "(" + sql + ")";
    }

    /** The value bound for a condition: booleans as Y/N, the wildcards of LIKE, upper case when case is ignored. */
    static Object getBinding(int relOperator, Object value) {
        // Booleans become 'Y' or 'N' before the operator is looked at, so a boolean is never given
        // wildcards.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "Y" : "N";
        }
        switch (relOperator) {
            // Example: operator 7 with abc gives %abc%, 8 gives abc%, and 15 gives %abc. 12, 11
            // and 16 do the same after upper-casing, using the root locale so that the server's
            // language does not change the result.
            case 7: return "%" + value + "%";
            case 8: return value + "%";
            case 11: return String.valueOf(value).toUpperCase(Locale.ROOT) + "%";
            case 12: return "%" + String.valueOf(value).toUpperCase(Locale.ROOT) + "%";
            case 15: return "%" + value;
            case 16: return "%" + String.valueOf(value).toUpperCase(Locale.ROOT);
            default: return value;
        }
    }

    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        doBindVariables(1, stmt, sc);
    }

    /** Binds the values of the conditions, in their order, from the given marker on; returns the next marker. */
    public int doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        int idx = startBindingFrom;
        if (sc == null) {
            return idx;
        }
        for (ConditionObject co : sc.getConditions()) {
            // Skipped just as getSQLWhere gave these conditions no marker, which keeps both passes
            // in step.
            if (!hasValue(co.getRelOperator())) {
                continue;
            }
            // List elements are bound as they are, with no wildcards, no Y/N and no date
            // conversion.
            if (co.getValue() instanceof java.util.Collection<?> list) { // operator 17: in the list
                for (Object element : list) {
                    stmt.setObject(idx++, element);
                }
                continue;
            }
            Object value = getBinding(co.getRelOperator(), co.getValue());
            // SQL dates and timestamps pass through unchanged; any other java.util.Date is bound
            // as a Timestamp and keeps its time of day.
            if (value instanceof java.sql.Date || value instanceof Timestamp) {
                stmt.setObject(idx++, value);
            } else if (value instanceof Date) {
                stmt.setTimestamp(idx++, new Timestamp(((Date) value).getTime()));
            } else {
                stmt.setObject(idx++, value);
            }
        }
        // Returns the next free marker; e.g. from 1, the conditions = 5, LIKE abc and IN (a, b)
        // use markers 1 to 4 and return 5, so a caller can bind more after the where clause.
        return idx;
    }

    /** A flag per grid column index (0 .. maxCol-1): visible or not, duplicates removed. */
    public boolean[] getVisibleColumns(SelectionCriteria sc, int maxCol) {
        boolean[] result = new boolean[maxCol];
        for (Integer idx : visibleWithoutDuplicates(sc)) {
            if (idx >= 0 && idx < maxCol) {
                result[idx] = true;
            }
        }
        return result;
    }

    /** A flag per row of the additional columns: set when one of the row's grid columns is visible. */
    public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc, IDynamicSqlHelper helper) {
        // The helper's rows take precedence; the rows set on this instance are used only when the
        // helper gives none.
        Object[][] rows = additionalColumns(helper);
        if (rows == null) {
            return new boolean[0];
        }
        List<Integer> visible = visibleWithoutDuplicates(sc);
        boolean[] result = new boolean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // The last entry of each row is the key column name, so it is left out of the
            // comparison.
            for (int j = 0; j < rows[i].length - 1; j++) {
                if (visible.contains(rows[i][j])) {
                    result[i] = true;
                }
            }
        }
        return result;
    }

    public void setAdditionalColumnsByRowNumOverride(Object[][] additionalColumns, Class<?> forClass) {
        this.additionalColumnsByRowNum = additionalColumns;
    }

    public Object[][] getAdditionalColumnsByRowNumOverride() {
        return additionalColumnsByRowNum;
    }

    public void setDuplicateColumnsByRowNumOverride(int[][] duplicateColumns) {
        this.duplicateColumnsByRowNum = duplicateColumns;
    }

    public int[][] getDuplicateColumnsByRowNumOverride() {
        return duplicateColumnsByRowNum;
    }

    private Object[][] additionalColumns(IDynamicSqlHelper helper) {
        Object[][] rows = helper == null ? null : helper.getAdditionalColumnsByRowNumOverride();
        return rows != null ? rows : additionalColumnsByRowNum;
    }

    private List<Integer> visibleWithoutDuplicates(SelectionCriteria sc) {
        List<Integer> visible = new ArrayList<>();
        if (sc == null || sc.getVisibleColumns() == null) {
            return visible;
        }
        for (Integer idx : sc.getVisibleColumns()) {
            // Null and repeated indexes are dropped, and the criteria's order is kept.
            if (idx != null && !visible.contains(idx)) {
                visible.add(idx);
            }
        }
        int[][] duplicates = duplicateColumnsByRowNum;
        if (duplicates != null) {
            for (int[] row : duplicates) {
                boolean first = true;
                for (int idx : row) {
                    if (visible.contains(idx)) {
                        // Example: with the row {2, 5, 7} and both 5 and 7 visible, 5 stays and 7
                        // is dropped; with only 7 visible, 7 stays.
                        if (!first) {
                            visible.remove(Integer.valueOf(idx));
                        }
                        first = false;
                    }
                }
            }
        }
        return visible;
    }

    /** Whether the clause ends with an order by of its own (outside parentheses), to which further columns are added. */
    private static boolean hasOrderBy(String clause) {
        String text = clause.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        String before = text.substring(0, Math.max(text.lastIndexOf("ORDER BY"), 0));
        // The last ORDER BY counts as the clause's own only when the parentheses before it
        // balance. E.g. from T where ID in (select X from U order by X) leaves an open '(' before
        // it, so the result is false.
        return text.contains("ORDER BY") && before.chars().filter(c -> c == '(').count() == before.chars().filter(c -> c == ')').count();
    }

    /**
     * The grid query: "select" the fixed columns, the key columns of the visible additional
     * column rows and the visible grid columns (by index), then fromWhereClause, ordered by the
     * ordered columns (a negative index sorts descending) and then by idColumn.
     * <p>
     * When fromWhereClause ends with an order by of its own, the ordered columns and idColumn
     * follow its columns. A begin row of 0 gives "select count(*)" of the rows instead. Else the page is cut with two
     * markers at the end, the end row and then the begin row (see
     * PersistenceDelegate.doBindRowLoadVariables); they add a last column, the row number.
     */
    /** As below; the full statement (select of the fixed columns and the from/where clause) is rebuilt from its parts. */
    public String prepareDynamicSql(SelectionCriteria sc, String fromWhereClause, String fixedColumns, String idColumn,
            IDynamicSqlHelper helper, String sqlStatement) {
        return prepareDynamicSql(sc, fromWhereClause, fixedColumns, idColumn, helper);
    }

    public String prepareDynamicSql(SelectionCriteria sc, String fromWhereClause, String fixedColumns, String idColumn,
            IDynamicSqlHelper helper) {
        // A begin row of 0 asks only for a count; no columns, order or page markers are built, so
        // nothing is bound.
        if (sc != null && sc.getBeginRow() == 0) {
            // counted as a derived table: the clause may end with its own order by
            return "select count(*) from (select 1 " + fromWhereClause + ")";
        }
        StringBuilder columns = new StringBuilder(fixedColumns == null ? "" : fixedColumns);
        Object[][] rows = additionalColumns(helper);
        if (rows != null) {
            // extra has one flag per row, in the same order as rows, because both come from
            // additionalColumns(helper).
            boolean[] extra = getVisibleAdditionalColumns(sc, helper);
            for (int i = 0; i < rows.length; i++) {
                if (extra[i]) {
                    appendColumn(columns, String.valueOf(rows[i][rows[i].length - 1]));
                }
            }
        }
        List<Integer> visible = visibleWithoutDuplicates(sc);
        // Columns go into the select in index order, not in the order the criteria list them.
        visible.sort(null);
        for (Integer idx : visible) {
            String column = helper.getDBColumnNameByIndex(idx);
            if (column != null && !column.isEmpty()) {
                appendColumn(columns, column);
            }
        }
        StringBuilder orderBy = new StringBuilder();
        if (sc != null && sc.getOrderedColumns() != null) {
            for (Integer idx : sc.getOrderedColumns()) {
                // Ordered columns are 1-based and signed: 3 sorts by the column of index 2
                // ascending, and -3 sorts by the same column descending.
                String column = helper.getDBColumnNameByIndex(Math.abs(idx) - 1);
                if (column != null && !column.isEmpty()) {
                    orderBy.append(orderBy.length() == 0 ? "" : ", ").append(column).append(idx < 0 ? " DESC" : " ASC");
                }
            }
        }
        if (idColumn != null && !idColumn.isEmpty()) {
            // idColumn always sorts last, so rows with equal sort values are still ordered by it
            // from page to page.
            orderBy.append(orderBy.length() == 0 ? "" : ", ").append(idColumn);
        }
        String query = "select " + columns + " " + fromWhereClause + (orderBy.length() == 0 ? "" : (hasOrderBy(fromWhereClause) ? ", " : " order by ") + orderBy);
        if (sc == null) {
            return query;
        }
        // ROWNUM is applied outside the ordered query, so rows are numbered after sorting.
        // Example: binding 40 then 21 returns rows 21 to 40, with ABS_RNUM as the last column.
        return "select * from (select q.*, ROWNUM ABS_RNUM from (" + query + ") q where ROWNUM <= ?) where ABS_RNUM >= ?";
    }

    private static void appendColumn(StringBuilder columns, String column) {
        // The first column gets no comma; blank fixed columns count as no column.
        if (columns.toString().trim().isEmpty()) {
            columns.append(' ').append(column);
        } else {
            columns.append(", ").append(column);
        }
    }
}
