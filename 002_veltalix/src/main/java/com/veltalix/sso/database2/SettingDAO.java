/*
 * Reads, writes and deletes rows of the setting table, each keyed by its name, over the connection
 * that the injected Database supplies. Each method prepares one statement and closes only that
 * statement, leaving the connection open, and SQL errors are logged rather than thrown.
 */
package com.veltalix.sso.database2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.database.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

import static com.veltalix.sso.database2.DatabaseV4.NAME_COLUMN;
import static com.veltalix.sso.database2.DatabaseV4.SSO_SETTING_TABLE;
import static com.veltalix.sso.database2.DatabaseV4.VALUE_COLUMN;

@Singleton
public class SettingDAO {
  private final Database database;

  @Inject
  public SettingDAO(Database database) {this.database = database;}

  private final static String ReadSetting = String.format(
          "SELECT %s FROM %s WHERE %s=?", VALUE_COLUMN,
          SSO_SETTING_TABLE, NAME_COLUMN
  );

  /**
   * Returns the value of the matching row, or null when no row has that name or when the query
   * fails.
   */
  public String get(String name) {
    try (PreparedStatement stmt = database.getConnection().prepareStatement(ReadSetting)) {
      stmt.setString(1, name);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          return rs.getString(1);
        }
      }
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("Read Setting", e);
    }
    return null;
  }

  /**
   * REPLACE removes any row with the same name primary key before inserting, so set both creates
   * and overwrites a setting.
   */
  private final static String WriteSetting = String.format(
          "REPLACE INTO %s (%s,%s) VALUES (?,?)",
          SSO_SETTING_TABLE, NAME_COLUMN, VALUE_COLUMN);

  public void set(String name, String value) {
    try (PreparedStatement ps = database.getConnection().prepareStatement(WriteSetting)) {
      ps.setString(1, name);
      ps.setString(2, value);
      ps.executeUpdate();
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("Store Setting", e);
    }
  }
    public void set(String name, int value) {
        set(name, String.valueOf(value));
    }

  private final static String RemoveSetting = String.format("DELETE FROM %s WHERE %s=?", SSO_SETTING_TABLE, NAME_COLUMN);

  public void remove(String name) {
    try (PreparedStatement ps = database.getConnection().prepareStatement(RemoveSetting)) {
      ps.setString(1, name);
      ps.executeUpdate();
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("Remove Setting " + name, e);
    }
  }

  /**
   * Any failure, whether a null from get for a missing name or non-numeric text, yields 0.
   */
  public int getInt(String name) {
    try {
      return Integer.parseInt(get(name));
    } catch (Exception e) {
      return 0;
    }
  }

}
