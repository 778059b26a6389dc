/*
 * Stores each user's data string and revision number in the user table keyed by username, using
 * Database's shared connection. get reads a row back as a UserDTO, update writes by trying an
 * insert first and falling back to an update, and the remove methods delete one or all rows.
 * Errors are logged; only update reports failure to its caller.
 */
package com.veltalix.sso.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;

@Singleton
public class UserDAO {

    private final Database database;

    @Inject
    public UserDAO(Database database) {
        this.database = database;
    }

    private static final String GET_USER = String.format("SELECT %s,%s FROM %s WHERE %s=?",
            Database.SSO_VALUE_COLUMN, Database.SSO_REVISION_COLUMN,
            Database.SSO_USER_TABLE, Database.USERNAME);
    /**
     * The value column becomes the DTO's data; userData and the verification code stay empty.
     * Returns empty when there is no row or the query fails.
     */
    public Optional<UserDTO> get(String username) {
        try (PreparedStatement ps = database.getConnection().prepareStatement(GET_USER)) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new UserDTO(username, rs.getLong(Database.SSO_REVISION_COLUMN), rs.getString(Database.SSO_VALUE_COLUMN)));
                }
            }
        } catch (SQLException e) {
            LogManager.getLogger(getClass()).error("getting user " + username, e);
        }
        return Optional.empty();
    }

    /**
     * Both statements bind data, revision, username in that order, with username last in the WHERE
     * clause of UPDATE, so update fills them with identical code.
     */
    private final static String INSERT = String.format("INSERT INTO %s (%s,%s,%s) VALUES (?,?,?)",
            Database.SSO_USER_TABLE, Database.SSO_VALUE_COLUMN, Database.SSO_REVISION_COLUMN, Database.USERNAME);
    private final static String UPDATE = String.format("UPDATE %s SET %s=?, %s=? WHERE %s=?",
            Database.SSO_USER_TABLE, Database.SSO_VALUE_COLUMN,
            Database.SSO_REVISION_COLUMN, Database.USERNAME);

    /**
     * For a new user the INSERT succeeds. For an existing one, say "ann" written again with
     * revision 5, the primary key rejects the insert and the UPDATE sets her value and revision to
     * 5. Any other insert error also leads to the UPDATE. true means the last statement run raised
     * no SQL error.
     */
    public boolean update(UserDTO userDTO) {
        try (PreparedStatement psInsert = database.getConnection().prepareStatement(INSERT)) {
            int pos = 1;
            psInsert.setString(pos++, userDTO.getData());
            psInsert.setLong(pos++, userDTO.getRevision());
            psInsert.setString(pos++, userDTO.getUsername());
            psInsert.executeUpdate();
        } catch (SQLException e) {
            // A new statement is prepared because try-with-resources has already closed the insert
            // statement.
            try (PreparedStatement psUpdate = database.getConnection().prepareStatement(UPDATE)) {
                int pos = 1;
                psUpdate.setString(pos++, userDTO.getData());
                psUpdate.setLong(pos++, userDTO.getRevision());
                psUpdate.setString(pos++, userDTO.getUsername());
                psUpdate.executeUpdate();
            } catch (SQLException ex) {
                LogManager.getLogger(getClass()).error("writing " + userDTO, ex);
                // false is returned only when both the insert and the update threw.
                return false;
            }
        }
        return true;
    }

    private final static String DELETE_USER = String.format("DELETE FROM %s WHERE %s=?",
            Database.SSO_USER_TABLE, Database.USERNAME);
    public void remove(String username) {
        try (PreparedStatement ps = database.getConnection().prepareStatement(DELETE_USER)) {
            ps.setString(1, username);
            ps.executeUpdate();
        } catch (SQLException e) {
            LogManager.getLogger(getClass()).error("deleting " + username, e);
        }
    }

    public void removeAll() {
        // Deletes every row while keeping the table.
        try (PreparedStatement ps = database.getConnection().prepareStatement(String.format("DELETE FROM %s", Database.SSO_USER_TABLE))) {
            ps.executeUpdate();
        } catch (SQLException e) {
            LogManager.getLogger(getClass()).error("deleting all users", e);
        }
    }
}
