/*
 * Gathers what one logged call needs: the servlet request itself, a result body of any type, the
 * transaction type, error code, HTTP status and message ID.
 */
package obvatia.rest.gateway.dtos;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

/** What the automated generator's logging aspect writes into a web service log row. */
@Getter
@Setter
public class RestLoggerDTO {

	private HttpServletRequest servletRequest;
	private Object resultBody;
	private String transactionType;
	private String errorCode;
	private int httpStatus;
	private String messageId;
}
