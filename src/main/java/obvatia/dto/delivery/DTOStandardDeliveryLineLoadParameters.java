/*
 * Serializable set of keys and switches handed to a loader of standard delivery lines. Callers
 * build it with the empty constructor and fill it through setters, and the loader reads the flags
 * to decide what to fetch. Nothing is validated, so unset longs read as zero, flags as false and
 * the date as null.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Date;

/** What standard delivery lines are loaded and how (by product line or standard delivery, for the web). */
public class DTOStandardDeliveryLineLoadParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One key serves both load modes named in the class comment, so it must be read together with
     * the line flag.
     */
    private long id;
    private boolean line;
    private boolean loadAditional;
    /**
     * This is a java.sql.Date rather than a java.util.Date, and it stays null until set.
     */
    private Date date;
    /**
     * Two independent language IDs are kept, one for the web user and one for the web user's
     * plant; neither falls back to the other.
     */
    private long webUserLanguageID;
    private long webUserPlantLanguageID;
    private long custID;
    private boolean endPLPC;
    private boolean fromWeb;

    public DTOStandardDeliveryLineLoadParameters() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isLine() {
        return line;
    }

    public void setLine(boolean line) {
        this.line = line;
    }

    public boolean isLoadAditional() {
        return loadAditional;
    }

    public void setLoadAditional(boolean loadAditional) {
        this.loadAditional = loadAditional;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getWebUserLanguageID() {
        return webUserLanguageID;
    }

    public void setWebUserLanguageID(long webUserLanguageID) {
        this.webUserLanguageID = webUserLanguageID;
    }

    public long getWebUserPlantLanguageID() {
        return webUserPlantLanguageID;
    }

    public void setWebUserPlantLanguageID(long webUserPlantLanguageID) {
        this.webUserPlantLanguageID = webUserPlantLanguageID;
    }

    public long getCustID() {
        return custID;
    }

    public void setCustID(long custID) {
        this.custID = custID;
    }

    public boolean isEndPLPC() {
        return endPLPC;
    }

    public void setEndPLPC(boolean endPLPC) {
        this.endPLPC = endPLPC;
    }

    public boolean isFromWeb() {
        return fromWeb;
    }

    public void setFromWeb(boolean fromWeb) {
        this.fromWeb = fromWeb;
    }
}
