/*
 * Carries one user's username, data text and revision between callers and UserDAO, plus an
 * optional user data string fixed at construction and a verification code set afterwards. Every
 * public constructor delegates to the private one, where a null userData becomes Optional.empty
 * and the verification code always starts empty.
 */
package com.veltalix.sso.database2;

import java.util.Optional;

public class UserDTO {

  private final String username;
  private final Optional<String> userData;
  private String data;
  private Optional<String> verificationCode;

  private long revision;

  /**
   * Revision 0, empty data text and no user data.
   */
  public UserDTO(String username) {
    this(username, 0, "", null);
  }

  public UserDTO(String username, String data, String userData) {
    this(username, 0, data, userData);
  }

  public UserDTO(String username, long revision, String data) {
    this(username, revision, data, null);
  }

  private UserDTO(String username, long revision, String data, String userData) {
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
   * Passing null clears the code back to Optional.empty.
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
    // Data and user data are left out; a present code is appended after a space, so user u1 at
    // revision 3 with code X7 prints "username=u1, revision=3 X7".
    return "username=" + username + ", revision=" + revision + (verificationCode.isPresent() ? " " + verificationCode.get() : "");
  }
}
