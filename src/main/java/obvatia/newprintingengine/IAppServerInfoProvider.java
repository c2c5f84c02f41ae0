/*
 * Lets the printing engine get its report server clusters, keyed by ID, from the application
 * server; PrintingEngineManager keeps one provider, set through setReportServerClusterProvider.
 */
package obvatia.newprintingengine;

import java.util.Map;

import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.exceptions.ServerArchipelException;

/** What the printing engine asks of the application server: its report server clusters by ID. */
public interface IAppServerInfoProvider {

    Map<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException;
}
