/*
 * Holds the LDAP connection settings as a persistent record, with getters and setters generated by
 * Lombok for every field.
 */
package obvatia.bl.ldap;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/**
 * The settings of the LDAP directory the system users sign in with: server, domain, the group
 * searched, the login and directory types, and the account the server binds with.
 */
@Getter
@Setter
public class LDAPSettings extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String hostname;
    private int portnumber;
    private String domain;
    private String fqDomainName;
    private String groupSearchName;
    private int loginType;
    private int ldapType;
    private String rdnAttribute;
    private String bindUsername;
    private String bindPassword;

    /**
     * Lombok also generates getLdapType and setLdapType for this field; these two methods give the
     * LDAPType spelling over the same value.
     */
    public int getLDAPType() {
        return ldapType;
    }

    public void setLDAPType(int ldapType) {
        this.ldapType = ldapType;
    }
}
