/*
 * Holds a web user's login, e-mail address, password fields, language, plant, and active and
 * read-only flags. Besides the accessors it shortens the login name for display and validates an
 * e-mail change against the stored address.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class WEBUser extends PersistentObject {

    private boolean active;
    private String convertedPassword;
    private String emailAddress;
    private String encryptedPassword;
    private Language language;
    private String loginName;
    private String passwordEncryption;
    private Plant plant;
    private boolean readOnly;

    public WEBUser() {
    }
    public WEBUser(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getConvertedPassword() {
        return convertedPassword;
    }

    public void setConvertedPassword(String convertedPassword) {
        this.convertedPassword = convertedPassword;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPasswordEncryption() {
        return passwordEncryption;
    }

    public void setPasswordEncryption(String passwordEncryption) {
        this.passwordEncryption = passwordEncryption;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The login name cut to the length, for screens and labels with limited room. */
    public String getTruncatedLoginName(int length) {
        // A null name stays null and a name within the length comes back unchanged;
        // "administrator" with 5 gives "admin". A negative length makes substring throw.
        return loginName == null || loginName.length() <= length ? loginName : loginName.substring(0, length);
    }

    /** 0 when the change is valid; 1 when the old address is not the current one; 2 when the new one is no e-mail address. */
    public int validateEmail(String oldEmail, String newEmail) {
        // Null on either side counts as empty text, so a user without an address passes this check
        // when oldEmail is null or empty.
        String current = emailAddress == null ? "" : emailAddress;
        // The comparison ignores case, and the old-address check runs first, so a wrong old
        // address gives 1 even when the new one is also invalid.
        if (!current.equalsIgnoreCase(oldEmail == null ? "" : oldEmail)) {
            return 1;
        }
        if (newEmail == null || !newEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return 2;
        }
        return 0;
    }
}
