/*
 * Paths of the SAML file and of its temporary copy, both appended to the data folder path, which
 * already ends with a separator.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SamlFileName extends StringType {
    private final DataPath dataPath;

    @Inject
    public SamlFileName(DataPath dataPath){
        super(dataPath.get() + "saml.xml");
        this.dataPath = dataPath;
    }

    public String getTemp(){
        return this.dataPath.get() + "saml_temp.xml";
    }
}
