package app.database.dao;

import com.selmemex.ats.model.Identifier;

import h6.k_2;
import h6.s_2;
import h6.y_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import op.l0_2;
import sp.d_2;

public final class IdentifierDaoImpl implements IdentifierDao {
  private final s_2 database;

  private final k_2<Identifier> insertionAdapterOfIdentifier;

  private final y_2 deleteBySha1Statement;

  private final y_2 deleteAllStatement;

  public IdentifierDaoImpl(final s_2 __db) {
    this.database = __db;
    this.insertionAdapterOfIdentifier = new k_2<Identifier>(__db) {
      @Override
      public String e() {
        return "INSERT OR REPLACE INTO `identifier` (`sha1`,`sha256`,`md5`,`customId`,`type`,`usedForRegularAts`,`usedForOnDeviceAts`,`userId`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void i(final l6.k_2 statement, final Identifier entity) {
        if (entity.getSha1() == null) {
          statement.N0(1);
        } else {
          statement.m0(1, entity.getSha1());
        }
        if (entity.getSha256() == null) {
          statement.N0(2);
        } else {
          statement.m0(2, entity.getSha256());
        }
        if (entity.getMd5() == null) {
          statement.N0(3);
        } else {
          statement.m0(3, entity.getMd5());
        }
        if (entity.getCustomId() == null) {
          statement.N0(4);
        } else {
          statement.m0(4, entity.getCustomId());
        }
        if (entity.getType() == null) {
          statement.N0(5);
        } else {
          statement.m0(5, entity.getType());
        }
        if (entity.getUsedForRegularAts() == null) {
          statement.N0(6);
        } else {
          statement.C0(6, entity.getUsedForRegularAts());
        }
        if (entity.getUsedForOnDeviceAts() == null) {
          statement.N0(7);
        } else {
          statement.C0(7, entity.getUsedForOnDeviceAts());
        }
        statement.C0(8, entity.getUserId());
      }
    };
    this.deleteBySha1Statement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM identifier WHERE identifier.sha1 = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM identifier";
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
}
