package obvatia.bl;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.Locale;

import org.springframework.aop.framework.AopContext;

/**
 * Default helpers for business objects. Lookups resolve through Main's static context, and the
 * current-session helpers need a session on the calling thread.
 */
public interface MethodObject {
    /**
     * Ignores t and returns the current AOP proxy. This needs exposeProxy = true (set on Main) and
     * a call made from inside a proxied method; otherwise AopContext throws IllegalStateException.
     */
    default  <T extends MethodObject> T runThroughProxy(T t){
        return (T) AopContext.currentProxy();
    }
    /**
     * Returns null when the application context has not been set yet.
     */
    default <T> T getBean(Class<T> clazz){
        return Main.getBean(clazz);
    }

    /**
     * Overloads without a plant resolve it from the current session's business unit. If any link
     * in that chain is null, the call throws NullPointerException.
     */
    default String getStringSettingValue(String shortName) throws ServerArchipelException {
        return getStringSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), shortName);
    }
    /**
     * Overloads with a plant argument do not touch the session, so they can be used where no
     * session is active.
     */
    default String getStringSettingValue(Plant plant, String shortName) throws ServerArchipelException {
        return Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue(plant, shortName);
    }

    default boolean getBooleanSettingValue(String shortName) throws ServerArchipelException {
        return getBooleanSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), shortName);
    }
    default boolean getBooleanSettingValue(Plant plant, String shortName) throws ServerArchipelException {
        return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, shortName);
    }

    default char getCharSettingValue(String shortName) throws ServerArchipelException {
        return getCharSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), shortName);
    }
    default char getCharSettingValue(Plant plant, String shortName) throws ServerArchipelException {
        return Main.getBean(SystemSettingsAndModulesMgr.class).getCharSettingValue(plant, shortName);
    }

    default int getIntSettingValue(String shortName) throws ServerArchipelException {
        return getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), shortName);
    }
    default int getIntSettingValue(Plant plant, String shortName) throws ServerArchipelException {
        return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, shortName);
    }

    /**
     * Returns a boxed Float, unlike the other typed getters, so callers must handle a possible
     * null before unboxing.
     */
    default Float getFloatSettingValue(String shortName) throws ServerArchipelException {
        return getFloatSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), shortName);
    }
    default Float getFloatSettingValue(Plant plant, String shortName) throws ServerArchipelException {
        return Main.getBean(SystemSettingsAndModulesMgr.class).getFloatSettingValue(plant, shortName);
    }

    /**
     * Module checks take no plant and do not use the current session.
     */
    default boolean hasModule(ABSModules module) {
        return Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(module);
    }
    /**
     * Fails with NullPointerException when there is no current session.
     */
    default BusinessUnit getCurrentBusinessUnit() {
        return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
    }

    /**
     * Same plant that the single-argument setting getters use.
     */
    default Plant getCurrentPlant() {
        return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant();
    }
    default Workstation getCurrentWorkstation() {
        return ServerSessionMgr.getCurrentSession().getWorkstation();
    }

    default Locale getCurrentLocale() {
        return ServerSessionMgr.getCurrentSession().getLocale();
    }

    default Language getCurrentLanguage() {
        return ServerSessionMgr.getCurrentSession().getCurrentLanguage();
    }

    default SysUserProfile getCurrentSystemUser() {
        return ServerSessionMgr.getCurrentSession().getSysUserProfile();
    }

    /**
     * Read from the DatabaseSettingsCache bean rather than from the session.
     */
    default String getCompanyShortName() {
        return Main.getBean(DatabaseSettingsCache.class).getCompanyShortName();
    }
    /**
     * Returns record ID from given table and specific key value.
     *
     * @param t           Table name used for search.
     * @param fKey        Field name to identify specific record by value.
     * @param fID         Field name from where the ID is returned.
     * @param valueToFind Value to search in specified field.
     * @return Value of the ID for the given record.
     * @throws ServerArchipelException if error occurs during query execution.
     */
    default long getIDByCode(String t, String fKey, String fID, Object valueToFind) throws ServerArchipelException {
        // Static delegation, so the lookup runs in the caller's context and does not go through a
        // Spring proxy.
        return HelperService.getIDByCode(t, fKey, fID, valueToFind);
    }

    /**
     * Returns record ID from given table and specific key value.
     *
     * @param t           Table name used for search.
     * @param fID         Field name from where the ID is returned.
     * @param fKey1       First field name to identify specific record by value.
     * @param valueToFind Value to search in the first field.
     * @param fKey2       Second field name to identify specific record by value.
     * @param value2      Value to search in the second field.
     * @return Value of the ID for the given record.
     * @throws ServerArchipelException if error occurs during query execution.
     */
    default long getIDByCode(String t, String fID, String fKey1, Object valueToFind, String fKey2, Object value2) throws ServerArchipelException {
        return HelperService.getIDByCode(t, fID, fKey1, valueToFind, fKey2, value2);
    }

    /**
     * Returns record ID from given table and specific key value.
     *
     * @param t           Table name used for search.
     * @param fID         Field name from where the ID is returned.
     * @param numKeyField number of keys in filter.
     * @param keyFields   Array of key field names to identify specific record by value.
     * @param values      Array of values to search, length must match length of keyFields.
     * @return Value of the ID for the given record.
     * @throws ServerArchipelException if error occurs during query execution.
     */
    default long getIDByCode(String t, String fID, int numKeyField, String keyFields[], Object values[]) throws ServerArchipelException {
        // numKeyField is passed along with the arrays. The documented rule is that keyFields and
        // values have equal length.
        return HelperService.getIDByCode(t, fID, numKeyField, keyFields, values);
    }

    /**
     * Returns a class from given table and filtering by key value.
     *
     * @param t           Name of the table from where the searching will be performed.
     * @param fID         Field name, which is the primary key of the table.
     * @param numKeyField number of keys in filter
     * @param keyFields   Array of key field names to identify specific record by value.
     * @param values      Array of values to search, length must match length of keyFields.
     * @return The resulted entity linked to the given table.
     */
    default Object getObjectByCode(String t, String fID, int numKeyField, String keyFields[], Object values[]) throws ServerArchipelException {
        return HelperService.getObjectByCode(t, fID, numKeyField, keyFields, values);
    }

    /**
     * Returns an object from the given table based on the provided key fields and values.
     *
     * @param <T>         The type of object to return.
     * @param t           Name of the table from where the searching will be performed.
     * @param fID         Field name, which is the primary key of the table.
     * @param numKeyField number of keys in filter
     * @param keyFields   Array of key field names to identify specific record by value.
     * @param values      Array of values to search, length must match length of keyFields.
     * @param classType   The class type of the object to return.
     * @return The resulted entity linked to the given table.
     */
    default <T> T getObjectByCode(String t, String fID, int numKeyField, String keyFields[], Object values[], Class<T> classType) throws ServerArchipelException {
        // Same lookup as the untyped overload, with the result returned as classType.
        return HelperService.getObjectByCode(t, fID, numKeyField, keyFields, values, classType);
    }
}
