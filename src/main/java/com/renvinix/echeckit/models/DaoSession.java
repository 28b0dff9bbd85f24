/*
 * Holds one database connection together with one DAO per entity type, all sharing this session.
 * The constructor copies each DAO's configuration out of the supplied map, gives the copy an
 * identity scope of the requested type, builds the DAO on that copy and registers it under its
 * entity class. Entities loaded through these DAOs resolve their relations through the getters
 * here. clear() empties every identity scope at once.
 */
package com.renvinix.echeckit.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One configuration per DAO, cloned from the map so the identity scopes set up here belong to
     * this session; clear() reaches the caches through these fields.
     */
    private final DaoConfig dataPartDaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig collectionItemDaoConfig;
    private final DaoConfig collectionDaoConfig;
    private final DaoConfig organizationDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig sectionDaoConfig;
    private final DaoConfig roleDaoConfig;
    private final DaoConfig sectionDataPartDaoConfig;
    private final DaoConfig reportDaoConfig;
    private final DaoConfig stateDaoConfig;
    private final DaoConfig stateTransitionDaoConfig;
    private final DaoConfig appMenuItemDaoConfig;
    private final DaoConfig reportTypeDaoConfig;

    /**
     * Each DAO is built once in the constructor with this session as owner and is returned
     * unchanged by its getter, so every caller of one session shares the same instance.
     */
    private final DataPartDao dataPartDao;
    private final ImageDao imageDao;
    private final CollectionItemDao collectionItemDao;
    private final CollectionDao collectionDao;
    private final OrganizationDao organizationDao;
    private final UserDao userDao;
    private final SectionDao sectionDao;
    private final RoleDao roleDao;
    private final SectionDataPartDao sectionDataPartDao;
    private final ReportDao reportDao;
    private final StateDao stateDao;
    private final StateTransitionDao stateTransitionDao;
    private final AppMenuItemDao appMenuItemDao;
    private final ReportTypeDao reportTypeDao;

    /**
     * daoConfigMap must hold an entry for each of the fourteen DAO classes below; a missing one
     * makes get return null and the clone call throw NullPointerException. The type chooses how
     * each DAO caches loaded entities, for example IdentityScopeType.Session keeps one object per
     * key for the life of this session.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The superclass keeps db for the session-level operations that it routes through
        // registered DAOs.
        super(db);

        // The identity scope is set on the copy, not on the map's entry, so another session built
        // from the same map gets caches of its own.
        dataPartDaoConfig = daoConfigMap.get(DataPartDao.class).clone();
        dataPartDaoConfig.initIdentityScope(type);

        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);

        collectionItemDaoConfig = daoConfigMap.get(CollectionItemDao.class).clone();
        collectionItemDaoConfig.initIdentityScope(type);

        collectionDaoConfig = daoConfigMap.get(CollectionDao.class).clone();
        collectionDaoConfig.initIdentityScope(type);

        organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
        organizationDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        sectionDaoConfig = daoConfigMap.get(SectionDao.class).clone();
        sectionDaoConfig.initIdentityScope(type);

        roleDaoConfig = daoConfigMap.get(RoleDao.class).clone();
        roleDaoConfig.initIdentityScope(type);

        sectionDataPartDaoConfig = daoConfigMap.get(SectionDataPartDao.class).clone();
        sectionDataPartDaoConfig.initIdentityScope(type);

        reportDaoConfig = daoConfigMap.get(ReportDao.class).clone();
        reportDaoConfig.initIdentityScope(type);

        stateDaoConfig = daoConfigMap.get(StateDao.class).clone();
        stateDaoConfig.initIdentityScope(type);

        stateTransitionDaoConfig = daoConfigMap.get(StateTransitionDao.class).clone();
        stateTransitionDaoConfig.initIdentityScope(type);

        appMenuItemDaoConfig = daoConfigMap.get(AppMenuItemDao.class).clone();
        appMenuItemDaoConfig.initIdentityScope(type);

        reportTypeDaoConfig = daoConfigMap.get(ReportTypeDao.class).clone();
        reportTypeDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is ready; each receives this session so the
        // entities it loads can be attached to it and resolve relations.
        dataPartDao = new DataPartDao(dataPartDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        collectionItemDao = new CollectionItemDao(collectionItemDaoConfig, this);
        collectionDao = new CollectionDao(collectionDaoConfig, this);
        organizationDao = new OrganizationDao(organizationDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        sectionDao = new SectionDao(sectionDaoConfig, this);
        roleDao = new RoleDao(roleDaoConfig, this);
        sectionDataPartDao = new SectionDataPartDao(sectionDataPartDaoConfig, this);
        reportDao = new ReportDao(reportDaoConfig, this);
        stateDao = new StateDao(stateDaoConfig, this);
        stateTransitionDao = new StateTransitionDao(stateTransitionDaoConfig, this);
        appMenuItemDao = new AppMenuItemDao(appMenuItemDaoConfig, this);
        reportTypeDao = new ReportTypeDao(reportTypeDaoConfig, this);

        // Registration maps each entity class to its DAO in the superclass, letting generic
        // session calls such as insert or load find the right DAO from an entity's class.
        registerDao(DataPart.class, dataPartDao);
        registerDao(Image.class, imageDao);
        registerDao(CollectionItem.class, collectionItemDao);
        registerDao(Collection.class, collectionDao);
        registerDao(Organization.class, organizationDao);
        registerDao(User.class, userDao);
        registerDao(Section.class, sectionDao);
        registerDao(Role.class, roleDao);
        registerDao(SectionDataPart.class, sectionDataPartDao);
        registerDao(Report.class, reportDao);
        registerDao(State.class, stateDao);
        registerDao(StateTransition.class, stateTransitionDao);
        registerDao(AppMenuItem.class, appMenuItemDao);
        registerDao(ReportType.class, reportTypeDao);
    }
    
    /**
     * Empties every identity scope so the next load of any entity reads from the database instead
     * of returning a cached object; entities already held by callers are left as they are and
     * tables are not touched.
     */
    public void clear() {
        dataPartDaoConfig.clearIdentityScope();
        imageDaoConfig.clearIdentityScope();
        collectionItemDaoConfig.clearIdentityScope();
        collectionDaoConfig.clearIdentityScope();
        organizationDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
        sectionDaoConfig.clearIdentityScope();
        roleDaoConfig.clearIdentityScope();
        sectionDataPartDaoConfig.clearIdentityScope();
        reportDaoConfig.clearIdentityScope();
        stateDaoConfig.clearIdentityScope();
        stateTransitionDaoConfig.clearIdentityScope();
        appMenuItemDaoConfig.clearIdentityScope();
        reportTypeDaoConfig.clearIdentityScope();
    }

    public DataPartDao getDataPartDao() {
        return dataPartDao;
    }

    public ImageDao getImageDao() {
        return imageDao;
    }

    public CollectionItemDao getCollectionItemDao() {
        return collectionItemDao;
    }

    public CollectionDao getCollectionDao() {
        return collectionDao;
    }

    public OrganizationDao getOrganizationDao() {
        return organizationDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public SectionDao getSectionDao() {
        return sectionDao;
    }

    public RoleDao getRoleDao() {
        return roleDao;
    }

    public SectionDataPartDao getSectionDataPartDao() {
        return sectionDataPartDao;
    }

    public ReportDao getReportDao() {
        return reportDao;
    }

    public StateDao getStateDao() {
        return stateDao;
    }

    public StateTransitionDao getStateTransitionDao() {
        return stateTransitionDao;
    }

    public AppMenuItemDao getAppMenuItemDao() {
        return appMenuItemDao;
    }

    public ReportTypeDao getReportTypeDao() {
        return reportTypeDao;
    }

}
