/*
 * Builds each row as a list in fixed column order and returns it as an Object array. A row's width
 * depends on the flags fixed at construction, the dashboard mode and the firstRow argument. Calls
 * run in this order: construct, optionally setIsForDashboard, resetIndexes before a table is
 * filled, then mapObjectToRow once per customer. getRowIndex then tells how many rows were mapped.
 */
package obvatia.bl.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.session.AppServerCache;
import obvatia.util.ABSResourceBundle;

/**
 * Maps customers to the rows of the customer table (and of the dashboard's customer list): the
 * customer's ID, number, name, search name, active dates and active flag, then the columns of the
 * modules that are on (the sales area, the garment insurance of the budget protection).
 */
public class CustomerDetailsTableRowHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final, so together with hasBudgetProtection it fixes, for the helper's whole life, whether
     * the active flag and garment insurance columns can appear.
     */
    private final boolean showActive;
    private final boolean hasBudgetProtection;
    /**
     * Not final and false until setIsForDashboard, so one helper can be switched between tables;
     * it changes nothing unless firstRow is also true.
     */
    private boolean forDashboard;
    /**
     * Counts calls to mapObjectToRow; building a row never reads it.
     */
    private int rowIndex;

    public CustomerDetailsTableRowHelper(ABSResourceBundle res, AppServerCache appServerCache, int settingBillingTab, boolean containerModuleActive, boolean useModuleEdiFaktLgr, boolean useMISInterface,
            boolean useRouteAssistant, boolean hasRouteAssistantEU, boolean useDepositStock, boolean useSortingSystemDVT, boolean useMicross,
            boolean usePointOfSale, boolean useLoadOptimizer, boolean useBatchJob, boolean useKntCompleteness, boolean useExtendedCodeUniqueCog,
            boolean useWearerGarmentsBudget, boolean useMAG, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, boolean hasInvoicePerActivity,
            boolean hasImageCare, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv,
            boolean useCRMCustomerNumber, boolean useRentOnStock, boolean useModuleKnt, boolean hasBDE, boolean hasInternalCalc, boolean hasTRADE,
            boolean hasBKLINTERNET, boolean hasCUSTOMERBONUS, boolean hasBKLINTERMAINORDERS, int ssACTIVATEMAINORDER, boolean isAMM,
            int ssALLOWCUSTLOCKERSHARING, boolean hasRENTBASEDONRETURNWEEKS, boolean showActive, boolean hasORS, boolean hasEDIFakt,
            boolean hasShipmentCheckScan, boolean hasWebPlannedData, boolean hasContractPOSubcontractor, boolean hasWSFullPaymentOnDelivery,
            boolean hasCustomGarmentCharge, boolean hasBudgetProtection, boolean hasUNFCUSTOM, int ssROUTECODECHECK) {
        this.showActive = showActive;
        this.hasBudgetProtection = hasBudgetProtection;
    }

    public void setIsForDashboard(boolean forDashboard) {
        this.forDashboard = forDashboard;
    }

    public boolean isForDashboard() {
        return forDashboard;
    }

    /** The next row mapped is the table's first row again. */
    public void resetIndexes() {
        rowIndex = 0;
    }

    /** The row of the customer; the first row of the dashboard carries no active flag column. */
    public Object[] mapObjectToRow(Customer customer, boolean firstRow) {
        // Worked case: with showActive and hasBudgetProtection both true, a row has 9 entries: ID,
        // number, name, search name, the two dates, active, sales area and garment insurance. The
        // dashboard's first row drops active, giving 8, so its last two columns sit one place
        // further left.
        List<Object> row = new ArrayList<>();
        // customer must not be null; this first getter call would throw NullPointerException
        // before anything is counted.
        row.add(customer.getID());
        row.add(customer.getNumber());
        row.add(customer.getName());
        row.add(customer.getSearchName());
        row.add(customer.getDateActive());
        row.add(customer.getDateInactive());
        if (showActive && !(forDashboard && firstRow)) {
            row.add(customer.isActive());
        }
        row.add(customer.getSalesArea());
        if (hasBudgetProtection) {
            row.add(customer.getGarmentInsurance());
        }
        rowIndex++;
        return row.toArray();
    }

    /** The number of rows mapped since the last reset. */
    public int getRowIndex() {
        return rowIndex;
    }
}
