/*
 * Lists the choices for forcing an SMB protocol version, each with an index, a stored value and a
 * display name. fromValue and fromName look constants up by exact match.
 */
package it.smi.adex.enums;

public enum SmbProtocolVersionForce {

    /**
     * AUTO stores an empty value and the name "Auto". So fromValue("") and fromName("Auto") both
     * return AUTO.
     */
    AUTO	( 0, "", 	"Auto"),
    SMBV1	( 1, "1", 	"1"),
    SMBV2	( 2, "2", 	"2"),
    SMBV3	( 3, "3", 	"3");

    private int index;
    private String value;
    private String name;

    SmbProtocolVersionForce( int index, String value, String name ) {
        this.index = index;
        this.value = value;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses no trimming, so "2" returns SMBV2, while " 2" and null return null.
     */
    public static SmbProtocolVersionForce fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (SmbProtocolVersionForce v : values()) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    public static SmbProtocolVersionForce fromName(String name) {
        if (name == null) {
            return null;
        }
        for (SmbProtocolVersionForce v : values()) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }
}
