package obvatia.server;

/** The application server bean of the running server. */
public interface IAppServerMgr {
}
