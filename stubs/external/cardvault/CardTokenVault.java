// Stand-in for the payment gateway's card-token vault: outside code that no registry serves. It
// declines: no token is refreshed.
package external.cardvault;

public class CardTokenVault {

	/** The refreshed token of the card, or null: declined. */
	public String refreshToken(String token) {
		return null;
	}
}
