/*
 * Exercises the product data beans and ProductMgr: products with their descriptions and sizes,
 * finishing methods, supplier catalogue import, rent units on customer product lines, the weekly
 * variation export and several smaller links. Tests seed rows either through the PD beans, with DB
 * flags such as 'I' for new and 'U' for changed rows, or with plain SQL. They then read the result
 * back through a bean or with a direct query. Where ProductMgr needs a user context, a nested
 * session is started first and ended in a finally block.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDModification;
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

    /**
     * Creates an active size with only its code set and returns the ID that
     * PDSizeDefinition.create answers.
     */
    private static long createSize(String code) throws Exception {
        SizeDefinition size = new SizeDefinition();
        size.setCode(code);
        size.setActive(true);
        return context.getBean(PDSizeDefinition.class).create(size);
    }

    /**
     * Builds an active product-size link with flag 'I' so storeAll inserts it. The size is given
     * by ID, and the sequence sets its place among the product's sizes.
     */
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
            // Language 901 must exist before the product's description in that language is stored.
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
            // getTypeOfMerchandise reads the stored value 4 back by product ID alone.
            assertEquals(4, pdProduct.getTypeOfMerchandise(productID));

            PDSizeDefinition pdSizeDefinition = context.getBean(PDSizeDefinition.class);
            // The '*' size may already exist. getSizeStarID answers its ID, or a value not above 0
            // when there is none, and only then is one created.
            long star = pdSizeDefinition.getSizeStarID();
            long starID = star > 0 ? star : createSize("*");
            long sizeL = createSize("L-1");
            long sizeM = createSize("M-1");
            PDProductSize pdProductSize = context.getBean(PDProductSize.class);
            // The sizes are stored out of order: '*' with sequence 1, L-1 with 3 and M-1 with 2.
            pdProductSize.storeAll(productID, new ArrayList<>(List.of(newProductSize(starID, (short) 1), newProductSize(sizeL, (short) 3),
                    newProductSize(sizeM, (short) 2))));

            assertEquals(starID, pdSizeDefinition.getSizeStarID());
            assertEquals("L-1", pdSizeDefinition.getSizeDefinitionCode(sizeL));
            assertTrue(pdProductSize.existsProductSize(productID, sizeM));
            // the first size of a product is the first in sequence other than '*'
            assertEquals(sizeM, pdProductSize.getFirstSize(productID, starID).getID());
            // loadAll still includes '*', so three sizes come back.
            assertEquals(3, pdProductSize.loadAll(productID).size());
            return null;
        });
    }

    @Test
    void aSizesDefaultStockRoomIsStoredAndShownInThePlantsSizeSettings() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Product group, product and stock room are seeded by SQL under ID 902, so the product
            // size can point to them.
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (902, 'PG902')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE, ACTIVE) values (902, 'PRD-902', 902, 1, 'Y')");
            st.executeUpdate("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (902, 'SR902', 'Stock room 902')");
            ProductSize size = newProductSize(createSize("S-902"), (short) 1);
            size.setDefaultStockRoom(new StockRoom(902));
            size.setFixedStockRoom(true);
            // The size is stored under product 902 with stock room 902 as its fixed default.
            context.getBean(PDProductSize.class).storeAll(902, new ArrayList<>(List.of(size)));
            ScanTestSession.start(con); // a client's session, in its language
            try {
                // The result may hold other products' sizes, so it is filtered to product 902, and
                // orElseThrow fails the test if none is there.
                PlantProductSizeSettings settings = context.getBean(ProductMgr.class).getAllProductSizesForPlant(902, null).stream()
                        .filter(s -> s.getProductSize().getProduct().getID() == 902).findFirst().orElseThrow();
                // The stock room comes back with its code, not just its ID.
                assertEquals("SR902", settings.getProductSize().getDefaultStockRoom().getCode());
                assertTrue(settings.getProductSize().isFixedStockRoom());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void aFinishingMethodThatADistributionPointsLineUsesIsNotDeleted() throws Exception {
        // A distribution point's product line refers to finishing method 903.
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (903, 903, 903, 903)"));
        ProductFinishingMethod used = new ProductFinishingMethod(903);
        // Flag 'D' asks updateProductFinishingMethods to remove finishing method 903 from product
        // 903. The line seeded above still uses it, so a WarningException is expected.
        used.setDbFlag('D');
        org.junit.jupiter.api.Assertions.assertThrows(obvatia.exceptions.WarningException.class,
                () -> context.getBean(ProductMgr.class).updateProductFinishingMethods(903, new ArrayList<>(List.of(used))));
    }

    @Test
    void unknownProductsAndSizesAreNotFound() throws Exception {
        inTransaction(con -> {
            PDProduct pdProduct = context.getBean(PDProduct.class);
            // Negative IDs match no row: number lookups answer 0, object and code lookups null,
            // and the existence check false.
            assertEquals(0, pdProduct.getParentProductId(-1));
            assertEquals(0, pdProduct.getTypeOfMerchandise(-1));
            assertNull(pdProduct.getInvoiceBusinessUnit(-1, -1));
            assertFalse(context.getBean(PDProductSize.class).existsProductSize(-1, -1));
            assertNull(context.getBean(PDSizeDefinition.class).getSizeDefinitionCode(-1));
            assertNull(context.getBean(PDFinishingMethod.class).getFinishingMethodCode(-1));
            return null;
        });
    }

    /**
     * Loads the supplier's products in a transaction of its own, with an equality condition on the
     * SUPPLIER_ID column.
     */
    private static List<SupplierProduct> supplierProducts(long supplierID) throws Exception {
        return inTransaction(con -> {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addEqualCondition("SUPPLIER_ID", supplierID);
            return context.getBean(PDSupplierProduct.class).getCollection(sc);
        });
    }

    @Test
    void supplierCatalogueLinesAddChangeAndInactivateProducts() throws Exception {
        // The supplier is created in its own transaction before the import runs.
        long supplierID = inTransaction(con -> {
            Supplier supplier = new Supplier();
            supplier.setSupplierNumber(77);
            supplier.setName("Workwear Ltd");
            return context.getBean(PDSupplier.class).create(supplier);
        });
        Date startDate = Date.valueOf(LocalDate.now());

        // The catalogue lines give action, product code, two size parts, another field,
        // description and price. The two size parts are joined with '/', so M and L give M/L. The
        // line without commas is not imported, which leaves two products.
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
        // Still two rows: the repeated ADD changed SH-100 in place, and DEL kept SH-200 as an
        // inactive row.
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

    @Test
    void lineWithoutRentUnitShowsAndGetsTheCustomersUnitExceptForBillingMethod4() throws Exception {
        inTransaction(con -> {
            // Customer 920301 defaults to unit B920301. Both of its lines have no rent unit: the
            // first has billing method 1, the second billing method 4.
            for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (920301, 920301, 'B920301')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values (920301, 920301, 'Rent', 'Y', 920301)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                            + "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (920301, 920301, 920301, 920301, 920301, date '2020-01-01', date '2099-12-31', 1), "
                            + "(920302, 920301, 920302, 920301, 920301, date '2020-01-01', date '2099-12-31', 4)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        ProductMgr productMgr = context.getBean(ProductMgr.class);
        // For a line without a rent unit, the answer is the code of the customer's default unit.
        assertEquals("B920301", productMgr.getBusinessUnitRentForPLPC(920301, 920301, 920301, 920301));
        productMgr.updatePLPCRentBusinessUnitForRQA(920301, 920301, 920301, 920301);
        // The second call differs only in 920302, the line with billing method 4, which must be
        // left without a rent unit.
        productMgr.updatePLPCRentBusinessUnitForRQA(920301, 920302, 920301, 920301);
        // count answers the query's single value, which here is the rent unit ID itself rather
        // than a count.
        assertEquals(920301, count("select RENTBUSINESSUNIT_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920301"));
        assertEquals(0, count("select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920302 and RENTBUSINESSUNIT_ID is not null"));
    }

    @Test
    void weeklyVariationsAreExportedPerProductAndSize() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("weekly");
        inTransaction(con -> {
            // Three variations of one product and size: amounts 4 and 3 fall inside the exported
            // range, and 5 falls on a day after it.
            for (String sql : new String[] {"insert into PLANT (PLANT_ID, CODE, NAME) values (920311, '920311', 'Plant 920311')",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (920311, 'G920311')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID) values (920311, 'W920311', 'Y', 920311)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (920311, 'XL920311', 'Y')",
                    "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DELIVERYDATE, PRODUCT_ID, SIZEDEFINITION_ID, AMOUNT) values "
                            + "(920311, date '2031-03-03', 920311, 920311, 4), (920312, date '2031-03-05', 920311, 920311, 3), (920313, date '2031-03-09', 920311, 920311, 5)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The plant's EXPWEEKLYVARIATIONS setting names the temporary folder, which is where the
        // export writes its file.
        obvatia.bl.applicationaccess.SystemSetting setting = new obvatia.bl.applicationaccess.SystemSetting();
        setting.setPlant(new obvatia.bl.plant.Plant(920311));
        setting.setName("EXPWEEKLYVARIATIONS");
        setting.setDataType("S");
        setting.setValue(dir.toString());
        context.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).updateSystemSettingsList(setting);
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(920311);
        bu.setPlant(new obvatia.bl.plant.Plant(920311));
        // A dummy session with unit 920311 of plant 920311 makes the export run for that plant.
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        try {
            // From and to dates are passed as longs. Of the two code ranges, ' ' to 'ZZZZZZ' and
            // W920311 to W920311, the second narrows the export to the one product.
            context.getBean(ProductMgr.class).exportWeeklyVariations(null, ABSDateUtils.fromDateToLong(Date.valueOf("2031-03-01")),
                    ABSDateUtils.fromDateToLong(Date.valueOf("2031-03-07")), " ", "ZZZZZZ", "W920311", "W920311");
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        // Amounts inside the range add up to 4 + 3 = 7, the one after it is left out, and one CSV
        // line is written per product and size.
        assertEquals(List.of("W920311,XL920311,7"), java.nio.file.Files.readAllLines(dir.resolve("WEEKLYVARIATION.CSV")));
    }
    /** The invoice unit of a distribution point's standard delivery is its product's, also when the current unit's filter is excluded: not the internal processing unit. */
    @Test
    void theInvoiceUnitOfAStandardDeliveryIsItsProductsInvoiceUnit() throws Exception {
        inTransaction(con -> {
            // The product's activity links customer 4963050 to invoice unit 4963051 and internal
            // processing unit 4963052. Distribution point 4963053's standard delivery has one line
            // of that product.
            for (String sql : new String[] {"insert into PRODUCTGROUP (PRODUCTGROUP_ID, ACTIVITY_ID) values (4963050, 4963050)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (4963050, 'P4963050', 4963050)",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, ACTIVITY_ID, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID)"
                            + " values (4963050, 4963050, 4963050, 4963051, 4963052)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (4963050, 4963050, 4963050)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (4963050, 4963053, 1)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERCUSTOMER_ID) values (4963050, 4963050, 4963050)"}) {
                con.createStatement().execute(sql);
            }
            // The answer must be the activity's invoice unit 4963051, not its internal processing
            // unit 4963052.
            assertEquals(4963051, context.getBean(ProductMgr.class).getInvoiceBusinessUnitForProduct(4963050, 4963053, (byte) 1, Boolean.TRUE).getID());
            return null;
        });
    }

    @Test
    void plantProductSettingsLoadedAndStoredAgainKeepTheirWeight() throws Exception {
        long id = 4985200;
        // The settings are stored as new, loaded back, and stored again unchanged with flag 'U',
        // all in one transaction. The weight read straight from the table must still be 2.5, so
        // the update writes back the loaded weight.
        double weight = inTransaction(con -> {
            obvatia.dal.product.PDPlantProductSettings pd = context.getBean(obvatia.dal.product.PDPlantProductSettings.class);
            PlantProductSettings settings = new PlantProductSettings();
            settings.setDbFlag('I');
            settings.setPlant(new obvatia.bl.plant.Plant(id));
            settings.setProduct(new Product(id));
            settings.setTheoreticalWeight(2.5);
            pd.storeAll(id, new ArrayList<>(List.of(settings)));
            PlantProductSettings loaded = pd.loadAll(id).get(0);
            loaded.setDbFlag('U');
            pd.storeAll(id, new ArrayList<>(List.of(loaded)));
            return obvatia.dal.DbUtils.asDouble(obvatia.dal.DbUtils.queryRows("select THEORETICALWEIGHT from PLANTPRODUCTSETTINGS where PLANT_ID = ?", id).get(0)[0]);
        });
        assertEquals(2.5, weight);
    }

    @Test
    void aNewPackContentWithoutInactiveDateIsActive() throws Exception {
        long id = 4985500;
        int contents = inTransaction(con -> {
            // The pack product 4985500 and the content product 4985501 are seeded. The content
            // gets an active date but no inactive date.
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4985500, 'PK4985500'), (4985501, 'PC4985501')");
            PackContents content = new PackContents();
            content.setDbFlag('I');
            content.setProduct(new Product(id + 1));
            content.setSizeDefinition(new SizeDefinition(id));
            content.setFinishingMethod(new FinishingMethod(id));
            content.setAmount(2);
            content.setDateActive(Date.valueOf("2020-01-01"));
            obvatia.dal.product.PDPackContents pd = context.getBean(obvatia.dal.product.PDPackContents.class);
            pd.storeAll(id, new ArrayList<>(List.of(content)));
            // Asked for today, getAggregateContent must count the open-ended content as active,
            // giving one row.
            return pd.getAggregateContent(id, Date.valueOf(LocalDate.now())).size();
        });
        assertEquals(1, contents);
    }

    @Test
    void aTransportArticleLineMarkedRemovedIsDeletedFromThePlantsSize() throws Exception {
        long id = 4985700;
        ProductMgr productMgr = context.getBean(ProductMgr.class);
        // Plant, product, size and transport article all share the ID, and nothing is seeded
        // before the line is saved through ProductMgr.
        PlantProductSizeTranspArticle line = new PlantProductSizeTranspArticle();
        line.setPlantID(id);
        line.setProductID(id);
        line.setSizeDefinitionID(id);
        line.setTransportArticleID(id);
        line.setMaxCartQty(5);
        // The first save stores the line with a maximum cart quantity of 5.
        productMgr.saveTransportArticlesPerPlantProductSize(new ArrayList<>(List.of(line)));
        // the client marks an unselected line with -999
        line.setMaxCartQty(-999);
        // Saving the same line again with -999 must delete it rather than store the value.
        productMgr.saveTransportArticlesPerPlantProductSize(new ArrayList<>(List.of(line)));
        // The plant size's transport articles are read in a transaction and must be empty.
        assertTrue(inTransaction(con -> productMgr.getTransportArticlesPerPlantProductSize(id, id, id)).isEmpty());
    }

    /** A customer's active lines with budget protection (ProductMgr.getActivePLPCWithBudgetProtectionForCustomer) are those that got a protection of their own when their product was stored. */
    @Test
    void theActiveLinesWithBudgetProtectionAreThoseThatHaveOne() throws Exception {
        List<Long> lines = inTransaction(con -> {
            // Two active lines of customer 5004240, for products 5004240 and 5004241. Only the
            // first product passes through actionsBeforeStoreProduct.
            con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) values "
                    + "(5004240, 5004240, 5004240, date '2020-01-01', null), (5004241, 5004240, 5004241, date '2020-01-01', null)");
            context.getBean(obvatia.bl.customer.BudgetProtectionHelper.class).actionsBeforeStoreProduct(new Product(5004240));
            return context.getBean(ProductMgr.class).getActivePLPCWithBudgetProtectionForCustomer(5004240).stream().map(p -> p.getID()).toList();
        });
        // Only the line whose product went through the store step has a protection.
        assertEquals(List.of(5004240L), lines);
    }

    /** The customer's conversions to a product for the scanned UI (ProductMgr.getAllProductConversionForScannedUI) come keyed by their source product and size. */
    @Test
    void theConversionsToAProductAreKeyedByTheirSourceProductAndSize() throws Exception {
        // Collects each conversion under the key "source product/source size", mapped to the ID of
        // its first destination size. A TreeMap keeps the keys sorted.
        java.util.Map<String, Long> bySource = new java.util.TreeMap<>();
        inTransaction(con -> {
            // Two conversions of customer 5015000, from products 5015001 and 5015003 to product
            // 5015002, each with one size pair.
            con.createStatement().executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID) values"
                    + " (5015000, 5015000, 5015001, 5015002), (5015001, 5015000, 5015003, 5015002)");
            con.createStatement().executeUpdate("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID,"
                    + " DESTINATIONSIZEDEFINITION_ID) values (5015000, 5015000, 5015010, 5015020), (5015001, 5015001, 5015011, 5015021)");
            return null;
        });
        // Asks for the customer's conversions to product 5015002, with -1 for the last two
        // arguments, and reads each key's size list at its first entry.
        inTransaction(con -> context.getBean(ProductMgr.class).getAllProductConversionForScannedUI(5015000, 5015002, -1, -1))
                .forEach((source, sizes) -> bySource.put(source.getProductID() + "/" + source.getSizeDefinitionID(), sizes.get(0).getID()));
        assertEquals(java.util.Map.of("5015001/5015010", 5015020L, "5015003/5015011", 5015021L), bySource);
    }

    /** A conversion's size line stored with its source size (PDProductConversionSize) is found for that size (ProductMgr.getProductConversionSize). */
    @Test
    void aConversionsSizeLineIsFoundForItsSourceSize() throws Exception {
        // Neither the conversion nor the sizes are seeded. The size line is created through the
        // bean and found by conversion 5015100 and source size 5015101.
        obvatia.bl.customer.ProductConversionSize found = inTransaction(con -> {
            obvatia.bl.customer.ProductConversionSize line = new obvatia.bl.customer.ProductConversionSize();
            line.setProductConversion(new obvatia.bl.customer.ProductConversion(5015100));
            line.setSourceSizeDefinition(new SizeDefinition(5015101));
            line.setDestinationSizeDefinition(new SizeDefinition(5015102));
            context.getBean(obvatia.dal.customer.PDProductConversionSize.class).create(line);
            return context.getBean(ProductMgr.class).getProductConversionSize(5015100, 5015101);
        });
        assertEquals(List.of(5015101L, 5015102L), List.of(found.getSourceSizeDefinition().getID(), found.getDestinationSizeDefinition().getID()));
    }

    /** A conversion created through PDProductConversion keeps its destination product, and one loaded gives it back (as ReserveProductSizeGradeOnStock reads it). */
    @Test
    void aConversionIsStoredAndLoadedWithItsDestinationProduct() throws Exception {
        List<Long> found = inTransaction(con -> {
            obvatia.dal.customer.PDProductConversion pd = context.getBean(obvatia.dal.customer.PDProductConversion.class);
            obvatia.bl.customer.ProductConversion created = new obvatia.bl.customer.ProductConversion();
            created.setDestinationProduct(new Product(5018001));
            // One conversion is created through the bean, and its destination is then read back by
            // SQL, where queryLong answers -1 if no row is found.
            long id = pd.create(created);
            // A second conversion inserted by SQL under ID 5018000 is loaded through loadInfo, so
            // both the write side and the read side are checked.
            con.createStatement().executeUpdate("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, DESTINATIONPRODUCT_ID) values (5018000, 5018002)");
            obvatia.bl.customer.ProductConversion loaded = new obvatia.bl.customer.ProductConversion(5018000);
            pd.loadInfo(loaded);
            // A missing destination product shows up as -1 rather than failing on null.
            return List.of(obvatia.dal.DbUtils.queryLong(-1, "select DESTINATIONPRODUCT_ID from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?", id),
                    loaded.getDestinationProduct() == null ? -1L : loaded.getDestinationProduct().getID());
        });
        assertEquals(List.of(5018001L, 5018002L), found);
    }

    /** A link of a unique item and a fabric charge created through PDUniqueItemFabricCharge is stored with them, and found by the charge and by the item (not ragged). */
    @Test
    void aFabricChargeLinkIsStoredWithItsItemAndChargeAndFoundByThem() throws Exception {
        List<Object> found = inTransaction(con -> {
            obvatia.bl.scan.UniqueItemFabricCharge link = new obvatia.bl.scan.UniqueItemFabricCharge();
            link.setUniqueItemID(5022020);
            link.setFabricChargeID(5022021);
            // The link is created through the bean and then checked four ways: its raw row,
            // whether the charge counts as used, the item's links asked with false, and asked with
            // true.
            long id = context.getBean(obvatia.dal.scan.PDUniqueItemFabricCharge.class).create(link);
            ProductMgr productMgr = context.getBean(ProductMgr.class);
            List<obvatia.bl.scan.UniqueItemFabricCharge> ofItem = productMgr.getUniqueItemFabricCharge(5022020, false);
            // RAGGED is stored as 'N' for a link created without setting it, and the item asked
            // with true gives no link.
            return List.of(obvatia.dal.DbUtils.queryRows("select UNIQUEITEM_ID, FABRICCHARGE_ID, RAGGED from UNIQUEITEMFABRICCHARGE where UNIQUEITEMFABRICCHARGE_ID = ?", id).stream()
                            .map(r -> obvatia.dal.DbUtils.asLong(r[0]) + " " + obvatia.dal.DbUtils.asLong(r[1]) + " " + r[2]).toList(),
                    productMgr.isFabricChargeUsedOnUniqueItem(5022021), ofItem.stream().map(l -> l.getID() + " " + l.getFabricChargeID()).toList(),
                    productMgr.getUniqueItemFabricCharge(5022020, true).size(), id);
        });
        // The created ID comes back as the fifth element, so the expected list can include it.
        long id = (Long) found.get(4);
        assertEquals(List.of(List.of("5022020 5022021 N"), true, List.of(id + " 5022021"), 0, id), found);
    }

    /** A modification kept in stock with the standard size is created, stored and loaded back with that flag (Y). */
    @Test
    void aModificationKeepsItsStockWithStandardSizeFlag() throws Exception {
        PDModification pdModification = context.getBean(PDModification.class);
        // The modification is created in one transaction and loaded and stored in another, so the
        // store of the web application flag must keep the stock flag.
        long id = inTransaction(con -> {
            Modification modification = new Modification();
            modification.setCode("I74-M1");
            modification.setStockWithStandardSize(true);
            return pdModification.create(modification);
        });
        Modification loaded = new Modification(id);
        inTransaction(con -> {
            pdModification.loadInfo(loaded);
            loaded.setUseInWebApplication(true);
            pdModification.store(loaded);
            return null;
        });
        assertTrue(loaded.isStockWithStandardSize());
        // Besides the loaded object, the row itself must have both flags set to 'Y'.
        assertEquals(1, count("select count(*) from MODIFICATION where MODIFICATION_ID = " + id + " and STOCKWITHSTANDARDSIZE = 'Y' and USEINWEBAPPLICATION = 'Y'"));
    }
}
