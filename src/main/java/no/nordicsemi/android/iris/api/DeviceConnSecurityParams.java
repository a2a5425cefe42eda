/*
 * Holds five security options for a connection, each a nullable wrapper or string, so a key
 * missing from the JSON stays null instead of turning into false. Gson maps each field through its
 * SerializedName key. Fluent methods return this so options can be chained, e.g. new
 * DeviceConnSecurityParams().bond(true).mitm(false), while plain getters and setters serve
 * bean-style access. equals, hashCode and toString all read the same five fields, so a new field
 * must be added to all three to keep equal objects hashing alike.
 */
package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class DeviceConnSecurityParams {

    /**
     GAP bonding flag.
     */
    @SerializedName("bond")
    private Boolean bond = null;

    /**
     GAP MITM protection flag.
     */
    @SerializedName("mitm")
    private Boolean mitm = null;

    /**
     GAP LE Secure Connections flag.
     */
    @SerializedName("lesc")
    private Boolean lesc = null;

    /**
     GAP keypress notifications flag.
     */
    @SerializedName("keypress")
    private Boolean keypress = null;

    /**
     IoCaps for the device
     */
    @SerializedName("ioCaps")
    private String ioCaps = null;

    /**
     * Stores the value and returns this same instance so calls can be chained; null is accepted
     * and clears the flag.
     */
    public DeviceConnSecurityParams bond(Boolean bond) {
        this.bond = bond;
        return this;
    }

    /**
     * GAP bonding flag.
     * @return bond
     **/
    public Boolean getBond() {
        return bond;
    }

    public void setBond(Boolean bond) {
        this.bond = bond;
    }

    public DeviceConnSecurityParams mitm(Boolean mitm) {
        this.mitm = mitm;
        return this;
    }

    /**
     * GAP MITM protection flag.
     * @return mitm
     **/
    public Boolean getMitm() {
        return mitm;
    }

    public void setMitm(Boolean mitm) {
        this.mitm = mitm;
    }

    public DeviceConnSecurityParams lesc(Boolean lesc) {
        this.lesc = lesc;
        return this;
    }

    /**
     * GAP LE Secure Connections flag.
     * @return lesc
     **/
    public Boolean getLesc() {
        return lesc;
    }

    public void setLesc(Boolean lesc) {
        this.lesc = lesc;
    }

    public DeviceConnSecurityParams keypress(Boolean keypress) {
        this.keypress = keypress;
        return this;
    }

    /**
     * GAP keypress notifications flag.
     * @return keypress
     **/
    public Boolean getKeypress() {
        return keypress;
    }

    public void setKeypress(Boolean keypress) {
        this.keypress = keypress;
    }

    /**
     * No check is made against any set of allowed values; any string, null included, is stored as
     * given.
     */
    public DeviceConnSecurityParams ioCaps(String ioCaps) {
        this.ioCaps = ioCaps;
        return this;
    }

    /**
     * IoCaps for the device
     * @return ioCaps
     **/
    public String getIoCaps() {
        return ioCaps;
    }

    public void setIoCaps(String ioCaps) {
        this.ioCaps = ioCaps;
    }


    @Override
    public boolean equals(Object o) {
        // Reference equality skips the field-by-field comparison.
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this type, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceConnSecurityParams deviceConnSecurityParams = (DeviceConnSecurityParams) o;
        // Objects.equals treats two nulls as equal, so two freshly built instances compare equal,
        // while a null flag and a false flag do not.
        return Objects.equals(this.bond, deviceConnSecurityParams.bond) &&
                Objects.equals(this.mitm, deviceConnSecurityParams.mitm) &&
                Objects.equals(this.lesc, deviceConnSecurityParams.lesc) &&
                Objects.equals(this.keypress, deviceConnSecurityParams.keypress) &&
                Objects.equals(this.ioCaps, deviceConnSecurityParams.ioCaps);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always hash alike;
        // Objects.hash counts a null field as zero.
        return Objects.hash(bond, mitm, lesc, keypress, ioCaps);
    }


    @Override
    public String toString() {
        // Debug text with one field per line; nested values pass through toIndentedString so their
        // inner lines line up under this object.
        return "class DeviceConnSecurityParams {\n" +
                "    bond: " + toIndentedString(bond) + "\n" +
                "    mitm: " + toIndentedString(mitm) + "\n" +
                "    lesc: " + toIndentedString(lesc) + "\n" +
                "    keypress: " + toIndentedString(keypress) + "\n" +
                "    ioCaps: " + toIndentedString(ioCaps) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Null prints as the text null instead of throwing on toString.
        if (o == null) {
            return "null";
        }
        // Each newline gains four spaces, e.g. "a\nb" becomes "a\n    b"; the first line is left
        // alone because the caller already indented it.
        return o.toString().replace("\n", "\n    ");
    }

}
