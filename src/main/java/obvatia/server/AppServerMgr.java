/*
 * Reports server status and license facts by delegating to the ServerMgr held in serverMgr, plus
 * one static enterprise-module check on ServerConfig. The three feature-flag queries catch any
 * exception, log it and answer false. The state, self-test, SSL and expiry queries pass both
 * results and exceptions straight through to the caller.
 */
package obvatia.server;

import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.spring.IABSServerConfigurationManager;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class AppServerMgr implements IAppServerMgr, IABSServerConfigurationManager {
    private ServerMgr serverMgr;

    public boolean isSnmpAgentEnabled() {
        // Starts as false, so a failed lookup reads as disabled instead of reaching the caller.
        boolean enabled = false;

        try {
            enabled = serverMgr.isSnmpAgentEnabled();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        return enabled;
    }

    public boolean isEnterpriseModeEnabled() {
        boolean enabled = false;

        try {
            enabled = ServerConfig.isEnterpriseModuleEnabled();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        return enabled;
    }

    public boolean isUserGroupDialogAccessModuleEnabled() {
        boolean enabled = false;

        try {
            enabled = serverMgr.isUserGroupDialogAccessModuleEnabled();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        return enabled;
    }

    /**
     * Any other state value, or an exception from serverMgr, means this check gives no true
     * answer.
     */
    public boolean isApplicationServerStarted() {
        // server state 0 means started
        return serverMgr.getServerState() == 0;
    }

    public int getServerSelfTestStatus() {
        return serverMgr.getSelfTestStatus();
    }

    /**
     * Unlike the flag checks above, any exception from serverMgr propagates here.
     */
    public boolean retrieveReportServerSSLConnection() {
        return serverMgr.retrieveReportServerSSLConnection();
    }

    public Date getLicenseExpireDate() {
        return serverMgr.getExpireDate();
    }
}
