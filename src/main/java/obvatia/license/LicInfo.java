/*
 * Serializable value object that is filled through its setters. The hardware-key and plant lists
 * are created empty, are never replaced, and are filled in place through their getters.
 * equalsIgnoreVersion compares two instances term by term, leaves out the version and the dialog
 * list, and reduces each plant to an ID/code/name string, so plants are compared without relying
 * on PlantInfo's own equality.
 */
package obvatia.license;

import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The content of a licence: for which database, environment and version it was issued, its
 * validity, the connections it allows, the hardware keys of the computers and the plants with
 * their modules.
 */
public class LicInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String databaseCode;
    private String languageCode;
    private String environmentName;
    private String environmentStage;
    private String version;
    private Date startDate;
    private Date expireDate;
    /**
     * Both counts default to 0 when never set, and equalsIgnoreVersion compares them with ==.
     */
    private long singleTask;
    private long fullTask;
    /**
     * Final, with no setter, so the list is never null and only changes through the list that
     * getHardwareKeys returns.
     */
    private final List<String> hardwareKeys = new ArrayList<>();
    private final List<PlantInfo> plants = new ArrayList<>();
    /** The licensed dialogs last gathered for a plant (ServerMgr.getAllDialogsPerPlant). */
    private List<Dialogs> dialogList;

    public String getDatabaseCode() {
        return databaseCode;
    }

    public void setDatabaseCode(String databaseCode) {
        this.databaseCode = databaseCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getEnvironmentStage() {
        return environmentStage;
    }

    public void setEnvironmentStage(String environmentStage) {
        this.environmentStage = environmentStage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The stored Date object itself is returned, and setStartDate stores its argument the same
     * way, so changing that object afterwards changes this licence.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public long getSingleTask() {
        return singleTask;
    }

    public void setSingleTask(long singleTask) {
        this.singleTask = singleTask;
    }

    public long getFullTask() {
        return fullTask;
    }

    public void setFullTask(long fullTask) {
        this.fullTask = fullTask;
    }

    /**
     * Returns the live list, not a copy, and callers add keys to it directly. Order matters to
     * equalsIgnoreVersion: a licence with keys A then B differs from one with B then A.
     */
    public List<String> getHardwareKeys() {
        return hardwareKeys;
    }

    public List<Dialogs> getDialogList() {
        return dialogList;
    }

    /**
     * May stay null. It plays no part in equalsIgnoreVersion.
     */
    public void setDialogList(List<Dialogs> dialogList) {
        this.dialogList = dialogList;
    }

    /**
     * Returns the live list, which callers fill in place, in the order that plantKeys compares.
     */
    public List<PlantInfo> getPlants() {
        return plants;
    }

    /** Whether the other licence holds the same terms as this one, whatever its version. */
    public boolean equalsIgnoreVersion(LicInfo other) {
        // A missing licence never matches.
        if (other == null) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so licences that leave the same fields unset
        // still match. Date equality compares millisecond values. Version and dialogList are the
        // only fields left out.
        return Objects.equals(databaseCode, other.databaseCode) && Objects.equals(languageCode, other.languageCode)
                && Objects.equals(environmentName, other.environmentName) && Objects.equals(environmentStage, other.environmentStage)
                && Objects.equals(startDate, other.startDate) && Objects.equals(expireDate, other.expireDate) && singleTask == other.singleTask
                && fullTask == other.fullTask && hardwareKeys.equals(other.hardwareKeys) && plantKeys().equals(other.plantKeys());
    }

    /**
     * Example: a plant with ID 7, code N1 and name North becomes "7/N1/North". Two plant lists
     * match only if they hold the same keys in the same order.
     */
    private List<String> plantKeys() {
        List<String> keys = new ArrayList<>();
        for (PlantInfo plant : plants) {
            keys.add(plant.getID() + "/" + plant.getCode() + "/" + plant.getName());
        }
        return keys;
    }
}
