/*
 * The user behind a request, as established by ListenerImplementation.getHttpAuthentication:
 * the user name and the profile used to look up the user's permissions.
 */
package art.servers.types;

public class HttpAuthentication {

    // Public
    public String username = null;
    public String profile = null;

    public HttpAuthentication(String username, String profile) {
        this.username = username;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return username + " (" + profile + ")";
    }

}
