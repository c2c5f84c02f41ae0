package obvatia.spring;

/**
 * Marks a bean whose plain fields of bean types are filled by {@link DependencyInjector} after the
 * Spring context has started, which lets beans refer to each other in cycles.
 */
public interface IABSInjectable {
}
