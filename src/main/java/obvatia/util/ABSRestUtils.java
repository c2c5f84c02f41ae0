/*
 * Stateless helpers for the REST layer. It maps internal status enums to Spring HTTP statuses and
 * exceptions to error-code strings, picks an application label or web-service process ID by
 * looking for substrings in a request URI, reads a request body as text, renders objects for
 * output, and reads a logging switch from server properties.
 */
package obvatia.util;

import obvatia.bl.ServerMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.bl.webservices.rest.RestApiStatusCode;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.proxy.AppServerNotFoundException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

public final class ABSRestUtils {

	private ABSRestUtils() {
		super();
	}

	public static HttpStatus fromAbsEnumToHttpStatusCode(RestApiStatusCode absCode){
		HttpStatus httpStatusCode;
		// A null code throws NullPointerException at the switch, and any constant without a case
		// reaches the default and throws IllegalArgumentException.
		switch (absCode) { 
			case BAD_REQUEST:
				httpStatusCode = HttpStatus.BAD_REQUEST;
				break;
			case CREATED:
				httpStatusCode = HttpStatus.CREATED;
				break;
			case FORBIDDEN:
				httpStatusCode = HttpStatus.FORBIDDEN;
				break;
			case OK:
				httpStatusCode = HttpStatus.OK;
				break;
			case CONFLICT:
				httpStatusCode = HttpStatus.CONFLICT;
				break;
			case NO_CONTENT:
				httpStatusCode = HttpStatus.NO_CONTENT;
				break;
			case NOT_FOUND:
				httpStatusCode = HttpStatus.NOT_FOUND;
				break;
			case NOT_MODIFIED:
				httpStatusCode = HttpStatus.NOT_MODIFIED;
				break;
			case UNAUTHORIZED:
				httpStatusCode = HttpStatus.UNAUTHORIZED;
				break;
			case INTERNAL_SERVER_ERROR:
				httpStatusCode = HttpStatus.INTERNAL_SERVER_ERROR;
				break;
			case SERVICE_UNAVAILABLE:
				httpStatusCode = HttpStatus.SERVICE_UNAVAILABLE;
				break;
			case NOT_IMPLEMENTED:
				httpStatusCode = HttpStatus.NOT_IMPLEMENTED;
				break;
			default:
				throw new IllegalArgumentException("Invalid response code found! " + absCode);
		}
		return httpStatusCode;
	}
	
	/*
	 * Maps an exception to an error code for the web layer.
	 * */
	public static String parseExceptionForWeb(Exception ex) {
		// Only SysUserLockedOutException gets a specific code, and every other exception falls
		// back to the generic code.
		String errorCode = "GENERIC_ERROR";
		if(ex instanceof SysUserLockedOutException) {
			errorCode = "ERR_LOGIN_002";
		}
		return errorCode;
	}

	/*
	 * Maps an exception to an error code for REST responses.
	 * This is similar to the method above "parseExceptionForWeb".
	 */
	public static String parseExceptionForRest(Throwable throwable) {

		String errorCode = "-999";

		// The instanceof chain stops at the first match, so the order of branches decides the code
		// whenever an exception is an instance of more than one listed type; anything unmatched
		// keeps -999.
		if(throwable instanceof AppServerNotFoundException) {
			errorCode = "1000";
		}else if(throwable instanceof InvalidWorkstationException) {
			errorCode = "1001";
		} else if(throwable instanceof InactiveSysUserException) {
			errorCode = "1003";
		} else if(throwable instanceof InvalidSysUserException) {
			errorCode = "ERR_LOGIN_003";
		}  else if(throwable instanceof SysUserAlreadyLoggedInException) {
			errorCode = "ERR_LOGIN_004";											
		} else if(throwable instanceof SysUserLockedOutException) {
			errorCode = "ERR_LOGIN_005";			
		} else if(throwable instanceof ChangePasswordException) {
			errorCode = "ERR_LOGIN_006";											
		} else if(throwable instanceof RemoteException) {
			errorCode = "ERR_LOGIN_007";			
		} else if(throwable instanceof LicenseException) {
			errorCode = "ERR_LICENSE_001";			
		} 
		return errorCode;
	}

		
	public static String getApplicationFromURI(String uri ) {
		// The array index doubles as the switch case, so the labels below must stay in the same
		// order as these substrings.
		String[] cases = { 
			"gateway",
			"mua",
			"wof",
			"pal",
			"msl",
			"rere"
		};
		
		for (int i = 0; i < cases.length; i++) {
			// The check is a case-sensitive substring match taken in array order, so a URI
			// containing both "mua" and "pal" is labelled MUA; a null URI throws
			// NullPointerException.
			if (uri.contains(cases[i])) {
				switch(i) {
					case 0: return "API Gateway"; 
					case 1: return "MUA"; 
					case 2: return "WOF";
					case 3: return "PAL";
					case 4: return "MSL";
					case 5: return "RERE";
				}
					
			}
		}
		return "SERVER";
	}
	
	public static String getBodyFromRequest(HttpServletRequest servletRequest) throws IOException {
		// The request's declared encoding is used when present, and UTF-8 otherwise; an unknown
		// encoding name makes Charset.forName throw.
		Charset charSet = (servletRequest.getCharacterEncoding() != null)
			? Charset.forName(servletRequest.getCharacterEncoding()) : StandardCharsets.UTF_8;
		
		try (InputStream inputStream = servletRequest.getInputStream()) {
			// The whole body is read into memory, and the try-with-resources closes the stream
			// afterwards.
			return new String(inputStream.readAllBytes(), charSet);
		}
	}
	
	public static String getValue(Object result) {
		if (result != null) {
			// A toString ending in "@" plus the hex hash code looks like the default
			// Object.toString, so a field-by-field reflection dump is returned instead.
			if (result.toString().endsWith("@" + Integer.toHexString(result.hashCode()))) {
				return ReflectionToStringBuilder.toString(result);
			}
			return result.toString();
		}
		return null;
	}

	public static boolean isLoggingEnabled(ServerMgr serverMgr, Logger logger)   {
		
		String value = null;
		try {
			// A missing property defaults to NO, which leaves logging disabled.
			value = serverMgr.getRefreshedPropertiesFile().getProperty("TRANSACTIONDEBUGGATEWAYWEBSERVICELOG", "NO");
		} catch (IOException e) {
			if (logger != null) {
				logger.error("", e);
			}
			// Failing to read the properties disables logging; the exception is logged only when a
			// logger is supplied.
			return false;
		}

		// The match ignores case, so yes, Yes and YES all enable logging.
		return "YES".equalsIgnoreCase(value);
	}
	
	public static Long getWebServiceProcessId(String uri) {
	
		// The first enum constant, in declaration order, whose URL appears in the URI wins, and
		// null is returned when none matches.
		WebServiceProcess.WebServiceProcessEnum webServiceProcessIdEnum = 
				Arrays.stream(WebServiceProcess.WebServiceProcessEnum.values())
					.filter(d -> uri.contains(d.getUrl()))
					.findFirst().orElse(null);
		
		return (webServiceProcessIdEnum != null) ? webServiceProcessIdEnum.getWebServiceProcessId() : null; 
	}

}
