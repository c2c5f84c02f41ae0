package obvatia.dal;

/**
 * A class that builds grid searches with PersistenceDelegateHelper: it names the column of each
 * grid column index and of each property that a selection criteria filters on.
 */
public interface IDynamicSqlHelper {

    /** The SQL column of the grid column with this index, "" if none. */
    String getDBColumnNameByIndex(int index);

    /** The SQL column of the property, or null to use the property name itself. */
    String getDBColumnByProperty(String property);

    /**
     * Rows of grid column indexes that show the same SQL column: only the first visible index of
     * a row is selected. Null if there are none.
     */
    int[][] getDuplicateColumnsByRowNumOverride();

    /**
     * Rows of grid column indexes followed by a key column that is selected too when any of them
     * is visible. Null if there are none.
     */
    Object[][] getAdditionalColumnsByRowNumOverride();
}
