package obvatia.bl.session;

/** Gives the host, ports and settings of the running server. */
public interface IAppServerInfoProvider {
}
