/*
 * Reads, writes and deletes name/value rows of the setting table through Database's shared
 * connection, using prepared statements. SQL failures are logged and swallowed: get then returns
 * null, while set and remove do nothing. Callers cannot tell a failure apart from a missing
 * setting.
 */
package com.veltalix.sso.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

@Singleton
public class SettingDAO {
    private final Database database;

    @Inject
    public SettingDAO(Database database) {
        this.database = database;
    }

    private static final String ReadSetting = String.format("SELECT %s FROM %s WHERE %s=?",
            Database.SSO_VALUE_COLUMN, Database.SSO_SETTING_TABLE,  Database.SSO_NAME_COLUMN);

    /**
     * Name is the primary key, so at most one row matches; its value is returned, or null when
     * there is no row or the query fails.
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
     * With name as primary key, REPLACE deletes any existing row for the name and inserts the new
     * one, making set an insert-or-overwrite.
     */
    private static final String WriteSetting = String.format("REPLACE INTO %s (%s,%s) VALUES (?,?)",
            Database.SSO_SETTING_TABLE, Database.SSO_NAME_COLUMN, Database.SSO_VALUE_COLUMN);

    /**
     * A null value breaks the NOT NULL constraint on the value column; the SQLException is logged
     * and the stored row stays as it was.
     */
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

    private static final String RemoveSetting = String.format("DELETE FROM %s WHERE %s=?",
            Database.SSO_SETTING_TABLE, Database.SSO_NAME_COLUMN);

    /**
     * Removing a name with no row deletes nothing and raises no error.
     */
    public void remove(String name) {
        try (PreparedStatement ps = database.getConnection().prepareStatement(RemoveSetting)) {
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogManager.getLogger(getClass()).error("Remove Setting " + name, e);
        }
    }

    /**
     * Any exception, including the NumberFormatException from parsing a null value, yields 0, so
     * absent and unreadable settings both read as 0.
     */
    public int getInt(String name) {
        try {
            return Integer.parseInt(get(name));
        } catch (Exception e) {
            return 0;
        }
    }
}
