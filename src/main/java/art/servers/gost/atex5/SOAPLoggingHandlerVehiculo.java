/*
 * SOAP handler of the ATEX5 vehicle query: when the ATEX5 Debug setting is on, it traces every
 * outgoing and incoming message, and every fault, under the plate being queried.
 */
package art.servers.gost.atex5;

import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class SOAPLoggingHandlerVehiculo implements SOAPHandler<SOAPMessageContext> {

    private String plate = null;

    public SOAPLoggingHandlerVehiculo(String plate) {
        this.plate = plate;
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        log(context, false);
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        log(context, true);
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // Nothing is held between messages
    }

    private void log(SOAPMessageContext context, boolean fault) {
        try {
            if (((Configuration) Shared.configuration).detail.atex5.debug == false) {
                return;
            }
            boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            context.getMessage().writeTo(output);
            String text = outbound ? "Outgoing message" : (fault ? "Incoming fault" : "Incoming message");
            Shared.traceInformation("ATEX5 vehicle " + plate, Shared.getMessage(text), new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Shared.printstack("ATEX5 vehicle " + plate, e);
        }
    }

}
