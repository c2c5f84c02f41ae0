/*
 * Carries no fields beyond what PersistentObject holds; the id constructor passes the ID up.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A type of customer survey (SURVEYTYPE), e.g. the stock take; referenced by its ID. */
public class SurveyType extends PersistentObject {

    public SurveyType() {
    }

    public SurveyType(long id) {
        super(id);
    }
}
