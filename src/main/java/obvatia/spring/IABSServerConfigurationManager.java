package obvatia.spring;

/**
 * Marks a server configuration bean (caches, settings, the server manager) whose plain fields of
 * bean types are filled by {@link DependencyInjector}, like those of {@link IABSInjectable} beans.
 */
public interface IABSServerConfigurationManager {
}
