package app.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.selmemex.ats.model.EnvelopeData;

import h6.j_2;
import h6.k_2;
import h6.s_2;
import h6.v_2;
import h6.y_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import op.l0_2;
import sp.d_2;

public final class EnvelopeDaoImpl implements EnvelopeDao {
  private final s_2 database;

  private final k_2<EnvelopeData> insertionAdapterOfEnvelopeData;

  private final j_2<EnvelopeData> updateAdapterOfEnvelopeData;

  private final y_2 deleteByIdStatement;

  private final y_2 deleteByUserIdStatement;

  private final y_2 deleteAllStatement;

  public EnvelopeDaoImpl(final s_2 __db) {
    this.database = __db;
    this.insertionAdapterOfEnvelopeData = new k_2<EnvelopeData>(__db) {
      @Override
      public String e() {
        return "INSERT OR REPLACE INTO `envelope` (`userId`,`envelope`,`envelope24`,`envelope25`,`lastRefreshTime`,`createdAt`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void i(final l6.k_2 statement,
          final EnvelopeData entity) {
        if (entity.getUserId() == null) {
          statement.N0(1);
        } else {
          statement.C0(1, entity.getUserId());
        }
        if (entity.getEnvelope() == null) {
          statement.N0(2);
        } else {
          statement.m0(2, entity.getEnvelope());
        }
        if (entity.getEnvelope24() == null) {
          statement.N0(3);
        } else {
          statement.m0(3, entity.getEnvelope24());
        }
        if (entity.getEnvelope25() == null) {
          statement.N0(4);
        } else {
          statement.m0(4, entity.getEnvelope25());
        }
        if (entity.getLastRefreshTime() == null) {
          statement.N0(5);
        } else {
          statement.C0(5, entity.getLastRefreshTime());
        }
        if (entity.getCreatedAt() == null) {
          statement.N0(6);
        } else {
          statement.C0(6, entity.getCreatedAt());
        }
        statement.C0(7, entity.getId());
      }
    };
    this.updateAdapterOfEnvelopeData = new j_2<EnvelopeData>(__db) {
      @Override
      public String e() {
        return "UPDATE OR ABORT `envelope` SET `userId` = ?,`envelope` = ?,`envelope24` = ?,`envelope25` = ?,`lastRefreshTime` = ?,`createdAt` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void i(final l6.k_2 statement,
          final EnvelopeData entity) {
        if (entity.getUserId() == null) {
          statement.N0(1);
        } else {
          statement.C0(1, entity.getUserId());
        }
        if (entity.getEnvelope() == null) {
          statement.N0(2);
        } else {
          statement.m0(2, entity.getEnvelope());
        }
        if (entity.getEnvelope24() == null) {
          statement.N0(3);
        } else {
          statement.m0(3, entity.getEnvelope24());
        }
        if (entity.getEnvelope25() == null) {
          statement.N0(4);
        } else {
          statement.m0(4, entity.getEnvelope25());
        }
        if (entity.getLastRefreshTime() == null) {
          statement.N0(5);
        } else {
          statement.C0(5, entity.getLastRefreshTime());
        }
        if (entity.getCreatedAt() == null) {
          statement.N0(6);
        } else {
          statement.C0(6, entity.getCreatedAt());
        }
        statement.C0(7, entity.getId());
        statement.C0(8, entity.getId());
      }
    };
    this.deleteByIdStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM envelope WHERE envelope.id = ?";
        return _query;
      }
    };
    this.deleteByUserIdStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM envelope WHERE envelope.userId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM envelope";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteAll(final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        final l6.k_2 _stmt = deleteAllStatement.b();
        database.e();
        try {
          _stmt.u();
          database.C();
          return l0_2.a;
        } finally {
          database.j();
          deleteAllStatement.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long id, final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        final l6.k_2 _stmt = deleteByIdStatement.b();
        int _argIndex = 1;
        _stmt.C0(_argIndex, id);
        database.e();
        try {
          _stmt.u();
          database.C();
          return l0_2.a;
        } finally {
          database.j();
          deleteByIdStatement.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final EnvelopeData envelope,
      final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        database.e();
        try {
          updateAdapterOfEnvelopeData.j(envelope);
          database.C();
          return l0_2.a;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final EnvelopeData envelope,
      final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        database.e();
        try {
          insertionAdapterOfEnvelopeData.j(envelope);
          database.C();
          return l0_2.a;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  @Override
  public Object getEnvelope(final d_2<? super EnvelopeData> $completion) {
    final String _sql = "SELECT * FROM envelope LIMIT 1";
    final v_2 _statement = v_2.c(_sql, 0);
    final CancellationSignal _cancellationSignal = j6.b_2.a();
    return h6.f_2.a(database, false, _cancellationSignal, new Callable<EnvelopeData>() {
      @Override
      public EnvelopeData call() throws Exception {
        final Cursor _cursor = j6.b_2.c(database, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = j6.a_2.e(_cursor, "userId");
          final int _cursorIndexOfEnvelope = j6.a_2.e(_cursor, "envelope");
          final int _cursorIndexOfEnvelope24 = j6.a_2.e(_cursor, "envelope24");
          final int _cursorIndexOfEnvelope25 = j6.a_2.e(_cursor, "envelope25");
          final int _cursorIndexOfLastRefreshTime = j6.a_2.e(_cursor, "lastRefreshTime");
          final int _cursorIndexOfCreatedAt = j6.a_2.e(_cursor, "createdAt");
          final int _cursorIndexOfId = j6.a_2.e(_cursor, "id");
          final EnvelopeData _result;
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
