/*
 * Extends the product, size and finishing method id triple with the codes and descriptions of
 * those three parts, a unique pool item flag and two scanout pool quantities. Equality, hashing
 * and ordering are inherited and use only the three ids. Two instances with the same ids but
 * different codes or quantities are therefore equal, and a HashSet or TreeSet keeps only one of
 * them.
 */
package obvatia.dto.product;

public class DTOProductSizeFMCodeInfo extends DTOProductSizeFinishingMethod {

    private String productCode;
    private String productDesc;

    private String sizeCode;
    private String sizeDesc;

    private String fmCode;
    private String fmDesc;

    private boolean uniquePoolItem;

    /**
     * Plain ints with no bounds check; they default to 0.
     */
    private int scanoutPoolQuantityLOG;
    private int scanoutPoolQuantityCOG;

    /**
     * Only the ids are set here; every other field stays null, false or 0 until its setter is
     * called.
     */
    public DTOProductSizeFMCodeInfo(long productID, long sizeDefinitionID, long finishingMethodID) {
        super(productID, sizeDefinitionID, finishingMethodID);
    }


    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public boolean isUniquePoolItem() {
        return uniquePoolItem;
    }

    public void setUniquePoolItem(boolean uniquePoolItem) {
        this.uniquePoolItem = uniquePoolItem;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getFmCode() {
        return fmCode;
    }

    public void setFmCode(String fmCode) {
        this.fmCode = fmCode;
    }

    public int getScanoutPoolQuantityLOG() {
        return scanoutPoolQuantityLOG;
    }

    public void setScanoutPoolQuantityLOG(int scanoutPoolQuantityLOG) {
        this.scanoutPoolQuantityLOG = scanoutPoolQuantityLOG;
    }

    public int getScanoutPoolQuantityCOG() {
        return scanoutPoolQuantityCOG;
    }

    public void setScanoutPoolQuantityCOG(int scanoutPoolQuantityCOG) {
        this.scanoutPoolQuantityCOG = scanoutPoolQuantityCOG;
    }

    public String getSizeDesc() {
        return sizeDesc;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    public String getFmDesc() {
        return fmDesc;
    }

    public void setFmDesc(String fmDesc) {
        this.fmDesc = fmDesc;
    }
}
