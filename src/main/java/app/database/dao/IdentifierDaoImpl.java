/*
 * Persists Identifier rows and IdentifierDeal pairs in two tables, identifier and identifier_deal,
 * through one Room DAO whose methods suspend while CoroutinesRoom runs the work. Each write,
 * whether an adapter insert or a shared delete statement, runs in its own transaction that commits
 * only after the success mark, and every acquired statement is released in a finally block. getAll
 * reads the identifier table into a new list, keeping SQL NULL as null for the nullable columns.
 * Clearing identifier and clearing identifier_deal are separate calls that each touch only their
 * own table.
 */
package app.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.selmemex.ats.model.Identifier;
import com.selmemex.ats.model.IdentifierDeal;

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

public final class IdentifierDaoImpl implements IdentifierDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Identifier> insertionAdapterOfIdentifier;

  private final EntityInsertionAdapter<IdentifierDeal> insertionAdapterOfIdentifierDeal;

  private final SharedSQLiteStatement deleteBySha1Statement;

  private final SharedSQLiteStatement deleteDealStatement;

  private final SharedSQLiteStatement deleteAllDealsStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public IdentifierDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapterOfIdentifier = new EntityInsertionAdapter<Identifier>(__db) {
      @Override
      protected String createQuery() {
        // userId goes through nullif(?, 0), so a userId of 0 is stored as NULL and 42 as 42. OR
        // REPLACE overwrites any existing row the new one collides with on a unique key.
        return "INSERT OR REPLACE INTO `identifier` (`sha1`,`sha256`,`md5`,`customId`,`type`,`usedForRegularAts`,`usedForOnDeviceAts`,`userId`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Identifier entity) {
        if (entity.getSha1() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSha1());
        }
        if (entity.getSha256() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSha256());
        }
        if (entity.getMd5() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMd5());
        }
        if (entity.getCustomId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCustomId());
        }
        if (entity.getType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getType());
        }
        // The two usage flags are Integer fields bound as longs, with null kept as SQL NULL;
        // getAll reads them back with getInt.
        if (entity.getUsedForRegularAts() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUsedForRegularAts());
        }
        if (entity.getUsedForOnDeviceAts() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getUsedForOnDeviceAts());
        }
        // userId is bound with no null check, so the nullif in the SQL is the only way it becomes
        // NULL.
        statement.bindLong(8, entity.getUserId());
      }
    };
    this.insertionAdapterOfIdentifierDeal = new EntityInsertionAdapter<IdentifierDeal>(__db) {
      @Override
      protected String createQuery() {
        // Stores one userId and dealId pair. With OR REPLACE, a repeated pair that hits a unique
        // key replaces the old row instead of failing.
        return "INSERT OR REPLACE INTO `identifier_deal` (`userId`,`dealId`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final IdentifierDeal entity) {
        statement.bindLong(1, entity.getUserId());
        // dealId is bound with bindString and no null branch, unlike the nullable fields of the
        // identifier adapter, so this binding needs a non-null dealId.
        statement.bindString(2, entity.getDealId());
      }
    };
    this.deleteDealStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // Deletes only rows where both userId and dealId match, so the same user's other deals
        // stay.
        return "DELETE FROM identifier_deal WHERE identifier_deal.userId = ? AND identifier_deal.dealId = ?";
      }
    };
    this.deleteAllDealsStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM identifier_deal";
      }
    };
    this.deleteBySha1Statement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // Removes identifier rows whose sha1 equals the bound value.
        final String _query = "DELETE FROM identifier WHERE identifier.sha1 = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM identifier";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // true routes the callable to Room's transaction executor. The explicit transaction inside
    // still decides commit or rollback.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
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
  public Object insert(final Identifier identifier, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The adapter binds the Identifier through bind above and runs INSERT OR REPLACE. A
          // failure skips the success mark and rolls the insert back.
          insertionAdapterOfIdentifier.insert(identifier);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<Identifier>> $completion) {
    final String _sql = "SELECT * FROM identifier";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Identifier>>() {
      @Override
      public List<Identifier> call() throws Exception {
        // The cursor opens inside the callable, on the executor thread. It is closed there in
        // finally before the pooled query is released.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfSha1 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha1");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfCustomId = CursorUtil.getColumnIndexOrThrow(_cursor, "customId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfUsedForRegularAts = CursorUtil.getColumnIndexOrThrow(_cursor, "usedForRegularAts");
          final int _cursorIndexOfUsedForOnDeviceAts = CursorUtil.getColumnIndexOrThrow(_cursor, "usedForOnDeviceAts");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          // Presized from the row count; an empty table yields an empty list, not null.
          final List<Identifier> _result = new ArrayList<Identifier>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Nullable columns are tested with isNull first so that an absent flag stays null
            // instead of being read as 0.
            final String _tmpSha1 = _cursor.isNull(_cursorIndexOfSha1) ? null : _cursor.getString(_cursorIndexOfSha1);
            final String _tmpSha256 = _cursor.isNull(_cursorIndexOfSha256) ? null : _cursor.getString(_cursorIndexOfSha256);
            final String _tmpMd5 = _cursor.isNull(_cursorIndexOfMd5) ? null : _cursor.getString(_cursorIndexOfMd5);
            final String _tmpCustomId = _cursor.isNull(_cursorIndexOfCustomId) ? null : _cursor.getString(_cursorIndexOfCustomId);
            final String _tmpType = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
            final Integer _tmpUsedForRegularAts = _cursor.isNull(_cursorIndexOfUsedForRegularAts) ? null : _cursor.getInt(_cursorIndexOfUsedForRegularAts);
            final Integer _tmpUsedForOnDeviceAts = _cursor.isNull(_cursorIndexOfUsedForOnDeviceAts) ? null : _cursor.getInt(_cursorIndexOfUsedForOnDeviceAts);
            // userId is read with no null test. Android's window-backed cursors return 0 for NULL,
            // so a userId of 0, which the insert stored as NULL, comes back as 0.
            final long _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            _result.add(new Identifier(_tmpSha1, _tmpSha256, _tmpMd5, _tmpCustomId, _tmpType, _tmpUsedForRegularAts, _tmpUsedForOnDeviceAts, _tmpUserId));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertDeal(final IdentifierDeal identifierDeal, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          insertionAdapterOfIdentifierDeal.insert(identifierDeal);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteDeal(final long userId, final String dealId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteDealStatement.acquire();
        // userId binds at 1 and dealId at 2, the same order as the two conditions in the WHERE
        // clause.
        _stmt.bindLong(1, userId);
        _stmt.bindString(2, dealId);
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteDealStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllDeals(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllDealsStatement.acquire();
        database.beginTransaction();
        try {
          // The delete runs before the success mark, so a failure rolls identifier_deal back to
          // its earlier contents.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllDealsStatement.release(_stmt);
        }
      }
    }, $completion);
  }
}
