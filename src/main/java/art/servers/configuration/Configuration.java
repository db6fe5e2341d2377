/*
 * Base settings of a server, read by Server.preinitialise from <application name>.json: the
 * default language, the port of the HTTP listener and the users allowed to call it.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"Language", "Listener port", "Users"})
public class Configuration {

    // Public
    @JsonProperty("Language")
    public String language = "en";
    @JsonProperty("Listener port")
    public int listenerPort;
    @JsonProperty("Users")
    public List<ConfigurationUser> users = new ArrayList<>();

    public Configuration() {
    }

}
