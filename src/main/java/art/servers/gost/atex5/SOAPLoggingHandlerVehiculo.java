/*
 * SOAP handler of the ATEX5 vehicle query: traces its messages under the plate being queried.
 */
package art.servers.gost.atex5;

public class SOAPLoggingHandlerVehiculo extends SOAPLoggingHandler {

    public SOAPLoggingHandlerVehiculo(String plate) {
        super("ATEX5 vehicle " + plate);
    }

}
