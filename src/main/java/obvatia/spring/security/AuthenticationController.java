/*
 * Maps four POST endpoints under /authentication to AuthenticationService and returns its
 * ResponseEntity unchanged, so status codes, headers and cookies all come from the service. Login
 * bodies are read as AuthenticationRequest JSON, while refresh and logout read cookies.
 */
package obvatia.spring.security;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The login of the REST applications: a user name and password give a token (header and cookies)
 * and a refresh token; refresh renews them, logout drops the refresh token.
 */
@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

	private final AuthenticationService authenticationService;

	/**
	 * Constructor injection: Spring passes the AuthenticationService bean in.
	 */
	public AuthenticationController(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	@PostMapping("/login")
	public ResponseEntity<Object> login(@RequestBody AuthenticationRequest request) {
		return authenticationService.authenticate(request);
	}

	/**
	 * Takes the same body as login but is handled by authenticateMUA.
	 */
	@PostMapping("/mua/login")
	public ResponseEntity<Object> loginMUA(@RequestBody AuthenticationRequest request) {
		return authenticationService.authenticateMUA(request);
	}

	/**
	 * All three cookies are required, so Spring rejects a refresh that lacks any of them with 400
	 * before the service is called.
	 */
	@PostMapping("/refresh")
	public ResponseEntity<Object> refresh(@CookieValue("refreshTokenValue") String refreshTokenValue,
			@CookieValue("systemUserName") String systemUserName, @CookieValue("application") String application) {
		return authenticationService.refresh(refreshTokenValue, systemUserName, application);
	}

	/**
	 * The cookie is optional here; without it, the service receives null.
	 */
	@PostMapping("/logout")
	public ResponseEntity<Object> logout(@CookieValue(value = "refreshTokenValue", required = false) String refreshTokenValue) {
		return authenticationService.logout(refreshTokenValue);
	}
}
