/* Stand-in for the maker's separate model library (art.library): the connection to a neural camera. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_Neural_Connection {

    public String address;
    public int port;
    public String user;
    public String password;
}
