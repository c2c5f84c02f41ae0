/*
 * Identifies one question of a survey type by its question number, as the persistent object that
 * SurveyScore refers to.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SurveyTypeQuestion extends PersistentObject {

    private SurveyType surveyType;
    /**
     * Starts at 0 and is not checked for uniqueness within the survey type.
     */
    private int questionNumber;

    public SurveyTypeQuestion() {
    }
    public SurveyTypeQuestion(long id) {
        super(id);
    }

    public SurveyType getSurveyType() {
        return surveyType;
    }

    public void setSurveyType(SurveyType surveyType) {
        this.surveyType = surveyType;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }
}
