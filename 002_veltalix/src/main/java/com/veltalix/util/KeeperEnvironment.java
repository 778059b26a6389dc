package com.veltalix.util;

/**
 * Represents the environment this application is running in.
 */
public enum KeeperEnvironment {
  DEV("dev"),
  LOCAL("local"),
  /**
   * PROD matches the name "web", not "prod". "prod" matches nothing and resolves to DEV.
   */
  PROD("web"),
  QA("qa"),
  TEST("test");

  private String name;

  /**
   * Create the Environment
   *
   * @param name The environment name.
   */
  private KeeperEnvironment(String name) {
    this.name = name;
  }

  /**
   * Get the KeeperEnvironment enum with the matching name.
   * If no environment name is found, we assume PROD. If no matching environment is found, we assume DEV.
   *
   * @param   envName The environment name, as a String.
   * @return  The environment with the matching name. Returns PROD if the name was null. Returns
   *          DEV if no name was matched.
   */
  public static KeeperEnvironment getEnvironment(String envName) {
    // A null name means PROD, but an unrecognised name means DEV.
    if (envName == null) {
      return PROD;
    }
    // Lowercasing makes matching case-insensitive, so "QA" resolves to QA.
    String nameToCheck = envName.toLowerCase();
    for (KeeperEnvironment env : KeeperEnvironment.values()) {
      if (env.getName().equals(nameToCheck)) {
        return env;
      }
    }
    return DEV;
  }

  /**
   *
   * @return The name of this environment.
   */
  public String getName() {
    return name;
  }
}
