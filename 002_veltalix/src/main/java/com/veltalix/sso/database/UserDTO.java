/*
 * Holds one user's username, data string and revision as stored by UserDAO. It also carries an
 * optional userData value fixed at construction and an optional verification code that stays empty
 * until set. Username and userData cannot change; data, revision and verification code can.
 */
package com.veltalix.sso.database;

import java.util.Optional;

public class UserDTO {

    private final String username;
    private final Optional<String> userData;
    private String data;
    private Optional<String> verificationCode;
    private long revision;

    public UserDTO(String username) {
        // Starts with revision 0, empty data and no userData.
        this(username, 0, "", null);
    }

    /**
     * The third argument is userData, which UserDAO does not write to the table.
     */
    public UserDTO(String username, String data, String userData) {
        this(username, 0, data, userData);
    }

    public UserDTO(String username, long revision, String data) {
        this(username, revision, data, null);
    }

    /**
     * ofNullable turns a null userData into an empty Optional; the verification code always starts
     * empty.
     */
    private UserDTO(String username, long revision, String data, String userData){
        this.username = username;
        this.data = data;
        this.revision = revision;
        this.userData = Optional.ofNullable(userData);
        this.verificationCode = Optional.empty();
    }

    public String getUsername() {
        return username;
    }

    public long getRevision() {
        return revision;
    }

    public String getData() {
        return data;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Optional<String> getVerificationCode() {
        return verificationCode;
    }

    /**
     * Passing null clears the code back to empty.
     */
    public void setVerificationCode(String verificationCode) {
        this.verificationCode = Optional.ofNullable(verificationCode);
    }

    public Optional<String> getUserData() {
        return userData;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Data and userData are left out. A present code follows after a space, e.g.
        // "username=ann, revision=5 123456".
        return "username=" + username + ", revision=" + revision + (verificationCode.isPresent() ? " " + verificationCode.get() : "");
    }
}
