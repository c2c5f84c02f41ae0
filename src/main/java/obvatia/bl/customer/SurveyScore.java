/*
 * Holds one survey answer: the score given to a survey type question on a survey date, with a
 * remark, for a customer and a contact person, plus a separate text field for a random survey
 * contact. It is kept as a persistent object with plain accessors.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class SurveyScore extends PersistentObject {

    private ContactPerson contactPerson;
    private Customer customer;
    private String randomSurveyContactPerson;
    private String remark;
    /**
     * Starts at 0, and any int is accepted because no range is enforced here.
     */
    private int score;
    /**
     * A java.sql.Date that stays null until it is set.
     */
    private Date surveyDate;
    private SurveyTypeQuestion surveyTypeQuestion;

    public SurveyScore() {
    }
    /**
     * Passes the ID to PersistentObject.
     */
    public SurveyScore(long id) {
        super(id);
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getRandomSurveyContactPerson() {
        return randomSurveyContactPerson;
    }

    public void setRandomSurveyContactPerson(String randomSurveyContactPerson) {
        this.randomSurveyContactPerson = randomSurveyContactPerson;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public Date getSurveyDate() {
        return surveyDate;
    }

    public void setSurveyDate(Date surveyDate) {
        this.surveyDate = surveyDate;
    }

    public SurveyTypeQuestion getSurveyTypeQuestion() {
        return surveyTypeQuestion;
    }

    public void setSurveyTypeQuestion(SurveyTypeQuestion surveyTypeQuestion) {
        this.surveyTypeQuestion = surveyTypeQuestion;
    }
}
