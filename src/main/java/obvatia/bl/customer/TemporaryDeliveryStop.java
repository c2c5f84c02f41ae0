/*
 * Describes a temporary stop on a standard delivery line in several forms: a date range, start and
 * end weeks and years, and combined year-week numbers, plus three flags and a yearly return week.
 * Every setter stores its value as given and derives none of these forms from another, so callers
 * keep them in step. It implements IPOChild and keeps a one-character database flag.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class TemporaryDeliveryStop extends PersistentObject implements IPOChild {

    /**
     * The range bounds are stored as given, with no check that the start comes before the end.
     */
    private Date endDate;
    /**
     * The delivery line that the stop belongs to; null until set.
     */
    private StandardDeliveryLine standardDeliveryLine;
    private Date startDate;
    /**
     * Three independent flags; no setter changes another flag or field, so several may be true at
     * once unless callers prevent it.
     */
    private boolean tempRentStopWeek;
    private boolean tempRentStopYearWeek;
    private boolean tempStopRentForDate;
    /**
     * Primitives default to 0, so an unset week or year reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    private int temporaryStopEndWeek;
    private int temporaryStopEndYear;
    /**
     * Held separately from the week and year fields; setting temporaryStopEndWeek or
     * temporaryStopEndYear leaves this value untouched.
     */
    private int temporaryStopEndYearWeek;
    private int temporaryStopStartWeek;
    private int temporaryStopStartYear;
    private int temporaryStopStartYearWeek;
    private int yearlyStopReturnWeek;
    /**
     * Starts as 'X' in every new instance, whichever constructor is used, and changes only through
     * setDbFlag.
     */
    private char dbFlag = 'X';

    public TemporaryDeliveryStop() {
    }
    public TemporaryDeliveryStop(long id) {
        super(id);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public StandardDeliveryLine getStandardDeliveryLine() {
        return standardDeliveryLine;
    }

    public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
        this.standardDeliveryLine = standardDeliveryLine;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isTempRentStopWeek() {
        return tempRentStopWeek;
    }

    public void setTempRentStopWeek(boolean tempRentStopWeek) {
        this.tempRentStopWeek = tempRentStopWeek;
    }

    public boolean isTempRentStopYearWeek() {
        return tempRentStopYearWeek;
    }

    public void setTempRentStopYearWeek(boolean tempRentStopYearWeek) {
        this.tempRentStopYearWeek = tempRentStopYearWeek;
    }

    public boolean isTempStopRentForDate() {
        return tempStopRentForDate;
    }

    public void setTempStopRentForDate(boolean tempStopRentForDate) {
        this.tempStopRentForDate = tempStopRentForDate;
    }

    public int getTemporaryStopEndWeek() {
        return temporaryStopEndWeek;
    }

    public void setTemporaryStopEndWeek(int temporaryStopEndWeek) {
        this.temporaryStopEndWeek = temporaryStopEndWeek;
    }

    public int getTemporaryStopEndYear() {
        return temporaryStopEndYear;
    }

    public void setTemporaryStopEndYear(int temporaryStopEndYear) {
        this.temporaryStopEndYear = temporaryStopEndYear;
    }

    public int getTemporaryStopEndYearWeek() {
        return temporaryStopEndYearWeek;
    }

    public void setTemporaryStopEndYearWeek(int temporaryStopEndYearWeek) {
        this.temporaryStopEndYearWeek = temporaryStopEndYearWeek;
    }

    public int getTemporaryStopStartWeek() {
        return temporaryStopStartWeek;
    }

    public void setTemporaryStopStartWeek(int temporaryStopStartWeek) {
        this.temporaryStopStartWeek = temporaryStopStartWeek;
    }

    public int getTemporaryStopStartYear() {
        return temporaryStopStartYear;
    }

    public void setTemporaryStopStartYear(int temporaryStopStartYear) {
        this.temporaryStopStartYear = temporaryStopStartYear;
    }

    public int getTemporaryStopStartYearWeek() {
        return temporaryStopStartYearWeek;
    }

    public void setTemporaryStopStartYearWeek(int temporaryStopStartYearWeek) {
        this.temporaryStopStartYearWeek = temporaryStopStartYearWeek;
    }

    public int getYearlyStopReturnWeek() {
        return yearlyStopReturnWeek;
    }

    public void setYearlyStopReturnWeek(int yearlyStopReturnWeek) {
        this.yearlyStopReturnWeek = yearlyStopReturnWeek;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    /**
     * Stores any character; no set of allowed values is checked here.
     */
    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
