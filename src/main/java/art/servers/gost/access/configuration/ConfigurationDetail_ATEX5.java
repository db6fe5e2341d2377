/*
 * Settings for the ATEX5 service, bound to JSON through the Jackson property names. They cover
 * keystore location, password and type, the certificate alias and password, the endpoint and
 * version, three identifiers, and a debug flag. Every string stays null when its key is missing.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Keystore location", "Keystore password", "Keystore type", "Certificate alias", "Certificate password", "Endpoint", "Version", "User identifier", "Organism identifier", "Responsible identifier", "Debug"})
public class ConfigurationDetail_ATEX5 {

    // Public
    @JsonProperty("Keystore location")
    public String keystoreLocation = null;
    @JsonProperty("Keystore password")
    public String keystorePassword = null;
    @JsonProperty("Keystore type")
    public String keystoreType = null;
    @JsonProperty("Certificate alias")
    public String certificateAlias = null;
    @JsonProperty("Certificate password")
    public String certificatePassword = null;
    @JsonProperty("Endpoint")
    public String endpoint = null;
    @JsonProperty("Version")
    public String version = null;
    @JsonProperty("User identifier")
    public String userIdentifier = null;
    @JsonProperty("Organism identifier")
    public String organismIdentifier = null;
    @JsonProperty("Responsible identifier")
    public String responsibleIdentifier = null;
    // Because this is a primitive, a missing Debug key leaves it false.
    @JsonProperty("Debug")
    public boolean debug = false;

}
