/*
 * Runs once per request, before the controllers. getToken finds a token, JwtTokenUtil checks its
 * signature and expiry, and on success the user name becomes the authenticated principal for this
 * request. The chain always continues either way.
 */
package obvatia.spring.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a REST request by its token: the "Authorization: Bearer" header, or the
 * authTokenValue cookie that the login sets. A request without a valid token stays anonymous, and
 * the security chain refuses it unless its path is public.
 */
@Component
public class JwtRequestFilter extends OncePerRequestFilter {

	private final JwtTokenUtil jwtTokenUtil;

	public JwtRequestFilter(JwtTokenUtil jwtTokenUtil) {
		this.jwtTokenUtil = jwtTokenUtil;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String token = getToken(request);
		// An authentication already set earlier in the request is kept. An invalid or expired
		// token is ignored rather than answered with an error.
		if (token != null && SecurityContextHolder.getContext().getAuthentication() == null && jwtTokenUtil.validateToken(token)) {
			String userName = jwtTokenUtil.getUsernameFromToken(token);
			// The three-argument constructor marks the token authenticated; the credentials are
			// null and the authority list is empty.
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userName, null, Collections.emptyList()));
		}
		chain.doFilter(request, response);
	}

	private static String getToken(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		// The header takes precedence over the cookie. 7 is the length of "Bearer ", so only the
		// token text remains.
		if (header != null && header.startsWith("Bearer ")) {
			return header.substring(7);
		}
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if ("authTokenValue".equals(cookie.getName())) return cookie.getValue();
			}
		}
		return null;
	}
}
