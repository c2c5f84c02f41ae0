/*
 * Spring Security provider that checks a user name and password through AuthenticationMgr, then
 * the account's status through SecurityUtils. Every failure surfaces as a BadCredentialsException
 * whose message is an AuthErrorCode name, and AuthenticationService returns that name as the login
 * error text.
 */
package obvatia.spring.security;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.AuthenticationMgr;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {
    
    private AuthenticationMgr authenticationMgr;
    
    @Override
    public Authentication authenticate(Authentication authentication) {
        final String name = authentication.getName();
        final String password = authentication.getCredentials().toString();
        
        String authErrorMessage = null;
        try {
            authenticationMgr.checkUserPassCombination(name, password);
            SysUserProfile sysUser = authenticationMgr.getSysUserDetailsForAuthentication(name);
            authErrorMessage = SecurityUtils.getAuthErrorMessage(sysUser, name);
            if (authErrorMessage != null) {
                // This throw is caught by the handler below, which rethrows it with the same
                // status message because authErrorMessage is already set.
                throw new BadCredentialsException(authErrorMessage);
            }
            // The two-argument constructor leaves the returned token marked as not authenticated.
            return new UsernamePasswordAuthenticationToken(name, password);
            
        } catch (Exception e) {
            if (authErrorMessage != null) {
                throw new BadCredentialsException(authErrorMessage);
            }
            
            // Any other failure, including one from checkUserPassCombination, reports
            // WRONG_CREDENTIALS, so a wrong password and a missing user give the same answer.
            throw new BadCredentialsException(AuthErrorCode.WRONG_CREDENTIALS.name());
        }
    }
    
    @Override
    public boolean supports(Class<?> authentication) {
        // Only an exact class match is accepted, so subclasses of
        // UsernamePasswordAuthenticationToken are not handled by this provider.
        return authentication.equals(UsernamePasswordAuthenticationToken.class);
    }
}
