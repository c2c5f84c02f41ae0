package obvatia.server;

/** The check of the versions of the server, its resources and its database. */
public interface IServerVersionCheckMgr {
}
