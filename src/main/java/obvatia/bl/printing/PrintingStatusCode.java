/*
 * Lists the codes carried by printing failures; LPSReportURL passes the names FAILEDCLUSTER and
 * FAILEDREPORTSRV to ServerArchipelException.
 */
package obvatia.bl.printing;

/**
 * Status codes of the printing processes. A failing process throws a ServerArchipelException whose
 * message is the name of the code, so that callers can map it back with valueOf.
 */
public enum PrintingStatusCode {
	/**
	 * The constant names are the contract, so renaming one breaks any caller that maps a name back
	 * with valueOf.
	 */
	INVALIDBUCODE, INVALIDWKSTCODE, FAILEDREPORTSRV, FAILEDCLUSTER, NOLANGUAGE, INVALIDUNIQUEBUNDLEID, INVALIPNNR, INVALICDNNR,
	INVALIWONR, INVALIDCNNR, FAILEDGETNRCONTAINERS
}
