/*
 * Carries one country's code together with the Radar entities supplied for it in an update,
 * grouped under a DataUpdate. The first two constructors start with an empty list. The third
 * constructor and setRadars keep the given list reference itself, so later changes to that list
 * show through here.
 */
package radar.gps.free.gratis.model.update;

import java.util.ArrayList;

import radar.gps.free.gratis.model.dao.Radar;

public class CountryUpdate {
    private String code;
    private ArrayList<Radar> radars;

    public CountryUpdate() {
        radars = new ArrayList<>();
    }

    public CountryUpdate(String code) {
        this.code = code;
        radars = new ArrayList<>();
    }

    public CountryUpdate(String code, ArrayList<Radar> radars) {
        this.code = code;
        this.radars = radars;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<Radar> getRadars() {
        return radars;
    }

    public void setRadars(ArrayList<Radar> radars) {
        this.radars = radars;
    }
}
