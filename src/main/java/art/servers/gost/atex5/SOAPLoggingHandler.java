/*
 * SOAP handler of the ATEX5 queries: when the ATEX5 Debug setting is on, it traces every
 * outgoing and incoming message, and every fault, under the name of the query.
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

/**
 * Each subclass only fixes the source name, and traces and stack traces from every message go out
 * under that name.
 */
public abstract class SOAPLoggingHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Set once by the subclass constructor; it is built from the plate or document being queried,
     * so each query's exchange is traced separately.
     */
    private String source = null;

    protected SOAPLoggingHandler(String source) {
        this.source = source;
    }

    @Override
    public Set<QName> getHeaders() {
        // Declares no header blocks that this handler processes.
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Always returning true lets the message go on along the handler chain, so tracing never
        // stops a call.
        log(context, false);
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Faults are traced as well, and true lets fault processing go on to the next handler.
        log(context, true);
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // Nothing is held between messages
    }

    private void log(SOAPMessageContext context, boolean fault) {
        try {
            // The Debug setting is read for each message, not kept from construction; the cast
            // requires Shared.configuration to hold the access server's Configuration.
            if (((Configuration) Shared.configuration).detail.atex5.debug == false) {
                return;
            }
            // Unboxing a missing outbound property throws NullPointerException, which the catch
            // below prints instead of passing it to the caller.
            boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            context.getMessage().writeTo(output);
            // Direction is checked before fault, so an outgoing fault is labelled as an outgoing
            // message and only inbound faults get the fault label.
            String text = outbound ? "Outgoing message" : (fault ? "Incoming fault" : "Incoming message");
            Shared.traceInformation(source, Shared.getMessage(text), new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, from reading the settings to serializing the envelope, is printed under
            // source, and the handler still returns true.
            Shared.printstack(source, e);
        }
    }

}
