/*
 * Models one configuration setting addressed by a dotted long name made of a category, an optional
 * context and a name, and converts settings to and from JSON for editing. Every public constructor
 * funnels into the five-argument one, which rejects a null category or name; the long-name
 * constructors first split the name with splitLongName. When they are unset, the display name
 * falls back to the short name and the edit name to the long name. Static helpers shorten long
 * names, decide editability by suffix, and rebuild a Properties object from the JSON array form
 * that toJSON produces.
 */
package com.veltalix.util;

import com.veltalix.util.sks.SecureKeyStorageType;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationProperty {
    private static final Logger logger = LogManager.getLogger(ConfigurationProperty.class);
    /**
     * Suffixes that make isEditable(String) return false. The list is fixed-size but public and
     * reassignable, and the check is a plain endsWith, so ".enabled" matches any name that ends
     * that way.
     */
    public static List<String> hiddenSKSProperties = Arrays.asList(
        ".type",
        "secure_key_storage.status",
        ".enabled",
        ".properties",
        "sso_service_provider_id",
        ".certificateKeyStore.file"
    );

    public static final String ENCRYPTION_CATEGORY = "crypto";
    public static final String IDP_CATEGORY = "idp";
    public static final String SAML_CATEGORY = "saml";
    public static final String SKS_CATEGORY = "secure_key_storage";
    
    /**
     * Every public constructor overwrites this default, because all of them pass through the
     * five-argument constructor, which rejects a null name.
     */
    protected String name = "give-me-a-name";
    protected String category = null;
    protected String context = null;

    protected String displayName = null;
    protected String editName = null;
    protected boolean isEditable = true;
    protected String value = null;
    
    public ConfigurationProperty(String _category, String _context, String _name, boolean _editable, String _value){
        // Runs the private constructor first, so a null category is rejected before the name is
        // checked.
        this(_category);
        if(_name == null)
            throw new IllegalArgumentException("A property's name cannot be null");
        this.name = _name;
        this.context = _context;
        this.isEditable = _editable;
        this.value = _value;
    }

    public ConfigurationProperty(String _category, String _context, String _name, String _value){
        this(_category, _context, _name, true, _value);
    }

    public ConfigurationProperty(String _category, String _name, String _value){
        this(_category, null, _name, true, _value);
    }

    private ConfigurationProperty(String _category){
        if(_category== null)
            throw new IllegalArgumentException("A property's category cannot be null");
        this.category = _category;
    }

    public ConfigurationProperty(String longName, String value, boolean editable){
        // splitLongName never yields null parts. "a" becomes category "" and context "", which
        // pass the null checks, and getPropertyName still rebuilds "a".
        this(splitLongName(longName), value, editable);
    }

    public ConfigurationProperty(String[] nameParts, String value, boolean editable){
        // Expects at least three elements; a shorter array throws ArrayIndexOutOfBoundsException.
        this(nameParts[0],nameParts[1],nameParts[2], editable, value);
    }
    
    /**
     * A blank category or context is skipped together with its dot: ("secure_key_storage", null,
     * "status") gives "secure_key_storage.status". A name that contains dots round-trips, so
     * splitting "a.b.c.d" and rebuilding it gives "a.b.c.d" again.
     */
    public String getPropertyName(){
        StringBuffer buff = new StringBuffer();
        if(StringUtil.isNotBlank(category)){
            buff.append(category);
            buff.append(".");
        }
        if(StringUtil.isNotBlank(context)) {
            buff.append(context);
            buff.append(".");
        }
        buff.append(name);
        return buff.toString();
    }

    public String getCategory(){
        return this.category;
    }

    /**
     * Applies the same null check as the constructors; the context, by contrast, may be null.
     */
    public void setCategory(String _category){
        if(_category== null)
            throw new IllegalArgumentException("A property's category cannot be null");
        this.category = _category;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(String _context){
        this.context = _context;
    }

    public boolean isEditable() {
        return this.isEditable;
    }

    public void setEditable(boolean isEditable){
        this.isEditable = isEditable;
    }

    public String getName(){
        return name;
    }

    public String getDisplayName(){
        if(this.displayName == null)
            return this.name;
        return this.displayName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Falls back to the full long name, unlike getDisplayName, which falls back to the short name.
     */
    public String getEditName(){
        if(this.editName == null)
            return getPropertyName();
        return this.editName;
    }

    public void setEditName(String _editName){
        this.editName=_editName;
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public ConfigurationProperty setValue(String newValue) {
        this.value = newValue;
        return this;
    }

    public String getValue() {
        return value;
    }

    /**
     * With org.json, putting a null value removes the key, so a null value or context leaves
     * "value" or "context" out of the object instead of writing null.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        json.put("name", this.name)
            .put("long_name", getPropertyName())
            .put("value", getValue())
            .put("category", this.category)
            .put("context", this.context)
            .put("editable", this.isEditable)
            .put("display_name", this.getDisplayName())
            .put("edit_name", this.getEditName());

        return json;
    }

    /**
     * Multi-line dump; unlike toJSON, null fields print as the text "null".
     */
    public String toString(){
        StringBuffer buff = new StringBuffer();
        buff.append("         name: "); buff.append(this.name); buff.append("\n");
        buff.append("    long name: "); buff.append(getPropertyName());buff.append(" = "); buff.append(getValue()); buff.append("\n");
        buff.append("     category: "); buff.append(this.category);buff.append("\n");
        buff.append("      context: "); buff.append(this.context);buff.append("\n");
        buff.append("     editable: "); buff.append(this.isEditable);buff.append("\n");
        buff.append(" display name: "); buff.append(this.getDisplayName());buff.append("\n");
        buff.append("    edit name: "); buff.append(this.getEditName());buff.append("\n");
        return buff.toString();
    }

    /**
     * Copies the raw displayName and editName fields, not the getters, so unset names stay null
     * and keep falling back in the copy.
     */
    public ConfigurationProperty copy() {
        ConfigurationProperty newProp = new ConfigurationProperty(category, context, name, isEditable, value );
        newProp.setDisplayName(this.displayName);
        newProp.setEditName(this.editName);
        return newProp;
    }

    /**
     * This always returns three parts, with missing ones set to "". Examples: "a" gives
     * {"","","a"}, "a.b" gives {"a","","b"}, and "a.b.c.d" gives {"a","b","c.d"}.
     */
    public static String[] splitLongName(String longname){
        // An empty string has no dots and gives {"","",""}, which the constructors accept because
        // they reject only null.
        int count = (int) longname.codePoints().filter(ch -> ch == '.').count();
        switch(count){
            case 0: 
                return new String[]{"","",longname};
            case 1:
                int pos = longname.indexOf(".");
                return new String[]{longname.substring(0,pos), "", longname.substring(pos+1)};
            default:
                int pos1 = longname.indexOf(".");
                int pos2 = longname.indexOf(".", pos1+1);
                return new String[]{longname.substring(0,pos1), longname.substring(pos1+1, pos2), longname.substring(pos2+1)};
        }
    }

    /**
     * Drops the first two dot-separated parts: "aaa.bbb" gives "bbb" and "aaa.bbb.ccc.ddd" gives
     * "ccc.ddd". With two or more dots, the inner indexOf finds the first dot and the outer search
     * starts just after it to reach the second.
     */
    public static String shortenLongName(String name){
        int count = (int) name.codePoints().filter(ch -> ch == '.').count();
        switch (count){
            case 0: 
                    return name;
            case 1:
                    return name.substring(name.indexOf(".")+1);
            default:
                    return name.substring(name.indexOf('.', 1+name.indexOf('.'))+1);
        }
    }

    /**
     * A null property throws NullPointerException at endsWith. "secure_key_storage.status" and
     * "x.y.enabled" both give false.
     */
    public static boolean isEditable(String property){
        return hiddenSKSProperties.stream().noneMatch(prop -> property.endsWith(prop));
    }

    /**
     * Each argument becomes one JSON object, in order; calling it with no arguments gives an empty
     * array.
     */
    public static JSONArray propertiesToJSONArray(ConfigurationProperty... props){
        return new JSONArray(Stream.of(props).map(obj -> obj.toJSON()).toArray(JSONObject[]::new));
    }

    /**
     * Expects an array of objects shaped like toJSON output but reads only long_name and value. A
     * missing key throws JSONException, and when a long_name repeats, the last value is kept.
     */
    public static Properties fromJSON(String propertiesString){
        Properties props = new Properties();
        logger.debug("Processing JSON string: {}", propertiesString);
        JSONArray propsJson = new JSONArray(propertiesString);
        for(int i = 0; i < propsJson.length(); i++){
            JSONObject prop = propsJson.getJSONObject(i);
            String propName = prop.getString("long_name");
            String propVal = null;
            // This key holds a JSON boolean. getBoolean also accepts the strings "true" and
            // "false" in any case, and the result is stored as "true" or "false" because
            // Properties holds only strings.
            if(propName.equals("secure_key_storage.enabled")){
                propVal = String.valueOf(prop.getBoolean("value"));
                logger.debug("Setting SKS.ENABLED to " + propVal);
            } else {
                propVal = prop.getString("value");
            }
            logger.debug("Importing property: {} = {}", propName, propVal);
            props.setProperty(propName, propVal);
        }
        return props;
    }

    // Put each property in its own list entry
    public static JSONArray propertiesToJSONArray2(ConfigurationProperty... props){
        // Unlike propertiesToJSONArray, each element wraps the toJSON output in an object keyed by
        // the long name, as in {"secure_key_storage.type": {...}}.
        return new JSONArray(Stream.of(props).map(obj -> new JSONObject().put(obj.getPropertyName(), obj.toJSON())).toArray(JSONObject[]::new));
    }


    /**
     * Demo that prints sample properties, a modified copy, each JSON array form and
     * shortenLongName results to standard output.
     */
    public static void main(String[] args){
        ConfigurationProperty prop1 = new ConfigurationProperty(SKS_CATEGORY, "type", SecureKeyStorageType.AWSv2.getName());
        ConfigurationProperty prop2 = new ConfigurationProperty(SKS_CATEGORY, SecureKeyStorageType.AWSv2.getName(),"AESBitLength", "256");
        show(prop1,"prop1");
        show(prop2, "prop2");

        ConfigurationProperty prop3 = prop2.copy();
        prop3.setDisplayName("my-display-name");
        prop3.setEditName("my-edit-name");

        show(prop3, "prop3");

        System.out.println(prop3.toJSON().toString(4));
        JSONObject sksPropsJ = new JSONObject().put("sks_properties", propertiesToJSONArray());
        System.out.println("sks_properties 0");
        System.out.println("----------------------");
        System.out.println(sksPropsJ.toString(4));
        sksPropsJ = new JSONObject().put("sks_properties", propertiesToJSONArray(prop1));
        System.out.println("sks_properties 1");
        System.out.println("----------------------");
        System.out.println(sksPropsJ.toString(4));

        sksPropsJ = new JSONObject().put("sks_properties", propertiesToJSONArray(prop1, prop2, prop3));
        System.out.println("sks_properties n");
        System.out.println("----------------------");
        System.out.println(sksPropsJ.toString(4));

        sksPropsJ = new JSONObject().put("sks_properties", propertiesToJSONArray2(prop1, prop2, prop3));
        System.out.println("sks_properties n");
        System.out.println("----------------------");
        System.out.println(sksPropsJ.toString(4));

        

        // Expected results: aaa, bbb, ccc, ccc.ddd and ccc.ddd.eee.
        System.out.format("%s -> %s\n", "aaa", shortenLongName("aaa"));
        System.out.format("%s -> %s\n", "aaa.bbb", shortenLongName("aaa.bbb"));
        System.out.format("%s -> %s\n", "aaa.bbb.ccc", shortenLongName("aaa.bbb.ccc"));
        System.out.format("%s -> %s\n", "aaa.bbb.ccc.ddd", shortenLongName("aaa.bbb.ccc.ddd"));
        System.out.format("%s -> %s\n", "aaa.bbb.ccc.ddd.eee", shortenLongName("aaa.bbb.ccc.ddd.eee"));
    }

    /**
     * Prints a label, a divider and the multi-line toString form.
     */
    public static void show(ConfigurationProperty prop, String label) {
        System.out.println(label);
        System.out.println("------------------------------------");
        System.out.println(prop.toString());
    }


}
