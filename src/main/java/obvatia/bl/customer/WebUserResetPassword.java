/*
 * A WEBUser with an added token string, which setToken stores unchanged and which stays null until
 * set.
 */
package obvatia.bl.customer;


public class WebUserResetPassword extends WEBUser {

    private String token;

    public WebUserResetPassword() {
    }
    public WebUserResetPassword(long id) {
        super(id);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
