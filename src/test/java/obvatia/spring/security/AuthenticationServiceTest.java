/*
 * Tests the login of the REST port through the Spring Security filter chain, using a MockMvc built
 * from the web context with that chain added as a filter. A language, a user group and three users
 * are seeded once, all with the same PBKDF2 test password salted by id. The users differ only in
 * lockout and inactive date. The tests cover the token cookies and bearer access, refresh and
 * logout, the reasons a login is refused, the absence of error log entries for a gateway login,
 * and credentials sent encrypted for the mobile gateway. The MockMvc and the seeded rows are
 * shared by all test methods, so no test may change these users.
 */
package obvatia.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.spring.interceptor.SessionHeaderInterceptor;
import obvatia.util.ABSAES256MobileEncryption;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEncryptionFactory;

import jakarta.servlet.Filter;
import jakarta.servlet.http.Cookie;

import obvatia.bl.session.ServerSessionMgr;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The login of the REST port (SpringSecurityConfig, CustomAuthenticationProvider, AuthenticationService). */
class AuthenticationServiceTest extends AbsServerTestBase {

    private static MockMvc anonymous;

    @BeforeAll
    static void users() throws Exception {
        // Adding the security filter chain makes requests go through token checks, which is why an
        // unauthenticated request to a protected path gets 401.
        anonymous = MockMvcBuilders.webAppContextSetup((WebApplicationContext) context)
                .addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
        // Ids from 400001 keep these rows apart from other data in the shared database.
        inTransaction(con -> {
            con.createStatement().execute("insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (400001, 'PLT', 'Platform')");
            con.createStatement().execute("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION) values (400001, 'PLTGRP', 'Platform')");
            // ACTIVE, LOCKEDOUT, DATEINACTIVE
            user(con, 400001, "PLT_OK", "Y", "N", null);
            user(con, 400002, "PLT_LOCKED", "Y", "Y", null);
            // ACTIVE is 'Y', but the inactive date lies long past, so the login must treat this
            // user as inactive.
            user(con, 400003, "PLT_GONE", "Y", "N", "2000-01-01");
            return null;
        });
    }

    /**
     * Inserts one user whose password is hashed with the user's own id as salt. A null inactive
     * date is stored as ABSDateUtils.getABSMaxDate(), so the user never expires.
     */
    private static void user(java.sql.Connection con, long id, String name, String active, String locked, String dateInactive) throws Exception {
        var stmt = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, PASSWORD, FULLNAME, LANGUAGE_ID, USERGROUP_ID, ACTIVE, LOCKEDOUT, DATEINACTIVE, DATEACTIVE) "
                + "values (?, ?, ?, ?, 400001, 400001, ?, ?, ?, DATE '2000-01-01')");
        stmt.setLong(1, id);
        stmt.setString(2, name);
        stmt.setString(3, new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64").encrypt("secret", id));
        stmt.setString(4, "User " + name);
        stmt.setString(5, active);
        stmt.setString(6, locked);
        stmt.setDate(7, dateInactive == null ? ABSDateUtils.getABSMaxDate() : java.sql.Date.valueOf(dateInactive));
        stmt.executeUpdate();
        stmt.close();
    }

    private static MockHttpServletResponse login(String user, String password, String application) throws Exception {
        // Values are inserted without escaping, so they must not contain quotes; a null
        // application leaves the field out entirely.
        String body = "{\"username\":\"" + user + "\",\"password\":\"" + password + "\""
                + (application == null ? "" : ",\"application\":\"" + application + "\"") + "}";
        return anonymous.perform(post("/authentication/login").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse();
    }

    @Test
    void loginGivesTokenThatOpensTheRestPortAndRefreshAndLogoutRotateTheRefreshToken() throws Exception {
        String protectedPath = "/client/systemSettings";
        assertEquals(401, anonymous.perform(get(protectedPath)).andReturn().getResponse().getStatus());

        MockHttpServletResponse login = login("PLT_OK", "secret", "CLIENT");
        assertEquals(200, login.getStatus(), login.getContentAsString());
        String token = login.getCookie("authTokenValue").getValue();
        assertEquals("PLT_OK", context.getBean(JwtTokenUtil.class).getUsernameFromToken(token));
        assertEquals(true, login.getContentAsString().contains("\"id\":400001"), login.getContentAsString());
        // The session header must accompany the token. The assertNotEquals only proves that
        // authentication passed, not that the request succeeded.
        String session = "{\"sysUserID\":400001,\"sysUserName\":\"PLT_OK\",\"workstationID\":1,\"businessUnitID\":1,\"plantID\":1,\"languageID\":400001}";
        assertNotEquals(401, anonymous.perform(get(protectedPath).header("Authorization", "Bearer " + token)
                .header(SessionHeaderInterceptor.ABS_SESSION_HEADER, session)).andReturn().getResponse().getStatus());
        // One extra character invalidates the token, so the same request is refused.
        assertEquals(401, anonymous.perform(get(protectedPath).header("Authorization", "Bearer " + token + "x")
                .header(SessionHeaderInterceptor.ABS_SESSION_HEADER, session)).andReturn().getResponse().getStatus());

        Cookie refreshCookie = login.getCookie("refreshTokenValue");
        // The refresh reads the refresh token together with the user name and application cookies.
        Cookie[] cookies = {refreshCookie, new Cookie("systemUserName", "PLT_OK"), new Cookie("application", "CLIENT")};
        MockHttpServletResponse refresh = anonymous.perform(post("/authentication/refresh").cookie(cookies)).andReturn().getResponse();
        assertEquals(200, refresh.getStatus());
        assertNotNull(refresh.getCookie("authTokenValue").getValue());
        // a refresh token serves once
        assertEquals(204, anonymous.perform(post("/authentication/refresh").cookie(cookies)).andReturn().getResponse().getStatus());

        // The refresh issued a new refresh token; logout accepts it once and answers 204 the
        // second time.
        Cookie renewed = refresh.getCookie("refreshTokenValue");
        assertEquals(200, anonymous.perform(post("/authentication/logout").cookie(renewed)).andReturn().getResponse().getStatus());
        assertEquals(204, anonymous.perform(post("/authentication/logout").cookie(renewed)).andReturn().getResponse().getStatus());
    }

    @Test
    void loginIsRefusedForWrongPasswordUnknownApplicationAndLockedOrInactiveUsers() throws Exception {
        // No application is sent here, so the field is absent from the body.
        MockHttpServletResponse wrong = login("PLT_OK", "nope", null);
        assertEquals(401, wrong.getStatus());
        assertEquals(true, wrong.getContentAsString().contains(AuthErrorCode.WRONG_CREDENTIALS.name()));
        assertEquals(401, login("NO_SUCH_USER", "secret", null).getStatus());
        // Only the message is checked for an unknown application, not the status.
        assertEquals(true, login("PLT_OK", "secret", "NOAPP").getContentAsString().contains("Invalid Application Name"));
        assertEquals(true, login("PLT_LOCKED", "secret", null).getContentAsString().contains(AuthErrorCode.USER_LOCKED.name()));
        assertEquals(true, login("PLT_GONE", "secret", null).getContentAsString().contains(AuthErrorCode.USER_INACTIVE.name()));
        // the generic administrator may not log in to the workstation client
        assertEquals(401, login("absadm", "secret", "CLIENT").getStatus());
    }

    @Test
    void gatewayLoginWithoutASessionLogsNoError() throws Exception {
        // String.valueOf turns a missing throwable into "null", so any event logged to
        // ServerErrorLog makes the list non-empty, with or without an exception.
        List<String> errors = new ArrayList<>();
        Logger errorLog = (Logger) LogManager.getLogger("ServerErrorLog");
        AbstractAppender appender = new AbstractAppender("login", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                errors.add(String.valueOf(event.getThrown()));
            }
        };
        // The appender is started before it is attached, as Log4j passes events only to started
        // appenders.
        appender.start();
        errorLog.addAppender(appender);
        try {
            ServerSessionMgr.getCurrentSessionObject().remove(); // a request thread has no session during the login
            MockHttpServletResponse login = login("PLT_OK", "secret", "GATEWAY");
            assertEquals(200, login.getStatus(), login.getContentAsString());
            assertEquals(401, login("PLT_OK", "wrong", "GATEWAY").getStatus());
        } finally {
            // Detaching in finally keeps other tests' logging out of the list even when an
            // assertion fails.
            errorLog.removeAppender(appender);
        }
        // Neither the successful nor the failed gateway login logged anything to the error log.
        assertEquals(List.of(), errors);
    }

    @Test
    void mobileGatewayLoginReadsTheCredentialsWithTheGivenPassPhraseOnly() throws Exception {
        // Both user name and password are sent encrypted, the form the mobile gateway reads.
        String user = ABSAES256MobileEncryption.encrypt("PLT_OK", new byte[16]);
        String password = ABSAES256MobileEncryption.encrypt("secret", new byte[16]);
        MockHttpServletResponse login = login(user, password, "MOBILE_GATEWAY");
        assertEquals(200, login.getStatus(), login.getContentAsString());
        // a server started without the mobile apps' pass phrase has none built in: it reads no login
        System.clearProperty("ABS_MOBILE_KEY");
        try {
            // With the property cleared, encryption itself fails with IllegalStateException, and
            // the same login is then refused with 401.
            assertThrows(IllegalStateException.class, () -> ABSAES256MobileEncryption.encrypt("secret", new byte[16]));
            assertEquals(401, login(user, password, "MOBILE_GATEWAY").getStatus());
        } finally {
            // The property is restored in finally because system properties are shared by every
            // test in the JVM.
            System.setProperty("ABS_MOBILE_KEY", "test-mobile-key");
        }
    }
}
