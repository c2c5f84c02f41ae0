/*
 * Serves the gateway configuration from one GET endpoint, filling it on each call with the JWT
 * public key taken from the token utility.
 */
package obvatia.rest.gateway.controllers;

import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.GatewayConfiguration;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.spring.security.JwtTokenUtil;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gateway/configuration")
public class GatewayConfigController implements GenericController {

    @Autowired
    private JwtTokenUtil jwtTokenUtil;

    /**
     * Hidden removes this endpoint from the generated OpenAPI documentation; the returned object
     * is serialized with Spring's default 200 status.
     */
    @ExcludeFromRestDBLogging
    @Hidden
    @GetMapping
    public GatewayConfiguration getConfiguration(){
        GatewayConfiguration config = new GatewayConfiguration();

        // Converts the key's encoded bytes to standard Base64 text, with padding and no line
        // breaks.
        config.setJwtPublicKey(Base64.getEncoder().encodeToString(jwtTokenUtil.getPublicKey().getEncoded()));

        return config;
    }
}
