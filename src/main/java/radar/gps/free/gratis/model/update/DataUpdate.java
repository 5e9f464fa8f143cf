/*
 * Top-level container for an update: a timestamp plus the per-country CountryUpdate groups.
 * updateTime stays 0 when not given. Both short constructors start with an empty countries list,
 * while the full constructor and setCountries store the passed list reference as is, including
 * null.
 */
package radar.gps.free.gratis.model.update;

import java.util.ArrayList;

public class DataUpdate {
    private long updateTime;
    private ArrayList<CountryUpdate> countries;

    public DataUpdate() {
        this.countries = new ArrayList<>();
    }

    public DataUpdate(long updateTime) {
        this.updateTime = updateTime;
        countries = new ArrayList<>();
    }

    public DataUpdate(long updateTime, ArrayList<CountryUpdate> countries) {
        this.updateTime = updateTime;
        this.countries = countries;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public ArrayList<CountryUpdate> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<CountryUpdate> countries) {
        this.countries = countries;
    }
}
