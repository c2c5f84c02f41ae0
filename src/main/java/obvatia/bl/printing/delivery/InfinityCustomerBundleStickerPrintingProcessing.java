/*
 * Produces the URL of an Infinity customer bundle sticker PDF. No report parameters are stored
 * through ReportParamCreator. Instead, the business unit's language code and the raw unique bundle
 * ID go straight onto the InfinityCustomerBundleSticker.rpt engine, which is then sent through the
 * shared PrintingEngineManager for the workstation's report server cluster. A missing language, a
 * cluster failure or a URL failure becomes ServerArchipelException with NOLANGUAGE, FAILEDCLUSTER
 * or FAILEDREPORTSRV.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSInfinityCustomerBundleStickerDTO;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

@Service
public class InfinityCustomerBundleStickerPrintingProcessing implements MethodObject, IABSInjectable {

    private PDLanguage pdLanguage;
    private PDWorkstation pdWorkstation;

    //<editor-fold defaultstate="collapsed" desc="Generate PDF">

    public String getPDFURLForCustomerBundleSticker(LPSInfinityCustomerBundleStickerDTO dto) throws ServerArchipelException{

        Language language = getLanguage(dto.getBuCode());

        ReportEngineNew ren = new ReportEngineNew("InfinityCustomerBundleSticker.rpt");
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        // The bundle ID is passed as given and is not looked up here; only the positive-value
        // check in InfinityCustomerBundleStickerPrinting.validateDTO applies.
        ren.setParameter("{?PARAM_UNIQUEBUNDLE_ID}", String.valueOf(dto.getUniqueBundleID()));

        Workstation workstation = getWorkstation(dto.getWsCode());

        // The lock stops another thread locking the same singleton from interleaving its
        // workstation, cluster and URL request with this one.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
            try {
                PrintingEngineManager.getInstance().setReportURL(2, ren);
            } catch (Exception ex) {
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
                        "Failed to get the url. Reason: " + ex.getMessage());
            }
        }

        return ren.getReportURL();
    }

    private Workstation getWorkstation(String workstationCode) throws ServerArchipelException{

        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);
        try{
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
        }catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name()
                    , "Failed to get the report server cluster for workstation code: " + workstation.getCode());
        }
        return workstation;
    }

    private Language getLanguage(String businessUnitCode) throws ServerArchipelException{

        Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);

        // A missing language aborts before the workstation lookup and the URL request.
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(),
                    "Failed to get the language for Business Unit code: " + businessUnitCode);
        }

        return language;
    }
    //</editor-fold>
}
