/*
 * Groups six integer counters about an item's use: total washes against the product's wash limit,
 * weeks since the last issue and weeks in circulation before it, and repair and rewash totals.
 * RewashScannedItemDTOMapper fills it from a UniqueItem, and any field left unset keeps Java's
 * default of zero.
 */
package obvatia.rest.client.dtos.scan;

public class ItemLifespanDTO {

    private int washesTotal;

    private int productMaxWashes;

    private int weeksSinceLastIssueDate;

    /**
     * Holds whole weeks only, because the mapper divides a day count by 7 with integer division,
     * so 20 days is stored as 2.
     */
    private int weeksInCircPrevIssue;

    private int repairsTotal;

    private int rewashTotal;

    public int getWashesTotal() {
        return washesTotal;
    }

    public void setWashesTotal(int washesTotal) {
        this.washesTotal = washesTotal;
    }

    public int getProductMaxWashes() {
        return productMaxWashes;
    }

    public void setProductMaxWashes(int productMaxWashes) {
        this.productMaxWashes = productMaxWashes;
    }

    public int getWeeksSinceLastIssueDate() {
        return weeksSinceLastIssueDate;
    }

    public void setWeeksSinceLastIssueDate(int weeksSinceLastIssueDate) {
        this.weeksSinceLastIssueDate = weeksSinceLastIssueDate;
    }

    public int getWeeksInCircPrevIssue() {
        return weeksInCircPrevIssue;
    }

    public void setWeeksInCircPrevIssue(int weeksInCircPrevIssue) {
        this.weeksInCircPrevIssue = weeksInCircPrevIssue;
    }

    public int getRepairsTotal() {
        return repairsTotal;
    }

    public void setRepairsTotal(int repairsTotal) {
        this.repairsTotal = repairsTotal;
    }

    public int getRewashTotal() {
        return rewashTotal;
    }

    public void setRewashTotal(int rewashTotal) {
        this.rewashTotal = rewashTotal;
    }

}
