/*
 * Names the settings kept in the setting table and converts their stored text to and from numbers
 * and booleans through a SettingDAO, whose get returns null for a missing row.
 */
package com.veltalix.sso.database;

public enum Setting {
    SsoServiceProviderId("SsoServiceProviderId"),
    SyncRevision("SyncRevision"),
    InviteUsers("InviteUsers")
    ;

    public final String key;
    Setting(String key) {
        this.key = key;
    }

    public String get(SettingDAO dao) {
        return dao.get(this.key);
    }

    /**
     * A missing row gives null and parseLong(null) throws NumberFormatException, so missing and
     * non-numeric values such as "abc" both read as 0.
     */
    public long getLong(SettingDAO dao){
        try {
            return Long.parseLong(dao.get(this.key));
        } catch (NumberFormatException e){
            return 0L;
        }
    }

    public int getInt(SettingDAO dao) {
        try {
            return Integer.parseInt(dao.get(this.key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * parseBoolean is true only for "true" in any letter case; null or any other text gives false.
     */
    public boolean getBoolean(SettingDAO dao) {
        return Boolean.parseBoolean(dao.get(this.key));
    }

    public void set(SettingDAO dao, String val) {
        dao.set(this.key, val);
    }

    public void set(SettingDAO dao, int val){
        set(dao, Integer.toString(val));
    }

    public void set(SettingDAO dao, long val){
        set(dao, Long.toString(val));
    }
}
