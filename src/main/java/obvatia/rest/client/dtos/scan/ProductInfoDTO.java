/*
 * Holds two text descriptions, color and fabric, as plain strings; no IDs are carried, so nothing
 * here links back to a color or fabric record.
 */
package obvatia.rest.client.dtos.scan;

/**
 * Product color and fabric descriptions shown for a scanned item.
 */
public class ProductInfoDTO {

    private String color;
    private String fabric;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFabric() {
        return fabric;
    }

    public void setFabric(String fabric) {
        this.fabric = fabric;
    }

}
