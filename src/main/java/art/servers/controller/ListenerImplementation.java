/*
 * Base of the request handlers called by the HTTP listener. Each public method taking one
 * InteropParameters and returning an InteropResponse is an operation. getHttpAuthentication
 * checks the request's token, "<user>,<password>", against the users of the base settings.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.servers.Shared;
import art.servers.configuration.ConfigurationUser;
import art.servers.types.HttpAuthentication;

public class ListenerImplementation {

    public ListenerImplementation() {
    }

    protected HttpAuthentication getHttpAuthentication(InteropParameters parameters) throws SerializationException {
        String token = (String) parameters.getParameterValue("token");
        if (token != null && token.indexOf(',') > 0) {
            String username = token.substring(0, token.indexOf(','));
            String password = token.substring(token.indexOf(',') + 1);
            if (Shared.configuration.users != null) {
                for (ConfigurationUser user : Shared.configuration.users) {
                    if (username.equals(user.username) && password.equals(user.password))
                        return new HttpAuthentication(user.username, user.profile);
                }
            }
        }
        throw new SerializationException(Shared.getMessage("Invalid user or password"));
    }

}
