package obvatia.server;

/** The database settings that the server keeps after its start. */
public interface IDatabaseSettingsCache {
}
