/*
 * Adds no fields of its own; the "OK" or "ERROR" result lives in the inherited error code.
 */
package obvatia.rest.gateway.dtos;

/**
 * The answer of the automated route document generator when it starts a process: "OK" or "ERROR".
 */
public class RouteDocumentGeneratorResponseDTO extends GatewayResponseDTO {
	private static final long serialVersionUID = 1L;
}
