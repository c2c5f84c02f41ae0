/*
 * A WebServiceLog whose constructor blanks the message ID and the application, so a REST call's
 * log row starts with both empty.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.customer.WebServiceLog;

/**
 * The web service log row of a REST call, stored through PDWebServiceLog like any other web service log.
 */
public class RestWebServiceLog extends WebServiceLog {
	private static final long serialVersionUID = 1L;

	public RestWebServiceLog() {
		super();
		setMessageID(""); // a REST call has no message ID of its own: stored as -1
		setApplication(""); // nor an application, unless its logger names one
	}
}
