/*
 * A persistent record of one survey type for a customer, holding the type, the dates of the last
 * and the next survey, and a survey interval.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerSurveyType extends PersistentObject {

    /**
     * Both dates are java.sql.Date values and are null until set.
     */
    private Date lastSurveyDate;
    private Date nextSurveyDate;
    /**
     * The interval is stored as given. Nothing here derives nextSurveyDate from lastSurveyDate and
     * the interval, so callers must keep the three consistent themselves.
     */
    private int surveyInterval;
    private SurveyType surveyType;

    public CustomerSurveyType() {
    }
    public CustomerSurveyType(long id) {
        super(id);
    }

    public Date getLastSurveyDate() {
        return lastSurveyDate;
    }

    public void setLastSurveyDate(Date lastSurveyDate) {
        this.lastSurveyDate = lastSurveyDate;
    }

    public Date getNextSurveyDate() {
        return nextSurveyDate;
    }

    public void setNextSurveyDate(Date nextSurveyDate) {
        this.nextSurveyDate = nextSurveyDate;
    }

    public int getSurveyInterval() {
        return surveyInterval;
    }

    public void setSurveyInterval(int surveyInterval) {
        this.surveyInterval = surveyInterval;
    }

    public SurveyType getSurveyType() {
        return surveyType;
    }

    public void setSurveyType(SurveyType surveyType) {
        this.surveyType = surveyType;
    }
}
