package app.location;

import android.net.Uri;

/**
 * A location (province, city, city code) and the time it was taken.
 */
public class LocationInfo {
    // where the location came from, e.g. "ip"
    private final String source;
    private String province;
    private String city;
    private String cityCode;
    private long lastTime;

    /**
     * The source is fixed here. Only the other fields have setters.
     */
    public LocationInfo(String source) {
        this.source = source;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * Returns lastTime. LocationFetcher sets it in ms since the epoch.
     */
    public long getTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * "&province=..&city=..&cityCode=.." with URL-encoded values.
     */
    public String toQueryParams() {
        // Starts with "&" so it can be appended to a URL that already has a query. Each value is
        // encoded, so a space becomes %20.
        return "&province=" + Uri.encode(province) + "&city=" + Uri.encode(city)
                + "&cityCode=" + Uri.encode(cityCode);
    }
}
