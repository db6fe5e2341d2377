/*
 * Connection settings used to build the detection DatabasePoolConnection instances: driver,
 * connection string, user, password and pool size.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Driver", "Connection string", "User", "Password", "Pool"})
public class ConfigurationDetail_Database {

    // Public
    @JsonProperty("Driver")
    public String driver = null;
    @JsonProperty("Connection string")
    public String connectionString = null;
    @JsonProperty("User")
    public String user = null;
    @JsonProperty("Password")
    public String password = null;
    // Stays 5 when the Pool key is not in the JSON.
    @JsonProperty("Pool")
    public int pool = 5;

}
