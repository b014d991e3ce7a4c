/*
 * Holds one place's title, address, coordinates, distance and image paths as a serializable bean
 * that is set and read through plain accessors, and orders places by their distance.
 */
package app.place;

import java.io.Serializable;

public class PlaceInfo implements Serializable, Comparable<PlaceInfo> {

    private String title;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Read by compareTo, which uses only its whole part.
     */
    private double distance;

    private String originalPath;
    private String thumbnailPath;

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int compareTo(PlaceInfo other) {
        // Both distances are truncated toward zero before comparing, so 2.1 and 2.9 both become 2
        // and compare equal, and an ascending sort puts nearer places first.
        return Integer.valueOf((int) distance).compareTo((int) other.distance);
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getTitle() {
        return title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        // Prints every field, with each string in quotes; a null string prints as null.
        return "MXPlace{" +
                "title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", originalPath='" + originalPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                '}';
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

}
