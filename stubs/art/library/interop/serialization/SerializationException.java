/* Stand-in for the maker's separate library (art.library): the error of serialization and of the interop calls. */
package art.library.interop.serialization;

public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

    // The first argument is the language of the message; the second is the message.
    public SerializationException(String language, String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
