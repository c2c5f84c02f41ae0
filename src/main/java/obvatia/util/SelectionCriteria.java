/*
 * Keeps an ordered list of conditions, column lists, a row range, and the name, grid and shared
 * flag of a saved selection. Conditions are added, found by field ignoring case, removed by
 * instance or by exact content, and read by index. The getters hand out the live lists, so changes
 * made through them change this criteria. makeCopy gives a copy with new lists and new condition
 * objects, and concatWithSC builds on it to append another criteria's conditions and columns.
 */
package obvatia.util;

import obvatia.bl.PersistentObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter of a search: a list of conditions "field operator value", joined by AND or OR, with
 * the visible and ordered columns and the rows wanted of a grid. A saved selection of a grid is
 * stored with its name (PDSelectionCriteria).
 * <p>
 * Relational operators: 1 =, 2 &lt;&gt;, 3 &gt;, 4 &gt;=, 5 &lt;=, 6 &lt;, 7 like, 8 begins with,
 * 11 begins with (ignore case), 12 like (ignore case), 13 is null, 14 is not null, 15 ends with,
 * 16 ends with (ignore case). Boolean operators: 9 AND, 10 OR.
 */
public class SelectionCriteria extends PersistentObject {

    private static final long serialVersionUID = 1L;

    public static final int EQUAL = 1;
    public static final int AND = 9;
    public static final int OR = 10;

    /** One condition: field (property name), relational operator, value, boolean operator. */
    public static class ConditionObject implements Serializable {

        private static final long serialVersionUID = 1L;

        private String field;
        private int relOperator;
        private Object value;
        private int boolOperator;

        public ConditionObject() {
        }

        /**
         * The value may be null; sameAs, and so removeCondition, treat two nulls as equal.
         */
        public ConditionObject(String field, int relOperator, Object value, int boolOperator) {
            this.field = field;
            this.relOperator = relOperator;
            this.value = value;
            this.boolOperator = boolOperator;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public int getRelOperator() {
            return relOperator;
        }

        public void setRelOperator(int relOperator) {
            this.relOperator = relOperator;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public int getBoolOperator() {
            return boolOperator;
        }

        public void setBoolOperator(int boolOperator) {
            this.boolOperator = boolOperator;
        }

        /**
         * Fields compare case-sensitively, unlike getConditionForField, and a condition with a
         * null field never matches. Values use equals, so Integer 5 and Long 5 differ.
         */
        private boolean sameAs(String field, int relOperator, Object value, int boolOperator) {
            return this.field != null && this.field.equals(field) && this.relOperator == relOperator
                    && (this.value == null ? value == null : this.value.equals(value)) && this.boolOperator == boolOperator;
        }

        @Override
        public String toString() {
            // Field "city", operator 1, value "Paris" and AND give "city 1 Paris 9".
            return field + " " + relOperator + " " + value + " " + boolOperator;
        }
    }

    /**
     * Kept in insertion order; the index methods below count from 0.
     */
    private List<ConditionObject> conditions = new ArrayList<>();
    private ArrayList<Integer> visibleColumns = new ArrayList<>();
    private ArrayList<Integer> orderedColumns = new ArrayList<>();
    private long beginRow;
    private long endRow;
    private String gridName;
    private String name;
    private String isGlobal;

    public SelectionCriteria() {
    }

    public SelectionCriteria(long id) {
        super(id);
    }

    public void addCondition(String field, int relOperator, Object value, int boolOperator) {
        // Duplicates are kept; nothing checks for an equal condition.
        conditions.add(new ConditionObject(field, relOperator, value, boolOperator));
    }

    public void addCondition(ConditionObject co) {
        // A null argument is ignored rather than stored.
        if (co != null) {
            conditions.add(co);
        }
    }

    /** field = value, joined with AND. */
    public void addEqualCondition(String field, Object value) {
        addCondition(field, EQUAL, value, AND);
    }

    public void removeCondition(ConditionObject co) {
        // ConditionObject does not override equals, so only that same instance is removed; an
        // equal copy, such as one from makeCopy, stays.
        conditions.remove(co);
    }

    public void removeCondition(String field, int relOperator, Object value, int boolOperator) {
        // Removes every matching condition, not just the first.
        conditions.removeIf(co -> co.sameAs(field, relOperator, value, boolOperator));
    }

    public void resetConditions() {
        conditions.clear();
    }

    /** The first condition on the field (ignoring case), or null. */
    public ConditionObject getConditionForField(String field) {
        // A null field argument matches nothing, since equalsIgnoreCase(null) is false.
        for (ConditionObject co : conditions) {
            if (co.getField() != null && co.getField().equalsIgnoreCase(field)) {
                return co;
            }
        }
        return null;
    }

    public List<ConditionObject> getConditionsForField(String field) {
        // Returns a new list on each call, holding the live condition objects.
        List<ConditionObject> list = new ArrayList<>();
        for (ConditionObject co : conditions) {
            if (co.getField() != null && co.getField().equalsIgnoreCase(field)) {
                list.add(co);
            }
        }
        return list;
    }

    /** Removes the first condition on the field and returns it, or null. */
    public ConditionObject getAndRemoveCondition(String field) {
        ConditionObject co = getConditionForField(field);
        if (co != null) {
            // Removal goes by identity, so it is the condition just found that goes.
            conditions.remove(co);
        }
        return co;
    }

    public List<ConditionObject> getConditions() {
        return conditions;
    }

    public int getNoConditions() {
        return conditions.size();
    }

    public String getField(int index) {
        // The index is 0-based; an index outside 0 to getNoConditions()-1 throws
        // IndexOutOfBoundsException.
        return conditions.get(index).getField();
    }

    public Object getValue(int index) {
        return conditions.get(index).getValue();
    }

    public int getRelOperator(int index) {
        return conditions.get(index).getRelOperator();
    }

    public int getBoolOperator(int index) {
        return conditions.get(index).getBoolOperator();
    }

    /** A new criteria with the conditions and columns of this one followed by those of the other. */
    public SelectionCriteria concatWithSC(SelectionCriteria other) {
        // Starting from a copy leaves this criteria unchanged; the result keeps this one's row
        // range, grid, name and shared flag.
        SelectionCriteria result = (SelectionCriteria) makeCopy();
        if (other != null) {
            // The other's condition objects are added as they are, so the result and the other
            // share them.
            result.conditions.addAll(other.conditions);
            for (Integer col : other.visibleColumns) {
                // Columns already present are skipped: visible [1, 3] plus [3, 2] gives [1, 3, 2].
                if (!result.visibleColumns.contains(col)) {
                    result.visibleColumns.add(col);
                }
            }
            for (Integer col : other.orderedColumns) {
                if (!result.orderedColumns.contains(col)) {
                    result.orderedColumns.add(col);
                }
            }
        }
        return result;
    }

    /** A copy with its own lists; the condition values are shared. */
    @Override
    public Object makeCopy() {
        // The copy keeps this ID, user ID and timestamp, so it carries the same identity fields.
        SelectionCriteria copy = new SelectionCriteria(getID());
        copy.setSystemUserID(getSystemUserID());
        copy.setTimestamp(getTimestamp());
        for (ConditionObject co : conditions) {
            // These are new condition objects, so changing one in the copy leaves this criteria's
            // untouched.
            copy.conditions.add(new ConditionObject(co.getField(), co.getRelOperator(), co.getValue(), co.getBoolOperator()));
        }
        copy.visibleColumns = new ArrayList<>(visibleColumns);
        // A null ordered list stays null in the copy.
        copy.orderedColumns = orderedColumns == null ? null : new ArrayList<>(orderedColumns);
        copy.beginRow = beginRow;
        copy.endRow = endRow;
        copy.gridName = gridName;
        copy.name = name;
        copy.isGlobal = isGlobal;
        return copy;
    }

    public ArrayList<Integer> getVisibleColumns() {
        // Returns the live list; callers who change it change this criteria.
        return visibleColumns;
    }

    public void setVisibleColumns(ArrayList<Integer> visibleColumns) {
        this.visibleColumns = visibleColumns;
    }

    /** Column indexes to sort by, 1-based; a negative index sorts descending. */
    public ArrayList<Integer> getOrderedColumns() {
        return orderedColumns;
    }

    public void setOrderedColumns(ArrayList<Integer> orderedColumns) {
        this.orderedColumns = orderedColumns;
    }

    /** First row wanted (1-based), 0 for all rows. */
    public long getBeginRow() {
        return beginRow;
    }

    public void setBeginRow(long beginRow) {
        this.beginRow = beginRow;
    }

    public long getEndRow() {
        return endRow;
    }

    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }

    /** The grid of a saved selection. */
    public String getGridName() {
        return gridName;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** "Y" when the saved selection is shared by all users. */
    public String getIsGlobal() {
        return isGlobal;
    }

    public void setIsGlobal(String isGlobal) {
        this.isGlobal = isGlobal;
    }

    @Override
    public String toString() {
        // Uses each condition's toString, as in "SelectionCriteria[city 1 Paris 9]".
        return "SelectionCriteria" + conditions;
    }
}
