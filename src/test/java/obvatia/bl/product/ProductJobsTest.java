package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Products with their descriptions and sizes, and the import of a supplier's catalogue. */
class ProductJobsTest extends AbsServerTestBase {

    private static long createSize(String code) throws Exception {
        SizeDefinition size = new SizeDefinition();
        size.setCode(code);
        size.setActive(true);
        return context.getBean(PDSizeDefinition.class).create(size);
    }

    private static ProductSize newProductSize(long sizeID, short sequence) {
        ProductSize productSize = new ProductSize(sizeID);
        productSize.setDbFlag('I');
        productSize.setSequenceNumber(sequence);
        productSize.setActive(true);
        return productSize;
    }

    @Test
    void productKeepsItsDescriptionsAndSizesInSequence() throws Exception {
        inTransaction(con -> {
            con.prepareStatement("insert into LANGUAGES (LANGUAGE_ID, CODE) values (901, 'PT')").executeUpdate();
            Product product = new Product();
            product.setCode("PRD-1");
            product.setTypeOfMerchandise(4);
            product.setActive(true);
            product.addDescription(new DescriptionObject('I', new Language(901), "Work shirt"));
            PDProduct pdProduct = context.getBean(PDProduct.class);
            long productID = pdProduct.create(product);

            Product loaded = new Product(productID);
            pdProduct.loadInfo(loaded);
            assertEquals("PRD-1", loaded.getCode());
            assertEquals("Work shirt", loaded.getStringDescription(new Language(901)));
            assertEquals(4, pdProduct.getTypeOfMerchandise(productID));

            PDSizeDefinition pdSizeDefinition = context.getBean(PDSizeDefinition.class);
            long star = pdSizeDefinition.getSizeStarID();
            long starID = star > 0 ? star : createSize("*");
            long sizeL = createSize("L-1");
            long sizeM = createSize("M-1");
            PDProductSize pdProductSize = context.getBean(PDProductSize.class);
            pdProductSize.storeAll(productID, new ArrayList<>(List.of(newProductSize(starID, (short) 1), newProductSize(sizeL, (short) 3),
                    newProductSize(sizeM, (short) 2))));

            assertEquals(starID, pdSizeDefinition.getSizeStarID());
            assertEquals("L-1", pdSizeDefinition.getSizeDefinitionCode(sizeL));
            assertTrue(pdProductSize.existsProductSize(productID, sizeM));
            // the first size of a product is the first in sequence other than '*'
            assertEquals(sizeM, pdProductSize.getFirstSize(productID, starID).getID());
            assertEquals(3, pdProductSize.loadAll(productID).size());
            return null;
        });
    }

    @Test
    void unknownProductsAndSizesAreNotFound() throws Exception {
        inTransaction(con -> {
            PDProduct pdProduct = context.getBean(PDProduct.class);
            assertEquals(0, pdProduct.getParentProductId(-1));
            assertEquals(0, pdProduct.getTypeOfMerchandise(-1));
            assertNull(pdProduct.getInvoiceBusinessUnit(-1, -1));
            assertFalse(context.getBean(PDProductSize.class).existsProductSize(-1, -1));
            assertNull(context.getBean(PDSizeDefinition.class).getSizeDefinitionCode(-1));
            assertNull(context.getBean(PDFinishingMethod.class).getFinishingMethodCode(-1));
            return null;
        });
    }

    private static List<SupplierProduct> supplierProducts(long supplierID) throws Exception {
        return inTransaction(con -> {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addEqualCondition("SUPPLIER_ID", supplierID);
            return context.getBean(PDSupplierProduct.class).getCollection(sc);
        });
    }

    @Test
    void supplierCatalogueLinesAddChangeAndInactivateProducts() throws Exception {
        long supplierID = inTransaction(con -> {
            Supplier supplier = new Supplier();
            supplier.setSupplierNumber(77);
            supplier.setName("Workwear Ltd");
            return context.getBean(PDSupplier.class).create(supplier);
        });
        Date startDate = Date.valueOf(LocalDate.now());

        context.getBean(ProductMgr.class).importSupplierCatalog(null, supplierID, 1, "catalogue.csv", ABSDateUtils.fromDateToLong(startDate),
                List.of("ADD,SH-100,M,L,X,Shirt,12.50", "ADD,SH-200,S,,X,Trousers,20", "BAD LINE"));
        List<SupplierProduct> products = supplierProducts(supplierID);
        assertEquals(2, products.size());
        SupplierProduct shirt = products.stream().filter(p -> "SH-100".equals(p.getSupplierProductCode())).findFirst().get();
        assertEquals("M/L", shirt.getSupplierSizeCode());
        assertEquals("Shirt", shirt.getSupplierProductDescription());
        assertTrue(shirt.isActive());

        // a second ADD of a known product changes it; DEL only sets it inactive
        context.getBean(ProductMgr.class).importSupplierCatalog(null, supplierID, 1, "catalogue2.csv", ABSDateUtils.fromDateToLong(startDate),
                List.of("ADD,SH-100,M,L,X,Shirt long sleeve,13.00", "DEL,SH-200,S,,X,Trousers,20"));
        products = supplierProducts(supplierID);
        assertEquals(2, products.size());
        for (SupplierProduct product : products) {
            if ("SH-100".equals(product.getSupplierProductCode())) {
                assertEquals("Shirt long sleeve", product.getSupplierProductDescription());
                assertTrue(product.isActive());
            } else {
                assertFalse(product.isActive());
            }
        }
    }
}
