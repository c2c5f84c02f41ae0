/*
 * Persistent link between one REST system user and one REST resource, carrying four separate
 * rights on that resource: create, retrieve, update and delete.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.rest.RestResource;

/**
 * The rights (create, retrieve, update, delete) of a REST user on a REST resource.
 */
public class RestResourceUser extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The user side of the link, held as a SystemUserDTO. SysUserProfile keeps a list of these
	 * links in restResources.
	 */
	private SystemUserDTO restSystemUser;
	/**
	 * The four rights are ints rather than booleans and start at 0. This class stores any value it
	 * is given and leaves the reading of each value to its callers.
	 */
	private int allowCreate;
	private int allowRetrieve;
	private int allowDelete;
	private int allowUpdate;
	/**
	 * Each object names one resource, so a user with rights on several resources needs one such
	 * object per resource.
	 */
	private RestResource restResource;

	public RestResourceUser() {
	}

	public RestResourceUser(long id) {
		super(id);
	}

	public SystemUserDTO getRestSystemUser() {
		return restSystemUser;
	}

	public void setRestSystemUser(SystemUserDTO restSystemUser) {
		this.restSystemUser = restSystemUser;
	}

	public int getAllowCreate() {
		return allowCreate;
	}

	public void setAllowCreate(int allowCreate) {
		this.allowCreate = allowCreate;
	}

	public int getAllowRetrieve() {
		return allowRetrieve;
	}

	public void setAllowRetrieve(int allowRetrieve) {
		this.allowRetrieve = allowRetrieve;
	}

	public int getAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(int allowDelete) {
		this.allowDelete = allowDelete;
	}

	public int getAllowUpdate() {
		return allowUpdate;
	}

	public void setAllowUpdate(int allowUpdate) {
		this.allowUpdate = allowUpdate;
	}

	public RestResource getRestResource() {
		return restResource;
	}

	public void setRestResource(RestResource restResource) {
		this.restResource = restResource;
	}
}
