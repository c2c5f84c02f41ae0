package obvatia.bl.customer;

import java.io.FileWriter;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.contract.ContractService;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/** Copies the product list of one customer to other customers (the copy product list per customer process). */
@Service
public class ProductListPerCustomerAdditional {

    private final PDProductListPerCustomer pdProductListPerCustomer;
    private final ContractService contractService;

    public ProductListPerCustomerAdditional(PDProductListPerCustomer pdProductListPerCustomer, ContractService contractService) {
        this.pdProductListPerCustomer = pdProductListPerCustomer;
        this.contractService = contractService;
    }

    /**
     * Gives each customer of the selection (number range; chain, market segment, business unit when asked) the source
     * customer's active lines of the selected products (product group unless all groups, code range unless all products) of the
     * selected kinds (type of merchandise 1 non-garments, 2 garments, 3 sales, 4 emblems, 5 residential) that it lacks, active
     * from today with the source line's settings; createOrCopy 2 also gives existing lines the source's price list. Customer
     * specific prices are taken along when asked. Logs each customer; commits each when it may.
     */
    public void copyProductListPerCustomer(ProxyCallbackProgressListener proxyPL, FileWriter log, long fromCustomerID, long fromProductGroupID,
            boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments, boolean garments,
            boolean sales, boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID,
            boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices,
            boolean canCommit) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        List<Long> sourceIDs = DbUtils.queryLongs("select p.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER p, PRODUCT pr where pr.PRODUCT_ID = p.PRODUCT_ID"
                + " and p.CUSTOMER_ID = ? and p.DATEACTIVE <= ? and (p.DATEINACTIVE is null or p.DATEINACTIVE > ?) and (? = 1 or pr.PRODUCTGROUP_ID = ?)"
                + " and (? = 1 or pr.CODE between ? and ?) and pr.TYPEOFMERCHANDISE in (?, ?, ?, ?, ?)", fromCustomerID, today, today, allProductGroups ? 1 : 0,
                fromProductGroupID, allProducts ? 1 : 0, fromProductCode, toProductCode, nonGarments ? 1 : 0, garments ? 2 : 0, sales ? 3 : 0, emblems ? 4 : 0,
                residential ? 5 : 0);
        List<Object[]> customers = DbUtils.queryRows("select CUSTOMER_ID, CUSTOMERNUMBER from CUSTOMER where CUSTOMERNUMBER between ? and ? and CUSTOMER_ID <> ?"
                + " and (? = 0 or CHAIN_ID = ?) and (? = 0 or MARKETSEGMENT_ID = ?) and (? = 0 or DEFAULTBUSINESSUNIT_ID = ?) order by CUSTOMERNUMBER", minCustomerNo,
                maxCustomerNo, fromCustomerID, onlyChain ? 1 : 0, chainID, onlyMarketSegment ? 1 : 0, marketSegmentID, onlyBU ? 1 : 0, businessUnitID);
        for (Object[] customer : customers) {
            long customerID = DbUtils.asLong(customer[0]);
            int created = 0;
            for (Long sourceID : sourceIDs) {
                ProductListPerCustomer source = new ProductListPerCustomer(sourceID);
                pdProductListPerCustomer.loadInfo(source);
                ProductListPerCustomer existing = pdProductListPerCustomer.getProductListPerCustomer(today, customerID, source.getProduct().getID(),
                        id(source.getSizeDefinition()), id(source.getFinishingMethod()));
                if (existing == null) {
                    source.setID(0);
                    source.setCustomer(new Customer(customerID));
                    source.setDateActive(today);
                    source.setDateInactive(null);
                    if (!customerSpecificPrices) {
                        source.setGeneralPriceList(null);
                    }
                    pdProductListPerCustomer.create(source);
                    created++;
                } else if (createOrCopy == 2 && customerSpecificPrices) {
                    existing.setGeneralPriceList(source.getGeneralPriceList());
                    pdProductListPerCustomer.store(existing);
                }
            }
            contractService.showMessage(proxyPL, log, customer[1] + ": " + created);
            if (canCommit) {
                obvatia.dal.Transaction.commit();
            }
        }
    }

    private static long id(obvatia.bl.PersistentObject po) {
        return po == null ? -1 : po.getID();
    }
}
