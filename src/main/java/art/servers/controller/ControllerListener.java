/*
 * HTTP listener of the server. GET or POST /art?operation=<name>&... calls the method of that
 * name of the listener implementation with the query parameters and the request body: as text
 * under body-content when no body-content parameter is given, else as bytes. A byte[] result
 * goes back as those bytes with its mime and file name, anything else as JSON. A
 * SerializationException gives status 400 and any other failure 500, with the message as text.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.servers.Shared;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * One instance serves one port. setListenerImplementation must be called before requests arrive;
 * otherwise handle fails on the null implementation and every request answers 500.
 */
public class ControllerListener {

    // Private
    private final HttpServer server;
    /**
     * Volatile so that a value set from the start-up thread is visible to the pool threads that
     * run handle.
     */
    private volatile ListenerImplementation implementation = null;

    public ControllerListener(int port) throws IOException {
        // Binds all network interfaces; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
        server.createContext("/art", this::handle);
        // At most eight requests are handled at the same time; further connections wait. The
        // executor must be set before start.
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public void start() {
        server.start();
    }

    public void setListenerImplementation(ListenerImplementation implementation) {
        this.implementation = implementation;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String mime = "application/json; charset=utf-8";
        String name = null;
        byte[] content;
        try {
            InteropParameters parameters = getParameters(exchange);
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is InteropParameters. An unknown operation gives NoSuchMethodException, and a
            // missing one a NullPointerException; both end as 500.
            Method method = implementation.getClass().getMethod((String) parameters.getParameterValue("operation"), InteropParameters.class);
            InteropResponse response = (InteropResponse) method.invoke(implementation, parameters);
            if (response.value instanceof byte[]) {
                content = (byte[]) response.value;
                mime = (response.mime != null) ? response.mime : "application/octet-stream";
                name = response.name;
            } else {
                content = Serialization.toString(response.value).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            // Method.invoke wraps whatever the operation throws in an InvocationTargetException,
            // so the wrapper is removed to report the operation's own error.
            Throwable cause = (exception instanceof InvocationTargetException) ? exception.getCause() : exception;
            // Only a SerializationException thrown inside the operation counts as a refusal: 400,
            // with no stack trace. For example, a bad token in getHttpAuthentication gives 400
            // "Invalid user or password". The same exception raised by Serialization.toString in
            // this method is not wrapped, so it gives 500.
            boolean refused = (exception instanceof InvocationTargetException) && (cause instanceof SerializationException);
            if (!refused)
                Shared.printstack("Listener", cause);
            status = refused ? 400 : 500;
            mime = "text/plain; charset=utf-8";
            // Falls back to the exception's toString when it has no message.
            content = String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause).getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", mime);
            if (name != null)
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            // A length of -1 tells HttpServer that there is no body, whereas 0 would mean chunked;
            // that is why the body is written only when the content is not empty.
            exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
            if (content.length > 0)
                exchange.getResponseBody().write(content);
        } finally {
            // Closing in finally ends the exchange even when writing fails; the IOException still
            // propagates.
            exchange.close();
        }
    }

    // Query parameters, URL-decoded, and the body
    private InteropParameters getParameters(HttpExchange exchange) throws IOException {
        InteropParameters parameters = new InteropParameters();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // The raw query is split before decoding, so an encoded & or = stays inside its value.
            // For example, "operation=get&id=a%26b" gives operation=get and id=a&b.
            for (String pair : query.split("&")) {
                if (pair.isEmpty())
                    continue;
                int i = pair.indexOf('=');
                // A pair without "=", such as "flag", becomes key "flag" with an empty value.
                String key = (i < 0) ? pair : pair.substring(0, i);
                String value = (i < 0) ? "" : pair.substring(i + 1);
                parameters.addParameter(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        // The whole body is read into memory.
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A non-empty body goes in as text only when the query has no body-content parameter.
        // Otherwise, and also for an empty body, the bytes are passed through setBodyContent.
        if (body.length > 0 && !parameters.hasParameter("body-content"))
            parameters.addParameter("body-content", new String(body, StandardCharsets.UTF_8));
        else
            parameters.setBodyContent(body);
        return parameters;
    }

}
