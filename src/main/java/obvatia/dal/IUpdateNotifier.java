/*
 * A callback with one method that receives no details of the statement.
 */
package obvatia.dal;

/** Told when a statement that changes data ran on a connection of a transaction. */
public interface IUpdateNotifier {

    void updateExecuted();
}
