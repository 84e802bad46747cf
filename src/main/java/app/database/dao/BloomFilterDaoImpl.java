/*
 * Maps BloomFilterData objects to and from rows of the bloom_filter table through Room. Each DAO
 * method suspends on a Kotlin continuation while CoroutinesRoom runs a callable on Room's
 * executors. The constructor prepares one insert adapter, one update adapter and three shared
 * statements over the same RoomDatabase. Write methods bind parameters and execute inside a
 * transaction that commits only after the success mark. getAll and getByDealId fill a pooled
 * query, read the cursor column by column and rebuild entities with SQL NULL kept as null. Every
 * acquired statement, cursor and query is released in a finally block, so it returns to its pool
 * even when execution throws.
 */
package app.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.selmemex.ats.model.BloomFilterData;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Fields are final and assigned only in the constructor. Each SQL text is fixed there but compiled
 * only when a statement is first acquired.
 */
public final class BloomFilterDaoImpl implements BloomFilterDao {
  /**
   * The one database that every adapter, shared statement and query in this class runs against;
   * the transactions that wrap each write are begun and ended on it.
   */
  private final RoomDatabase database;

  /**
   * Writes one whole BloomFilterData as a row. The twelve column names in its SQL must stay in the
   * same order as bind indexes 1 to 12 in its bind method.
   */
  private final EntityInsertionAdapter<BloomFilterData> insertionAdapterOfBloomFilterData;

  /**
   * Rewrites every column of the row whose dealId equals the entity's own dealId, binding thirteen
   * parameters with the key repeated last.
   */
  private final EntityDeletionOrUpdateAdapter<BloomFilterData> updateAdapterOfBloomFilterData;

  /**
   * A SharedSQLiteStatement keeps one compiled statement that acquire hands out and release takes
   * back. A method that acquires without releasing leaves later calls compiling a fresh statement
   * each time.
   */
  private final SharedSQLiteStatement updateFilePathStatement;

  private final SharedSQLiteStatement deleteByDealIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Only builds the adapters and statements; no SQL is compiled or executed until a method first
   * uses one.
   */
  public BloomFilterDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapterOfBloomFilterData = new EntityInsertionAdapter<BloomFilterData>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes SQLite delete any existing row that would break a uniqueness constraint
        // and then write this one, so saving the same key twice overwrites instead of throwing.
        return "INSERT OR REPLACE INTO `bloom_filter` (`dealId`,`filePath`,`dealName`,`status`,`version`,`expiryDate`,`salt`,`inputSize`,`sizeInBytes`,`dateCreated`,`accuracy`,`creator`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BloomFilterData entity) {
        // Each nullable getter is checked before binding because the bind calls take primitives or
        // non-null strings, and a null field is stored as SQL NULL. For example, a version of 3
        // binds as 3L at index 5, while a missing salt binds NULL at index 7.
        if (entity.getDealId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(5);
        } else {
          // Integer-valued fields such as version and inputSize are widened to long here, and
          // accuracy is bound with bindDouble at index 11.
          statement.bindLong(5, entity.getVersion());
        }
        if (entity.getExpiryDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getInputSize());
        }
        if (entity.getSizeInBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreator());
        }
      }
    };
    this.updateAdapterOfBloomFilterData = new EntityDeletionOrUpdateAdapter<BloomFilterData>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation undo only this statement and raise an error,
        // instead of replacing rows. The SET list rewrites dealId too, but both dealId
        // placeholders come from the same getter, so the key itself never changes.
        return "UPDATE OR ABORT `bloom_filter` SET `dealId` = ?,`filePath` = ?,`dealName` = ?,`status` = ?,`version` = ?,`expiryDate` = ?,`salt` = ?,`inputSize` = ?,`sizeInBytes` = ?,`dateCreated` = ?,`accuracy` = ?,`creator` = ? WHERE `dealId` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final BloomFilterData entity) {
        // Binds the same twelve values at the same indexes as the insert adapter, so a column
        // added or moved in one bind method must be mirrored in the other.
        if (entity.getDealId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getVersion());
        }
        if (entity.getExpiryDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getInputSize());
        }
        if (entity.getSizeInBytes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreator());
        }
        // Placeholder 13 is the WHERE key
        if (entity.getDealId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDealId());
        }
      }
    };
    // Changes only filePath and leaves every other column as it was. A dealId that matches no row
    // makes the update affect zero rows without an error.
    this.updateFilePathStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "UPDATE bloom_filter SET filePath = ? WHERE bloom_filter.dealId = ?";
        return _query;
      }
    };
    // Deletes the row whose dealId equals the bound value. Binding NULL matches nothing, because
    // NULL = NULL is not true in SQL.
    this.deleteByDealIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM bloom_filter WHERE bloom_filter.dealId = ?";
        return _query;
      }
    };
    // With no WHERE clause this empties the whole table in one statement.
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM bloom_filter";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every column here binds and reads directly as a String, long,
   * int or double, with no converter in the path.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction executor. The explicit begin, success
    // mark and end inside still decide whether the delete commits.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction starts. The finally block ends the
        // transaction before releasing the statement, so the statement is returned even when the
        // delete throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Marking success before endTransaction is what makes the change commit. If
          // executeUpdateDelete throws, this line is skipped and endTransaction rolls the work
          // back.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final BloomFilterData bloomFilterData,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The adapter compiles or reuses its INSERT OR REPLACE, binds the entity through bind
          // above and executes it. A failure skips the success mark, so nothing is kept.
          insertionAdapterOfBloomFilterData.insert(bloomFilterData);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateFilePath(final String dealId, final String filePath,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateFilePathStatement.acquire();
        // filePath fills the SET placeholder, dealId the WHERE one
        int _argIndex = 1;
        // A null filePath is written as SQL NULL, clearing the stored path. A null dealId binds
        // NULL in the WHERE clause, which matches no row, so nothing changes.
        if (filePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, filePath);
        }
        _argIndex = 2;
        if (dealId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, dealId);
        }
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          updateFilePathStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<BloomFilterData>> $completion) {
    final String _sql = "SELECT * FROM bloom_filter";
    // Takes a pooled query object declared with zero bind arguments. It is handed back by release
    // in the callable's finally block, after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is given to CoroutinesRoom so that cancelling the calling coroutine can trigger
    // it. false runs the read on the query executor instead of inside a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<BloomFilterData>>() {
      @Override
      public List<BloomFilterData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes are looked up by name once before the loop, so the column order returned by
          // SELECT * does not matter. A column missing from the result throws
          // IllegalArgumentException instead of reading the wrong slot.
          final int _cursorIndexOfDealId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealId");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfDealName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealName");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfInputSize = CursorUtil.getColumnIndexOrThrow(_cursor, "inputSize");
          final int _cursorIndexOfSizeInBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeInBytes");
          final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
          final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          // The cursor's row count presizes the list, and an empty table yields an empty list
          // rather than null.
          final List<BloomFilterData> _result = new ArrayList<BloomFilterData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BloomFilterData _item;
            final String _tmpDealId;
            // Every column is tested with isNull first because getInt, getLong and getDouble can
            // return 0 for NULL, which would turn an absent value into a real zero.
            if (_cursor.isNull(_cursorIndexOfDealId)) {
              _tmpDealId = null;
            } else {
              _tmpDealId = _cursor.getString(_cursorIndexOfDealId);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final String _tmpDealName;
            if (_cursor.isNull(_cursorIndexOfDealName)) {
              _tmpDealName = null;
            } else {
              _tmpDealName = _cursor.getString(_cursorIndexOfDealName);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final Integer _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              // version and inputSize are read with getInt into Integer fields, while expiryDate,
              // sizeInBytes and dateCreated use getLong for Long fields.
              _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            }
            final Long _tmpExpiryDate;
            if (_cursor.isNull(_cursorIndexOfExpiryDate)) {
              _tmpExpiryDate = null;
            } else {
              _tmpExpiryDate = _cursor.getLong(_cursorIndexOfExpiryDate);
            }
            final String _tmpSalt;
            if (_cursor.isNull(_cursorIndexOfSalt)) {
              _tmpSalt = null;
            } else {
              _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            }
            final Integer _tmpInputSize;
            if (_cursor.isNull(_cursorIndexOfInputSize)) {
              _tmpInputSize = null;
            } else {
              _tmpInputSize = _cursor.getInt(_cursorIndexOfInputSize);
            }
            final Long _tmpSizeInBytes;
            if (_cursor.isNull(_cursorIndexOfSizeInBytes)) {
              _tmpSizeInBytes = null;
            } else {
              _tmpSizeInBytes = _cursor.getLong(_cursorIndexOfSizeInBytes);
            }
            final Long _tmpDateCreated;
            if (_cursor.isNull(_cursorIndexOfDateCreated)) {
              _tmpDateCreated = null;
            } else {
              _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
            }
            final Double _tmpAccuracy;
            if (_cursor.isNull(_cursorIndexOfAccuracy)) {
              _tmpAccuracy = null;
            } else {
              _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
            }
            final String _tmpCreator;
            if (_cursor.isNull(_cursorIndexOfCreator)) {
              _tmpCreator = null;
            } else {
              _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            }
            // Arguments follow table column order. Swapping two same-typed ones, such as dealName
            // and status, would compile and silently store each value in the other field.
            _item = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes before the query returns to the pool, and both steps run even when a
          // column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByDealId(final String dealId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByDealIdStatement.acquire();
        int _argIndex = 1;
        if (dealId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, dealId);
        }
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteByDealIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByDealId(final String dealId,
      final Continuation<? super BloomFilterData> $completion) {
    final String _sql = "SELECT * FROM bloom_filter WHERE bloom_filter.dealId = ?";
    // Declares one bind argument for the single placeholder. The dealId is bound here on the
    // caller's thread, before the callable runs on the executor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null dealId binds NULL, and dealId = NULL is never true, so the method then returns null.
    if (dealId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dealId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<BloomFilterData>() {
      @Override
      public BloomFilterData call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfDealId = CursorUtil.getColumnIndexOrThrow(_cursor, "dealId");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfDealName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealName");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
          final int _cursorIndexOfInputSize = CursorUtil.getColumnIndexOrThrow(_cursor, "inputSize");
          final int _cursorIndexOfSizeInBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeInBytes");
          final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreated");
          final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
          final int _cursorIndexOfCreator = CursorUtil.getColumnIndexOrThrow(_cursor, "creator");
          final BloomFilterData _result;
          // Only the first row is read. For example, getByDealId("a") returns the row keyed "a" if
          // there is one; with no such row moveToFirst is false and the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpDealId;
            if (_cursor.isNull(_cursorIndexOfDealId)) {
              _tmpDealId = null;
            } else {
              _tmpDealId = _cursor.getString(_cursorIndexOfDealId);
            }
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final String _tmpDealName;
            if (_cursor.isNull(_cursorIndexOfDealName)) {
              _tmpDealName = null;
            } else {
              _tmpDealName = _cursor.getString(_cursorIndexOfDealName);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final Integer _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            }
            final Long _tmpExpiryDate;
            if (_cursor.isNull(_cursorIndexOfExpiryDate)) {
              _tmpExpiryDate = null;
            } else {
              _tmpExpiryDate = _cursor.getLong(_cursorIndexOfExpiryDate);
            }
            final String _tmpSalt;
            if (_cursor.isNull(_cursorIndexOfSalt)) {
              _tmpSalt = null;
            } else {
              _tmpSalt = _cursor.getString(_cursorIndexOfSalt);
            }
            final Integer _tmpInputSize;
            if (_cursor.isNull(_cursorIndexOfInputSize)) {
              _tmpInputSize = null;
            } else {
              _tmpInputSize = _cursor.getInt(_cursorIndexOfInputSize);
            }
            final Long _tmpSizeInBytes;
            if (_cursor.isNull(_cursorIndexOfSizeInBytes)) {
              _tmpSizeInBytes = null;
            } else {
              _tmpSizeInBytes = _cursor.getLong(_cursorIndexOfSizeInBytes);
            }
            final Long _tmpDateCreated;
            if (_cursor.isNull(_cursorIndexOfDateCreated)) {
              _tmpDateCreated = null;
            } else {
              _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
            }
            final Double _tmpAccuracy;
            if (_cursor.isNull(_cursorIndexOfAccuracy)) {
              _tmpAccuracy = null;
            } else {
              _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
            }
            final String _tmpCreator;
            if (_cursor.isNull(_cursorIndexOfCreator)) {
              _tmpCreator = null;
            } else {
              _tmpCreator = _cursor.getString(_cursorIndexOfCreator);
            }
            _result = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
