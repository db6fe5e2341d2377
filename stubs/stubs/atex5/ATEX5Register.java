/*
 * Stand-in for the remote ATEX5 vehicle register, which can't be had here. A small SOAP 1.1
 * endpoint (any path) answering the two queries the ATEX5 client sends, from the data folder it
 * is given:
 *   vehicles/<plate>.json   SolicitudConsultaVehiculoAtex, by matricula: a VehicleATEX5 as JSON
 *   persons/<doi>.json      SolicitudConsultaPersonaAtex, by doi: a PersonATEX5 as JSON
 * The answer is RespuestaConsultaVehiculoAtex / RespuestaConsultaPersonaAtex in the body, holding
 * one element a JSON field (a list as repeated elements, null fields left out). An unknown plate
 * or person is a SOAP fault. The WS-Security header is accepted and not checked.
 * Start: java -cp <classpath> stubs.atex5.ATEX5Register <port> <data folder>
 */
package stubs.atex5;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ATEX5Register {

    private static final String NAMESPACE = "http://webservices.atex.consulta.vehiculos.servicios.trafico.es";
    private static final ObjectMapper mapper = new ObjectMapper();
    private static Path data;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ATEX5Register::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ATEX5 register on port " + port + ", data " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", "text/xml; charset=utf-8");
            SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
            Element query = firstElement(request.getSOAPBody());
            String name = (query == null) ? null : query.getLocalName();

            // The record file and the answer's name for the query
            Path file = null;
            String answerName = null;
            String unknown = "Unknown request " + name;
            if ("SolicitudConsultaVehiculoAtex".equals(name)) {
                String plate = text(query, "matricula");
                file = data.resolve("vehicles").resolve(plate + ".json");
                answerName = "RespuestaConsultaVehiculoAtex";
                unknown = "Unknown vehicle " + plate;
            } else if ("SolicitudConsultaPersonaAtex".equals(name)) {
                String doi = text(query, "doi");
                file = data.resolve("persons").resolve(doi + ".json");
                answerName = "RespuestaConsultaPersonaAtex";
                unknown = "Unknown person " + doi;
            }

            SOAPMessage answer = MessageFactory.newInstance().createMessage();
            int status = 200;
            if (file != null && Files.isRegularFile(file)) {
                SOAPElement element = answer.getSOAPBody().addBodyElement(new QName(NAMESPACE, answerName, "atex"));
                write(element, mapper.readTree(file.toFile()));
            } else {
                answer.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client"), unknown);
                status = 500;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            answer.writeTo(output);
            send(exchange, status, "text/xml; charset=utf-8", output.toByteArray());
        } catch (Exception e) {
            send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // Each field of a JSON object becomes a child element of the same name: an object nests, a
    // list repeats the element, a value is its text, and null is left out
    private static void write(SOAPElement parent, JsonNode node) throws SOAPException {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            Iterable<JsonNode> values = field.getValue().isArray() ? field.getValue() : List.of(field.getValue());
            for (JsonNode value : values) {
                if (value.isNull()) {
                    continue;
                }
                SOAPElement child = parent.addChildElement(new QName(NAMESPACE, field.getKey(), "atex"));
                if (value.isObject()) {
                    write(child, value);
                } else {
                    child.addTextNode(value.asText());
                }
            }
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element query, String name) {
        NodeList nodes = query.getElementsByTagNameNS("*", name);
        return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent().trim();
    }

    private static void send(HttpExchange exchange, int status, String mime, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", mime);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

}
