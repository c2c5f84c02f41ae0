package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.rest.PDUSerGroupRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddUserGroupBusinessUnitRequestDTO;
import obvatia.rest.gateway.dtos.AddUserGroupRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.UserGroupBusinessUnitDTO;
import obvatia.rest.gateway.dtos.UserGroupDTO;
import obvatia.rest.gateway.dtos.UserGroupMinInfoDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Defines REST web service methods for user group entity.
 * </p>
 * 
 */
@Service
public class UserGroupRestService extends GenericService {

    private PDUSerGroupRest pdUserGroupRest;

    private PDSysUserProfile pdSysUserProfile;

    private PDUserGroup pdUserGroup;

    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private RestServicesCommonMethods restServicesCommonMethods;

    /**
     * Retrieves UserGroups
     * 
     * @param paginationRequestParam
     * @return PaginableList<UserGroupDTO>
     */
    public PaginableList<UserGroupDTO> getUserGroups( PaginationRequestParamDTO paginationRequestParam ) {
        return pdUserGroupRest.getUserGroups( paginationRequestParam, null );
    }

    /**
     * Retrieves UserGroup by groupName
     * 
     * @param groupName
     * @return UserGroupDTO
     */
    public UserGroupDTO getUserGroup( String groupName ) {
        // The lookup is filtered by group name, and only the first entry of the returned page is
        // used.
        PaginableList<UserGroupDTO> userGroupList =
                pdUserGroupRest.getUserGroups( new PaginationRequestParamDTO( 0L, Timestamp.valueOf( LocalDateTime
                        .parse( "1970-01-01T01:00:00.000" ) ), 1 ), groupName );
        // An absent list, a null resource list and an empty page all mean no such group, and each
        // returns null.
        if ( userGroupList != null ) {
            if ( userGroupList.getResourceList() != null ) {
                if ( !userGroupList.getResourceList().isEmpty() ) {
                    return userGroupList.getResourceList().get( 0 );
                }
            }
        }
        return null;
    }

    /**
     * Adds UserGroup
     * 
     * @param request
     * @return response
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public GatewayResponseDTO addUserGroup( AddUserGroupRequestDTO request ) throws RestWebServicesException,
            ServerArchipelException {

        GatewayResponseDTO response = new GatewayResponseDTO();

        processAddMode( request, response );

        // Failures are raised as exceptions, so an error code still null after processing means
        // the add succeeded.
        if ( response.getErrorCode() == null ) {
            response.setErrorCode( "OK" );
        }

        return response;
    }

    /**
     * Modifies UserGroup
     * 
     * @param request
     * @return response
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public GatewayResponseDTO modifyUserGroup( UserGroupDTO request ) throws RestWebServicesException,
            ServerArchipelException {

        GatewayResponseDTO response = new GatewayResponseDTO();

        processModifyMode( request, response );

        if ( response.getErrorCode() == null ) {
            response.setErrorCode( "OK" );
        }

        return response;
    }

    /**
     * Deletes UserGroup
     * 
     * @param request
     * @return response
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public GatewayResponseDTO deleteUserGroup( UserGroupMinInfoDTO request ) throws RestWebServicesException,
            ServerArchipelException {

        GatewayResponseDTO response = new GatewayResponseDTO();

        // Removal reports problems only by throwing, so reaching the next line always means
        // success.
        processRemoveMode( request );

        response.setErrorCode( "OK" );

        return response;
    }

    /**
     * Validates then processes the the add mode
     * 
     * @param userGroupRequest
     * @param response
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public void processAddMode( AddUserGroupRequestDTO userGroupRequest, GatewayResponseDTO response )
            throws RestWebServicesException, ServerArchipelException {

        long userGroupID = restServicesCommonMethods.getUserGroupID( userGroupRequest.getGroupName() );

        // The lookup yields -1 when no group has this name, so any non-negative ID means the name
        // is already taken.
        if ( userGroupID > -1 ) {
            throw new RestConflictException( "SYS010" );
        } else {
            UserGroup newUserGroup = new UserGroup();

            newUserGroup.setGroupName( userGroupRequest.getGroupName() );

            if ( userGroupRequest.getDescription() == null ) {
                newUserGroup.setDescription( pdSysUserProfile.getUserNameByID( getSession().getSysUserProfile().getID() ) );
            } else {
                newUserGroup.setDescription( userGroupRequest.getDescription() );
            }

            //Validate all remaining fields
            validateFields( userGroupRequest, newUserGroup, false, response );

            // The group must be created first, because its generated ID keys the business unit
            // rows stored next.
            pdUserGroup.create( newUserGroup );
            checkBusinessUnits( userGroupRequest, newUserGroup.getID() );
        }
    }

    /**
     * Validates then processes the modify mode
     * 
     * @param userGroupRequest
     * @param reponse
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public void processModifyMode( UserGroupDTO userGroupRequest, GatewayResponseDTO reponse )
            throws RestWebServicesException, ServerArchipelException {

        // The group must already exist. The name is the lookup key, so writing it back leaves it
        // unchanged.
        UserGroup userGroup = restServicesCommonMethods.validateUserGroup( userGroupRequest.getGroupName(), false );

        userGroup.setGroupName( userGroupRequest.getGroupName() );

        // Description field
        if ( !ABSStringUtils.isEmpty( userGroupRequest.getDescription() ) ) {
            userGroup.setDescription( userGroupRequest.getDescription() );
        }

        //Validate all remaining fields
        validateFields( userGroupRequest, userGroup, true, reponse );

        pdUserGroup.store( userGroup );
    }

    /**
     * Validates then processes the business units
     * 
     * @param userGroupType
     * @param userGroupID
     * @throws ServerArchipelException
     * @throws RestWebServicesException
     */
    public void checkBusinessUnits( AddUserGroupRequestDTO userGroupType, long userGroupID )
            throws ServerArchipelException, RestWebServicesException {

        // A null list means no business units are attached. An empty list still reaches storeAll
        // with no rows.
        if ( userGroupType.getBusinessUnits() == null ) {
            // Take no action. The group does not have to have business units attached
            return;
        }

        List<UserGroupBusinessUnitDTO> businessUnits = userGroupType.getBusinessUnits();

        Iterator<UserGroupBusinessUnitDTO> it = businessUnits.iterator();

        ArrayList<BusinessUnitPerUserGroup> result = new ArrayList<BusinessUnitPerUserGroup>();

        while ( it.hasNext() ) {
            UserGroupBusinessUnitDTO businessUnitType = it.next();

            // Each code is resolved before anything is stored, so an unknown code in the list
            // aborts the whole set. The group created just before is still kept.
            BusinessUnit businessUnit =
                    restServicesCommonMethods.retrieveBusinessUnitFromRequest( businessUnitType.getBusinessUnitCode(), true );

            BusinessUnitPerUserGroup bupug = new BusinessUnitPerUserGroup( businessUnit.getID() );
            // Rows flagged 'I' are passed to storeAll as new associations.
            bupug.setDbFlag( 'I' );
            result.add( bupug );
        }
        pdBusinessUnitPerUserGroup.storeAll( userGroupID, result );
    }

    /**
     * Checks the values and sets the values that are valid to be used
     * 
     * @param userGroupRequest
     * @param userGroup
     * @param isUpdate
     * @param response
     * @throws RestWebServicesException
     */
    public void validateFields( UserGroupDTO userGroupRequest, UserGroup userGroup, boolean isUpdate,
            GatewayResponseDTO response ) throws RestWebServicesException {
        // Group Name field
        if ( ABSStringUtils.isEmpty( userGroupRequest.getGroupName() ) ) {
            throw new RestPreconditionFailedException( "SYS009" );
        }

        // Password Required field
        if ( !isUpdate && userGroupRequest.getPassWordRequired() == null ) {
            throw new RestPreconditionFailedException( "SYS015" );
        }

        // Description field
        if ( !isUpdate && userGroupRequest.getDescription() == null ) {
            throw new RestPreconditionFailedException( "SYS016" );
        }

        if ( userGroupRequest.getPassWordRequired() != null ) {
            // Only 0 and 1 are accepted. The value is later read as a flag, where anything above 0
            // means required.
            if ( userGroupRequest.getPassWordRequired() < 0 || userGroupRequest.getPassWordRequired() > 1 ) {
                throw new RestPreconditionFailedException( "SYS014" );
            }
        }

        // The group name is known to be non-empty here, because the emptiness check at the top
        // throws first.
        if ( userGroupRequest.getGroupName().length() > 20 ) {
            throw new RestPreconditionFailedException( "SYS011" );
        }

        if ( userGroupRequest.getDescription() != null && userGroupRequest.getDescription().length() > 40 ) {
            throw new RestPreconditionFailedException( "SYS012" );
        }

        if ( userGroupRequest.getActive() != null ) {
            userGroup.setActive( userGroupRequest.getActive() );
        }

        if ( userGroupRequest.getRemark() != null && userGroupRequest.getRemark().length() > 80 ) {
            throw new RestPreconditionFailedException( "SYS013" );
        }
        // The remark is always copied, so an update without a remark clears the stored one.
        userGroup.setRemark( userGroupRequest.getRemark() );

        if ( userGroupRequest.getSingleTask() != null ) {
            userGroup.setSingleTask( userGroupRequest.getSingleTask() );
        } else if ( !isUpdate ) {
            // New groups default to single task; an update without the field keeps the stored
            // value.
            userGroup.setSingleTask( true );
        }

        // Contact Manager field
        userGroup.setContactManagerActive( validateContactManagerActive( userGroupRequest,
                userGroup.isContactManagerActive(), isUpdate ) );

        // Enable Lease Buy Back
        userGroup.setEnableLeaseBuyBack( validateEnableLeaseBuyBack( userGroupRequest, userGroup.isEnableLeaseBuyBack() ) );

        // An absent value turns the permission off on both create and update, rather than keeping
        // the stored value.
        userGroup.setAllowChngCustPaymentTerm( userGroupRequest.getAllowChangeCustomerPaymentTerm() == null ? false
                : userGroupRequest.getAllowChangeCustomerPaymentTerm() );

        // Dashboard field
        Integer wsDashBoard = 0;
        if ( userGroupRequest.getDashBoard() != null ) {
            wsDashBoard = userGroupRequest.getDashBoard();
        }
        userGroup.setDashboard( validateDashboard( wsDashBoard, userGroup.getDashboard(), isUpdate ) );

        // Auth Rights Contract field
        Boolean isWSAuthRightsContract = userGroupRequest.getAuthRightsContract() == null ? false : userGroupRequest
                .getAuthRightsContract();
        userGroup.setAuthRightsContract( validateAuthRights( isWSAuthRightsContract, userGroup.isAuthRightsContract(),
                isUpdate ) );

        // Auth Rights Price List
        Boolean isWSAuthRightsPriceList = userGroupRequest.getAuthRightsPriceList() == null ? false : userGroupRequest
                .getAuthRightsPriceList();
        userGroup.setAuthRightsPricelist( validateAuthRights( isWSAuthRightsPriceList, userGroup.isAuthRightsPricelist(),
                isUpdate ) );

        // Password Required
        if ( userGroupRequest.getPassWordRequired() != null ) {
            // Only 0 or 1 can reach this point because of the range check above, so 1 means
            // required.
            userGroup.setPasswordRequired( userGroupRequest.getPassWordRequired() > 0 );
        }

        // Multiple Login Allowed
        userGroup.setMultipleLoginAllowed( validateMultipleLoginAllowed( userGroupRequest,
                userGroup.isMultipleLoginAllowed(), isUpdate ) );

        // Password Change Allowed
        userGroup.setPasswordChangeAllowed( validatePasswordChangeAllowed( userGroupRequest,
                userGroup.isPasswordChangeAllowed(), isUpdate ) );

        // Password Complexity
        userGroup.setPasswordComplexity( validatePasswordComplexity( userGroupRequest, userGroup.getPasswordComplexity(),
                isUpdate ) );

        // Min Password Length
        userGroup.setMinPasswordLength( ( byte ) validateMinPasswordLength( userGroupRequest,
                userGroup.getMinPasswordLength(), isUpdate ) );

        // No Access Invoiced Till Date
        userGroup.setInvoicedTillDate( userGroupRequest.getNoAccessInvoicedTillDate() == null ? true : !userGroupRequest
                .getNoAccessInvoicedTillDate() );

        // Switch Board Wearers
        userGroup.setDashboardWearer( validateDashboard( userGroupRequest.getSwitchBoardWearers(),
                userGroup.getDashboardWearer(), isUpdate ) );

        // Switch Board Clients
        userGroup.setDashboardClient( validateDashboard( userGroupRequest.getSwitchBoardClients(),
                userGroup.getDashboardClient(), isUpdate ) );

        // Switch Board Departments
        userGroup.setDashboardDepartment( validateDashboard( userGroupRequest.getSwitchBoardDepartments(),
                userGroup.getDashboardDepartment(), isUpdate ) );

        // Settlement Adjustments
        validateSettlementAdjustments( userGroupRequest, userGroup, isUpdate );

        //Disable Export Table
        if ( userGroupRequest.getDisableExportTable() != null ) {
            // An explicit value is applied on both create and update. Only a create falls back to
            // false when the field is absent.
            userGroup.setDisableExportTable( userGroupRequest.getDisableExportTable() );
        } else if ( !isUpdate ) {
            userGroup.setDisableExportTable( false );
        }

        //Disable Print Table
        if ( userGroupRequest.getDisablePrintTable() != null ) {
            userGroup.setDisablePrintTable( userGroupRequest.getDisablePrintTable() );
        } else if ( !isUpdate ) {
            userGroup.setDisablePrintTable( false );
        }

        validateFullAccessSterilizationRun( userGroupRequest, userGroup, isUpdate );

    }

    /**
     * Checks the Settlement Adjustment flag and sets the values to true or false depending on the settlement active
     * system setting and RAS module, if they are active or not.
     * 
     * @param userGroupRequest
     * @param userGroup
     * @param isUpdate
     */
    private void validateSettlementAdjustments( UserGroupDTO userGroupRequest, UserGroup userGroup, boolean isUpdate ) {
        if ( userGroupRequest.getSettlementAdjustments() != null ) {
            boolean settlementActive;
            try {
                settlementActive =
                        systemSettingsAndModulesMgr.getBooleanSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                                "SETTLEMENTACTIVE" );
            } catch ( ServerArchipelException e ) {
                // A setting that cannot be read counts as off, so the adjustment flag is stored as
                // false.
                settlementActive = false;
            }

            // The request value is only honoured when the plant has the RAS module and the
            // settlement setting is on; otherwise the flag is forced off.
            if ( systemSettingsAndModulesMgr.hasModuleForPlant( getSession().getCurrentBusinessUnit().getPlant().getCode(),
                    ABSModules.RAS ) && settlementActive ) {

                userGroup.setSettlementAdjustments( userGroupRequest.getSettlementAdjustments() );
            } else {

                userGroup.setSettlementAdjustments( false );
            }
        } else if ( !isUpdate ) {
            userGroup.setSettlementAdjustments( false );
        }
    }

    /**
     * Checks the Full Access Sterilization Run flag and sets the values to true or false depending on the Extended
     * Sterilization Flow system setting and ORS module, if they are active or not.
     * 
     * @param userGroupRequest
     * @param userGroup
     * @param isUpdate
     */
    private void validateFullAccessSterilizationRun( UserGroupDTO userGroupRequest, UserGroup userGroup, boolean isUpdate ) {
        if ( userGroupRequest.getFullAccessSterilizationRuns() != null ) {

            int ssExtendedSterilizationFlow;

            try {
                ssExtendedSterilizationFlow =
                        systemSettingsAndModulesMgr.getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                                "EXTENDEDSTERILIZATIONFLOW" );

            } catch ( ServerArchipelException exception ) {
                // A setting that cannot be read counts as 0, which forces the flag off below.
                ssExtendedSterilizationFlow = 0;
            }

            // Any non-zero setting value counts as enabled, but only together with the ORS module.
            if ( systemSettingsAndModulesMgr.hasModuleForPlant( getSession().getCurrentBusinessUnit().getPlant().getCode(),
                    ABSModules.ORS ) && ssExtendedSterilizationFlow != 0 ) {
                userGroup.setFullAccessSterilizationRuns( userGroupRequest.getFullAccessSterilizationRuns() );
            } else {
                userGroup.setFullAccessSterilizationRuns( false );
            }
        } else if ( !isUpdate ) {
            userGroup.setFullAccessSterilizationRuns( false );
        }
    }

    /**
     * Sets the contact manager value based in the contact manager system setting
     * 
     * @param userGroupRequest
     * @param isUGContactManagerActive
     * @param isUpdate
     * @return contactManager
     */
    private boolean validateContactManagerActive( UserGroupDTO userGroupRequest, boolean isUGContactManagerActive,
            boolean isUpdate ) {
        boolean hasModuleContactManager =
                systemSettingsAndModulesMgr.hasModuleForPlant( getSession().getCurrentBusinessUnit().getPlant().getCode(),
                        ABSModules.CONTACTMANAGER );

        Boolean isWSContactManagerActive = null;
        if ( userGroupRequest.getContactManagerActive() != null ) {
            isWSContactManagerActive = userGroupRequest.getContactManagerActive();
        } else {
            isWSContactManagerActive = null;
        }

        if ( isWSContactManagerActive == null ) {
            return ( isUpdate ? isUGContactManagerActive : /* PUT */hasModuleContactManager /* POST */);
        } else if ( !hasModuleContactManager && isWSContactManagerActive.booleanValue() ) {
            return ( isUpdate ? isUGContactManagerActive : /* PUT */false/* POST */);
        } else {
            return isWSContactManagerActive.booleanValue();
        }
    }

    /**
     * Sets the multiple login value based in the multiple login system setting
     * 
     * @param userGroupRequest
     * @param isUGMultipleLoginAllowedCheck
     * @param isUpdate
     * @return multipleLoginAllowedCheck
     * @throws RestPreconditionFailedException
     */
    private boolean validateMultipleLoginAllowed( UserGroupDTO userGroupRequest, boolean isUGMultipleLoginAllowedCheck,
            boolean isUpdate ) throws RestPreconditionFailedException {

        // On update, a missing flag leaves the stored value untouched and the setting is never
        // read.
        if ( userGroupRequest.getMultipleLoginAllowedCheck() == null && isUpdate ) {
            // Take no action. The group does not have to have Multiple Login Allowed
            return isUGMultipleLoginAllowedCheck;
        }

        int multipleLoginAllowedSystemSetting;

        try {
            multipleLoginAllowedSystemSetting =
                    systemSettingsAndModulesMgr.getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                            "MULTIPLELOGINALLOWED" );
        } catch ( ServerArchipelException exception ) {
            // If the setting cannot be read, 2 is used, which matches neither the 0 nor the 1
            // check below. An explicit request value is then accepted as given, and an absent one
            // on create becomes false.
            multipleLoginAllowedSystemSetting = 2;
        }

        // Reached on create with no value in the request. The group allows multiple logins only
        // when the setting is exactly 1.
        if ( userGroupRequest.getMultipleLoginAllowedCheck() == null ) {
            return multipleLoginAllowedSystemSetting == 1;
        } else if ( ( userGroupRequest.getMultipleLoginAllowedCheck() && multipleLoginAllowedSystemSetting == 0 )
                || ( multipleLoginAllowedSystemSetting == 1 && !userGroupRequest.getMultipleLoginAllowedCheck() ) ) {
            throw new RestPreconditionFailedException( "SYSW004" );
        } else {
            return userGroupRequest.getMultipleLoginAllowedCheck();
        }
    }

    /**
     * Sets the auth rights value based in the master account management module
     * 
     * @param isWSAuthRights
     * @param isUGAuthRights
     * @param isUpdate
     * @return authRights
     */
    private boolean validateAuthRights( Boolean isWSAuthRights, boolean isUGAuthRights, boolean isUpdate ) {
        boolean hasModuleMasterAccountManagement =
                systemSettingsAndModulesMgr.hasModuleForPlant( getSession().getCurrentBusinessUnit().getPlant().getCode(),
                        ABSModules.MASTERACCOUNTMANAGEMENT );

        if ( isWSAuthRights == null ) {
            return ( isUpdate ? isUGAuthRights : /* PUT */hasModuleMasterAccountManagement /* POST */);
        } else if ( !hasModuleMasterAccountManagement && isWSAuthRights.booleanValue() ) {
            return ( isUpdate ? isUGAuthRights : /* PUT */false/* POST */);
        } else {
            return isWSAuthRights.booleanValue();
        }
    }

    /**
     * Sets the password change allowed value based in the password change allowed system setting or set to false
     * considering the recieved values.
     * 
     * @param userGroupRequest
     * @param isUGPasswordChangeAllowed
     * @param isUpdate
     * @return passwordChangeAllowed
     */
    private boolean validatePasswordChangeAllowed( UserGroupDTO userGroupRequest, boolean isUGPasswordChangeAllowed,
            boolean isUpdate ) {
        int changePasswordInMenuSystemSetting;
        try {
            changePasswordInMenuSystemSetting =
                    systemSettingsAndModulesMgr.getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                            "CHANGEPASSWORDINMENU" );
        } catch ( ServerArchipelException exception ) {
            changePasswordInMenuSystemSetting = 0;
        }
        boolean isDefaultChangePasswordInMenuSystemSetting;
        try {
            isDefaultChangePasswordInMenuSystemSetting =
                    systemSettingsAndModulesMgr.isSettingUsedAsDefault( getSession().getCurrentBusinessUnit().getPlant(),
                            "CHANGEPASSWORDINMENU" );
        } catch ( ServerArchipelException exception ) {
            isDefaultChangePasswordInMenuSystemSetting = false;
        }

        Boolean isWSPasswordChangeAllowed = null;

        if ( userGroupRequest.getPassWordChangeAllowedFromMenu() != null ) {
            isWSPasswordChangeAllowed = userGroupRequest.getPassWordChangeAllowedFromMenu();
        } else {
            isWSPasswordChangeAllowed = false;
        }

        boolean ssValue;
        if ( changePasswordInMenuSystemSetting == 0 ) {
            ssValue = false;
        } else if ( changePasswordInMenuSystemSetting == 1 ) {
            ssValue = true;
        } else {
            // Any setting value other than 0 or 1 leaves the choice to the request, where an
            // absent flag has already become false.
            ssValue = isWSPasswordChangeAllowed.booleanValue();
        }

        //No present value
        if ( isWSPasswordChangeAllowed == null ) {
            return ( isUpdate ? isUGPasswordChangeAllowed : /* PUT */ssValue /* POST */);
        }

        //Present. Now what value should return
        if ( !isDefaultChangePasswordInMenuSystemSetting ) {

            //ss is set to off
            return ( isUpdate ? isWSPasswordChangeAllowed.booleanValue() : /* PUT */ssValue /* POST */);
        } else {
            //ss is set to ws values, use those
            return isWSPasswordChangeAllowed.booleanValue();
        }
    }

    /**
     * Sets the lease buy back value based in the bill 5 lease system setting
     * 
     * @param userGroupRequest
     * @param isUGEnableLeaseBuyBack
     * @return leaseBuyBack
     * @throws RestPreconditionFailedException
     */
    private boolean validateEnableLeaseBuyBack( UserGroupDTO userGroupRequest, boolean isUGEnableLeaseBuyBack )
            throws RestPreconditionFailedException {

        // When the field is absent, both create and update keep the group's current value.
        if ( userGroupRequest.getEnableLeaseBuyBack() == null ) {
            // Take no action. The group does not have to have Enable Lease Buy Back
            return isUGEnableLeaseBuyBack;
        }

        boolean bill5LeaseSystemSetting;

        try {
            bill5LeaseSystemSetting =
                    systemSettingsAndModulesMgr.getBooleanSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                            "BILL5LEASE" );
        } catch ( ServerArchipelException exception ) {
            bill5LeaseSystemSetting = false;
        }

        // Enabling lease buy back is rejected when the plant setting is off. Disabling it is
        // always accepted.
        if ( !bill5LeaseSystemSetting && userGroupRequest.getEnableLeaseBuyBack() ) {
            throw new RestPreconditionFailedException( "SYSW003" );
        } else {
            return userGroupRequest.getEnableLeaseBuyBack();
        }
    }

    /**
     * Sets the dashboard value based in the dashboard system setting
     * 
     * @param wsDashBoard
     * @param ugDashBoard
     * @param isUpdate
     * @return ssDashboard
     */
    private byte validateDashboard( Integer wsDashBoard, byte ugDashBoard, boolean isUpdate ) {

        //No present value
        if ( wsDashBoard == null ) {
            return ( isUpdate ? ugDashBoard : /* PUT */(byte) 0 /* POST */);
        }

        //Present. Now what value should return
        boolean hasModuleDashboard =
                systemSettingsAndModulesMgr.hasModuleForPlant( getSession().getCurrentBusinessUnit().getPlant().getCode(),
                        ABSModules.DASHBOARD );

        // Without the dashboard module, a create always stores 0 and an update keeps the stored
        // value, whatever the request sends.
        if ( !hasModuleDashboard ) {

            //ss is set to off
            return ( isUpdate ? ugDashBoard : /* PUT */(byte) 0 /* POST */);
        } else {
            //ss is set to ws values, user those
            return wsDashBoard.byteValue();
        }
    }

    /**
     * Sets the password complexity value based in the password complexity system setting
     * 
     * @param userGroupRequest
     * @param ugPasswordComplexity
     * @param isUpdate
     * @return passwordComplexity
     */
    private byte validatePasswordComplexity( UserGroupDTO userGroupRequest, byte ugPasswordComplexity, boolean isUpdate ) {
        int usePasswordComplexitySystemSetting;
        try {
            usePasswordComplexitySystemSetting =
                    systemSettingsAndModulesMgr.getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                            "USEPASSWORDCOMPLEXITY" );
        } catch ( ServerArchipelException exception ) {
            usePasswordComplexitySystemSetting = 0;
        }
        boolean isDefaultUsePasswordComplexitySystemSetting;
        try {
            isDefaultUsePasswordComplexitySystemSetting =
                    systemSettingsAndModulesMgr.isSettingUsedAsDefault(
                            getSession().getCurrentBusinessUnit().getPlant(), "USEPASSWORDCOMPLEXITY" );
        } catch ( ServerArchipelException exception ) {
            isDefaultUsePasswordComplexitySystemSetting = false;
        }

        Integer wsPasswordComplexity = null;

        if ( userGroupRequest.getPassWordComplexity() != null ) {
            wsPasswordComplexity = userGroupRequest.getPassWordComplexity();
        }

        //No present value
        if ( wsPasswordComplexity == null ) {
            // On create with no value, the setting value is narrowed to a byte; a setting that
            // cannot be read gives 0.
            return ( isUpdate ? ugPasswordComplexity : /* PUT */(byte) usePasswordComplexitySystemSetting /* POST */);
        }

        //Present. Now what value should return
        if ( !isDefaultUsePasswordComplexitySystemSetting && !isUpdate ) {
            //ss is default
            return ( /* POST */(byte) usePasswordComplexitySystemSetting );
        } else {
            //ss is set to ws values
            return wsPasswordComplexity.byteValue();
        }
    }

    /**
     * Sets the min password length value based in the min password length system setting
     * 
     * @param userGroupRequest
     * @param ugMinPasswordLength
     * @param isUpdate
     * @return minPasswordLength
     */
    private int validateMinPasswordLength( UserGroupDTO userGroupRequest, int ugMinPasswordLength, boolean isUpdate ) {
        boolean isDefaultMinPasswordLengthSystemSetting;
        try {
            isDefaultMinPasswordLengthSystemSetting =
                    systemSettingsAndModulesMgr.isSettingUsedAsDefault(
                            getSession().getCurrentBusinessUnit().getPlant(), "MINPASSWORDLENGTH" );
        } catch ( Exception err ) {
            isDefaultMinPasswordLengthSystemSetting = false;
        }
        int minPasswordLengthSystemSetting;
        try {
            minPasswordLengthSystemSetting =
                    systemSettingsAndModulesMgr.getIntSettingValue( getSession().getCurrentBusinessUnit().getPlant(),
                            "MINPASSWORDLENGTH" );
        } catch ( Exception err ) {
            minPasswordLengthSystemSetting = 0;
        }

        // -1 indicates not present in request
        int wsMinPassWordLength = -1;

        if ( userGroupRequest.getMinPassWordLength() != null ) {
            wsMinPassWordLength = userGroupRequest.getMinPassWordLength();
        }

        //No present value
        if ( wsMinPassWordLength == -1 ) {

            return ( isUpdate ? ugMinPasswordLength : /* PUT */minPasswordLengthSystemSetting /* POST */);
        }

        //Present. Now what value should return
        if ( !isDefaultMinPasswordLengthSystemSetting ) {
            //ss is default
            return ( isUpdate ? wsMinPassWordLength : /* PUT */minPasswordLengthSystemSetting /* POST */);
        } else {
            //ss is set to ws values
            return wsMinPassWordLength;
        }

    }

    /**
     * Processes the remove mode
     * 
     * @param userGroupMinInfoDTO
     * @throws RestWebServicesException
     * @throws ServerArchipelException
     */
    public void processRemoveMode( UserGroupMinInfoDTO userGroupMinInfoDTO ) throws RestWebServicesException,
            ServerArchipelException {

        UserGroup userGroup = restServicesCommonMethods.validateUserGroup( userGroupMinInfoDTO.getGroupName(), false );

        // if group has any user associated to it, change active to 0, else delete will be sent to data layer.
        if ( pdSysUserProfile.getNumberOfUsersForUserGroup( userGroup.getID() ) > 0 ) {
            pdUserGroup.updateUserGroupToInactive( userGroup.getID() );
        } else {
            pdUserGroup.remove( userGroup.getID() );
        }
    }

    /**
     * Get Business units
     * 
     * @param paginationRequestParam
     * @param groupName
     * @return PaginableList<UserGroupBusinessUnitDTO>
     */
    public PaginableList<UserGroupBusinessUnitDTO> getBusinessUnits( PaginationRequestParamDTO paginationRequestParam,
            String groupName ) {
        return pdUserGroupRest.getBusinessUnits( paginationRequestParam, groupName );
    }

    /**
     * Adds business unit
     * 
     * @param businessUnitsRequest
     * @return response
     * @throws ServerArchipelException
     * @throws RestWebServicesException
     */
    public GatewayResponseDTO addBusinessUnit( AddUserGroupBusinessUnitRequestDTO businessUnitsRequest )
            throws ServerArchipelException, RestWebServicesException {

        // Both keys are checked up front, so a missing value fails with a bad request before any
        // lookup runs.
        if ( businessUnitsRequest.getGroupName() == null ) {
            throw new RestBadRequestException( "SYS009" );
        }

        if ( businessUnitsRequest.getBusinessUnitCode() == null ) {
            throw new RestBadRequestException( "SYS025" );
        }

        long userGroupID =
                restServicesCommonMethods.validateUserGroup( businessUnitsRequest.getGroupName(), false ).getID();
        BusinessUnit businessUnit =
                restServicesCommonMethods.retrieveBusinessUnitFromRequest( businessUnitsRequest.getBusinessUnitCode(), true );

        // The loaded rows are sent back together with the new one, so storeAll receives the full
        // set for the group.
        List<BusinessUnitPerUserGroup> buList = pdBusinessUnitPerUserGroup.loadAll( userGroupID );

        for ( BusinessUnitPerUserGroup bupg : buList ) {
            // The row was built from the business unit ID, so its ID is compared with that ID to
            // reject a unit that is already linked.
            if ( bupg.getID() == businessUnit.getID() ) {
                throw new RestConflictException( "BUN005", businessUnitsRequest.getBusinessUnitCode() );
            }
        }

        BusinessUnitPerUserGroup bupug = new BusinessUnitPerUserGroup( businessUnit.getID() );
        bupug.setDbFlag( 'I' );
        buList.add( bupug );
        pdBusinessUnitPerUserGroup.storeAll( userGroupID, buList );
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode( "OK" );
        return response;
    }

    /**
     * Deletes business unit
     * 
     * @param groupName
     * @param businessUnitCode
     * @return response
     * @throws ServerArchipelException
     * @throws RestWebServicesException
     */
    public GatewayResponseDTO deleteBusinessUnit( String groupName, String businessUnitCode ) throws ServerArchipelException,
            RestWebServicesException {

        GatewayResponseDTO response = new GatewayResponseDTO();
        long userGroupID = restServicesCommonMethods.validateUserGroup( groupName, false ).getID();
        BusinessUnit businessUnit =
                restServicesCommonMethods.retrieveBusinessUnitFromRequest( businessUnitCode, true );
        // The group and business unit are both resolved first, so an unknown name or code fails
        // before anything is removed.
        pdBusinessUnitPerUserGroup.removeBusinessUnitPerUserGroup( userGroupID, businessUnit.getID() );
        response.setErrorCode( "OK" );
        return response;
    }
}
