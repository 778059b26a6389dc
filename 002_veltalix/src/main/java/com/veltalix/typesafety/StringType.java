/*
 * Immutable wrapper around one string, so that distinct path and name types can be injected
 * separately.
 */
package com.veltalix.typesafety;

public abstract class StringType {
    protected final String value;

    public StringType(String value){
        this.value = value;
    }

    public String get(){
        return this.value;
    }
}
