/*
 * Implementations narrow convert's Object result to the type they build.
 */
package obvatia.ws.usaepay;

/** Converts between the server's credit card transactions and the USAePay client's objects. */
public interface IUsaEPayAdapter {

	Object convert();
}
