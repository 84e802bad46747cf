package app.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.selmemex.ats.model.BloomFilterData;

import h6.j_2;
import h6.k_2;
import h6.s_2;
import h6.v_2;
import h6.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import op.l0_2;
import sp.d_2;

public final class BloomFilterDaoImpl implements BloomFilterDao {
  private final s_2 database;

  private final k_2<BloomFilterData> insertionAdapterOfBloomFilterData;

  private final j_2<BloomFilterData> updateAdapterOfBloomFilterData;

  private final y_2 updateFilePathStatement;

  private final y_2 deleteByDealIdStatement;

  private final y_2 deleteAllStatement;

  public BloomFilterDaoImpl(final s_2 __db) {
    this.database = __db;
    this.insertionAdapterOfBloomFilterData = new k_2<BloomFilterData>(__db) {
      @Override
      public String e() {
        return "INSERT OR REPLACE INTO `bloom_filter` (`dealId`,`filePath`,`dealName`,`status`,`version`,`expiryDate`,`salt`,`inputSize`,`sizeInBytes`,`dateCreated`,`accuracy`,`creator`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void i(final l6.k_2 statement,
          final BloomFilterData entity) {
        if (entity.getDealId() == null) {
          statement.N0(1);
        } else {
          statement.m0(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.N0(2);
        } else {
          statement.m0(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.N0(3);
        } else {
          statement.m0(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.N0(4);
        } else {
          statement.m0(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.N0(5);
        } else {
          statement.C0(5, entity.getVersion());
        }
        if (entity.getExpiryDate() == null) {
          statement.N0(6);
        } else {
          statement.C0(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.N0(7);
        } else {
          statement.m0(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.N0(8);
        } else {
          statement.C0(8, entity.getInputSize());
        }
        if (entity.getSizeInBytes() == null) {
          statement.N0(9);
        } else {
          statement.C0(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.N0(10);
        } else {
          statement.C0(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.N0(11);
        } else {
          statement.w(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.N0(12);
        } else {
          statement.m0(12, entity.getCreator());
        }
      }
    };
    this.updateAdapterOfBloomFilterData = new j_2<BloomFilterData>(__db) {
      @Override
      public String e() {
        return "UPDATE OR ABORT `bloom_filter` SET `dealId` = ?,`filePath` = ?,`dealName` = ?,`status` = ?,`version` = ?,`expiryDate` = ?,`salt` = ?,`inputSize` = ?,`sizeInBytes` = ?,`dateCreated` = ?,`accuracy` = ?,`creator` = ? WHERE `dealId` = ?";
      }

      @Override
      public void i(final l6.k_2 statement,
          final BloomFilterData entity) {
        if (entity.getDealId() == null) {
          statement.N0(1);
        } else {
          statement.m0(1, entity.getDealId());
        }
        if (entity.getFilePath() == null) {
          statement.N0(2);
        } else {
          statement.m0(2, entity.getFilePath());
        }
        if (entity.getDealName() == null) {
          statement.N0(3);
        } else {
          statement.m0(3, entity.getDealName());
        }
        if (entity.getStatus() == null) {
          statement.N0(4);
        } else {
          statement.m0(4, entity.getStatus());
        }
        if (entity.getVersion() == null) {
          statement.N0(5);
        } else {
          statement.C0(5, entity.getVersion());
        }
        if (entity.getExpiryDate() == null) {
          statement.N0(6);
        } else {
          statement.C0(6, entity.getExpiryDate());
        }
        if (entity.getSalt() == null) {
          statement.N0(7);
        } else {
          statement.m0(7, entity.getSalt());
        }
        if (entity.getInputSize() == null) {
          statement.N0(8);
        } else {
          statement.C0(8, entity.getInputSize());
        }
        if (entity.getSizeInBytes() == null) {
          statement.N0(9);
        } else {
          statement.C0(9, entity.getSizeInBytes());
        }
        if (entity.getDateCreated() == null) {
          statement.N0(10);
        } else {
          statement.C0(10, entity.getDateCreated());
        }
        if (entity.getAccuracy() == null) {
          statement.N0(11);
        } else {
          statement.w(11, entity.getAccuracy());
        }
        if (entity.getCreator() == null) {
          statement.N0(12);
        } else {
          statement.m0(12, entity.getCreator());
        }
        // Placeholder 13 is the WHERE key
        if (entity.getDealId() == null) {
          statement.N0(13);
        } else {
          statement.m0(13, entity.getDealId());
        }
      }
    };
    this.updateFilePathStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE bloom_filter SET filePath = ? WHERE bloom_filter.dealId = ?";
        return _query;
      }
    };
    this.deleteByDealIdStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM bloom_filter WHERE bloom_filter.dealId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM bloom_filter";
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
  public Object insert(final BloomFilterData bloomFilterData,
      final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        database.e();
        try {
          insertionAdapterOfBloomFilterData.j(bloomFilterData);
          database.C();
          return l0_2.a;
        } finally {
          database.j();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateFilePath(final String dealId, final String filePath,
      final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        final l6.k_2 _stmt = updateFilePathStatement.b();
        // filePath fills the SET placeholder, dealId the WHERE one
        int _argIndex = 1;
        if (filePath == null) {
          _stmt.N0(_argIndex);
        } else {
          _stmt.m0(_argIndex, filePath);
        }
        _argIndex = 2;
        if (dealId == null) {
          _stmt.N0(_argIndex);
        } else {
          _stmt.m0(_argIndex, dealId);
        }
        database.e();
        try {
          _stmt.u();
          database.C();
          return l0_2.a;
        } finally {
          database.j();
          updateFilePathStatement.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final d_2<? super List<BloomFilterData>> $completion) {
    final String _sql = "SELECT * FROM bloom_filter";
    final v_2 _statement = v_2.c(_sql, 0);
    final CancellationSignal _cancellationSignal = j6.b_2.a();
    return h6.f_2.a(database, false, _cancellationSignal, new Callable<List<BloomFilterData>>() {
      @Override
      public List<BloomFilterData> call() throws Exception {
        final Cursor _cursor = j6.b_2.c(database, _statement, false, null);
        try {
          final int _cursorIndexOfDealId = j6.a_2.e(_cursor, "dealId");
          final int _cursorIndexOfFilePath = j6.a_2.e(_cursor, "filePath");
          final int _cursorIndexOfDealName = j6.a_2.e(_cursor, "dealName");
          final int _cursorIndexOfStatus = j6.a_2.e(_cursor, "status");
          final int _cursorIndexOfVersion = j6.a_2.e(_cursor, "version");
          final int _cursorIndexOfExpiryDate = j6.a_2.e(_cursor, "expiryDate");
          final int _cursorIndexOfSalt = j6.a_2.e(_cursor, "salt");
          final int _cursorIndexOfInputSize = j6.a_2.e(_cursor, "inputSize");
          final int _cursorIndexOfSizeInBytes = j6.a_2.e(_cursor, "sizeInBytes");
          final int _cursorIndexOfDateCreated = j6.a_2.e(_cursor, "dateCreated");
          final int _cursorIndexOfAccuracy = j6.a_2.e(_cursor, "accuracy");
          final int _cursorIndexOfCreator = j6.a_2.e(_cursor, "creator");
          final List<BloomFilterData> _result = new ArrayList<BloomFilterData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BloomFilterData _item;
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
            _item = new BloomFilterData(_tmpDealId,_tmpFilePath,_tmpDealName,_tmpStatus,_tmpVersion,_tmpExpiryDate,_tmpSalt,_tmpInputSize,_tmpSizeInBytes,_tmpDateCreated,_tmpAccuracy,_tmpCreator);
            _result.add(_item);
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
  public Object deleteByDealId(final String dealId, final d_2<? super l0_2> $completion) {
    return h6.f_2.b(database, true, new Callable<l0_2>() {
      @Override
      public l0_2 call() throws Exception {
        final l6.k_2 _stmt = deleteByDealIdStatement.b();
        int _argIndex = 1;
        if (dealId == null) {
          _stmt.N0(_argIndex);
        } else {
          _stmt.m0(_argIndex, dealId);
        }
        database.e();
        try {
          _stmt.u();
          database.C();
          return l0_2.a;
        } finally {
          database.j();
          deleteByDealIdStatement.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByDealId(final String dealId,
      final d_2<? super BloomFilterData> $completion) {
    final String _sql = "SELECT * FROM bloom_filter WHERE bloom_filter.dealId = ?";
    final v_2 _statement = v_2.c(_sql, 1);
    int _argIndex = 1;
    if (dealId == null) {
      _statement.N0(_argIndex);
    } else {
      _statement.m0(_argIndex, dealId);
    }
    final CancellationSignal _cancellationSignal = j6.b_2.a();
    return h6.f_2.a(database, false, _cancellationSignal, new Callable<BloomFilterData>() {
      @Override
      public BloomFilterData call() throws Exception {
        final Cursor _cursor = j6.b_2.c(database, _statement, false, null);
        try {
          final int _cursorIndexOfDealId = j6.a_2.e(_cursor, "dealId");
          final int _cursorIndexOfFilePath = j6.a_2.e(_cursor, "filePath");
          final int _cursorIndexOfDealName = j6.a_2.e(_cursor, "dealName");
          final int _cursorIndexOfStatus = j6.a_2.e(_cursor, "status");
          final int _cursorIndexOfVersion = j6.a_2.e(_cursor, "version");
          final int _cursorIndexOfExpiryDate = j6.a_2.e(_cursor, "expiryDate");
          final int _cursorIndexOfSalt = j6.a_2.e(_cursor, "salt");
          final int _cursorIndexOfInputSize = j6.a_2.e(_cursor, "inputSize");
          final int _cursorIndexOfSizeInBytes = j6.a_2.e(_cursor, "sizeInBytes");
          final int _cursorIndexOfDateCreated = j6.a_2.e(_cursor, "dateCreated");
          final int _cursorIndexOfAccuracy = j6.a_2.e(_cursor, "accuracy");
          final int _cursorIndexOfCreator = j6.a_2.e(_cursor, "creator");
          final BloomFilterData _result;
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
