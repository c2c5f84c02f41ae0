package obvatia.dal;

/** Marks a persistence delegate (a Spring repository of plain JDBC queries) that works on no single persistent object class. */
public interface IPersistenceDelegateBasic {
}
