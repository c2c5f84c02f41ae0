/*
 * Carries two language IDs, the web user's own and that of the web user's plant, set once in the
 * constructor; there are no setters, so each holder keeps the pair it was built with.
 */
package obvatia.dto.applicationaccess.abswebportal;

import java.io.Serializable;

/** The languages of a web user and of the web user's plant, for translated descriptions. */
public class WebLanguagesDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long webUserLanguageID;
    private long webUserPlantLanguageID;

    public WebLanguagesDTO(long webUserLanguageID, long webUserPlantLanguageID) {
        this.webUserLanguageID = webUserLanguageID;
        this.webUserPlantLanguageID = webUserPlantLanguageID;
    }

    public long getWebUserLanguageID() {
        return webUserLanguageID;
    }

    public long getWebUserPlantLanguageID() {
        return webUserPlantLanguageID;
    }
}
