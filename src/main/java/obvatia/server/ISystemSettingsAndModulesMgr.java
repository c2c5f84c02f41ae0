/*
 * Declares how callers read system settings by name and query modules. Setting lookups come in two
 * forms, with a Plant or with the name alone, and in typed variants for boolean, char, int, String
 * and Float. Most setting methods declare ServerArchipelException, so callers must catch it or
 * pass it on; the module queries, updateSystemSettingsList, isImportedSSForDebug,
 * isTaxDefinitionUS and checkForInternalProcessingBU declare none.
 */
package obvatia.server;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The system settings of the plants and the licensed modules. */
public interface ISystemSettingsAndModulesMgr {

    /**
     * Returns a map keyed by String; getSystemSettingListForPlantWithoutSession returns the same
     * shape.
     */
    Map<String, SystemSettingMin> getSystemSettingsList(Plant plant) throws ServerArchipelException;

    /**
     * Gives the value untyped as Object; the typed getters below return primitives, String or
     * Float instead.
     */
    Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    /**
     * Overloaded: this form takes the plant ID, the one further down takes a Plant.
     */
    boolean isSettingUsedAsDefault(long plantID, String settingName) throws ServerArchipelException;

    /**
     * Answers with an int, not a boolean, and takes the plant by its code.
     */
    int isExpiredModule(String plantCode, ABSModules module) throws ServerArchipelException;

    Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant) throws ServerArchipelException;

    void updateSystemSettingsList(SystemSetting ss);

    boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException;

    void buildDebugSystemSettingsList() throws ServerArchipelException;

    List<String> exportSystemSettings(String fileName) throws ServerArchipelException;

    boolean isImportedSSForDebug();

    boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    /**
     * Returns a boxed Float, unlike the int and char getters, which return primitives.
     */
    Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    boolean isSettlementActive(Session session) throws ServerArchipelException;

    boolean isTaxDefinitionUS(Session session);

    boolean getBooleanSettingValue(String settingName) throws ServerArchipelException;

    int getIntSettingValue(String settingName) throws ServerArchipelException;

    String getStringSettingValue(String settingName) throws ServerArchipelException;

    Float getFloatSettingValue(String settingName) throws ServerArchipelException;

    char getCharSettingValue(String settingName) throws ServerArchipelException;

    String getModuleValue(ABSModules module);

    String getModuleValueForPlant(String plantCode, ABSModules module);

    /**
     * Varargs, so any number of modules can be passed in one call.
     */
    boolean hasOneOfModules(ABSModules... modules);

    boolean hasModuleForPlant(String plantCode, ABSModules module);

    boolean hasModule(ABSModules module);

    /**
     * Takes a Locale besides the plant and setting name, and returns a long.
     */
    long getSSNextVal(Plant plant, String settingName, Locale locale) throws ServerArchipelException;

    boolean checkForInternalProcessingBU(String currentPlant);

    SystemSettingMin getSystemSetting(String settingName) throws ServerArchipelException;
}
