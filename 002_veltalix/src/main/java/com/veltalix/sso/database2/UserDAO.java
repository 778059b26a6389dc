/*
 * Stores each user's data text and revision in the user table and reaches the row by username
 * through a subquery on the account username table, so a username without a mapping there reads
 * and deletes nothing. get rebuilds a UserDTO from a row, update writes one by trying an insert
 * and falling back to an update, and remove and removeAll delete rows. All work goes through
 * DatabaseV4's shared connection; statements are closed, the connection is not.
 */
package com.veltalix.sso.database2;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;

import static com.veltalix.sso.database2.DatabaseV4.ACCOUNT_UID_COLUMN;
import static com.veltalix.sso.database2.DatabaseV4.DATA_COLUMN;
import static com.veltalix.sso.database2.DatabaseV4.REVISION_COLUMN;
import static com.veltalix.sso.database2.DatabaseV4.SSO_ACCOUNT_USERNAME_TABLE;
import static com.veltalix.sso.database2.DatabaseV4.SSO_USER_TABLE;
import static com.veltalix.sso.database2.DatabaseV4.USERNAME_COLUMN;
import static com.veltalix.sso.database2.DatabaseV4.VALUE_COLUMN;

@Singleton
public class UserDAO {
  private final DatabaseV4 database;

  @Inject
  public UserDAO(DatabaseV4 database) {this.database = database;}

  /**
   * The user table is keyed by account uid; a username reaches its row through the account username table.
   */
  private final static String ACCOUNT_UID_OF_USERNAME = String.format(
          "(SELECT %s FROM %s WHERE %s=?)", ACCOUNT_UID_COLUMN, SSO_ACCOUNT_USERNAME_TABLE, USERNAME_COLUMN);

  /**
   * The subquery yields NULL for an unmapped username, and account_uid = NULL matches no row, so
   * get returns empty.
   */
  private final static String GET_USER = String.format(
          "SELECT %s,%s FROM %s WHERE %s=%s",
          VALUE_COLUMN, REVISION_COLUMN,
          SSO_USER_TABLE, ACCOUNT_UID_COLUMN, ACCOUNT_UID_OF_USERNAME
  );

  public Optional<UserDTO> get(String username) {
    try (PreparedStatement ps = database.getConnection().prepareStatement(GET_USER)) {
      ps.setString(1, username);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          // Columns are read by label; VALUE_COLUMN is the same "value" column that writes fill
          // through DATA_COLUMN. The DTO built here has no user data and no verification code.
          return Optional.of(new UserDTO(username, rs.getLong(REVISION_COLUMN), rs.getString(VALUE_COLUMN)));
        }
      }
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("getting user " + username, e);
    }
    return Optional.empty();
  }

  /**
   * The username bound last fills the subquery; an unmapped username gives a NULL account uid,
   * which the NOT NULL column rejects with a SQLException.
   */
  private final static String INSERT = String.format(
          "INSERT INTO %s (%s,%s,%s) VALUES (?,?,%s)",
          SSO_USER_TABLE,
          DATA_COLUMN, REVISION_COLUMN, ACCOUNT_UID_COLUMN, ACCOUNT_UID_OF_USERNAME);

  private final static String UPDATE = String.format(
          "UPDATE %s SET %s=?, %s=? WHERE %s=%s",
          SSO_USER_TABLE,
          DATA_COLUMN,
          REVISION_COLUMN,
          ACCOUNT_UID_COLUMN, ACCOUNT_UID_OF_USERNAME
  );

  /**
   * Inserts the user, or updates the existing row if the insert fails.
   *
   * @param userDTO the user object to write
   * @return true if the user was written, false otherwise
   */
  public boolean update(UserDTO userDTO) {
    try (PreparedStatement psInsert = database.getConnection().prepareStatement(INSERT)) {
      // Binding order must match the INSERT: data, revision, then the username whose account uid is stored.
      int pos = 1;
      psInsert.setString(pos++, userDTO.getData());
      psInsert.setLong(pos++, userDTO.getRevision());
      psInsert.setString(pos++, userDTO.getUsername());
      psInsert.executeUpdate();
    } catch (SQLException e) {
      // An existing row makes the INSERT fail on the account uid primary key, which lands here;
      // the UPDATE binds the same three values in the same order.
      try (PreparedStatement psUpdate = database.getConnection().prepareStatement(UPDATE)) {
        int pos = 1;
        psUpdate.setString(pos++, userDTO.getData());
        psUpdate.setLong(pos++, userDTO.getRevision());
        psUpdate.setString(pos++, userDTO.getUsername());
        psUpdate.executeUpdate();
      } catch (SQLException ex) {
        LogManager.getLogger(getClass()).error("writing " + userDTO, ex);
        return false;
      }
    }
    // Reached when either statement ran without throwing; false comes only from a SQLException on
    // the UPDATE.
    return true;
  }

  private final static String DELETE_USER = String.format(
          "DELETE FROM %s WHERE %s=%s", SSO_USER_TABLE, ACCOUNT_UID_COLUMN, ACCOUNT_UID_OF_USERNAME);

  /**
   * Deletes only the user row; the username's row in the account username table stays.
   */
  public void remove(String username) {
    try (PreparedStatement ps = database.getConnection().prepareStatement(DELETE_USER)) {
      ps.setString(1, username);
      ps.executeUpdate();
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("deleting " + username, e);
    }
  }


  /**
   * Empties the user table only; username mappings and settings are kept.
   */
  public void removeAll() {
    try (PreparedStatement ps = database.getConnection().prepareStatement(String.format("DELETE FROM %s",
            SSO_USER_TABLE))) {
      ps.executeUpdate();
    } catch (SQLException e) {
      LogManager.getLogger(getClass()).error("deleting all users", e);
    }
  }
}
