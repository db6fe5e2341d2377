/*
 * Main configuration type for the access server; it adds a Detail section to the base
 * configuration for JSON mapping.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Configuration")
@JsonPropertyOrder({"Detail"})
public class Configuration extends art.servers.configuration.Configuration {

    // Public
    @JsonProperty("Detail")
    public ConfigurationDetail detail = null;

}
