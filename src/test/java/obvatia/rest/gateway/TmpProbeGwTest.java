package obvatia.rest.gateway;

import obvatia.AbsServerTestBase;
import org.junit.jupiter.api.Test;

/** TEMPORARY probe of the gateway part's helper (deleted after use). */
class TmpProbeGwTest extends AbsServerTestBase {
    @Test
    void probe() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (979001, 1, 979001, 'Probe route')");
            con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DTOPLANT_ID, CODE, DRIVINGDATE, PACKINGSTATUS, SETTLEMENTSTATUS, TIMESTAMP) values (979001, 979001, 1, 'PRRC', DATE '2091-04-02', 3, 1, CURRENT_TIMESTAMP)");
            return null;
        });
        var rc = inTransaction(con -> context.getBean(obvatia.dal.billing.PDRouteControl.class).getRouteControlForRouteNumberAndDate("P1", 979001, java.sql.Date.valueOf("2091-04-02")));
        obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(1);
        inTransaction(con -> { context.getBean(obvatia.dal.plant.PDPlant.class).load(plant); return null; });
        try {
            context.getBean(obvatia.rest.gateway.service.AutomatedRouteDocumentGenerator.class).doRunForPutupDocsGeneration(1, plant, rc, 0);
            System.out.println("PROBE done");
        } catch (Throwable t) {
            System.out.println("PROBE EXC " + t);
            t.printStackTrace(System.out);
        }
        System.out.println("PROBE Q " + inTransaction(con -> { var rs = con.createStatement().executeQuery("select count(*), max(GENERATEDTIMESTAMP) from ROUTEDOCUMENTGENERATIONQ where ROUTECONTROL_ID = 979001"); rs.next(); return rs.getInt(1) + " " + rs.getTimestamp(2); }));
    }
}
