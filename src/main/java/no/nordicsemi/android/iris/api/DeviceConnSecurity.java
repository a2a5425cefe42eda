package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Groups the two security flags with the nested parameters. equals, hashCode and toString all
 * recurse into securityParams.
 */
public class DeviceConnSecurity {

    /**
     Flag indicating that cloud should initiate security.
     */
    @SerializedName("initiate")
    private Boolean initiate = null;

    /**
     Flag indicating that cloud should automatically accept device requests for security.
     */
    @SerializedName("autoAccept")
    private Boolean autoAccept = null;

    /**
     Security params that is suggested by the device during connection.
     */
    @SerializedName("securityParams")
    private DeviceConnSecurityParams securityParams = null;

    /**
     * Null means unset and is distinct from false. Unboxing a null value throws
     * NullPointerException.
     */
    public DeviceConnSecurity initiate(Boolean initiate) {
        this.initiate = initiate;
        return this;
    }

    /**
     * Flag indicating that cloud should initiate security.
     * @return initiate
     **/
    public Boolean getInitiate() {
        return initiate;
    }

    public void setInitiate(Boolean initiate) {
        this.initiate = initiate;
    }

    public DeviceConnSecurity autoAccept(Boolean autoAccept) {
        this.autoAccept = autoAccept;
        return this;
    }

    /**
     * Flag indicating that cloud should automatically accept device requests for security.
     * @return autoAccept
     **/
    public Boolean getAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(Boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    /**
     * Stored by reference, not copied. Later changes to the passed parameters object show through
     * here and change this object's equality and hash.
     */
    public DeviceConnSecurity securityParams(DeviceConnSecurityParams securityParams) {
        this.securityParams = securityParams;
        return this;
    }

    /**
     * Security params that is suggested by the device during connection.
     * @return securityParams
     **/
    public DeviceConnSecurityParams getSecurityParams() {
        return securityParams;
    }

    public void setSecurityParams(DeviceConnSecurityParams securityParams) {
        this.securityParams = securityParams;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceConnSecurity deviceConnSecurity = (DeviceConnSecurity) o;
        // Equal only when both flags match, with null matching only null, and the nested
        // parameters are equal by their own equals.
        return Objects.equals(this.initiate, deviceConnSecurity.initiate) &&
                Objects.equals(this.autoAccept, deviceConnSecurity.autoAccept) &&
                Objects.equals(this.securityParams, deviceConnSecurity.securityParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(initiate, autoAccept, securityParams);
    }


    @Override
    public String toString() {
        return "class DeviceConnSecurity {\n" +
                "    initiate: " + toIndentedString(initiate) + "\n" +
                "    autoAccept: " + toIndentedString(autoAccept) + "\n" +
                "    securityParams: " + toIndentedString(securityParams) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
