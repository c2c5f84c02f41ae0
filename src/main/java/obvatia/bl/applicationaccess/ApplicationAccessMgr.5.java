package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Language;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.applicationaccess.PDAccessRightsList;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDGrid;
import obvatia.dal.applicationaccess.PDGridColumn;
import obvatia.dal.applicationaccess.PDGridView;
import obvatia.dal.applicationaccess.PDLastUsedGridView;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserAccessRightsList;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDUserGroupPerWorkflow;
import obvatia.dal.applicationaccess.PDViewColumn;
import obvatia.dal.applicationaccess.PDViewFilter;
import obvatia.dal.applicationaccess.PDViewMiscFilter;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private PDSysUserProfile pdSysUserProfile;
    private PDUserGroup pdUserGroup;
    private PDWebUserSearchSettings pdWebUserSearchSettings;
    private PDGrid pdGrid;
    private PDGridColumn pdGridColumn;
    private PDGridView pdGridView;
    private PDViewColumn pdViewColumn;
    private PDViewFilter pdViewFilter;
    private PDViewMiscFilter pdViewMiscFilter;
    private PDSelectionCriteria pdSelectionCriteria;
    private PDLastUsedGridView pdLastUsedGridView;
    private PDAppServerCluster pdAppServerCluster;
    private PDAccessRightsList pdAccessRightsList;
    private PDUserAccessRightsList pdUserAccessRightsList;
    private PDUserGroupPerWorkflow pdUserGroupPerWorkflow;

    @Override
    @AbsTransactional(doCommit = true)
    public void saveWebUserSearchSettings(List<WebUserSearchSettings> propertiesToBeSaved) throws ServerArchipelException {
        for (WebUserSearchSettings wuss : propertiesToBeSaved) {
            applicationAccessService.saveWebUserSearchSettings(wuss.getWebUser().getID(), wuss.getPage(), wuss.getProperty(), wuss.getValue());
        }
    }

    @Override
    public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
        return pdWebUserSearchSettings.getSearchSettingsForPage(webUserID, page);
    }

    @Override
    public GridView getLastGridView(long gridId) throws ServerArchipelException {
        return pdGridView.getLastGridView(gridId);
    }

	@Override
    public ArrayList<GridView> getAllGridViewsForGrid(long gridId) throws ServerArchipelException {
        return pdGridView.getAllGridViewsForGrid(gridId);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public long createGridView(GridView gridView) throws ServerArchipelException {
        return pdGridView.create(gridView);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void storeGridView(GridView gridView) throws ServerArchipelException {
        pdGridView.store(gridView);
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void deleteGridView(long gridViewId) throws ServerArchipelException {
        // don't allow delete if gridView is used
        if (!pdLastUsedGridView.existsLastUsedGridView(gridViewId)) {
            genericDelete(gridViewId, GridView.class);
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("msgGvInUse"));
        }
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void updateLastUsedGridView(long gridId, long gridViewId) throws ServerArchipelException {
        long systemUserId = getSession().getSysUserProfile().getID();

        GridView gridView = new GridView(gridViewId);
        LastUsedGridView lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(gridId, systemUserId);
        if (lastUsedGridView != null) {
            lastUsedGridView.setView(gridView);
            genericUpdate(lastUsedGridView);
        } else {
            lastUsedGridView = new LastUsedGridView();
            lastUsedGridView.setGrid(new Grid(gridId));
            lastUsedGridView.setView(gridView);
            lastUsedGridView.setSystemUserID(systemUserId);
            genericCreate(lastUsedGridView);
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeGridAndRelatedData(String gridName, ArrayList<String> columnNames, ArrayList<ViewColumn> visibleColumns, HashMap headerInfo) throws ServerArchipelException {


        Grid grid = pdGrid.findGridByName(gridName);

        SelectionCriteria selectionCriteria = new SelectionCriteria();
        // Only languages flagged for translated descriptions are loaded; each new view gets one
        // description per language.
        selectionCriteria.addCondition("translatedescription", 1, Boolean.TRUE, 9);
        List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);

        GridView sharedViewAll = null;

        // A new grid is built completely in this branch; the other branch only adds what is
        // missing.
        if (grid == null) {
            //create Grid
            grid = new Grid();
            grid.setName(gridName);

            //Create Columns
            if (columnNames != null) {
                GridColumn col = null;
                for (String column : columnNames) {
                    col = new GridColumn();
                    col.setName(column);
                    col.setGrid(grid);
                    col.setDbFlag('I');
                    grid.addColumn(col);
                }
            }
            // The grid and its columns are inserted first, so the view columns below can point at
            // grid columns from this grid.
            grid.setID(genericCreate(grid));

            //create default view "All"
            sharedViewAll = new GridView();
            sharedViewAll.setShared(true);
            sharedViewAll.setGrid(grid);
            sharedViewAll.setOwnerUser(null);

            for (Language lang : allLanguages) {
                sharedViewAll.addDescription(new DescriptionObject(
                        'I', lang, getResourceBundle().getString("All")));
            }

            if (visibleColumns != null && !visibleColumns.isEmpty()) {
                for (int i = 0; i < visibleColumns.size(); i++) {
                    ViewColumn gridViewColumn = visibleColumns.get(i);
                    gridViewColumn.setGridView(sharedViewAll);
                    GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName());
                    // A visible column with no matching grid column stays in the view with a null
                    // grid column; only a console line is written.
                    if (gridCol == null) {
                        System.out.println("SEARCH FAILED for " + gridViewColumn.getGridColumn().getName());
                    }
                    gridViewColumn.setGridColumn(gridCol);
                    gridViewColumn.setDbFlag('I');
                    sharedViewAll.addViewColumn(gridViewColumn);
                }
            }

            if (headerInfo != null) {
                Set<String> compNames = headerInfo.keySet();
                for (String cn : compNames) {
                    ViewMiscFilter vmf = new ViewMiscFilter();
                    vmf.setDbFlag('I');
                    vmf.setComponentName(cn);
                    vmf.setGridView(sharedViewAll);
                    vmf.setValue(String.valueOf(headerInfo.get(cn)));
                    sharedViewAll.addViewMiscFilter(vmf);
                }
            }
            sharedViewAll.setID(genericCreate(sharedViewAll));

            // The grid ID is recorded before the view is created and the view ID only after it is
            // created, so the default view link has to be set here, after both inserts.
            pdGrid.updateDefaultGridView(grid.getID(), sharedViewAll.getID());

            //get all selection criterias for the gridname
            List<SelectionCriteria> gridSelectionCriterias = pdSelectionCriteria.getSelectionCriteriasForGrid(gridName);
            if (gridSelectionCriterias != null) {
                GridView sharedViewSC = null;
                for (SelectionCriteria sc : gridSelectionCriterias) {

                    sharedViewSC = new GridView();
                    // Only an IsGlobal value of "Y" (in any case) gives a shared view; any other
                    // value, null included, gives a personal view.
                    sharedViewSC.setShared("Y".equalsIgnoreCase(sc.getIsGlobal()));
                    sharedViewSC.setGrid(grid);

                    //shared views have no owner, personal views belong to the criteria's user
                    if (sharedViewSC.isShared()) {
                        sharedViewSC.setOwnerUser(null);
                    } else {
                        sharedViewSC.setOwnerUser(new SysUserProfile(sc.getSystemUserID()));
                    }

                    for (Language lang : allLanguages) {
                        sharedViewSC.addDescription(new DescriptionObject(
                                'I', lang, sc.getName()));
                    }

                    //create FILTERS for the GridView
                    // get all SelectionConditions of this selection criteria
                    List<SelectionCondition> selectionConditionList = this.pdSelectionCriteria.getSelectionConditionsForSelectionCriteriaByID(sc.getID());
                    if (selectionConditionList != null) {
                        ViewFilter vf = null;
                        for (SelectionCondition scc : selectionConditionList) {

                            vf = new ViewFilter();
                            vf.setGridView(sharedViewSC);
                            vf.setOperator(scc.getOperator());
                            vf.setValue(scc.getValue());
                            // A condition whose field has no matching grid column gets no filter;
                            // the condition is dropped for this view.
                            GridColumn gridCol = grid.getGridColumnByName(scc.getField());
                            if (gridCol == null) {
                                continue;
                            }
                            vf.setGridColumn(gridCol);
                            vf.setDbFlag('I');
                            sharedViewSC.addViewFilter(vf);
                        }
                    }

                    // The same ViewColumn objects from visibleColumns are reused for every view
                    // built here; each pass points them at the current view, so the views share
                    // those instances in memory.
                    if (visibleColumns != null && !visibleColumns.isEmpty()) {
                        for (int i = 0; i < visibleColumns.size(); i++) {
                            ViewColumn gridViewColumn = visibleColumns.get(i);
                            gridViewColumn.setGridView(sharedViewSC);
                            GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName());
                            if (gridCol == null) {
                                System.out.println("SEARCH FAILED for " + gridViewColumn.getGridColumn().getName());
                            }
                            gridViewColumn.setGridColumn(gridCol);
                            gridViewColumn.setDbFlag('I');
                            sharedViewSC.addViewColumn(gridViewColumn);
                        }
                    }

                    if (headerInfo != null) {
                        Set<String> compNames = headerInfo.keySet();
                        for (String cn : compNames) {
                            ViewMiscFilter vmf = new ViewMiscFilter();
                            vmf.setDbFlag('I');
                            vmf.setComponentName(cn);
                            vmf.setGridView(sharedViewSC);
                            vmf.setValue(String.valueOf(headerInfo.get(cn)));
                            sharedViewSC.addViewMiscFilter(vmf);
                        }
                    }

                    sharedViewSC.setID(genericCreate(sharedViewSC));

                    //set converted in selection criterias
                    pdSelectionCriteria.convertSelectionCriteria(sc.getID());
                }
            }
        } else {
            //if grid exists: take columns and create only new columns
            List<GridColumn> gridColumns = pdGridColumn.loadAll(grid.getID());
            grid.setGridColumns(gridColumns);

            if (columnNames != null) {
                GridColumn col = null;
                for (String column : columnNames) {
                    boolean columnExists = false;
                    if (gridColumns != null) {
                        for (GridColumn gc : gridColumns) {
                            if (gc.getName().equals(column)) {
                                columnExists = true;
                            }
                        }
                    }
                    if (!columnExists) {
                        col = new GridColumn();
                        col.setName(column);
                        col.setGrid(grid);
                        grid.addColumn(col);
                        col.setID(genericCreate(col));
                    }
                }

                if (visibleColumns != null && !visibleColumns.isEmpty()) {
                    GridView defaultGridView = grid.getDefaultGridView();
                    // Only a default view that is already persisted (ID above zero) gets its
                    // columns rebuilt, and only when loading it gave no view columns.
                    if (defaultGridView != null && defaultGridView.getID() > 0) {
                        pdGridView.load(defaultGridView);
                        if (defaultGridView.getViewColumns() == null) {
                            // Existing column rows of the default view are cleared before the
                            // visible columns are inserted again, so the rows are not doubled.
                            pdViewColumn.removeAll(defaultGridView.getID(), false);
                            for (int i = 0; i < visibleColumns.size(); i++) {
                                ViewColumn gridViewColumn = visibleColumns.get(i);
                                gridViewColumn.setGridView(defaultGridView);
                                GridColumn gridCol = pdGridColumn.getGridColumnByName(gridViewColumn.getGridColumn().getName(), grid.getID());
                                gridViewColumn.setGridColumn(gridCol);
                                genericCreate(gridViewColumn);
                            }
                        }
                    }
                }
            }

            if (headerInfo != null && !headerInfo.isEmpty()) {
                ArrayList<ViewMiscFilter> miscFilters = pdViewMiscFilter.getViewMiscFiltersForGrid(grid.getID());
                ArrayList<GridView> gridViews = pdGridView.getGridViewsForGrid(grid.getID(), -1L);
                Set<String> compNames = headerInfo.keySet();

                // A header component already stored as a misc filter on any view of the grid is
                // skipped; a new one is added to every view of the grid with the value from
                // headerInfo.
                for (String cn : compNames) {
                    boolean exists = false;
                    for (ViewMiscFilter vmf : miscFilters) {
                        // The 30-character cut changes cn itself, so the new filters below are
                        // created with the shortened name; it runs inside the inner loop, so with
                        // no stored misc filters the name keeps its full length.
                        if (cn.length() > 30) {
                            cn = cn.substring(0, 30);
                        }
                        if (vmf.getComponentName().equals(cn)) {
                            exists = true;
                        }
                    }
                    ViewMiscFilter vmf = null;

                    if (!exists) {
                        if (gridViews != null && !gridViews.isEmpty()) {
                            for (GridView gv : gridViews) {
                                vmf = new ViewMiscFilter();
                                vmf.setComponentName(cn);
                                vmf.setGridView(gv);
                                vmf.setValue(String.valueOf(headerInfo.get(cn)));
                                genericCreate(vmf);
                            }
                        }
                    }
                }
            }
        }
    }
    

    @Override
    @AbsTransactional(doCommit = true)
    public void storeGridAndRelatedDataFromFile(String gridName, ArrayList<ViewColumn> viewColumnsFromFile, HashMap headerInfo,
            String lastUsedSelectionCriteria) throws ServerArchipelException {
        Grid grid = null;
        LastUsedGridView lastUsedGridView = null;

        SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, Boolean.TRUE, 9);
        List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);

        grid = pdGrid.findGridByName(gridName);

        // grid is used without a null check, so a grid with this name must already exist.
        lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(grid.getID(), getSession().getSysUserProfile().getID());

        GridView gridViewAll = null;

        // Everything here runs only when the user has no last used view for the grid yet;
        // otherwise the call changes nothing.
        if (lastUsedGridView == null) {
            ArrayList<GridView> gridViewsForGrid = pdGridView.getGridViewsForGrid(grid.getID(), getSession().getSysUserProfile().getID());
            for (GridView gv : gridViewsForGrid) {
                // The "All" view is matched by its description in the user's language; when
                // several views match, the last one wins.
                if (gv.getDescription(getSession().getSysUserProfile().getLanguage()) != null
                        && gv.getDescription(getSession().getSysUserProfile().getLanguage()).toString().equals(getResourceBundle().getString("All"))) {
                    gridViewAll = gv;
                }
            }
            if (gridViewAll == null) {
                gridViewAll = new GridView();
                gridViewAll.setShared(false);
                gridViewAll.setGrid(grid);
                gridViewAll.setOwnerUser(getSession().getSysUserProfile());

                for (Language lang : allLanguages) {
                    gridViewAll.addDescription(new DescriptionObject(
                            'I', lang, getResourceBundle().getString("All")));
                }
                gridViewAll.setID(genericCreate(gridViewAll));
            }

            ArrayList<GridView> personalNonSharedGridViews = pdGridView.getPersonalNonSharedGridViews(grid.getID(), getSession().getSysUserProfile().getID());
            if (personalNonSharedGridViews != null) {
                for (GridView gv : personalNonSharedGridViews) {
                    //delete all (view Columns and miscFilters) for all views of user
                    pdViewColumn.deleteViewColumnsForGridView(gv.getID());
                    pdViewMiscFilter.deleteViewMiscFiltersForGridView(gv.getID());
                }

                for (GridView gv : personalNonSharedGridViews) {
                    if (viewColumnsFromFile != null && !viewColumnsFromFile.isEmpty()) {
                        // The file's ViewColumn objects are reused for each personal view; each
                        // pass changes their view and grid column before inserting.
                        for (ViewColumn vc : viewColumnsFromFile) {
                            vc.setGridView(gv);
                            GridColumn gridCol = pdGridColumn.getGridColumnByName(vc.getGridColumn().getName(), grid.getID());
                            vc.setGridColumn(gridCol);
                            genericCreate(vc);
                        }
                    }
                    //create viewMiscFilters
                    if (headerInfo != null && !headerInfo.isEmpty()) {
                        Set<String> compNames = headerInfo.keySet();
                        ViewMiscFilter vmf = null;
                        for (String cn : compNames) {
                            vmf = new ViewMiscFilter();
                            vmf.setComponentName(cn);
                            vmf.setGridView(gv);
                            vmf.setValue(String.valueOf(headerInfo.get(cn)));
                            genericCreate(vmf);
                        }
                    }
                }
            }

            // The "All" view is the fallback; a named view from the file is used only when it
            // exists for this grid.
            long lastUsedGridViewID = gridViewAll.getID();
            if (lastUsedSelectionCriteria != null && !lastUsedSelectionCriteria.equals(getResourceBundle().getString("All"))) {
                GridView gv = pdGridView.findGridViewByName(lastUsedSelectionCriteria, grid.getID());
                if (gv != null) {
                    lastUsedGridViewID = gv.getID();
                }
            }

            //set last used grid view
            LastUsedGridView lugv = new LastUsedGridView();
            lugv.setGrid(grid);
            lugv.setView(new GridView(lastUsedGridViewID));
            genericCreate(lugv);
        }
    }

    @Override
    public Grid findGridByName(String gridName) throws ServerArchipelException {
        //get grid on the base of name
        return pdGrid.findGridByName(gridName);
    }

    @Override
    public LastUsedGridView getLastUsedGridViewForGrid(long gridID) throws ServerArchipelException {
        //get last used gridview for grid, based on grid and SysUserProfileID
        LastUsedGridView data = pdLastUsedGridView.getLastUsedGridViewForGrid(gridID, getSession().getSysUserProfile().getID());
        // The view is filled in only when an entry exists; null is returned otherwise.
        if (data != null) {
            pdGridView.loadInfo(data.getView());
        }
        return data;
    }

    @Override
    public List<ViewColumn> getViewColumnsForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewColumn.loadAll(gridViewId);
    }

    @Override
    public List<ViewFilter> getViewFiltersForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewFilter.loadAll(gridViewId);
    }


    @Override
    @AbsTransactional(doCommit = true)
    public long createViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
        return pdViewFilter.create(viewFilter);
    }

  
    @Override
    @AbsTransactional(doCommit = true)
    public void storeViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
        pdViewFilter.store(viewFilter);
    }

  
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteViewFilter(long viewFilterId) throws ServerArchipelException {
        pdViewFilter.remove(viewFilterId);
    }

    @Override
    public List<ViewMiscFilter> getViewMiscFiltersForGridView(long gridViewId) throws ServerArchipelException {
        return pdViewMiscFilter.loadAll(gridViewId);
    }

    @Override
    public HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException {
        return pdUserAccessRightsList.getAccessRights(userId, dialogCode);
    }
   
    @Override
    public ArrayList<UserAccessRightsList> getGeneralAccessRightListForUserGroup(long userGroupId) throws ServerArchipelException {
        return pdAccessRightsList.getAllForUserGroup(userGroupId);
    }

    @Override
    public List<SystemUserRole> getInheritedUserRoleList(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getInheritedUserRoles(userGroupID);
    }

    @Override
    public Timestamp getServerShutDownTime(long applicationServerId) throws ServerArchipelException {
        return pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId);
    }

    @Override
    public boolean isClusterUp(long appServerClusterID) throws ServerArchipelException {
        return pdAppServerCluster.isClusterUp(appServerClusterID);
    }

    @Override
    public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
        return pdSysUserProfile.getAllABSUsersThatDontHaveDomainUsers();
    }

    @Override
    public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException {
        return pdSysUserProfile.getDomainUsersThatHaveABSUsers(allDomainUsers);
    }

    @Override
    public boolean isBundleSortLabelLayoutDefined(long businessUnitID) throws ServerArchipelException {
        // A null or non-numeric result counts as -1, meaning no layout is defined; -1 stored as
        // the layout ID would also read as undefined.
        return ABSNumberUtils.toInt(pdSysUserProfile.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = " + businessUnitID), -1) != -1;
    }

	@Override
    public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
        return pdUserGroup.getUserGroupsForWorkflow();
    }

	@Override
    @AbsTransactional(doCommit = true)
    public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
        pdUserGroupPerWorkflow.removeUserGroupPerWorkflow(workflowID, userGroupID);
    }

	@Override
    public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
        return applicationAccessService.isWorkflowDialogLicensedForPlant(dialogCode, plantID);
    }
    
	@Override
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException {
        return applicationAccessService.getNotLicensedWorkflowDialogs(dialogCodes, plantIDs);
    }
}
