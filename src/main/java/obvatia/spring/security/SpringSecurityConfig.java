/*
 * Configures Spring Security for stateless, token-based access. The registered beans work together
 * on each request: CORS is applied first, then the JWT filter, then per-path authorization, where
 * the whitelisted paths are open and every other path needs an authenticated user. Credentials are
 * checked by the custom provider, which is added to the shared authentication manager builder, and
 * a request that fails authentication is handed to the custom entry point. No HTTP session is used
 * to hold the security context.
 */
package obvatia.spring.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebSecurity
public class SpringSecurityConfig {

	private static final String[] AUTH_WHITELIST = {
		    "/authentication/**",             // Authentication service
		    "/monitoring/**",             // Monitor service
		    "/gateway/systemUsers/gatewayUsers",             // Gateway service
		    "/gateway/modules",             // Gateway service
		    "/gateway/configuration",             // Gateway service
	        "/v3/api-docs/**",               // Swagger Documentation
	        "/v3/api-docs.yaml",             // Swagger Documentation
	        "/mobile/ra/v1/testConnection",  //  Test Connection
	        "/mobile/bpa/v1/testConnection", //  Test Connection
	        "/mobile/la/v1/testConnection",  //  Test Connection
	        "/mobile/ga/v1/testConnection",  //  Test Connection
	        "/mobile/ida/v1/testConnection", //  Test Connection
	        "/mobile/ci/v1/testConnection",  //  Test Connection
	        "/mobile/tla/v1/testConnection", //  Test Connection
	        "/mobile/eca/v1/testConnection", //  Test Connection
		    "/swagger-ui/**"                 // Swagger UI
	};
	
	/**
	 * Exposes the manager that Spring assembles from AuthenticationConfiguration as a bean, so
	 * other components can inject it and authenticate credentials directly.
	 */
	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception{
		return authenticationConfiguration.getAuthenticationManager();
	}
	    
	@Bean
	public WebMvcConfigurer corsConfigurer() {
		return new WebMvcConfigurer() {
	    	@Override
	    	public void addCorsMappings(CorsRegistry registry) {
	    		// Applies to every path; allowedOriginPatterns("*") is used because Spring rejects
	    		// a literal "*" in allowedOrigins when allowCredentials(true) is set, while a
	    		// pattern echoes back the caller's actual origin.
	    		registry.addMapping("/**")
	    			.allowedOriginPatterns("*")
					.allowedMethods("HEAD", "GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS")
	    			.allowCredentials(true);
	    	}
	     };
	}	

    @Bean
    public SecurityFilterChain configure(HttpSecurity httpSecurity, AuthenticationExceptionEntryPoint authenticationExceptionEntryPoint, JwtRequestFilter jwtRequestFilter, CustomAuthenticationProvider authProvider) throws Exception {
		// The builder is shared with HttpSecurity, so the provider must be registered here, before
		// build() is called, for it to take part in authentication.
		AuthenticationManagerBuilder authenticationManagerBuilder =  httpSecurity.getSharedObject(AuthenticationManagerBuilder.class);
		authenticationManagerBuilder.authenticationProvider(authProvider);
        // Matchers are evaluated in order, so the whitelist rule must come before anyRequest().
        // With a STATELESS policy each request has to carry its own credentials, which the JWT
        // filter reads ahead of the username-password filter. Unauthenticated access to protected
        // paths goes to the custom entry point.
        httpSecurity.csrf(csrf -> csrf.disable()) // Disable CSRF protection
	        .authorizeHttpRequests(auth -> auth
	            .requestMatchers(AUTH_WHITELIST).permitAll()
	            .anyRequest().authenticated())// Public routes without authentication
		  .cors(Customizer.withDefaults())
		  .addFilterBefore(jwtRequestFilter, UsernamePasswordAuthenticationFilter.class)
		  .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
		  .exceptionHandling((exceptions) -> exceptions.authenticationEntryPoint(authenticationExceptionEntryPoint));
        // Freezes the configuration; further changes to httpSecurity after this call have no
        // effect on the returned chain.
        return httpSecurity.build();
    }
	
}
