/*
 * Maps a Cart to and from its REST resource in both directions. Plant, status and last workstation
 * go through their own mappers. The last-used timestamp is turned into a long for the client and
 * back into a timestamp on the way in. Both methods fill an object the caller already holds rather
 * than creating one, and both copy systemUserID and timestamp as they are.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.ors.Cart;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.CartResource;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.PlantMapper;
import obvatia.rest.client.mappers.StatusMapper;
import obvatia.rest.client.mappers.WorkstationMapper;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class CartMapper implements GenericMapper<CartResource, Cart> {
	
	/**
	 * Nested mappers for the plant, status and last-workstation references; the same instances
	 * serve both directions.
	 */
	private PlantMapper plantMapper;
	private StatusMapper statusMapper;
	private WorkstationMapper workstationMapper;

	@Override
	public void updateResourceFromPO(CartResource resource, Cart po) throws ServerArchipelException {
		resource.setPlant(plantMapper.getResourceFromPO(po.getPlant()));
		resource.setStatus(statusMapper.getResourceFromPO(po.getStatus()));
		resource.setLastWorkstation(workstationMapper.getResourceFromPO(po.getLastWorkstation()));
		// The JVM default zone ID is passed into the conversion, so the number sent to the client
		// depends on the server's configured time zone.
		resource.setLastUsedTimeStamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(po.getLastUsedTimeStamp(), TimeZone.getDefault().getID()));
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
		
	}

	@Override
	public void updatePOFromResource(Cart po, CartResource resource) throws ServerArchipelException {
		po.setPlant(plantMapper.getPOFromResource(resource.getPlant()));
		po.setStatus(statusMapper.getPOFromResource(resource.getStatus()));
		po.setLastWorkstation(workstationMapper.getPOFromResource(resource.getLastWorkstation()));
		// The inbound conversion takes no zone argument, unlike the outbound one, so a round trip
		// depends on both helpers agreeing on UTC.
		po.setLastUsedTimeStamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(resource.getLastUsedTimeStamp()));
		po.setSystemUserID(resource.getSystemUserID());
		po.setTimestamp(resource.getTimestamp());
	}

}
