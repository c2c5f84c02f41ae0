/*
 * Holds one persisted refresh token: its value, the application it was issued to and its expiry in
 * epoch milliseconds, while the row ID and persistence come from PersistentObject. The ID
 * constructor hands an existing row's ID to the superclass. The empty constructor leaves
 * expiryTime at 0 and the strings null until the setters run.
 */
package obvatia.bl.session;

import obvatia.bl.PersistentObject;

/**
 * A refresh token of a system user (the ID of its user is the system user of the row) for an application (the REST clients): its value, and the
 * time (epoch milliseconds) after which it can no longer renew the user's session.
 */
public class RefreshToken extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String value;
    private String application;
    private long expiryTime;

    public RefreshToken() {
    }

    public RefreshToken(long id) {
        super(id);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }
}
