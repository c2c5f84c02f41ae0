/*
 * Reads the lookup URL from the VERTEXTAXURL setting, asks the Vertex client for the tax areas of
 * the address, and turns each area into a DTOTaxAreaResult for the customer.
 */
package obvatia.bl.customer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import obvatia.bl.Main;
import obvatia.dto.customer.DTOTaxAreaResult;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import external.vertex.VertexTaxAreaClient;

import org.springframework.stereotype.Service;

/** Looks up the Vertex tax areas of a customer's address (the service at the VERTEXTAXURL setting), best match first. */
@Service
public class VertexService {

    public List<DTOTaxAreaResult> getTaxAreaResult(long customerId, Address address, Country country)
            throws MalformedURLException, ServerArchipelException {
        // An ill-formed setting makes the URL constructor throw MalformedURLException before any
        // lookup.
        URL url = new URL(Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue("VERTEXTAXURL"));
        List<DTOTaxAreaResult> results = new ArrayList<>();
        for (Object[] area : new VertexTaxAreaClient(url).lookupTaxAreas(address.getStreet(), address.getCity(), address.getZipCode(),
                country != null ? country.getCode() : null)) {
            DTOTaxAreaResult result = new DTOTaxAreaResult();
            result.setCustomerID(customerId);
            // Each area is an array whose first element is the area ID as a string and whose
            // second is a number taken as the confidence.
            result.setTaxAreaID((String) area[0]);
            result.setConfidenceIndicator(((Number) area[1]).intValue());
            results.add(result);
        }
        // Highest confidence first: 50, 90, 70 become 90, 70, 50; the list sort is stable, so
        // equal confidences keep the client's order.
        results.sort(Comparator.comparingInt(DTOTaxAreaResult::getConfidenceIndicator).reversed());
        return results;
    }
}
