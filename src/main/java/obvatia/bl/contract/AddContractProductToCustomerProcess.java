/*
 * Checks first for lines of the customer that already carry the contract product. If one exists,
 * it is either updated from the contract product and the contract customer's dates or left alone,
 * and no new line is made. Otherwise a ProductListPerCustomer is created through
 * PDProductListPerCustomer and linked to the contract product by a separate update, and a progress
 * message is shown.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Gives a contract customer the product line (PRODUCTLISTPERCUSTOMER) of a contract product: the
 * product, size and finishing method, valid for the customer's contract period, linked to the
 * contract product; an existing line of the contract product is updated instead.
 */
@Service
public class AddContractProductToCustomerProcess implements MethodObject {

    public void createAndInsertToDBProductListPerCustomer(ContractProduct contractProduct, List<IContractProduct> productParts,
            ContractCustomer contractCustomer, boolean update, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        long customerID = contractCustomer.getCustomer().getID();
        // Any existing line stops creation; when update is true, only the first ID returned is
        // changed.
        List<Long> existing = DbUtils.queryLongs("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and CONTRACTPRODUCT_ID = ?",
                customerID, contractProduct.getID());
        PDProductListPerCustomer pdProductListPerCustomer = Main.getBean(PDProductListPerCustomer.class);
        if (!existing.isEmpty()) {
            if (update) {
                // Writes the contract customer's start and end dates as they are, so a null start
                // becomes a null DATEACTIVE here, unlike on the create path.
                DbUtils.update("update PRODUCTLISTPERCUSTOMER set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ? "
                        + "where PRODUCTLISTPERCUSTOMER_ID = ?", DbUtils.idOf(contractProduct.getProduct()), DbUtils.idOf(contractProduct.getSizeDefinition()),
                        DbUtils.idOf(contractProduct.getFinishingMethod()), contractCustomer.getStartDate(), contractCustomer.getEndDate(), existing.get(0));
            }
            return;
        }
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(contractCustomer.getCustomer());
        plpc.setProduct(contractProduct.getProduct());
        plpc.setSizeDefinition(contractProduct.getSizeDefinition());
        plpc.setFinishingMethod(contractProduct.getFinishingMethod());
        // A contract customer without a start date gives the line today's date; a null end date
        // leaves DATEINACTIVE null.
        plpc.setDateActive(contractCustomer.getStartDate() != null ? contractCustomer.getStartDate() : Date.valueOf(LocalDate.now()));
        plpc.setDateInactive(contractCustomer.getEndDate());
        long id = pdProductListPerCustomer.create(plpc);
        // The link is written after create returns the new ID, because the object built here
        // carries no contract product; without it, the lookup above would not find the line next
        // time and would create a second one.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set CONTRACTPRODUCT_ID = ? where PRODUCTLISTPERCUSTOMER_ID = ?", contractProduct.getID(), id);
        // The message needs both a listener and a product, and res is read only in that case.
        if (proxyPL != null && contractProduct.getProduct() != null) {
            proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());
        }
    }
}
