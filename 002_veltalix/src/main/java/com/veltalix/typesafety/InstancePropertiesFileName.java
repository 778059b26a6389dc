/*
 * Full path of instance.properties, appended to the data folder path, which already ends with a
 * separator.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class InstancePropertiesFileName extends StringType {
    @Inject
    public InstancePropertiesFileName(DataPath dataPath){
        super(dataPath.get() + "instance.properties");
    }

}
