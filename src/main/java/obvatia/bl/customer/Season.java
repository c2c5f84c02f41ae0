/*
 * Persistent child season with a code, its SeasonType and a dbFlag; plain accessors only.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class Season extends PersistentObject implements IPOChild {

    private String code;
    private SeasonType seasonType;
    /**
     * Every new instance starts with 'X', including one built from an ID; only setDbFlag changes
     * it.
     */
    private char dbFlag = 'X';

    public Season() {
    }
    public Season(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public SeasonType getSeasonType() {
        return seasonType;
    }

    public void setSeasonType(SeasonType seasonType) {
        this.seasonType = seasonType;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
