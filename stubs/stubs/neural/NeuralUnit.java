/*
 * Stand-in for the roadside neural camera unit, which can't be had here. A small HTTPS server with
 * a self-signed certificate made at start, answering at /art?operation= what the Neural,
 * Neural-Kielce and ZPR controllers ask, all read from the data folder it is given:
 *   status.json                 getStatus: a NeuralStatus, sent as written
 *   detections/*.json           getDetections: one detection a file (AccessEnforcement_Detection,
 *                               or ErmDetection in Kielce form)
 *   images/<incidence>/<name>   getImage: the image bytes (name as asked: overview, plate)
 * Start: java -cp <classpath> stubs.neural.NeuralUnit <port> <data folder> [kielce]
 * The token parameter and Basic authentication are accepted and ignored.
 */
package stubs.neural;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NeuralUnit {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static Path data;
    private static boolean kielce;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = Paths.get(args[1]);
        kielce = args.length > 2 && args[2].equalsIgnoreCase("kielce");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/art", NeuralUnit::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Neural unit" + (kielce ? " (Kielce)" : "") + " on port " + port + ", data " + data.toAbsolutePath());
    }

    // A self-signed certificate made with the JDK's keytool in a temporary PKCS12 keystore
    private static SSLContext sslContext() throws Exception {
        Path folder = Files.createTempDirectory("neural-unit");
        Path file = folder.resolve("neural.p12");
        String password = UUID.randomUUID().toString();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "neural", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", password, "-keypass", password).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) {
            keystore.load(input, password.toCharArray());
        }
        Files.delete(file);
        Files.delete(folder);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keystore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String mime = "application/json";
        byte[] answer;
        try {
            Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
            String operation = parameters.get("operation");
            if ("getStatus".equals(operation)) {
                answer = Files.readAllBytes(data.resolve("status.json"));
            } else if ("getDetections".equals(operation)) {
                answer = detections(parameters);
            } else if ("getImage".equals(operation)) {
                // A missing image throws NoSuchFileException, whose text the callers look for
                answer = Files.readAllBytes(data.resolve("images").resolve(parameters.get("incidence")).resolve(parameters.get("name")));
                mime = "application/octet-stream";
            } else {
                throw new IllegalArgumentException("Unknown operation: " + operation);
            }
        } catch (Exception exception) {
            code = 500;
            mime = "text/plain; charset=utf-8";
            answer = exception.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", mime);
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer);
        }
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    // The detections of the lane in the window, oldest first, at most limit. The times come in
    // whole seconds and the callers ask from just after their last detection, so a detection is
    // in the window when its second is after from and not after to.
    private static byte[] detections(Map<String, String> parameters) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        long from = format.parse(parameters.get("from")).getTime();
        long to = format.parse(parameters.get("to")).getTime();
        int lane = Integer.parseInt(parameters.get("lane"));
        int limit = Integer.parseInt(parameters.get("limit"));
        List<JsonNode> detections = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(data.resolve("detections"), "*.json")) {
            for (Path file : files) {
                JsonNode detection = mapper.readTree(file.toFile());
                long second = Math.floorDiv(detection.path("timestamp").asLong(), 1000L) * 1000L;
                if (second > from && second <= to && lane(detection) == lane) {
                    detections.add(detection);
                }
            }
        }
        detections.sort(Comparator.comparingLong(detection -> detection.path("timestamp").asLong()));
        return mapper.writeValueAsBytes(detections.subList(0, Math.min(limit, detections.size())));
    }

    // An ErmDetection has its lane; an AccessEnforcement_Detection has it in the vehicle of its
    // last state (where the Kielce controller puts it)
    private static int lane(JsonNode detection) {
        if (kielce) {
            return detection.path("lane").asInt(-1);
        }
        JsonNode states = detection.path("states");
        return states.path(states.size() - 1).path("vehicle").path("lane").asInt(-1);
    }
}
