/*
 * Creates the greenDAO session that owns HistoryDao: the constructor copies the HistoryDao config
 * from the map, gives the copy its own identity scope, and registers the DAO for History so the
 * base session's generic calls reach it.
 */
package cn.com.brasarix.multiscreen.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Session of the DAOs, written in the form greenDAO's generator gives a DaoSession.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig historyDaoConfig;

    private final HistoryDao historyDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a HistoryDao entry. Cloning keeps this session's identity scope out of
        // the shared config.
        historyDaoConfig = daoConfigMap.get(HistoryDao.class).clone();
        historyDaoConfig.initIdentityScope(type);

        historyDao = new HistoryDao(historyDaoConfig, this);

        registerDao(History.class, historyDao);
    }
    
    public HistoryDao getHistoryDao() {
        return historyDao;
    }

}
