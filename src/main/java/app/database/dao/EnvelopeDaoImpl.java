/*
 * Stores and loads EnvelopeData rows in the envelope table through Room; each method suspends
 * while CoroutinesRoom runs its callable on Room's executors. Writes go through an insert adapter
 * that replaces conflicting rows, an update adapter keyed by id, or shared delete statements. Each
 * write runs in its own transaction that commits only when the success mark is reached, and every
 * acquired statement is released in finally. getEnvelope reads at most one row, rebuilds the
 * entity and assigns its id after construction.
 */
package app.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.selmemex.ats.model.EnvelopeData;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EnvelopeDaoImpl implements EnvelopeDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<EnvelopeData> insertionAdapterOfEnvelopeData;

  private final EntityDeletionOrUpdateAdapter<EnvelopeData> updateAdapterOfEnvelopeData;

  /**
   * Each shared statement is compiled on first acquire and handed back on release. Every method
   * below releases in finally, so the cached copy stays reusable.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteByUserIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public EnvelopeDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapterOfEnvelopeData = new EntityInsertionAdapter<EnvelopeData>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) stores NULL when the bound id is 0 and the id itself otherwise. For
        // example, an entity with id 0 writes NULL into id, while id 12 writes 12, and OR REPLACE
        // removes any existing row it conflicts with.
        return "INSERT OR REPLACE INTO `envelope` (`userId`,`envelope`,`envelope24`,`envelope25`,`lastRefreshTime`,`createdAt`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final EnvelopeData entity) {
        // Nullable fields are stored as SQL NULL when absent. userId, lastRefreshTime and
        // createdAt are bound as longs, and the three envelope strings are bound as text.
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getUserId());
        }
        if (entity.getEnvelope() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEnvelope());
        }
        if (entity.getEnvelope24() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEnvelope24());
        }
        if (entity.getEnvelope25() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEnvelope25());
        }
        if (entity.getLastRefreshTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastRefreshTime());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCreatedAt());
        }
        // The id is bound with no null check, so only the SQL's nullif can turn it into NULL.
        statement.bindLong(7, entity.getId());
      }
    };
    this.updateAdapterOfEnvelopeData = new EntityDeletionOrUpdateAdapter<EnvelopeData>(__db) {
      @Override
      protected String createQuery() {
        // The id appears in both SET and WHERE. Both slots get the entity's id, so the row keeps
        // its key. OR ABORT undoes just this statement and throws on a constraint violation.
        return "UPDATE OR ABORT `envelope` SET `userId` = ?,`envelope` = ?,`envelope24` = ?,`envelope25` = ?,`lastRefreshTime` = ?,`createdAt` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final EnvelopeData entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getUserId());
        }
        if (entity.getEnvelope() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEnvelope());
        }
        if (entity.getEnvelope24() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEnvelope24());
        }
        if (entity.getEnvelope25() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEnvelope25());
        }
        if (entity.getLastRefreshTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getLastRefreshTime());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getCreatedAt());
        }
        // Index 7 fills the SET id and index 8 the WHERE key. An id that matches no row updates
        // nothing and raises no error.
        statement.bindLong(7, entity.getId());
        statement.bindLong(8, entity.getId());
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM envelope WHERE envelope.id = ?";
        return _query;
      }
    };
    this.deleteByUserIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // Removes every envelope of one user, however many rows share that userId.
        final String _query = "DELETE FROM envelope WHERE envelope.userId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM envelope";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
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
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        // The id is a primitive long, so it is bound directly with no null branch. An id with no
        // matching row deletes nothing.
        _stmt.bindLong(_argIndex, id);
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final EnvelopeData envelope,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // handle binds the entity through the update adapter and runs its UPDATE once. The
          // affected-row count it returns is not passed on, so the caller cannot tell whether a
          // row matched.
          updateAdapterOfEnvelopeData.handle(envelope);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final EnvelopeData envelope,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The insert runs inside the transaction. A failure skips the success mark, and
          // endTransaction rolls it back.
          insertionAdapterOfEnvelopeData.insert(envelope);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getEnvelope(final Continuation<? super EnvelopeData> $completion) {
    // LIMIT 1 caps the result at one row. With no ORDER BY, that row is whichever one SQLite
    // yields first.
    final String _sql = "SELECT * FROM envelope LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<EnvelopeData>() {
      @Override
      public EnvelopeData call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final int _cursorIndexOfEnvelope24 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope24");
          final int _cursorIndexOfEnvelope25 = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope25");
          final int _cursorIndexOfLastRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefreshTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final EnvelopeData _result;
          // moveToFirst is false only for an empty result, and the method then returns null rather
          // than an entity with empty fields.
          if (_cursor.moveToFirst()) {
            final Long _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            }
            final String _tmpEnvelope;
            if (_cursor.isNull(_cursorIndexOfEnvelope)) {
              _tmpEnvelope = null;
            } else {
              _tmpEnvelope = _cursor.getString(_cursorIndexOfEnvelope);
            }
            final String _tmpEnvelope24;
            if (_cursor.isNull(_cursorIndexOfEnvelope24)) {
              _tmpEnvelope24 = null;
            } else {
              _tmpEnvelope24 = _cursor.getString(_cursorIndexOfEnvelope24);
            }
            final String _tmpEnvelope25;
            if (_cursor.isNull(_cursorIndexOfEnvelope25)) {
              _tmpEnvelope25 = null;
            } else {
              _tmpEnvelope25 = _cursor.getString(_cursorIndexOfEnvelope25);
            }
            final Long _tmpLastRefreshTime;
            if (_cursor.isNull(_cursorIndexOfLastRefreshTime)) {
              _tmpLastRefreshTime = null;
            } else {
              _tmpLastRefreshTime = _cursor.getLong(_cursorIndexOfLastRefreshTime);
            }
            final Long _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _result = new EnvelopeData(_tmpUserId,_tmpEnvelope,_tmpEnvelope24,_tmpEnvelope25,_tmpLastRefreshTime,_tmpCreatedAt);
            // The id is not a constructor argument and is set afterwards
            _result.setId(_cursor.getLong(_cursorIndexOfId));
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
