/*
 * Error raised by the server's own code; only its message is used by the callers.
 */
package art.servers;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

}
