/*
 * Registers the session-header interceptor with Spring MVC for every request path except a fixed
 * list of patterns. As a result, login, monitoring, gateway setup and API-documentation endpoints
 * are reached without the session header that the interceptor demands.
 */
package obvatia.spring;

import obvatia.spring.interceptor.SessionHeaderInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Adds {@link SessionHeaderInterceptor}  to list of spring interceptors.
 */
@Configuration
public class SessionHeaderRegistryConfigurer implements WebMvcConfigurer{


    /**
     * white-listed end-points for the Session Interceptor
     */
    private static final String[] SESSION_HEADER_WHITELIST = {
            "/authentication/**",
            "/monitoring/**",
            "/gateway/configuration",
            "/gateway/systemUsers/gatewayUsers",
            "/gateway/workstation",
            "/gateway/modules",
            "/v3/api-docs/**",
            "/v3/api-docs.yaml",
            "/swagger-ui/**",
            "/authentication/**"
    };

    @Autowired
    private SessionHeaderInterceptor sessionHeaderInterceptor;

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        registry
                .addInterceptor(sessionHeaderInterceptor)
                .excludePathPatterns(SESSION_HEADER_WHITELIST);
    }
}
