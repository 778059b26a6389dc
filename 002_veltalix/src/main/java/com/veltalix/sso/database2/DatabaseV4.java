/*
 * Opens the local SQLite store that holds SSO users, username-to-account mappings and named
 * settings, and hands its connection to the DAOs. The constructor resolves the data folder, builds
 * the JDBC URL and then calls ensureDatabase, which points the pooled data source at that URL
 * before its first getConnection. ensureDatabase compares SQLite's user_version with
 * SCHEMA_VERSION and creates the tables when the file is behind. When the file did not exist
 * beforehand, the constructor then calls ssoSyncV2(true).
 */
package com.veltalix.sso.database2;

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
import org.apache.logging.log4j.Logger;

@Singleton
public class DatabaseV4 {

  private static final Logger logger = LogManager.getLogger(DatabaseV4.class);

  public static final String DATABASE_NAME = "sso_connect_2.sql";

  public static final String SSO_ACCOUNT_USERNAME_TABLE = "sso_account_username";
  public static final String SSO_USER_TABLE = "sso_user";
  public static final String SSO_SETTING_TABLE = "sso_setting";

  public static final String ACCOUNT_UID_COLUMN = "account_uid";
  /**
   * DATA_COLUMN and VALUE_COLUMN both name the column "value", so user data is written through one
   * constant and read back through the other.
   */
  public static final String DATA_COLUMN = "value";
  public static final String NAME_COLUMN = "name";
  public static final String REVISION_COLUMN = "revision";
  public static final String USERNAME_COLUMN = "username";

  public static final String VALUE_COLUMN = "value";

  /**
   * Written into SQLite's user_version header once the tables exist; a file already reporting 5 or
   * more is left untouched.
   */
  private static final int SCHEMA_VERSION = 5;

  private final String connectionString;

  private final BasicDataSource dataSource = new BasicDataSource();

  private final String fileName;
  /**
   * A single cached connection shared by every caller of getConnection; it is replaced only when
   * it is null or closed.
   */
  private Connection connection;

  private final static String CREATE_USER
          = "CREATE TABLE IF NOT EXISTS " + SSO_USER_TABLE + " ("
          + ACCOUNT_UID_COLUMN + " BLOB NOT NULL,"
          + DATA_COLUMN + " TEXT NOT NULL,"
          + REVISION_COLUMN + " LONG NOT NULL"
          + ", PRIMARY KEY(" + ACCOUNT_UID_COLUMN + ") FOREIGN KEY(" + ACCOUNT_UID_COLUMN + ") REFERENCES " + SSO_ACCOUNT_USERNAME_TABLE + " (" + ACCOUNT_UID_COLUMN + "))";

  private final static String CREATE_ACCOUNT_USERNAME
          = "CREATE TABLE IF NOT EXISTS " + SSO_ACCOUNT_USERNAME_TABLE + " ("
          + USERNAME_COLUMN + " TEXT NOT NULL,"
          + ACCOUNT_UID_COLUMN + " BLOB NOT NULL"
          + ", PRIMARY KEY(" + USERNAME_COLUMN + ")"
          + ")";

  private final static String CREATE_SETTING
          = "CREATE TABLE IF NOT EXISTS " + SSO_SETTING_TABLE + " ("
          + NAME_COLUMN + " TEXT NOT NULL,"
          + VALUE_COLUMN + " TEXT NOT NULL"
          + ", PRIMARY KEY(" + NAME_COLUMN + ")"
          + ")";

  @Inject
  public DatabaseV4(DataPath dataPath) {
    File dataFolder, localFile;
    boolean needToUpgrade = false;

    dataFolder = new File(dataPath.getWithoutSeparator());
    dataFolder = new File(dataFolder.getAbsolutePath());
    if (!dataFolder.exists()) {
      dataFolder.mkdirs();
    }

    localFile = new File(dataFolder, DATABASE_NAME);
    fileName = localFile.getAbsolutePath();

    //If we don't have a database file yet
    if (!localFile.exists()) {
      // Checked before ensureDatabase runs, because opening a SQLite database creates its file,
      // and after that this test could no longer tell a new database from an old one.
      needToUpgrade = true;
    }

    connectionString = "jdbc:sqlite:" + fileName;

    ensureDatabase();

    if (needToUpgrade) {
      ssoSyncV2(true);//force a full sync
    }
  }

  public void ssoSyncV2(boolean force) {
  }

  public Connection getConnection() {
    // A SQLException from the pool is rethrown unchecked, so ensureDatabase, which catches only
    // SQLException, lets a connect failure escape the constructor.
    try {
      if (connection == null || connection.isClosed()) {
        connection = dataSource.getConnection();
      }
    } catch (SQLException e) {
      throw new RuntimeException("Unable to create connection to the local SSO Connect database", e);
    }
    return connection;
  }

  private void ensureDatabase() {
    dataSource.setUrl(connectionString);
    // Try-with-resources closes the cached connection at the end, so the next getConnection call
    // finds it closed and takes a fresh one from the pool.
    try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
      // A brand-new SQLite file reports user_version 0, which selects the full create path below.
      try (ResultSet rs = stmt.executeQuery("Pragma user_version")) {
        if (rs.next()) {
          int dbVersion = rs.getInt(1);
          if (dbVersion < SCHEMA_VERSION) {
            if (dbVersion == 0) {
              stmt.executeUpdate(CREATE_USER);
              stmt.executeUpdate(CREATE_SETTING);
              stmt.executeUpdate(CREATE_ACCOUNT_USERNAME);
            } else {
              LogManager.getLogger(getClass()).info("Upgrading SSO database to version " + SCHEMA_VERSION);
              // Example: a file at version 3 gets the three CREATE IF NOT EXISTS statements, which
              // add only the missing tables, and is then stamped 5.
              List<String> queries = getUpgradeQueries(dbVersion);
              for (String query : queries) {
                stmt.executeUpdate(query);
              }
            }
            // Stamped only after every create succeeded; a failing statement jumps to the catch
            // and leaves the old version, so the next start runs the creates again.
            stmt.execute("Pragma user_version=" + SCHEMA_VERSION);
          }
        }
      }
    } catch (SQLException ex) {
      logger.error("Unable to open local SSO database", ex);
    }
  }

  /**
   * Returns the same three statements for any dbVersion; IF NOT EXISTS lets them rerun over tables
   * that are already present.
   */
  private List<String> getUpgradeQueries(int dbVersion) {
    List<String> versionStmts = new ArrayList<>();

    versionStmts.add(CREATE_ACCOUNT_USERNAME);
    versionStmts.add(CREATE_USER);
    versionStmts.add(CREATE_SETTING);

    return versionStmts;
  }

}
