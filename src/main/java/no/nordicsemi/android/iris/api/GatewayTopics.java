package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Holds the two topic strings exactly as given. They are not trimmed, validated or checked for
 * empty values.
 */
public class GatewayTopics {

    /**
     The MQTT topic used by the gateway to receive requests and commands.
     */
    @SerializedName("a2c")
    private String a2c = null;

    /**
     The MQTT topic used by the gateway to send back responses, logs and beacons.
     */
    @SerializedName("c2a")
    private String c2a = null;

    public GatewayTopics a2c(String a2c) {
        this.a2c = a2c;
        return this;
    }

    /**
     * The MQTT topic used by the gateway to receive requests and commands.
     * @return a2c
     **/
    public String getA2c() {
        return a2c;
    }

    /**
     * Passing null clears the topic. An empty string is stored as-is.
     */
    public void setA2c(String a2c) {
        this.a2c = a2c;
    }

    public GatewayTopics c2a(String c2a) {
        this.c2a = c2a;
        return this;
    }

    /**
     * The MQTT topic used by the gateway to send back responses, logs and beacons.
     * @return c2a
     **/
    public String getC2a() {
        return c2a;
    }

    public void setC2a(String c2a) {
        this.c2a = c2a;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GatewayTopics gatewayTopics = (GatewayTopics) o;
        // String comparison is exact and case-sensitive. A topic with a trailing slash and one
        // without are not equal.
        return Objects.equals(this.a2c, gatewayTopics.a2c) &&
                Objects.equals(this.c2a, gatewayTopics.c2a);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a2c, c2a);
    }


    @Override
    public String toString() {
        return "class GatewayTopics {\n" +
                "    a2c: " + toIndentedString(a2c) + "\n" +
                "    c2a: " + toIndentedString(c2a) + "\n" +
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
