/*
 * Paths of the keystore file and of its temporary counterpart, both appended to the data folder
 * path, which ends with a separator.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class KeyStoreName extends StringType {
    private final DataPath dataPath;

    @Inject
    public KeyStoreName(DataPath dataPath){
        super(dataPath.get() + "sso_keystore.jks");
        this.dataPath = dataPath;
    }

    public String getTempName(){
        return this.dataPath.get() + "temp_sso_keystore.jks";
    }
}
