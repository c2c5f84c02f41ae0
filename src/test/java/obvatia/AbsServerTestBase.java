package obvatia;

import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerScheduledActions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.TransactionManager;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.PropertiesChecked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import jakarta.servlet.Filter;
import obvatia.spring.interceptor.SessionHeaderInterceptor;
import obvatia.spring.security.AuthenticationRequest;
import obvatia.spring.security.JwtTokenUtil;
import obvatia.spring.security.ServerAuthorizedAppEnum;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Base of the tests of the server's jobs: starts the server as Main does, behind the licence
 * check (which stays in force), once for all tests: its arguments, its Config folder (a copy in
 * target/test-run whose database is an in-memory H2 database in Oracle mode, filled by
 * db/schema.sql), the Spring context of Main, then the database pool as ServerMgr.startServer
 * connects it, and the server session for the test thread.
 */
public abstract class AbsServerTestBase {

    protected static ConfigurableApplicationContext context;
    private static MockMvc mvc;
    private static MockMvc gatewayMvc;

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (context != null) {
            return;
        }
        Path runDir = Files.createTempDirectory("abs-test-run"); // test runs may overlap
        Path config = runDir.resolve("Config");
        Files.createDirectories(config);
        Files.copy(Path.of("Config", "log4j2.xml"), config.resolve("log4j2.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Properties settings = new Properties();
        try (var in = Files.newInputStream(Path.of("Config", "application.properties"))) {
            settings.load(in);
        }
        String url = "jdbc:h2:mem:abstest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,PRIMARY,IF;DB_CLOSE_DELAY=-1";
        settings.setProperty("DBThinURL", url);
        try (var out = Files.newOutputStream(config.resolve("application.properties"))) {
            settings.store(out, "test settings");
        }
        try (Connection con = DriverManager.getConnection(url, settings.getProperty("DBUser"), settings.getProperty("DBPassword"));
                var schema = new java.io.InputStreamReader(AbsServerTestBase.class.getResourceAsStream("/db/schema.sql"))) {
            RunScript.execute(con, schema);
            RunScript.execute(con, new java.io.InputStreamReader(AbsServerTestBase.class.getResourceAsStream("/db/test-session.sql")));
        }

        // as Main.main
        ABSFolders.getInstance().initFolderSettings(runDir.toString());
        System.setProperty("jasypt.encryptor.password", "test-key");
        System.setProperty("ABS_MOBILE_KEY", "test-mobile-key");
        ServerConfig.setValuesFromArguments(new String[] {"-nodisplay"});
        System.setProperty("log4j2.LogDir", ABSFolders.getInstance().getLog4j2LogFolder());
        LoggerConfiguration.initLogger(ABSFolders.getInstance().getLog4j2ConfigFolder() + "log4j2.xml");
        Main.initialize();
        SpringApplication app = new SpringApplication(Main.class);
        app.setBannerMode(Banner.Mode.OFF);
        System.setProperty("server.port", "0"); // a free port: test runs may overlap
        context = app.run();
        Main.setApplicationContext(context);

        // the database, as ServerMgr.initDB
        PropertiesChecked prop = new PropertiesChecked(null);
        prop.load(config.resolve("application.properties").toString());
        prop.setProperty("DBPassword", context.getEnvironment().getProperty("DBPassword"));
        OracleUCPTransactionManager.setUpTransactionManagers("ServerMgr", prop);
        ServerConfig.setDataSourceCreated(true);
        ServerSessionMgr.startSession(context.getBean(ServerSessionMgr.class).getServerSession());
        refreshServerCaches();
        // the plants' settings cache, as the start's settings timer leaves it when no plant is licensed (behind the
        // check): empty; tests put their plants' settings in it as the configuration does (updateSystemSettingsList)
        context.getBean(SystemSettingsAndModulesMgr.class).setSystemSettingsHT(new java.util.concurrent.ConcurrentHashMap<>());
        // the state that startServer reaches behind the licence check: the REST APIs serve
        ServerMgr serverMgr = context.getBean(ServerMgr.class);
        serverMgr.setServerUI(null);
        serverMgr.setServerState(0);
        // the settings that mainFunction loads after the check (the REST logging re-reads them)
        org.springframework.test.util.ReflectionTestUtils.setField((Object) org.springframework.test.util.AopTestUtils.getUltimateTargetObject(serverMgr), "prop", prop);
    }

    /** Each test starts in the server session: a REST request of an earlier test ends the thread's sessions when it completes. */
    @BeforeEach
    void serverSessionOnThread() {
        if (ServerSessionMgr.getCurrentSession() == null) {
            ServerSessionMgr.startSession(context.getBean(ServerSessionMgr.class).getServerSession());
        }
    }

    /** The server's caches (users, workstations, languages, plants, business units ...) reloaded, as its timer does after a change. */
    protected static void refreshServerCaches() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("update CACHETIMESTAMPS set TIMESTAMP = CURRENT_TIMESTAMP"));
        context.getBean(ServerScheduledActions.class).refreshServerCacheFromDatabase();
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();
    }

    /** Work on the connection of a transaction of the server. */
    @FunctionalInterface
    protected interface TransactionWork<T> {
        T run(Connection con) throws Exception;
    }

    /** Runs the work in a transaction of the pool (committing each statement), as the current transaction of the thread. */
    protected static <T> T inTransaction(TransactionWork<T> work) throws Exception {
        TransactionManager manager = context.getBean(TransactionHelper.class).getTransMgrInstance();
        Transaction trans = manager.getTransactionForDBLogging(0, "Test", "inTransaction");
        ServerSessionMgr.startNestedTransaction(trans);
        try {
            return work.run(Transaction.getConnection());
        } finally {
            ServerSessionMgr.endNestedTransaction();
            manager.releaseTransaction(trans);
        }
    }

    /** The server registers itself (host and port of its settings) as startServer does, with no licence key here: processes run in its name. */
    public static void registerAppServer() throws Exception {
        AppServerConfig appServerConfig = context.getBean(AppServerConfig.class);
        synchronized (AppServerConfig.class) {
            if (appServerConfig.getApplicationServer() == null) {
                appServerConfig.setHostName("TESTHOST");
                appServerConfig.setServerPort(50117);
                appServerConfig.registerApplicationServer("");
            }
        }
    }

    /** The number in the first column of the query's first row. */
    protected static long count(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getLong(1);
        });
    }

    /**
     * The REST port of the started server, its security filter chain in front: each request carries
     * a token of the test user TEST (as the login gives it) and the session header of a client.
     */
    protected static synchronized MockMvc rest() {
        if (mvc == null) {
            mvc = restAs(ServerAuthorizedAppEnum.CLIENT);
        }
        return mvc;
    }

    /** The REST port as rest(), logged in with the application GATEWAY (an external system). */
    protected static synchronized MockMvc gateway() {
        if (gatewayMvc == null) {
            gatewayMvc = restAs(ServerAuthorizedAppEnum.GATEWAY);
        }
        return gatewayMvc;
    }

    private static MockMvc restAs(ServerAuthorizedAppEnum application) {
        AuthenticationRequest login = new AuthenticationRequest();
        login.setUsername("TEST");
        login.setApplication(application.name());
        String token = context.getBean(JwtTokenUtil.class).generateToken(login);
        return MockMvcBuilders.webAppContextSetup((WebApplicationContext) context)
                .addFilters(context.getBean("springSecurityFilterChain", Filter.class))
                .defaultRequest(MockMvcRequestBuilders.get("/").header("Authorization", "Bearer " + token)
                        .header(SessionHeaderInterceptor.ABS_SESSION_HEADER,
                                "{\"sysUserID\":1,\"sysUserName\":\"TEST\",\"workstationID\":1,\"businessUnitID\":1,\"plantID\":1,\"languageID\":1}"))
                .build();
    }

    /** A local SMTP server's side of one mail (with or without a login): the dialogue it was told. */
    protected static String mailReceived(java.net.ServerSocket server) {
        try (var s = server.accept(); var in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                var out = new java.io.PrintWriter(s.getOutputStream(), true)) {
            StringBuilder received = new StringBuilder();
            out.print("220 test\r\n");
            out.flush();
            boolean data = false;
            for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
                received.append(line).append('\n');
                String answer = data ? (line.equals(".") ? "250 sent" : null) : line.startsWith("EHLO") ? "250-test\r\n250 AUTH PLAIN"
                        : line.startsWith("AUTH") ? "235 ok" : line.startsWith("DATA") ? "354 go" : "250 ok";
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (answer != null) {
                    out.print(answer + "\r\n");
                    out.flush();
                }
            }
            out.print("221 bye\r\n");
            return received.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
