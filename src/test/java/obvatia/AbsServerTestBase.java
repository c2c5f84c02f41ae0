package obvatia;

import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.TransactionManager;
import obvatia.util.ABSFolders;
import obvatia.util.PropertiesChecked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base of the tests of the server's jobs: starts the server as Main does, behind the licence
 * check (which stays in force), once for all tests: its arguments, its Config folder (a copy in
 * target/test-run whose database is an in-memory H2 database in Oracle mode, filled by
 * db/schema.sql), the Spring context of Main, then the database pool as ServerMgr.startServer
 * connects it, and the server session for the test thread.
 */
public abstract class AbsServerTestBase {

    protected static ConfigurableApplicationContext context;

    @BeforeAll
    static synchronized void startServer() throws Exception {
        if (context != null) {
            return;
        }
        Path runDir = Path.of("target", "test-run").toAbsolutePath();
        Path config = runDir.resolve("Config");
        Files.createDirectories(config);
        Files.copy(Path.of("Config", "log4j2.xml"), config.resolve("log4j2.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Properties settings = new Properties();
        try (var in = Files.newInputStream(Path.of("Config", "application.properties"))) {
            settings.load(in);
        }
        String url = "jdbc:h2:mem:abstest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,PRIMARY;DB_CLOSE_DELAY=-1";
        settings.setProperty("DBThinURL", url);
        try (var out = Files.newOutputStream(config.resolve("application.properties"))) {
            settings.store(out, "test settings");
        }
        try (Connection con = DriverManager.getConnection(url, settings.getProperty("DBUser"), settings.getProperty("DBPassword"));
                var schema = new java.io.InputStreamReader(AbsServerTestBase.class.getResourceAsStream("/db/schema.sql"))) {
            RunScript.execute(con, schema);
        }

        // as Main.main
        ABSFolders.getInstance().initFolderSettings(runDir.toString());
        System.setProperty("jasypt.encryptor.password", "test-key");
        ServerConfig.setValuesFromArguments(new String[] {"-nodisplay"});
        System.setProperty("log4j2.LogDir", ABSFolders.getInstance().getLog4j2LogFolder());
        LoggerConfiguration.initLogger(ABSFolders.getInstance().getLog4j2ConfigFolder() + "log4j2.xml");
        Main.initialize();
        SpringApplication app = new SpringApplication(Main.class);
        app.setBannerMode(Banner.Mode.OFF);
        context = app.run();
        Main.setApplicationContext(context);

        // the database, as ServerMgr.initDB
        PropertiesChecked prop = new PropertiesChecked(null);
        prop.load(config.resolve("application.properties").toString());
        prop.setProperty("DBPassword", context.getEnvironment().getProperty("DBPassword"));
        OracleUCPTransactionManager.setUpTransactionManagers("ServerMgr", prop);
        ServerConfig.setDataSourceCreated(true);
        ServerSessionMgr.startSession(context.getBean(ServerSessionMgr.class).getServerSession());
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
}
