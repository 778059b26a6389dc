/*
 * Full path of shared.properties, appended to the data folder path, which already ends with a
 * separator.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SharedPropertiesFileName extends StringType {
    @Inject
    public SharedPropertiesFileName(DataPath dataPath){
        super(dataPath.get() + "shared.properties");
    }

}
