/*
 * Holds one system user's id, username and password as plain mutable fields, filled at once by the
 * constructor or one by one through the setters; it has no behaviour and checks nothing, so null
 * names or passwords pass through.
 */
package obvatia.bl.applicationaccess;

/**
 * A system user whose password is still kept with the reversible encryption: id, name and the plain password, for rehashing.
 */
public class DTOSystemUser {

	private long id;
	private String username;
	private String password;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Only this all-fields constructor is declared, so Java adds no no-argument one.
	 */
	public DTOSystemUser(long id, String username, String password) {
		this.id = id;
		this.username = username;
		this.password = password;
	}
}
