/*
 * Named settings that read and write their values through a SettingDAO, using each constant's key,
 * which equals its name, as the row name.
 */
package com.veltalix.sso.database2;

public enum Setting {
  SsoServiceProviderId("SsoServiceProviderId"),
  SyncRevision("SyncRevision"),
  InviteUsers("InviteUsers");

  public final String key;

  Setting(String key) {
    this.key = key;
  }

  public String get(SettingDAO dao) {
    return dao.get(key);
  }
    /**
     * A missing setting reaches Long.parseLong as null, which throws NumberFormatException, so
     * absent and non-numeric values both read as 0.
     */
    public long getLong(SettingDAO dao) {
        try {
            return Long.parseLong(dao.get(key));
        }catch (NumberFormatException e){
            return 0;
        }
    }
    public int getInt(SettingDAO dao) {
        try {
            return Integer.parseInt(dao.get(key));
        }catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Only "true", in any letter case, gives true; null or any other text gives false.
     */
    public boolean getBoolean(SettingDAO dao) {
        return Boolean.parseBoolean(dao.get(key));
    }

  public void set(SettingDAO dao, String value) {
    dao.set(key, value);
  }
    public void set(SettingDAO dao, int value) {
        set(dao,Integer.toString(value));
    }
    public void set(SettingDAO dao, long value) {
        set(dao,Long.toString(value));
    }
}
