/*
 * Lets a parent's save read and set each child's one-character store flag.
 */
package obvatia.bl;

/**
 * A row of a child table that is stored together with its parent. The flag tells what to do with
 * it: 'I' insert, 'U' update, 'D' delete, 'X' nothing.
 */
public interface IPOChild {

    char getDbFlag();

    void setDbFlag(char dbFlag);
}
