package obvatia.dal;

import java.util.List;

/** Builds the SQL that selects by a collection of values. */
public interface IPersistenceCollectionHelper {

    /** "column in (v1, v2 ...)", split in groups of at most 999 values, with bind markers or the values. */
    String getEquivalentINStatement(String idColumn, List possibleValues, boolean useBindVariable);
}
