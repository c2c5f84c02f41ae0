/*
 * A persistent object without fields of its own, only the two constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SurveyTypeQuestion extends PersistentObject {


    public SurveyTypeQuestion() {
    }
    public SurveyTypeQuestion(long id) {
        super(id);
    }

}
