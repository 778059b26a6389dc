/*
 * Full path of sks.properties inside the data folder, whose path ends with a separator.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SksPropertiesFileName extends StringType {
    @Inject
    public SksPropertiesFileName(DataPath dataPath){
        super(dataPath.get() + "sks.properties");
    }

}
