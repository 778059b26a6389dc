package com.veltalix.sso.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.typesafety.DataPath;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;

@Singleton
public class Database {
    public final static String DATABASE_NAME = "sso_connect.sql";

    public final static String SSO_USER_TABLE = "sso_user";
    public final static String SSO_SETTING_TABLE = "sso_setting";

    public final static String USERNAME="username";
    public final static String SSO_REVISION_COLUMN = "revision";
    public final static String SSO_NAME_COLUMN = "name";
    public final static String SSO_VALUE_COLUMN = "value";

    private final static int SCHEMA_VERSION = 3;

    private final String connectionString;
    private final BasicDataSource dataSource = new BasicDataSource();
    private final String fileName;

    private Connection connection;

    @Inject
    public Database(DataPath dp) {
        File path = new File(dp.getWithoutSeparator());
        // Made absolute so the file name and JDBC URL built below stay fixed even if the working
        // directory is later resolved differently.
        path = new File(path.getAbsolutePath());
        if (!path.exists()) {
            path.mkdirs();
        }
        fileName = new File(path, DATABASE_NAME).getAbsolutePath();
        connectionString = "jdbc:sqlite:" + fileName;
        // Must run after connectionString is set, since ensureDatabase copies it into the data
        // source before the first connection is requested.
        ensureDatabase();
    }

    /**
     * Keeps a single Connection and asks the pool for a new one only when it is null or closed.
     * ensureDatabase closes the first one through try-with-resources, so the next caller gets a
     * fresh connection.
     */
    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = dataSource.getConnection();
            }
        } catch (SQLException e) {
            throw new RuntimeException("unable to gain connection to database", e);
        }
        return connection;
    }

    /**
     * Username is the primary key, so a second insert for the same user fails; UserDAO.update
     * relies on that failure to switch to an UPDATE.
     */
    private final static String CREATE_USER = "CREATE TABLE IF NOT EXISTS " + SSO_USER_TABLE +" (" +
        USERNAME + " VARCHAR(255) NOT NULL," + // primary key
        SSO_VALUE_COLUMN + " VARCHAR(1024) NOT NULL," +
        SSO_REVISION_COLUMN + " LONG NOT NULL, " +
        "PRIMARY KEY(" + USERNAME + "))";

    /**
     * Name is the primary key, which lets SettingDAO's REPLACE INTO overwrite an existing setting.
     */
    private final static String CREATE_SETTING = "CREATE TABLE IF NOT EXISTS " + SSO_SETTING_TABLE + " (" +
            SSO_NAME_COLUMN + " TEXT NOT NULL," + // primary key
            SSO_VALUE_COLUMN + " TEXT NOT NULL, " +
            "PRIMARY KEY(" + SSO_NAME_COLUMN + "))";

    private void ensureDatabase() {
        dataSource.setUrl(connectionString);
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // This reads SQLite's user_version, which a new file reports as 0.
            try (ResultSet rs = stmt.executeQuery("Pragma user_version")) {
                if (rs.next()) {
                    int dbVersion = rs.getInt(1);
                    // A new file reports 0 and gets both tables created. Versions 1 and 2 take the
                    // upgrade path, and version 3 or higher is left untouched.
                    if (dbVersion < SCHEMA_VERSION) {
                        if (dbVersion == 0) {
                            stmt.executeUpdate(CREATE_USER);
                            stmt.executeUpdate(CREATE_SETTING);
                        } else {
                            LogManager.getLogger(getClass()).info("Upgrade SSO database to version " + SCHEMA_VERSION);
                            List<String> queries = getUpgradeQueries(dbVersion);
                            for (String query : queries) {
                                stmt.executeUpdate(query);
                            }
                        }
                        // Written only after every statement above succeeded; if one throws, the
                        // old version stays and the next start repeats the work, which is harmless
                        // because every statement uses IF NOT EXISTS.
                        stmt.execute("Pragma user_version=" + SCHEMA_VERSION);
                    }
                }
            }
        } catch (SQLException e) {
            // Logged rather than thrown, so construction completes even when the file cannot be
            // opened and later DAO calls report their own errors.
            LogManager.getLogger(getClass()).error("Open SSO database", e);
        }
    }

    /** Called to get the list of Upgrade queries to upgrade the schema in the Database.
     * @param dbVersion Current database schema version to get Upgrade SQL statements from.
     * @return The list of SQL statements to upgrade the database.
     */
    private List<String> getUpgradeQueries(int dbVersion) {
        // The same two CREATE TABLE IF NOT EXISTS statements are returned whatever dbVersion is;
        // they add missing tables and do not alter existing ones.
        List<String> versionStmts = new ArrayList<>();

        versionStmts.add(CREATE_USER);
        versionStmts.add(CREATE_SETTING);

        return versionStmts;
    }
}
