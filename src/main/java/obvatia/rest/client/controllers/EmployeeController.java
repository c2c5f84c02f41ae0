/*
 * Resolves an employee by number for a given dialog code under /client/employee, returning the
 * DAO's EmployeeAllowedInDialogDTO directly with no mapper in between.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.EmployeeAllowedInDialogDTO;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/employee")
@AbsTransactional
public class EmployeeController implements GenericController
{
	private PDEmployee pdEmployee;

	/**
	 * The path uses a literal number: prefix, e.g. GET /client/employee/number:42?dialogCode=X,
	 * and dialogCode is a required query parameter.
	 */
	@GetMapping("/number:{employeeNumber}")
	public EmployeeAllowedInDialogDTO getEmployeeForNumberAndDialogCode(@PathVariable long employeeNumber, @RequestParam(name = "dialogCode") String dialogCode) throws ServerArchipelException
	{
		return pdEmployee.getEmployeeForNumberAndDialogCode(employeeNumber, dialogCode);
	}
}
