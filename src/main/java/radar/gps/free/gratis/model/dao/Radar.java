/*
 * Holds one radar row: its coordinates, an optional name and speed, and the ids of its Country and
 * TypeRadar. Once attached through __setDaoSession, it resolves those two to-one relations lazily
 * through the DaoSession and caches each result against the key it was loaded for. It also
 * forwards delete, update and refresh to its RadarDao. The hand-written methods map the type id
 * and speed to string and drawable resources, and turn the coordinates into Android Location or
 * map LatLng values for distance checks and map display.
 */
package radar.gps.free.gratis.model.dao;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.dao.DaoException;

import radares.moviles.fijos.gratis.R;

public class Radar {

    private Long id;
    private double longitude;
    private double latitude;
    private String name;
    /**
     * A null speed is kept as null, but getSpeed and the resource mappers read it as 0.
     */
    private Integer speed;
    private long countryId;
    private long typeRadarId;


    /** Used to resolve relations */
    @SuppressWarnings("unused")
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @SuppressWarnings("unused")
    private transient RadarDao myDao;

    private Country country;
    /**
     * Key of the Country last loaded into country, null until first resolution; getCountry
     * compares it with countryId to spot a stale cache.
     */
    private Long country__resolvedKey;

    private TypeRadar typeRadar;
    private Long typeRadar__resolvedKey;

    /**
     * Built lazily by getPosition from the coordinates present at that moment.
     */
    private LatLng position;

    public Radar() {
    }

    /**
     * Sets only the key, so coordinates and both relation ids stay 0 until set.
     */
    public Radar(Long id) {
        this.id = id;
    }

    /**
     * Field-by-field constructor that attaches no session, so relation getters and the
     * active-entity calls throw until __setDaoSession is called.
     */
    public Radar(Long id, double longitude, double latitude, String name, Integer speed, long countryId, long typeRadarId) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.speed = speed;
        this.countryId = countryId;
        this.typeRadarId = typeRadarId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and delete, update and refresh
        // then throw.
        myDao = daoSession != null ? daoSession.getRadarDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSpeed() {
        // Example: a radar saved without a speed returns 0 here, not null.
        return speed!=null ? speed : 0;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public long getTypeRadarId() {
        return typeRadarId;
    }

    public void setTypeRadarId(long typeRadarId) {
        this.typeRadarId = typeRadarId;
    }

    /** To-one relationship, resolved on first access. */
    public Country getCountry() {
        long __key = this.countryId;
        // Loads only when nothing is cached or countryId has changed since. Example: after
        // resolving country 5, setCountryId(7) makes the next call load country 7, while repeated
        // calls for 5 run no query.
        if (country__resolvedKey == null || !country__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CountryDao targetDao = daoSession.getCountryDao();
            Country countryNew = targetDao.load(__key);
            // The query runs outside the lock; only the cached object and its key are updated
            // together, so they stay paired.
            synchronized (this) {
                country = countryNew;
            	country__resolvedKey = __key;
            }
        }
        return country;
    }

    public void setCountry(Country country) {
        // countryId has a not-null constraint, so a null relation is refused rather than clearing
        // the id.
        if (country == null) {
            throw new DaoException(
                    "To-one property 'countryId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.country = country;
            // Keeping countryId and the resolved key equal lets the next getCountry return this
            // object without a query.
            countryId = country.getId();
            country__resolvedKey = countryId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public TypeRadar getTypeRadar() {
        long __key = this.typeRadarId;
        // Same caching rule as getCountry, keyed on typeRadarId.
        if (typeRadar__resolvedKey == null || !typeRadar__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TypeRadarDao targetDao = daoSession.getTypeRadarDao();
            TypeRadar typeRadarNew = targetDao.load(__key);
            synchronized (this) {
                typeRadar = typeRadarNew;
            	typeRadar__resolvedKey = __key;
            }
        }
        return typeRadar;
    }

    public void setTypeRadar(TypeRadar typeRadar) {
        if (typeRadar == null) {
            throw new DaoException(
                    "To-one property 'typeRadarId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.typeRadar = typeRadar;
            // As in setCountry, matching the id and resolved key means getTypeRadar returns this
            // object without loading.
            typeRadarId = typeRadar.getId();
            typeRadar__resolvedKey = typeRadarId;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // Each active-entity call needs an attached session, and this check turns detached use
        // into a DaoException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public boolean isFixed(){
        // True only for type ids 4, 6, 7 and 10; every other id counts as not fixed.
        return typeRadarId == 10 || typeRadarId == 4 || typeRadarId == 4 || typeRadarId == 6 || typeRadarId == 7;
    }

    public Location getLocation(String locationProvider){
        // Returns a new Location on each call, tagged with the given provider name and with only
        // latitude and longitude set.
        Location result = new Location(locationProvider);
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
    }

    public LatLng getPosition(){
        // Built once; later setLatitude or setLongitude calls leave the cached LatLng unchanged.
        if(position == null) {
            position = new LatLng(latitude, longitude);
        }
        return position;
    }

    public float getDistanceFromLocation(Location location, String locationProvider){
        // Straight-line distance in meters from this radar to the given location, computed by
        // Location.distanceTo.
        return getLocation(locationProvider).distanceTo(location);
    }

    public int getTypeResource(){
        int id;
        // Ids 1 and 2 share the camouflaged label, and 3 and 9 each have their own. Any other id,
        // including those isFixed accepts, falls back to the fixed label.
        switch ((int)typeRadarId)   {
            case 1:
            case 2:
                id = R.string.radar_type_camouflaged;
                break;
            case 3:
                id = R.string.radar_type_control_alcohol;
                break;
            case 9:
                id = R.string.radar_type_semaphore;
                break;
            default:
                id = R.string.radar_type_fixed;
                break;
        }
        return id;
    }

    public int getIconResource(){
        // Only exact speeds 10 through 100 in steps of ten, plus 120, have icons. Anything else,
        // such as a missing speed read as 0 or a speed of 110, gets the launcher icon.
        int speed = this.speed != null ? this.speed : 0;
        int id;
        switch (speed){
            case 10:
                id = R.drawable.ic_radar_anim_10_0;
                break;
            case 20:
                id = R.drawable.ic_radar_anim_20_0;
                break;
            case 30:
                id = R.drawable.ic_radar_anim_30_0;
                break;
            case 40:
                id = R.drawable.ic_radar_anim_40_0;
                break;
            case 50:
                id = R.drawable.ic_radar_anim_50_0;
                break;
            case 60:
                id = R.drawable.ic_radar_anim_60_0;
                break;
            case 70:
                id = R.drawable.ic_radar_anim_70_0;
                break;
            case 80:
                id = R.drawable.ic_radar_anim_80_0;
                break;
            case 90:
                id = R.drawable.ic_radar_anim_90_0;
                break;
            case 100:
                id = R.drawable.ic_radar_anim_100_0;
                break;
            case 120:
                id = R.drawable.ic_radar_anim_120_0;
                break;
            default:
                id = R.drawable.ic_launcher;
                break;
        }
        return id;
    }

    public int getImageAnimResource(){
        // Uses the same speed buckets as getIconResource but picks the full-size animation;
        // unmatched speeds fall back to the main radar animation.
        int speed = this.speed != null ? this.speed : 0;
        int id;
        switch (speed){
            case 10:
                id = R.drawable.ra_anim_radar_10;
                break;
            case 20:
                id = R.drawable.ra_anim_radar_20;
                break;
            case 30:
                id = R.drawable.ra_anim_radar_30;
                break;
            case 40:
                id = R.drawable.ra_anim_radar_40;
                break;
            case 50:
                id = R.drawable.ra_anim_radar_50;
                break;
            case 60:
                id = R.drawable.ra_anim_radar_60;
                break;
            case 70:
                id = R.drawable.ra_anim_radar_70;
                break;
            case 80:
                id = R.drawable.ra_anim_radar_80;
                break;
            case 90:
                id = R.drawable.ra_anim_radar_90;
                break;
            case 100:
                id = R.drawable.ra_anim_radar_100;
                break;
            case 120:
                id = R.drawable.ra_anim_radar_120;
                break;
            default:
                id = R.drawable.ra_anim_main_radar;
                break;
        }
        return id;
    }

    public int getIconAnimResource(){
        // Map variant of the speed animations, with the same buckets and the same main radar
        // fallback as getImageAnimResource.
        int speed = this.speed != null ? this.speed : 0;
        int id;
        switch (speed){
            case 10:
                id = R.drawable.ra_anim_radar_10_map;
                break;
            case 20:
                id = R.drawable.ra_anim_radar_20_map;
                break;
            case 30:
                id = R.drawable.ra_anim_radar_30_map;
                break;
            case 40:
                id = R.drawable.ra_anim_radar_40_map;
                break;
            case 50:
                id = R.drawable.ra_anim_radar_50_map;
                break;
            case 60:
                id = R.drawable.ra_anim_radar_60_map;
                break;
            case 70:
                id = R.drawable.ra_anim_radar_70_map;
                break;
            case 80:
                id = R.drawable.ra_anim_radar_80_map;
                break;
            case 90:
                id = R.drawable.ra_anim_radar_90_map;
                break;
            case 100:
                id = R.drawable.ra_anim_radar_100_map;
                break;
            case 120:
                id = R.drawable.ra_anim_radar_120_map;
                break;
            default:
                id = R.drawable.ra_anim_main_radar;
                break;
        }
        return id;
    }
    // KEEP METHODS END

    @Override
    public boolean equals(Object o) {
        // Compares by id only, and two unsaved radars with null ids count as equal. Null or any
        // other class is not equal. hashCode matches.
        if (!(o instanceof Radar)) {
            return false;
        }
        Long otherId = ((Radar)o).getId();
        return this.getId() == null ? otherId == null : this.getId().equals(otherId);
    }

    @Override
    public int hashCode() {
        return this.getId() == null ? 0 : this.getId().hashCode();
    }
}
