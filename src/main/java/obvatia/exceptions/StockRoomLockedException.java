/*
 * Checked error for a stock room held by another process; the message and optional cause go
 * straight to ServerArchipelException.
 */
package obvatia.exceptions;

/** The stock room is locked by another process. */
public class StockRoomLockedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    public StockRoomLockedException(String message) {
        super(message);
    }

    public StockRoomLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
