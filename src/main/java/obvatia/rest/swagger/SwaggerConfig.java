/*
 * Configures the OpenAPI documentation: five groups select endpoints by path pattern and package,
 * and a shared description declares a JWT bearer scheme. The Client, Printing and API Gateway
 * groups also apply a customizer that adds a required X-Abs-Session header to non-gateway
 * operations and then strips the /gateway prefix from documented paths.
 */
package obvatia.rest.swagger;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.ArrayList;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig {

	@Bean
	public GroupedOpenApi apiTest() {
		// This group lists only /monitoring paths under obvatia.rest and gets no session header,
		// because it does not apply the customizer.
		return GroupedOpenApi.builder().group("Test").pathsToMatch("/monitoring/**").packagesToScan("obvatia.rest")
				.build();
	}

	@Bean
	public GroupedOpenApi apiAuth() {
		// Matches every path but scans only the security package, so only endpoints declared there
		// appear, without the session header.
		return GroupedOpenApi.builder().group("Auth").pathsToMatch("/**").packagesToScan("obvatia.spring.security")
				.build();
	}

	@Bean
	public GroupedOpenApi apiClient(
			@Qualifier("customOpenApiCustomiser") OpenApiCustomizer operationCustomizer) {
		return GroupedOpenApi.builder().group("Client").pathsToMatch("/client/**")
				.packagesToScan("obvatia.rest.client.controllers").addOpenApiCustomizer(operationCustomizer).build();
	}

	@Bean
	public GroupedOpenApi apiPrinting(
			@Qualifier("customOpenApiCustomiser") OpenApiCustomizer operationCustomizer) {
		return GroupedOpenApi.builder().group("Printing").pathsToMatch("/printing/**")
				.packagesToScan("obvatia.rest.printing.controllers").addOpenApiCustomizer(operationCustomizer).build();
	}
	
	@Bean
	public GroupedOpenApi apiGateway(
			@Qualifier("customOpenApiCustomiser") OpenApiCustomizer operationCustomizer) {
		return GroupedOpenApi.builder().group("API Gateway").pathsToMatch("/gateway*/**")
				.packagesToScan("obvatia.rest.gateway.controllers").addOpenApiCustomizer(operationCustomizer).build();
	}

	@Bean
	public OpenAPI customOpenAPI() {
		String BEARER = "bearerAuth";
		return new OpenAPI().addSecurityItem(new SecurityRequirement().addList(BEARER)).components(new Components()
				.addSecuritySchemes(BEARER, new SecurityScheme().name(BEARER).type(SecurityScheme.Type.HTTP)
						.scheme("bearer").bearerFormat("JWT")))
				.info(new Info().title("Abssolute Server Rest Api").version("1.0")
						.description("Abssolute Rest Api for backend")
				);
	}
	
	
	@Bean
	public OpenApiCustomizer customOpenApiCustomiser() {
		return openApi -> {
			// Requests coming through the gateway do not get the X-Abs-Session header
			openApi.getPaths().entrySet().stream().filter(entry -> !entry.getKey().startsWith("/gateway"))
					.forEach(entry -> {
						entry.getValue().readOperations().forEach(operation -> {
							// Add the session header on operation level
							if (operation.getParameters() == null) {
								operation.setParameters(new ArrayList<>());
							}

							operation.addParametersItem(new Parameter().in("header")
									.name("X-Abs-Session")
									.schema(new StringSchema())
									.description("Retrieve token from Auth group in order to authorize and add the X-Abs-Session JSON and to run")
									.example("{\"businessUnitID\":validBuID,\"languageID\":validLangID,\"workstationID\":validWSID,\"sysUserID\":validSysUserID,\"plantDepartmentID\":validPlantDepID}")
									.required(true));
						});
					});

			// Strip the "/gateway" prefix from documented paths
			Paths paths = new Paths();
			// Runs after the header step because it rewrites the keys, and gateway paths can no
			// longer be recognised by prefix once stripped. For example, /gateway/orders becomes
			// /orders, while /printing/getCdnPDF stays unchanged.
			openApi.getPaths().forEach((key, value) -> {
				String modifiedPath = key.replaceFirst("/gateway", "");
				paths.addPathItem(modifiedPath, value);
			});
			openApi.setPaths(paths);
		};
	}
}
