/*
 * A persistent pair of two strings, a company short name and a module code, with accessors only;
 * nothing here checks that either is set or unique.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A licence module that holds for all plants of a company.
 */
public class GlobalModule extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String companyShortName;
	private String moduleCode;

	/**
	 * Both strings start null.
	 */
	public GlobalModule() {
	}

	public GlobalModule(long id) {
		super(id);
	}

	public String getCompanyShortName() {
		return companyShortName;
	}

	public void setCompanyShortName(String companyShortName) {
		this.companyShortName = companyShortName;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}
}
