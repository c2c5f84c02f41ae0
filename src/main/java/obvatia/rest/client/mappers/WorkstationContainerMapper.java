/*
 * Spring-registered mapper that copies a workstation-container link between its persistent object
 * and its REST resource in both directions. Outbound, ContainerMapper and WorkstationMapper
 * convert the container and the workstation in full. Inbound, ContainerMapper rebuilds the
 * container, but the workstation becomes an id-only Workstation. A posted workstation resource
 * therefore contributes only its id to the persistent object.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.WorkstationContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WorkstationContainerResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class WorkstationContainerMapper implements GenericMapper<WorkstationContainerResource, WorkstationContainer> {

	private ContainerMapper containerMapper;

	private WorkstationMapper workstationMapper;
	
	@Override
	public void updateResourceFromPO(WorkstationContainerResource workstationContainerResource, WorkstationContainer workstationContainer)
			throws ServerArchipelException {
		// The creation time leaves as a long in UTC, and the conversion is given the JVM default
		// zone ID, so the resulting number depends on the server's zone setting.
		workstationContainerResource.setCreationTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(workstationContainer.getCreationTimestamp(), TimeZone.getDefault().getID()));
		workstationContainerResource.setContainer(containerMapper.getResourceFromPO(workstationContainer.getContainer()));
		workstationContainerResource.setWorkstation(workstationMapper.getResourceFromPO(workstationContainer.getWorkstation()));
		workstationContainerResource.setNewItem(workstationContainer.isNewItem());
		workstationContainerResource.setSystemUserID(workstationContainer.getSystemUserID());
		workstationContainerResource.setTimestamp(workstationContainer.getTimestamp());
	}

	@Override
	public void updatePOFromResource(WorkstationContainer workstationContainer, WorkstationContainerResource workstationContainerResource)
			throws ServerArchipelException {
		workstationContainer.setCreationTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(workstationContainerResource.getCreationTimestamp()));
		workstationContainer.setContainer(containerMapper.getPOFromResource(workstationContainerResource.getContainer()));
		// With no workstation on the resource, the persistent object keeps whatever workstation it
		// already had instead of being cleared.
		if (workstationContainerResource.getWorkstation() != null) {
			workstationContainer.setWorkstation(new Workstation(workstationContainerResource.getWorkstation().getId()));			
		}
		workstationContainer.setNewItem(workstationContainerResource.isNewItem());
		workstationContainer.setSystemUserID(workstationContainerResource.getSystemUserID());
		workstationContainer.setTimestamp(workstationContainerResource.getTimestamp());
	}	
}
