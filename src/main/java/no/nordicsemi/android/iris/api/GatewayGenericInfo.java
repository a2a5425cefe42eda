/*
 * Groups a gateway's version and platform details as two nested objects, each null until set or
 * read from JSON through its SerializedName key. Fluent methods return this for chaining, and
 * equals, hashCode and toString each cover both fields, so all three must change together.
 */
package no.nordicsemi.android.iris.api;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class GatewayGenericInfo {

    @SerializedName("versions")
    private GatewayGenericInfoVersions versions = null;

    @SerializedName("platform")
    private GatewayGenericInfoPlatform platform = null;

    /**
     * Returns the same instance so calls chain, e.g. new
     * GatewayGenericInfo().versions(v).platform(p).
     */
    public GatewayGenericInfo versions(GatewayGenericInfoVersions versions) {
        this.versions = versions;
        return this;
    }

    public GatewayGenericInfoVersions getVersions() {
        return versions;
    }

    public void setVersions(GatewayGenericInfoVersions versions) {
        this.versions = versions;
    }

    public GatewayGenericInfo platform(GatewayGenericInfoPlatform platform) {
        this.platform = platform;
        return this;
    }

    public GatewayGenericInfoPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(GatewayGenericInfoPlatform platform) {
        this.platform = platform;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GatewayGenericInfo gatewayGenericInfo = (GatewayGenericInfo) o;
        // Delegates to the nested types' own equals, so equality goes only as deep as theirs; two
        // null fields compare equal.
        return Objects.equals(this.versions, gatewayGenericInfo.versions) &&
                Objects.equals(this.platform, gatewayGenericInfo.platform);
    }

    @Override
    public int hashCode() {
        return Objects.hash(versions, platform);
    }


    @Override
    public String toString() {
        // Nested objects print through toIndentedString, which shifts their inner lines four
        // spaces right.
        return "class GatewayGenericInfo {\n" +
                "    versions: " + toIndentedString(versions) + "\n" +
                "    platform: " + toIndentedString(platform) + "\n" +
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
