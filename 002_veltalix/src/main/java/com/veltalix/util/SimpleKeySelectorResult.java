package com.veltalix.util;

import java.security.Key;

import javax.xml.crypto.KeySelectorResult;

/**
 * A KeySelectorResult that holds one fixed key.
 */
public class SimpleKeySelectorResult implements KeySelectorResult {
  private final Key key;

  public SimpleKeySelectorResult(Key key) {
    this.key = key;
  }

  @Override
  public Key getKey() {
    return key;
  }
}
