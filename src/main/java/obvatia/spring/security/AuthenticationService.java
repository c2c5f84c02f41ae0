/*
 * Handles login, token refresh and logout for the REST API, returning finished ResponseEntity
 * objects. authenticate validates the application name, checks credentials through the Spring
 * AuthenticationManager, issues a JWT via JwtTokenUtil, then loads login details and creates a
 * refresh token through ServerSessionMgr. Tokens, their expiry times, the user name and the
 * application go back to the client as cookies built by buildHeaders. refresh reissues them from a
 * renewed refresh token, and logout overwrites them with empty zero-age cookies. authenticateMUA
 * checks wearer credentials first, then reruns authenticate with the linked system user's name and
 * password.
 */
package obvatia.spring.security;

import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSAES256MobileEncryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

    private static final Logger logger = LogManager.getLogger();

    private ServerSessionMgr serverSessionMgr;

    private AuthenticationManager authenticationManager;
    private JwtTokenUtil jwtTokenUtil;

    public AuthenticationService(
            AuthenticationManager authenticationManager,
            JwtTokenUtil jwtTokenUtil
    ) {
        this.authenticationManager = authenticationManager;
        this.jwtTokenUtil = jwtTokenUtil;
    }

    private static HttpHeaders buildHeaders(
            String authTokenValue,
            Date authTokenExpires,
            RefreshToken refreshToken,
            String systemUserName,
            String application
    ) {
        HttpHeaders headers = new HttpHeaders();

        // Each max age is the seconds left until expiry; for example, an expiry 3,600,000 ms from
        // now gives 3600. A null or zero expiry gives 0, and a zero Max-Age makes the browser
        // delete the cookie, which is how logout clears them.
        long authTokenExpiresMillis = authTokenExpires != null ? authTokenExpires.getTime() : 0;
        long refreshTokenExpiresMillis = refreshToken != null ? refreshToken.getExpiryTime() : 0;
        long maxAgeAuthToken = authTokenExpiresMillis > 0 ? (authTokenExpiresMillis - Instant.now().toEpochMilli()) / 1000 : 0;
        long maxAgeRefreshToken = refreshTokenExpiresMillis > 0 ? (refreshTokenExpiresMillis - Instant.now().toEpochMilli()) / 1000 : 0;
        // Token values are HttpOnly so page scripts cannot read them, while the expiry-time
        // cookies stay readable. The refresh token cookie is sent back only on paths under
        // /authentication.
        headers.add("Set-Cookie", buildCookie("authTokenValue", authTokenValue, maxAgeAuthToken, "/", true).toString());
        headers.add("Set-Cookie", buildCookie("authTokenExpires", "" + authTokenExpiresMillis, maxAgeAuthToken, "/", false).toString());
        headers.add("Set-Cookie", buildCookie("refreshTokenValue", refreshToken != null ? refreshToken.getValue() : null, maxAgeRefreshToken, "/authentication", true).toString());
        headers.add("Set-Cookie", buildCookie("refreshTokenExpires", "" + refreshTokenExpiresMillis, maxAgeRefreshToken, "/", false).toString());
        // The user name and application cookies live as long as the refresh token; refresh takes
        // these same two values along with the refresh token value.
        headers.add("Set-Cookie", buildCookie("systemUserName", systemUserName, maxAgeRefreshToken, "/", false).toString());
        headers.add("Set-Cookie", buildCookie("application", application, maxAgeRefreshToken, "/", false).toString());

        return headers;
    }

    private static HttpCookie buildCookie(String name, String value, long maxAge, String path, boolean httpOnly) {
        // SameSite=Strict keeps the browser from sending these cookies on requests started by
        // other sites.
        ResponseCookie.ResponseCookieBuilder cookieBuilder = ResponseCookie.from(name, value)
                .path(path)
                .httpOnly(httpOnly)
                .sameSite("Strict")
                .maxAge(maxAge);
        return cookieBuilder.build();
    }

    public ResponseEntity<Object> logout(String refreshTokenValue) {
        boolean success;
        try {
            // The boolean from removeRefreshToken picks the status: true gives 200 and false gives
            // 204. Both responses carry the clearing cookies.
            success = serverSessionMgr.callInServerSession(
                    mgr -> mgr.removeRefreshToken(refreshTokenValue)
            );
        } catch (ServerArchipelException e) {
            // A ServerArchipelException returns 500 without clearing any cookies.
            logger.warn("", e);
            return ResponseEntity.internalServerError().build();
        }

        HttpHeaders headers = buildHeaders(null, null, null, null, null);
        if (!success) {
            return ResponseEntity.noContent().headers(headers).build();
        }
        return ResponseEntity.ok().headers(headers).build();
    }

    public ResponseEntity<Object> authenticate(AuthenticationRequest authenticationRequest) {
        //Set default GENERAL if application is Null
        if (authenticationRequest.getApplication() == null) {
            authenticationRequest.setApplication("GENERAL");
        }

        //Check if the app name is valid
        try {
            // valueOf needs an exact, case-sensitive constant name; for example, "client" fails
            // and gets a 401 with a LoginResponseDTO body. A null name was already replaced by
            // GENERAL above, so valueOf never sees null.
            ServerAuthorizedAppEnum.valueOf(authenticationRequest.getApplication());
        } catch (IllegalArgumentException e) {
            LoginResponseDTO errorResponse = new LoginResponseDTO();
            errorResponse.setErrorMessage("Invalid Application Name!");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorResponse);
        }

        //Decrypt fields
        if ((authenticationRequest.getApplication() != null) && ServerAuthorizedAppEnum.MOBILE_GATEWAY.toString().equals(authenticationRequest.getApplication())) {
            // If either decryption throws, neither field is updated, and authentication continues
            // with the values as received.
            try {
                String username = ABSAES256MobileEncryption.decrypt(authenticationRequest.getUsername());
                String password = ABSAES256MobileEncryption.decrypt(authenticationRequest.getPassword());
                authenticationRequest.setUsername(username);
                authenticationRequest.setPassword(password);
            } catch (Exception e) {
            }
        }

        // The CLIENT application refuses the user name absadm in any letter case, answering 401
        // with a plain text body instead of a LoginResponseDTO.
        if (
                authenticationRequest.getApplication() != null
                        && ServerAuthorizedAppEnum.CLIENT.toString().equals(authenticationRequest.getApplication())
                        && "absadm".equalsIgnoreCase(authenticationRequest.getUsername())
        ) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(String.format("Generic user '%s' not authorized to login in Infinity", authenticationRequest.getUsername()));
        }

        String userName = authenticationRequest.getUsername();
        //Authenticated of user's credential
        UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(userName,
                authenticationRequest.getPassword());
        try {
            // Credential and account-status checks run here, and the exception message becomes the
            // error text of the 401 body. With CustomAuthenticationProvider, that text is an
            // AuthErrorCode name such as USER_LOCKED.
            authenticationManager.authenticate(usernamePasswordAuthenticationToken);
        } catch (AuthenticationException e) {
            logger.warn("", e);
            LoginResponseDTO response = new LoginResponseDTO();
            response.setErrorMessage(e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        }

        String authToken = jwtTokenUtil.generateToken(authenticationRequest);

        RefreshToken refreshToken;
        LoginResponseDTO response = new LoginResponseDTO(authToken);
        // Login details must be loaded first, because the refresh token is created for the ID of
        // the system user just set on the response.
        try {
            response.setSystemUser(
                    serverSessionMgr.callInServerSession(mgr -> mgr.getRestAppsLoginDetails(userName))
            );
            refreshToken = serverSessionMgr.callInServerSession(mgr -> mgr.createRefreshToken(
                    response.getSystemUser().getId(),
                    authenticationRequest.getApplication())
            );
        } catch (ServerArchipelException e) {
            logger.warn("", e);
            return ResponseEntity.internalServerError().build();
        }

        // Cookie lifetimes come from the expiry written into the new token, so the two stay in
        // step.
        Date authTokenExpires = jwtTokenUtil.getExpirationDateFromToken(authToken);

        HttpHeaders headers = buildHeaders(authToken, authTokenExpires, refreshToken, userName, authenticationRequest.getApplication());

        return ResponseEntity.ok().headers(headers).body(response);
    }

    public ResponseEntity<Object> refresh(String refreshTokenValue, String systemUserName, String application) {
        RefreshToken refreshToken;
        try {
            refreshToken = serverSessionMgr.callInServerSession(mgr -> mgr.renewRefreshToken(refreshTokenValue, systemUserName, application));
        } catch (ServerArchipelException e) {
            logger.warn("", e);
            return ResponseEntity.internalServerError().build();
        }

        // A null from renewRefreshToken gives 204 with no cookies, leaving the browser's existing
        // cookies unchanged.
        if (refreshToken == null) {
            return ResponseEntity.noContent().build();
        }

        // create new auth token and send it in response header
        AuthenticationRequest dummyAuthRequest = new AuthenticationRequest();
        dummyAuthRequest.setUsername(systemUserName);
        // The new token uses the application stored on the refresh token, while the application
        // cookie below is set from the caller's argument.
        dummyAuthRequest.setApplication(refreshToken.getApplication());

        String authToken = jwtTokenUtil.generateToken(dummyAuthRequest);
        Date authTokenExpires = jwtTokenUtil.getExpirationDateFromToken(authToken);

        HttpHeaders headers = buildHeaders(authToken, authTokenExpires, refreshToken, systemUserName, application);

        return ResponseEntity.ok().headers(headers).build();
    }

    public ResponseEntity<Object> authenticateMUA(AuthenticationRequest authenticationRequest) {
        SystemUserDTO sysUserRes = null;  //Get systemUser login details from Application

        try {
            WearerCredentialsDTO wearerCredentials = serverSessionMgr//get wearer credentials
                    .callInServerSession(mgr -> mgr.getWearerCredentialsForMUA(authenticationRequest.getUsername()));

            // A missing stored password rejects the login. MessageDigest.isEqual compares the
            // UTF-8 bytes without stopping at the first difference.
            if (wearerCredentials.getPassword() == null
                    || !MessageDigest.isEqual(authenticationRequest.getPassword().getBytes(StandardCharsets.UTF_8),
                            wearerCredentials.getPassword().getBytes(StandardCharsets.UTF_8))) {
                // ProviderNotFoundException is not a ServerArchipelException, so the catch below
                // does not handle it and it leaves this method to the caller.
                throw new ProviderNotFoundException("Invalid wearer credentials");
            }

            //Get systemUser login details
            sysUserRes = serverSessionMgr.callInServerSession(mgr -> mgr.getRestLoginDetailsForMUA(authenticationRequest.getUsername()));

            // The request now carries the linked system user's credentials, so authenticate below
            // applies the same application, credential and status checks and issues tokens for
            // that user. Its application field stays as sent.
            authenticationRequest.setUsername(sysUserRes.getUserName());
            authenticationRequest.setPassword(sysUserRes.getPassword());

        } catch (ServerArchipelException e) {
            logger.warn("", e);
            return ResponseEntity.internalServerError().build();
        }

        return authenticate(authenticationRequest);
    }
}
