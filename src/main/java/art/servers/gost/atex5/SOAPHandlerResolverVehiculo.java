/*
 * Gives every port a fresh handler chain holding one SOAPLoggingHandlerVehiculo built from the
 * plate passed at construction.
 */
package art.servers.gost.atex5;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

public class SOAPHandlerResolverVehiculo implements HandlerResolver {

    /**
     * The same plate goes into every chain this resolver creates.
     */
    private String plate = null;

    public SOAPHandlerResolverVehiculo(String plate) {
        this.plate = plate;
    }

    @Override
    public List<Handler> getHandlerChain(PortInfo pi) {
        List<Handler> lhandler = new ArrayList<Handler>();
        lhandler.add(new SOAPLoggingHandlerVehiculo(plate));
        return lhandler;
    }

}
