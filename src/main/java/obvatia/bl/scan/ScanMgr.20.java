package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope( proxyMode = ScopedProxyMode.TARGET_CLASS )
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
    private PDUniqueItem pdUniqueItem;
    private PDDistributionPoint pdDistributionPoint;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDDepartment pdDepartment;
    private PDPackingNote pdPackingNote;
    private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
    private PDMultiReadScanBatch pdMultiReadScanBatch;
    private PDCustomerReasonCode pdCustomerReasonCode;
    private PDOrderedUsedORPack pdOrderedUsedORPack;
    private PDStatus pdStatus;
    private PDWEBUser pdWEBUser;
    private PDBundleSortBox pdBundleSortBox;
    private PDTreatmentType pdTreatmentType;
    private PDCleanroomBatch pdCleanroomBatch;
    private PDCleanroomBatchContent pdCleanroombatchContent;
    private PDUHFConcentrator pdUHFConcentrator;
    private PDUHFReaderStatus pdUHFReaderStatus;
    private PDProductionProcessBuffer pdProductionProcessBuffer;
    private ServerSessionMgr serverSessionMgr;
        
    @AbsTransactional ( doCommit = true , throwToCaller = ScanException.class )
    public OrderedUsedORPack validateOrderedUsedORPack( Locale locale , String idCode , long customerId , BusinessUnit defaultBusinessUnt , long webUserId , String webUserLoginName , WebLanguagesDTO webLanguages ) throws ServerArchipelException , ScanException {
    
        ABSResourceBundle res = ABSResourceBundle.getBundle( "WebApplicationResources_Res" , locale ) ;
        
        OrderedUsedORPack ouorp = null ;
            
        try {
            // open the session
            Session dummySession = serverSessionMgr.createDummySession( null ) ;
            dummySession.setBusinessUnit( defaultBusinessUnt ) ;

            try {
                
                ServerSessionMgr.startNestedSession( dummySession ) ;
                
                // Resolves the scanned ID code to a unique item inside the nested session. A null
                // result means no item matches the code, and the scan is rejected before any
                // record is built.
                UniqueItem ui = (UniqueItem) scanService.getUniqueItem( idCode , false , true , false ) ;
                
                if ( ui == null )
                    throw new ScanException( res.getString("error.errorUINotExists") );              
                
                DistributionPoint distributionPoint = null ;

                // For a non-pool item the current wearer employment's distribution point comes
                // first. When there is no current employment, a new DistributionPoint is built
                // from the ID of the last wearer link's point, so only the ID is known until
                // loadDepartmentInfo fills it in.
                if ( ui instanceof UniqueItemNonPool )
                {
                    if ( ((UniqueItemNonPool)ui).getWearerEmployment() != null )
                    {
                        distributionPoint = ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint() ;
                    }
                    else
                    {
                        if ( ui.getLastWearerEmpLink() != null && ui.getLastWearerEmpLink().getDistributionPoint() != null )
                        {
                            distributionPoint = new DistributionPoint( ui.getLastWearerEmpLink().getDistributionPoint().getID() ) ;
                        } 
                    }
                }

                // For a pool item the assigned distribution point is used, falling back to the
                // last distribution point link by ID. If neither is present, distributionPoint
                // stays null.
                if ( ui instanceof UniqueItemPool )
                {
                    if ( ((UniqueItemPool)ui).getDistributionPoint() != null )
                    {
                        distributionPoint = ((UniqueItemPool)ui).getDistributionPoint() ;
                    }
                    else
                    {
                        if ( ((UniqueItemPool)ui).getLastDistributionPointLink() != null )
                        {
                            distributionPoint = new DistributionPoint( ((UniqueItemPool)ui).getLastDistributionPointLink().getID() ) ;
                        }
                    }
                }
                // Runs before the null check on distributionPoint below, so it is always called,
                // even when no point was resolved.
                pdDistributionPoint.loadDepartmentInfo(distributionPoint) ;

                // Only items with pool item value 3 are accepted here, because the scan must be
                // the ID code of a pack of OR pieces. Any other item type is rejected.
                if ( ui.getPoolItem() != 3 ) //I need ID code of a pack of or pieces
                    throw new ScanException( res.getString("error.errorUINotORPack") );
                if ( distributionPoint == null )
                    throw new ScanException( res.getString("error.errorUniqueItemWithoutDistributionpoint") );
                // A point with no department cannot be matched to a customer, so it is reported
                // the same way as a pack delivered to another customer.
                if ( distributionPoint.getDepartment() == null ) 
                    throw new ScanException( res.getString("error.errorPackDeliveredToOtherCustomer") );

                SelectionCriteria sc =  new SelectionCriteria() ;
                sc.addCondition( "DEPARTMENT_ID" , 1 , Long.valueOf( distributionPoint.getDepartment().getID() ) , 9 ) ;

                // Looks up the customer that owns the department and compares it with the caller's
                // customer. The column comes back as a BigDecimal, so it is converted to a long
                // before the comparison.
                long depCustomerId = ((BigDecimal)pdDepartment.selectOneColumnGeneric("SELECT CUSTOMER_ID FROM DEPARTMENT WHERE 0 = 0", sc)).longValue() ; 

                if ( depCustomerId != customerId ) 
                    throw new ScanException( res.getString("error.errorPackDeliveredToOtherCustomer") );

                // Only status code 40 can be scanned. Code 50 gets a dedicated "already scanned"
                // error, and every other status produces an error that names the status.
                if ( ! ui.getStatus().getCode().equals( "40" ) )
                {
                    if ( ui.getStatus().getCode().equals( "50" ) )
                        throw new ScanException( res.getString( "error.errorPackAlreadyScanned" ) );

                    pdStatus.load( ui.getStatus() ) ;
                    Language webUserLanguage = new Language( webLanguages.getWebUserLanguageID() ) ;
                    Language webUserPlantLanguage = new Language( webLanguages.getWebUserPlantLanguageID() ) ;

                    // get status descriptions for later use - web user and web user plant
                    String statusDescription = ui.getStatus().getDescription( webUserLanguage ) != null ? ui.getStatus().getDescription( webUserLanguage ).getDescription() : "" ;
                    // Uses the status description in the web user's language, falling back to the
                    // description in the web user plant's language. If neither exists, the message
                    // ends with an empty text.
                    if ( statusDescription == null || statusDescription.isEmpty() ) // if web user description  is empty then replace it with the web user plant's description
                        statusDescription = ui.getStatus().getDescription( webUserPlantLanguage ) != null ? ui.getStatus().getDescription( webUserPlantLanguage ).getDescription() : "" ;

                    throw new ScanException( res.getString("error.errorStatusOfPackIs") + " " + statusDescription );
                }
                

               //logic to check if the scan was performed for an authorized department for the related web user
               boolean checkDep1 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer( webUserId , customerId ) ;
               boolean checkDep2 = pdWEBUser.existsDepartmentsForWEBUserAndCustomer( webUserId , customerId , distributionPoint.getDepartment().getID() ) ;


               // A user with department restrictions for this customer must have the pack's
               // department among them. A user with no restrictions for the customer (checkDep1
               // false) is allowed any department.
               if ( checkDep1 == true && checkDep2 == false ) 
                   throw new ScanException( res.getString( "error.errorNotAuthorizedForDep" ) ) ;

               // One timestamp serves as both the import date and the usage date, so the two
               // always match.
               Timestamp scanTimestamp = new Timestamp(System.currentTimeMillis()) ;

               ouorp = new OrderedUsedORPack();
               ouorp.setCustomer( ui.getCustomer() );
               ouorp.setOrPackIDCode( idCode );
               ouorp.setProduct( ui.getProduct() );
               ouorp.setSizeDefinition( ui.getSizeDefinition() );
               ouorp.setFinishingMethod( ui.getFinishingMethod() );
               ouorp.setImportDate( scanTimestamp );
               ouorp.setDepartment( ui.getDepartment() );
               ouorp.setDistributionPoint( distributionPoint );
               ouorp.setUniqueItemID( ui.getID() );

               WEBUser webuser = new WEBUser( webUserId ) ;
               webuser.setLoginName( webUserLoginName );

               ouorp.setWebUser( webuser );
               // The input string holds the login name truncated to 43 characters.
               ouorp.setInputString( webuser.getTruncatedLoginName( 43 ) );
               ouorp.setUsageDate( scanTimestamp );
               // The department from ui.getDepartment() is overwritten here and again below, so
               // the stored department is always the resolved distribution point's department.
               ouorp.setDepartment( distributionPoint.getDepartment() );
               ouorp.setDeliveryPoint( distributionPoint.getDeliveryPoint() ) ;
               ouorp.setProcessStatus( 0 );

               // The OR servicing business unit is derived from the item's own business unit, not
               // from the session's default business unit.
               long buId = pdOrderedUsedORPack.getORServicingBUId(ui.getBusinessUnit().getID()) ;
               ouorp.setOrServicingBu( new BusinessUnit( buId )) ;

               ouorp.setDepartment( ouorp.getDistributionPoint().getDepartment() );
               // Replaces the item's customer with the calling customer. The two were already
               // checked to match through the department.
               ouorp.setCustomer( new Customer( customerId )) ;

               // Checks for an existing record for this item with process status 0 and this web
               // user before creating a new one.
               OrderedUsedORPack dbOuorpRecord = pdOrderedUsedORPack.getOrderedUsedORPackIdForWebUser( ouorp.getUniqueItemID() , 0 , webUserId ) ;

               if ( dbOuorpRecord != null )
               {
                    if ( dbOuorpRecord.getWebUser().getID() != webUserId )
                        throw new ScanException( res.getString("error.errorUIScannedForOtherUser") );
                    else
                    {
                        // Rejects a second scan of the same pack by the same web user, with -999
                        // as a box number marker so the caller can tell it apart from the other
                        // scan errors.
                        ScanException se = new ScanException( "OrderedUsedORPack already exists!" );
                        se.setBoxNumber( -999 ) ;
                        throw se  ;
                    }

               }
               
               ouorp.setID( pdOrderedUsedORPack.create( ouorp ) ) ;
            } finally {
                // Closes the nested session on every path, including when a ScanException is
                // thrown.
                ServerSessionMgr.endNestedSession() ;
            }
        } catch (ScanException ex) {
            // ScanExceptions pass through unchanged so the caller receives the user-facing
            // message. Any other exception goes to the central handler, and if it returns, the
            // method returns null.
            throw ex ;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        
        return ouorp;
    }
    
    public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException
    {
        return scanService.getActiveTreatmentTypesForBatch() ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void closeCleanroomBatch( CleanroomBatch batch , int status , long timestamp ) throws ServerArchipelException
    {
        scanService.closeCleanroomBatch( batch , status , timestamp ) ;
    }  
    
    @AbsTransactional ( doCommit = true )
    public void completeCleanroomBatch( long batchID , int status , long timestamp , String washCycleNumber ) throws ServerArchipelException
    {
        // The status and timestamp parameters are not passed on. Only the batch ID and wash cycle
        // number are used.
        scanService.completeCleanroomBatch( batchID , washCycleNumber ) ;
    }  
    
    public List<CleanroomBatchContent> getCleanroomBatchContents( SelectionCriteria sc ) throws ServerArchipelException
    {
        return scanService.getCleanroomBatchContents( sc ) ;
    }
    
    public int countCleanroomBatchContentsForBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return pdCleanroombatchContent.countBatchContent( cleanroomBatch ) ;
    }
    
    
    // get the treatment types for the unique item at inscan in a cleanroom batch
    public List<TreatmentType> getTreatmentTypesForUIForInscanInCleanroomBatch( String primaryID ) throws ServerArchipelException
    {        
        List<TreatmentType> list = null ;
        
        // search at PLPC level first
        list = pdTreatmentType.getTreatmentTypesForUIFromPLPCLevel( primaryID ) ;
        
        // if no entry found at PLPC level, move to TT - Product level
        if ( list == null || list.isEmpty() )
            list = pdTreatmentType.getTreatmentTypesForUIFromProductLevel( primaryID ) ;
            
        if ( list != null && ! list.isEmpty() )
        {
            for ( TreatmentType tt : list )
            {
                pdTreatmentType.load( tt ) ;
            }
        }
        
        return list ;
    }
    
    // update only required column, no need to update anything else
    @AbsTransactional ( doCommit = true )
    public void changeTreatmentType( CleanroomBatch batch ) throws ServerArchipelException
    {
        // Updates only the TREATMENTTYPE_ID column of the batch row. The batch must have a
        // treatment type set.
        pdCleanroomBatch.updateColumn( "CLEANROOMBATCH" , "CLEANROOMBATCH_ID" , Long.valueOf( batch.getID() ) , "TREATMENTTYPE_ID" , Long.valueOf( batch.getTreatmentType().getID() ) , 2 ) ;
    }
    
    public List<CleanroomBatch> findCleanroomBatchForUIAndStatus( int batchstatus , String primaryid ) throws ServerArchipelException
    {
        return pdCleanroomBatch.findCleanroomBatchForUIAndStatus( batchstatus , primaryid ) ;
    }
       
    public boolean isWearerInventoryInBatch( String strSearchField , long[] searchIds ) throws ServerArchipelException
    {
        return pdCleanroomBatch.isWearerInventoryInBatch( strSearchField , searchIds ) ;
    }
    
    
    @AbsTransactional ( doCommit = true )
    public void rejectCleanroomBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        scanService.rejectCleanroomBatch( cleanroomBatch ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void executeTreatmentOnCleanroomBatch( CleanroomBatch cleanroomBatch , TreatmentType treatmentType ) throws ServerArchipelException
    {
        
        // set the treatment on the batch
        pdCleanroomBatch.load( cleanroomBatch ) ;
        cleanroomBatch.setTreatmentType( treatmentType ) ;
        pdCleanroomBatch.store( cleanroomBatch ) ;
    
        // remove the scan flags for treatment on all the items/scans of the batch
        SelectionCriteria sc = new SelectionCriteria() ;
        sc.addCondition( "CLEANROOMBATCH" , 1 , Long.valueOf( cleanroomBatch.getID() ) , 9 ) ;
        
        List<CleanroomBatchContent> batchContents = pdCleanroombatchContent.getCollection( sc ) ;
        if ( batchContents != null )
        {
            for ( CleanroomBatchContent cbc : batchContents )
            {
                pdUniqueItem.load( cbc.getUniqueItem() ) ;
                UniqueItem ui = cbc.getUniqueItem() ;
                
                // Uses the iterator to remove flags so the in-memory flag list can be changed
                // safely during the loop. Each removal is mirrored in the database. Only flags
                // that carry a treatment type are removed.
                for ( Iterator<UniqueItemFlag> it = ui.getAllUniqueItemFlags().iterator() ; it.hasNext() ; )
                {
                    UniqueItemFlag uif = it.next() ;
                    if ( uif.getTreatmentType() != null )
                    {
                        it.remove() ;
                        pdUniqueItemFlag.removeUniqueItemFlag( ui.getID() , uif.getID() ) ;
                    }
                }
            }
        }
        
    }
    
    
    @AbsTransactional ( doCommit = true )
    public void cloneBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        scanService.cloneBatch( cleanroomBatch ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void addTreatmentScanAndCharacteristics( CleanroomBatch cleanroomBatch , List<TreatmentScan> characteristics , boolean storeCharacteristics ) throws ServerArchipelException
    {
        scanService.addTreatmentScanAndCharacteristics( cleanroomBatch , characteristics , storeCharacteristics ) ;
    }
    
    public BundleSortBox getBundleSortBoxWithContents( long uniqueItemID , long productID , long sizeID , long customerID ) throws ServerArchipelException 
    {
        return pdBundleSortBox.getBundleSortBoxWithContents( uniqueItemID , productID , sizeID , customerID ) ;
    }
    
    public boolean existsBundleSortBoxContent( long uniqueItemID ) throws ServerArchipelException 
    {
        return pdBundleSortBox.existsBundleSortBoxContent( uniqueItemID ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void clearBox( long id ) throws ServerArchipelException
    {
        BundleSortBox bsb = null ;
        
        // remove the unique item related data using a controlled SQL statement
        pdBundleSortBox.updateUIWhenRemoveBundleSortBox( id ) ;
        
        // then remove the box
        pdBundleSortBox.remove( id ) ;
    }
    
    
    
    public List<BundleSortBox> getAllBundleSortBoxes( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdBundleSortBox.getCollection( sc ) ;
    }
    
    public TreatmentScan findTreatmentScanForCleanroomBatch( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return scanService.findTreatmentScanForCleanroomBatch( cleanroomBatch ) ;
    }        
    
    public boolean hasClone( CleanroomBatch cleanroomBatch ) throws ServerArchipelException
    {
        return scanService.hasClone( cleanroomBatch ) ;
    }
    
    
    @AbsTransactional ( doCommit = true )
    public List<Object> processIssueItemsForBundleSortScan( int qty , String primaryID , long productID , long sizeID , int poolType , long customerID , int qualityGradeType , long reasonCodeID , boolean printLabels , long bundleSortBoxID , int bundleQuantity ) throws ServerArchipelException
    {
        // Result layout: index 0 is the issue result, index 1 is the reloaded box (null once
        // bundles were created from it), and index 2 is the list of bundle IDs.
        List<Object> result = new ArrayList<Object>(3) ;
                
        ScanProcedures scanProcedures = getScanProcedures() ;
        result.add( scanProcedures.issueItemsForBundleSortScan( qty , primaryID, productID , sizeID , poolType , customerID , qualityGradeType , reasonCodeID , printLabels , bundleSortBoxID ) ) ;
        
        // create bundles created from scanned items and reloaded box
        List<String> bundles = new ArrayList<String>(1) ;        
        
        // Passing -1 as the unique item ID searches by product, size and customer instead.
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents( -1L , productID , sizeID , customerID , true ) ;
        // Bundles are created only once the box holds at least bundleQuantity items. With a
        // quantity of 0 or less, bundles are created whenever a box exists.
        if ( bsb != null && bsb.getNumberOfItems() >= bundleQuantity )
        {
            bundles = this.getScanProcedures().createBundles(            
                               "" , true , 1 , customerID , productID , sizeID , -1L /* FM */ ,
                               bsb.getNumberOfItems() , bundleQuantity , bsb.getAllBundleSortBoxContents() ) ;
            
            bsb = null ;
        }
        
        result.add( bsb ) ;
        result.add( bundles ) ;
        
        return result ;
    }
    
    
    
    @AbsTransactional( doCommit=true , throwToCaller=ScanException.class )
    public List<Object> processBundleSortScan( long uniqueItemID , List scanFlags , boolean accept , int bundleQuantity ) throws ServerArchipelException , ScanException
    {       
        // Result layout: index 0 is the box found for the item (kept even after bundles are made),
        // and index 1 is the list of created bundles, which stays empty when the box is below
        // bundleQuantity.
        List<Object> result = new ArrayList<Object>(2) ;
            
        ScanProcedures scanProcedures = getScanProcedures() ;
        UniqueItem uniqueItem = scanProcedures.processBundleSortScan( uniqueItemID ) ;
            
        // create bundles created from scanned item and reloaded box
        List<String> bundles = new ArrayList<String>(1) ;        
        
        //get the box here in order to take care of the bundle creation
        // -1 means any value for product, size and customer
        BundleSortBox bsb = pdBundleSortBox.getBundleSortBoxWithContents( uniqueItem.getID() , -1L , -1L , -1L ) ;
        if ( bsb != null )
        {
            if ( bsb.getNumberOfItems() >= bundleQuantity )
            {
                bundles = scanProcedures.createBundles(            
                                   "" , true , 1 ,
                                   uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1L ,
                                   uniqueItem.getProduct().getID() ,
                                   uniqueItem.getSizeDefinition().getID() ,
                                   uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L ,
                                   bsb.getNumberOfItems() ,
                                   bundleQuantity ,
                                   bsb.getAllBundleSortBoxContents() ) ;
            }
        }
        
        result.add( bsb ) ;
        result.add( bundles ) ;
        
        return result ;
                    
    }
    
    public void setCurrentBatchJob( BatchJob bj ) throws ServerArchipelException
    {
        this.getSession().setCurrentBatchJob( bj ) ;
    }
    
    public List<CustomerReason> getAllCustomerReasonCodes( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdCustomerReasonCode.getCollection( sc ) ;
    }
    
    public List<Customer> getAllCustomersForReasonCode( SelectionCriteria sc ) throws ServerArchipelException
    {
        return pdCustomerReasonCode.getAllCustomersForReasonCode( sc ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void updateCustomerReasonCodes( List<CustomerReason> customerReasonCodes ) throws ServerArchipelException
    {
        pdCustomerReasonCode.updateCustomerReasonCodes( customerReasonCodes ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void deleteCustomerReasonCodes( long customerID , long reasonCodeID ) throws ServerArchipelException
    {
        pdCustomerReasonCode.deleteCustomerReasonCodes( customerID , reasonCodeID ) ;
    }
    
    public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk( long childPackingNoteNumber ) throws ServerArchipelException
    {
        return scanService.findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk( childPackingNoteNumber ) ;
    }
    
    public boolean hasDeliveryScansForPackingNote( long packingNoteNumber ) throws ServerArchipelException
    {
        return pdPackingNote.hasDeliveryScansForPackingNote( packingNoteNumber ) ;
    }
    
    public int getVirtualNumberMultiRead( long multiReadScanBatchID ) throws ServerArchipelException
    {
        return pdMultiReadScanBatch.getVirtualNumber( multiReadScanBatchID ) ;
    }
 
    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly( long multiScanBatchID ) throws ServerArchipelException
    {
        return pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolTrackingOnly( multiScanBatchID ) ;
    }
    
    public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator( long parentID ) throws ServerArchipelException 
    {
        return pdUHFConcentrator.getWorkstationsInUseByUHFConcentrator( parentID ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void storeWashCycleNumber( long batchID , String washCycleNumber ) throws ServerArchipelException 
    {
        pdCleanroomBatch.storeWashCycleNumber( batchID , washCycleNumber ) ;
    }
    
    @AbsTransactional ( doCommit = true )
    public void updateStatusForAttendedUhfReaderConfiguration( long uhfReaderConfigurationId , int status ) throws ServerArchipelException
    {
        // Zero or negative IDs are ignored, so callers can pass them when no reader configuration
        // is attached.
        if( uhfReaderConfigurationId <= 0L )
            return; // no reader configuration given, nothing to update
        
        // The status found for the configuration is passed to the UHF service as it is, whether or
        // not one was found.
        UHFReaderStatus uhfReaderStatus=pdUHFReaderStatus.findUHFReaderStatus( uhfReaderConfigurationId );

        uhfService.updateStatusForUhfReaderConfiguration( uhfReaderStatus , uhfReaderConfigurationId , status );
    }
    
    /**
     * Gets the scan stations feeding the given production process buffer.
     */
    public List<Workstation> getScanStationsFeedingThisBuffer( long parentID ) throws ServerArchipelException
    {
        return pdProductionProcessBuffer.getScanStationsFeedingThisBuffer( parentID ) ;
    }
}
