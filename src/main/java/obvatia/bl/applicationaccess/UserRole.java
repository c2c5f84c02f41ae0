/*
 * Holds a role's code, description and remark, its role group, the templates it grants, and audit
 * data. Lombok generates the accessors of the annotated fields (isActive, isMfaRequired,
 * getCreationTimestamp and so on), and the rest are written out by hand.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/**
 * A role (set of rights) given to user groups or system users.
 */
public class UserRole extends PersistentObject {

	/**
	 * Both flags start false, so a new role is inactive and mfaRequired is off until they are set.
	 */
	@Getter @Setter private boolean active;
	@Getter @Setter private boolean mfaRequired;
	@Getter @Setter private long creationSystemUserID;
	@Getter @Setter private Timestamp creationTimestamp;
	@Getter @Setter private long auditSystemUserID;
	@Getter @Setter private Timestamp auditTimestamp;

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String remark;
	/**
	 * Starts as a fresh RoleGroup rather than null, so getRoleGroup() is non-null unless null is
	 * set.
	 */
	private RoleGroup roleGroup = new RoleGroup();
	/**
	 * The getter hands out this live list, so callers add templates to it directly.
	 */
	private List<UserRoleTemplate> allUserRoleTemplates = new ArrayList<>();

	public UserRole() {
	}

	public UserRole(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public RoleGroup getRoleGroup() {
		return roleGroup;
	}

	public void setRoleGroup(RoleGroup roleGroup) {
		this.roleGroup = roleGroup;
	}

	public List<UserRoleTemplate> getAllUserRoleTemplates() {
		return allUserRoleTemplates;
	}

	public void setAllUserRoleTemplates(List<UserRoleTemplate> allUserRoleTemplates) {
		this.allUserRoleTemplates = allUserRoleTemplates;
	}
}
