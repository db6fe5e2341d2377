/*
 * One user of the base settings: the credentials checked against a request's token, the profile,
 * the devices the user may see and the operations the user may call ("*" allows all).
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"Username", "Password", "Profile", "Devices", "Operations"})
public class ConfigurationUser {

    // Public
    @JsonProperty("Username")
    public String username = null;
    @JsonProperty("Password")
    public String password = null;
    @JsonProperty("Profile")
    public String profile = null;
    @JsonProperty("Devices")
    public List<String> devices = new ArrayList<>();
    @JsonProperty("Operations")
    public List<String> operations = new ArrayList<>();

    public ConfigurationUser() {
    }

}
