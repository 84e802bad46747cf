/*
 * When Room opens the database, createOpenHelper builds a RoomOpenHelper at AtsDatabase.VERSION.
 * Its delegate creates the tables on first creation, drops them on a destructive migration and
 * forwards lifecycle events to registered callbacks. The invalidation tracker, clearAllTables and
 * the drop step all work from the same TABLES list. Each DAO getter creates its implementation
 * lazily, once per database instance, using double-checked locking on the volatile fields.
 */
package com.selmemex.ats.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.database.dao.BloomFilterDao;
import app.database.dao.BloomFilterDaoImpl;
import app.database.dao.EnvelopeDao;
import app.database.dao.EnvelopeDaoImpl;
import app.database.dao.IdentifierDao;
import app.database.dao.IdentifierDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of {@link AtsDatabase}, in the form Room's compiler gives: it creates the
 * four tables and hands out the DAO implementations.
 */
public final class AtsDatabase_Impl extends AtsDatabase {
  /**
   * envelope and identifier get autoincremented integer keys, bloom_filter is keyed by dealId, and
   * identifier_deal has a composite key of userId and dealId, so each pair is stored once.
   */
  private static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `envelope` (`userId` INTEGER, `envelope` TEXT, `envelope24` TEXT, `envelope25` TEXT, `lastRefreshTime` INTEGER, `createdAt` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `bloom_filter` (`dealId` TEXT NOT NULL, `filePath` TEXT, `dealName` TEXT, `status` TEXT, `version` INTEGER, `expiryDate` INTEGER, `salt` TEXT, `inputSize` INTEGER, `sizeInBytes` INTEGER, `dateCreated` INTEGER, `accuracy` REAL, `creator` TEXT, PRIMARY KEY(`dealId`))",
      "CREATE TABLE IF NOT EXISTS `identifier` (`sha1` TEXT, `sha256` TEXT, `md5` TEXT, `customId` TEXT, `type` TEXT, `usedForRegularAts` INTEGER, `usedForOnDeviceAts` INTEGER, `userId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `identifier_deal` (`userId` INTEGER NOT NULL, `dealId` TEXT NOT NULL, PRIMARY KEY(`userId`, `dealId`))"
  };

  /**
   * The drop, delete and invalidation-tracking steps all use this list, so it has to name the same
   * tables as CREATE_TABLES.
   */
  private static final String[] TABLES = {"envelope", "bloom_filter", "identifier", "identifier_deal"};

  /**
   * Written into room_master_table on creation and passed to RoomOpenHelper as both the current
   * and the legacy hash for its identity check.
   */
  private static final String IDENTITY_HASH = "5c6b1f0e2a7d4e88b3c9a1d2f4e6a8b0";

  /**
   * The DAO fields are volatile so the unlocked null checks in the getters see fully constructed
   * DAOs.
   */
  private volatile EnvelopeDao _envelopeDao;

  private volatile BloomFilterDao _bloomFilterDao;

  private volatile IdentifierDao _identifierDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each statement uses IF NOT EXISTS, so running them on a database that already has these
        // tables leaves the existing tables in place.
        for (String sql : CREATE_TABLES) {
          db.execSQL(sql);
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops every table first, then tells callbacks about the destructive migration; Room
        // recreates the tables afterwards through createAllTables.
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        // The list is copied to a local so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before the tracker is initialised and before callbacks run, so
        // both can use the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Accepts any schema without reading the tables.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Empty shadow-table and view maps: only direct changes to the four tables notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    // The deletes share one transaction, so a failure partway through is rolled back. In finally,
    // the WAL is checkpointed, and VACUUM runs only when no outer transaction is open, since
    // SQLite refuses VACUUM inside one.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists, for each DAO interface, the type converter classes its implementation reports as
    // required.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EnvelopeDao.class, EnvelopeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BloomFilterDao.class, BloomFilterDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(IdentifierDao.class, IdentifierDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations, so a version change relies on migrations set on
    // the builder or on a destructive rebuild.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public EnvelopeDao envelopeDao() {
    if (_envelopeDao != null) {
      return _envelopeDao;
    }
    // Checked again under the lock so threads that both saw null still share one DAO; the later
    // getters follow the same pattern.
    synchronized (this) {
      if (_envelopeDao == null) {
        _envelopeDao = new EnvelopeDaoImpl(this);
      }
      return _envelopeDao;
    }
  }

  @Override
  public BloomFilterDao bloomFilterDao() {
    if (_bloomFilterDao != null) {
      return _bloomFilterDao;
    }
    // Same double-checked creation, for the bloom filter DAO.
    synchronized (this) {
      if (_bloomFilterDao == null) {
        _bloomFilterDao = new BloomFilterDaoImpl(this);
      }
      return _bloomFilterDao;
    }
  }

  @Override
  public IdentifierDao identifierDao() {
    if (_identifierDao != null) {
      return _identifierDao;
    }
    // Same double-checked creation, for the identifier DAO, which also handles the identifier_deal
    // rows.
    synchronized (this) {
      if (_identifierDao == null) {
        _identifierDao = new IdentifierDaoImpl(this);
      }
      return _identifierDao;
    }
  }
}
