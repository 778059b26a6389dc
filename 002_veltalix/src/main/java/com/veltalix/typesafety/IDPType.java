/*
 * Identity provider kinds, each with a display name and a unique numeric id from 1 to 27. Lookups
 * by either value fall back to generic instead of failing.
 */
package com.veltalix.typesafety;

public enum IDPType {
    generic("Default",1),
    f5("F5 Networks BIG-IP",2),
    google("Google",3),
    okta("Okta",4),
    adfs("Microsoft ADFS",5),
    azure("Microsoft Azure",6),
    onelogin("OneLogin",7),
    aws("AWS",8), 
    centrify("Centrify",9), 
    duo("DUO SSO",10),
    ibm("IBM Security Verify",11), 
    jumpcloud("JumpCloud",12), 
    ping("Ping Identity (Legacy)", 13), 
    ping1("PingOne", 14), 
    rsa("RSA SecureID", 15), 
    secauth("SecureAuth", 16),
    thales("Thales", 17), 
    auth0("Auth0", 18), 
    beyond("Beyond Identity", 19), 
    hypr("HYPR", 20), 
    pure("PureID", 21),
    sdo("Secret Double Octopus", 22),
    trait("Traitware", 23),
    transmit("Transmit Security", 24),
    trusona("Trusona", 25),
    veridium("Veridium", 26),
    cas("Apereo CAS", 27)
    ;

    private final String name;
    private final int id;

    IDPType(String theName, int id) { 
        this.name=theName; 
        this.id = id;
    }
    public String getName() { return this.name; }
    public int getId() { return this.id; }

    /**
     * Matches the display name, trimmed and ignoring case, not the constant name. "  okta "
     * returns okta, but "ping1" returns generic because its display name is "PingOne". Null also
     * yields generic.
     */
    public static IDPType get(String name){
        if(name != null){
			name = name.trim();
			for (IDPType type : IDPType.values()) {
				if (type.getName().equalsIgnoreCase(name)) {
					return type;
				}
			}
        }
        return IDPType.generic; // Default if name not found
    }

    /**
     * Linear scan over the ids, so an id such as 0 or 99 yields generic.
     */
    public static IDPType fromId(int theId){
        for (IDPType type : IDPType.values()) {
            if (type.getId()==theId) {
                return type;
            }
        }
        return IDPType.generic; // Default if id not found
    }
}
