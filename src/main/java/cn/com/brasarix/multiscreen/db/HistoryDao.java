/*
 * Maps History objects to rows of the HISTORY table for greenDAO. The Properties ordinals, the
 * column order in createTable, the statement indexes in bindValues (ordinal plus one) and the
 * cursor offsets in readEntity all follow one order, so adding or moving a column means changing
 * all four together. Object fields are bound or read only when not null, and primitive fields
 * always, which matches the NOT NULL columns. After an insert, the new row id is written back into
 * the entity, and greenDAO's identity scope is keyed on that id.
 */
package cn.com.brasarix.multiscreen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "HISTORY", written in the form greenDAO's generator gives a DAO.
 */
public class HistoryDao extends AbstractDao<History, Long> {

    public static final String TABLENAME = "HISTORY";

    /**
     * Properties of entity History.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the primary key, mapped to _id. Ordinal 0 is also the cursor offset that readKey
         * uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CurrentBytes = new Property(1, long.class, "currentBytes", false, "CURRENT_BYTES");
        public final static Property Direction = new Property(2, int.class, "direction", false, "DIRECTION");
        public final static Property FileName = new Property(3, String.class, "fileName", false, "FILE_NAME");
        public final static Property FilePath = new Property(4, String.class, "filePath", false, "FILE_PATH");
        public final static Property FileType = new Property(5, int.class, "fileType", false, "FILE_TYPE");
        public final static Property Timestamp = new Property(6, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property TotalBytes = new Property(7, long.class, "totalBytes", false, "TOTAL_BYTES");
        public final static Property UserName = new Property(8, String.class, "userName", false, "USER_NAME");
    };

    /**
     * Built by DaoSession with its per-session config.
     */
    public HistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CURRENT_BYTES\" INTEGER NOT NULL ," + // 1: currentBytes
                "\"DIRECTION\" INTEGER NOT NULL ," + // 2: direction
                "\"FILE_NAME\" TEXT," + // 3: fileName
                "\"FILE_PATH\" TEXT," + // 4: filePath
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 5: fileType
                "\"TIMESTAMP\" INTEGER," + // 6: timestamp
                "\"TOTAL_BYTES\" INTEGER NOT NULL ," + // 7: totalBytes
                "\"USER_NAME\" TEXT);"); // 8: userName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HISTORY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, History entity) {
        // The statement is reused between entities, so its bindings are cleared first. Otherwise a
        // null field, which is left unbound, would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id is NULL, so SQLite assigns the next AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCurrentBytes());
        stmt.bindLong(3, entity.getDirection());
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(4, fileName);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(5, filePath);
        }
        stmt.bindLong(6, entity.getFileType());
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // The Date is stored as its getTime() milliseconds; readEntity turns them back into a
            // Date.
            stmt.bindLong(7, timestamp.getTime());
        }
        stmt.bindLong(8, entity.getTotalBytes());
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(9, userName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor. It is non-zero when the
        // row holds other columns before it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public History readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull so that SQL NULL becomes Java null. The NOT NULL
        // columns are read straight into primitives.
        History entity = new History( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // currentBytes
            cursor.getInt(offset + 2), // direction
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fileName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // filePath
            cursor.getInt(offset + 5), // fileType
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // timestamp
            cursor.getLong(offset + 7), // totalBytes
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // userName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, History entity, int offset) {
        // Overwrites every field of an existing entity so it can be refreshed in place. Uses the
        // same column offsets as the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCurrentBytes(cursor.getLong(offset + 1));
        entity.setDirection(cursor.getInt(offset + 2));
        entity.setFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFilePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileType(cursor.getInt(offset + 5));
        entity.setTimestamp(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setTotalBytes(cursor.getLong(offset + 7));
        entity.setUserName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(History entity, long rowId) {
        // rowId is the value SQLite returned for the insert. Because _id is INTEGER PRIMARY KEY,
        // it is the new key itself.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(History entity) {
        // A null entity has no key; it returns null rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true allows update and refresh on this DAO, whose entity has a single Long key.
        return true;
    }
    
}
