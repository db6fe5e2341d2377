/*
 * SOAP handler of the ATEX5 person query: traces its messages under the document being queried.
 */
package art.servers.gost.atex5;

public class SOAPLoggingHandlerPersona extends SOAPLoggingHandler {

    public SOAPLoggingHandlerPersona(String nifcif) {
        super("ATEX5 person " + nifcif);
    }

}
