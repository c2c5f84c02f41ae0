/*
 * Lists a customer's departments under /client/departments, reading them through PDDepartment and
 * converting them to resources with DepartmentMapper.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DepartmentResource;
import obvatia.rest.client.mappers.DepartmentMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit bean name replaces the default name Spring would derive from the class name.
 */
@RestController("DepartmentControllerForV10Client")
@RequestMapping("/client/departments")
@AbsTransactional
public class DepartmentController implements GenericController
{
	private PDDepartment pdDepartment;
	private DepartmentMapper departmentMapper;

	@GetMapping()
	public List<DepartmentResource> getDepartmentsForCustomer(@RequestParam long customerID, @RequestParam(defaultValue = "false") boolean forSoilWeighing) throws ServerArchipelException
	{
		// forSoilWeighing is optional, defaults to false, and is forwarded to the DAO as given.
		return departmentMapper.getResourcesFromPersistentObjects(pdDepartment.getDepartmentsForCustomer(customerID, forSoilWeighing));
	}
}
