/*
 * Lists the programs an SNMP agent can be set up for.
 */
package obvatia.util;

/** The programs that can run an SNMP monitoring agent. */
public enum AbsSnmpAgentType {
	SERVER
}
