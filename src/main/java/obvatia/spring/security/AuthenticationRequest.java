/*
 * A plain bean that Jackson binds from the login JSON body through its setters: username, password
 * and application.
 */
package obvatia.spring.security;

/** The body of a login: user name, password and the application (ServerAuthorizedAppEnum) that logs in. */
public class AuthenticationRequest {

	/**
	 * generateToken copies username into the sub claim and application into app; the password
	 * never enters the token.
	 */
	private String username;
	private String password;
	private String application;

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

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
