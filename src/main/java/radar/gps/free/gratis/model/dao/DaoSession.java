/*
 * Builds one greenDAO session over a SQLiteDatabase that holds a DAO for each of the three
 * entities: TypeRadar, Country and Radar. For each entity, the constructor copies the shared
 * DaoConfig from the passed map and gives the copy an identity scope of the requested type. It
 * then builds the DAO on that copy and registers it under the entity class, so entity caches
 * belong to this session. Radar entities reach their sibling DAOs through this session to resolve
 * relations.
 */
package radar.gps.free.gratis.model.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig typeRadarDaoConfig;
    private final DaoConfig countryDaoConfig;
    private final DaoConfig radarDaoConfig;

    private final TypeRadarDao typeRadarDao;
    private final CountryDao countryDao;
    private final RadarDao radarDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line private to this session instead
        // of altering the config shared in the map.
        typeRadarDaoConfig = daoConfigMap.get(TypeRadarDao.class).clone();
        typeRadarDaoConfig.initIdentityScope(type);

        countryDaoConfig = daoConfigMap.get(CountryDao.class).clone();
        countryDaoConfig.initIdentityScope(type);

        radarDaoConfig = daoConfigMap.get(RadarDao.class).clone();
        radarDaoConfig.initIdentityScope(type);

        typeRadarDao = new TypeRadarDao(typeRadarDaoConfig, this);
        countryDao = new CountryDao(countryDaoConfig, this);
        radarDao = new RadarDao(radarDaoConfig, this);

        registerDao(TypeRadar.class, typeRadarDao);
        registerDao(Country.class, countryDao);
        registerDao(Radar.class, radarDao);
    }
    
    /**
     * Empties all three identity-scope caches, so later loads build fresh objects from the
     * database rather than returning previously cached instances.
     */
    public void clear() {
        typeRadarDaoConfig.getIdentityScope().clear();
        countryDaoConfig.getIdentityScope().clear();
        radarDaoConfig.getIdentityScope().clear();
    }

    public TypeRadarDao getTypeRadarDao() {
        return typeRadarDao;
    }

    public CountryDao getCountryDao() {
        return countryDao;
    }

    public RadarDao getRadarDao() {
        return radarDao;
    }

}
