/*
 * Gives every port a fresh handler chain holding one SOAPLoggingHandlerPersona built from the
 * document number passed at construction.
 */
package art.servers.gost.atex5;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

public class SOAPHandlerResolverPersona implements HandlerResolver {

    /**
     * The same value goes into every chain this resolver creates.
     */
    private String nifcif = null;

    public SOAPHandlerResolverPersona(String nifcif) {
        this.nifcif = nifcif;
    }

    @Override
    public List<Handler> getHandlerChain(PortInfo pi) {
        List<Handler> lhandler = new ArrayList<Handler>();
        lhandler.add(new SOAPLoggingHandlerPersona(nifcif));
        return lhandler;
    }

}
