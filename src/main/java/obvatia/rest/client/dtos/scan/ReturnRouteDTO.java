/*
 * Describes a return route by date, day colour, route number and description, with plain getters
 * and setters.
 */
package obvatia.rest.client.dtos.scan;

public class ReturnRouteDTO {

    /**
     * A raw long whose unit and epoch are fixed by whoever fills it.
     */
    private long date;

    private String dayColor;

    /**
     * Held as an int here, while InquiryBundleResponseDTO holds routeNumber as a long, so copying
     * from there to here needs a narrowing cast.
     */
    private int routeNumber;

    private String routeDescription;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDayColor() {
        return dayColor;
    }

    public void setDayColor(String dayColor) {
        this.dayColor = dayColor;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

}
