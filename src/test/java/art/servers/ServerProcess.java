/*
 * Test harness: starts the access server as a child process in a temporary folder holding the
 * shipped settings, with the devices of the case, a free port and a fresh database schema, and
 * calls its HTTP API.
 */
package art.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Runs one access server as a child JVM with its own temporary folder and its own PostgreSQL
 * schema, and talks to it over HTTP. Calls go in order: the constructor copies the settings and
 * creates the schema, callers may then edit device, detail or the users file, start() writes
 * everything out, picks a port, launches the process and polls until the server is ready, request
 * and call send operations, and close() stops the process, drops the schema and deletes the
 * folder. A daemon thread collects the process output so that a failed start can report it.
 * started bundles the first three steps around a setup callback.
 */
public class ServerProcess implements AutoCloseable {

    public static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Username and password joined by a comma, the same form that users added by addUser use.
     */
    public static final String TOKEN = "admin,admin";
    /**
     * Resolved against the working directory of the test run.
     */
    private static final Path SETTINGS = Paths.get("settings").toAbsolutePath();
    /**
     * Both connect and the server's detail settings append this schema as currentSchema.
     */
    private static final String DATABASE = "jdbc:postgresql://localhost:5432/access";

    public final Path folder;
    /**
     * A random name with the hyphens removed, so it is a plain SQL identifier and each instance
     * gets its own tables.
     */
    public final String schema = "test_" + UUID.randomUUID().toString().replace("-", "");
    /**
     * The first device of the shipped device list, with folder paths rewritten; start() writes it
     * out as the only device.
     */
    public final ObjectNode device;
    /**
     * The detail settings, held in memory and written at start(), so edits made before then take
     * effect.
     */
    public final ObjectNode detail;
    /**
     * Chosen by start(); requests made before it go to port 0.
     */
    public int port;
    private Process process;
    /**
     * A StringBuffer, because the reader thread appends while test code reads.
     */
    private final StringBuffer output = new StringBuffer();

    // Prepares the folder and the schema; the device and detail settings can still be changed
    // before start().
    public ServerProcess() throws Exception {
        folder = Files.createTempDirectory("access-server");
        // Only these two files are copied; the device list is written later by start().
        for (Path path : List.of(Paths.get("art.servers.gost-access-server.json"), Paths.get("art.servers.gost-access-server.detail.json"))) {
            Files.copy(SETTINGS.resolve(path), folder.resolve(path));
        }
        device = (ObjectNode) JSON.readTree(SETTINGS.resolve("data/art.servers.gost-access-server/accesses.json").toFile()).get(0);
        ObjectNode storage = (ObjectNode) device.get("storage");
        // Each storage folder becomes a path of that name inside the temporary folder, so
        // detections and errors stay with this instance.
        for (String name : List.of("storageFolder", "errorFolder", "processedFolder")) storage.put(name, path(storage.get(name).asText()));
        ((ObjectNode) device.get("oviedo")).put("detectionsFolder", path("detections"));
        detail = (ObjectNode) JSON.readTree(folder.resolve("art.servers.gost-access-server.detail.json").toFile());
        ((ObjectNode) detail.get("Database detections")).put("Connection string", DATABASE + "?currentSchema=" + schema);
        // search_path is set so that the unqualified tables in schema.sql are created in the new
        // schema.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
            statement.execute("SET search_path TO " + schema);
            statement.execute(Files.readString(SETTINGS.resolve("schema.sql")));
        }
    }

    public interface Setup {
        /**
         * Like a Consumer, but allowed to throw checked exceptions, since setups write files and
         * the database.
         */
        void accept(ServerProcess server) throws Exception;
    }

    public static ServerProcess started(Setup setup, String... args) throws Exception {
        ServerProcess server = new ServerProcess();
        setup.accept(server);
        server.start(args);
        return server;
    }

    // A connection to the test schema.
    public Connection connect() throws Exception {
        // currentSchema makes unqualified table names resolve to this instance's schema.
        return DriverManager.getConnection(DATABASE + "?currentSchema=" + schema, "access", "access");
    }

    // A second user, with its password as its name, allowed every operation on the given devices.
    public void addUser(String username, String... devices) throws Exception {
        // Edits the file on disk; start() rereads it and only adds the port, so users added before
        // start reach the server.
        File file = folder.resolve("art.servers.gost-access-server.json").toFile();
        ObjectNode base = (ObjectNode) JSON.readTree(file);
        // withArray creates the Users array if it is missing.
        ObjectNode user = base.withArray("Users").addObject().put("Username", username).put("Password", username).put("Profile", "operator");
        user.putArray("Operations").add("*");
        // With no devices given, no Devices array is written at all.
        for (String device : devices) user.withArray("Devices").add(device);
        JSON.writeValue(file, base);
    }

    public String path(String name) {
        return folder.resolve(name).toString();
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system pick a free port, which is read and released for the server to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void start(String... args) throws Exception {
        // Each start picks a new port.
        port = freePort();
        ObjectNode base = (ObjectNode) JSON.readTree(folder.resolve("art.servers.gost-access-server.json").toFile());
        base.put("Listener port", port);
        JSON.writeValue(folder.resolve("art.servers.gost-access-server.json").toFile(), base);
        JSON.writeValue(folder.resolve("art.servers.gost-access-server.detail.json").toFile(), detail);
        Path devices = folder.resolve("data/art.servers.gost-access-server/accesses.json");
        Files.createDirectories(devices.getParent());
        JSON.writeValue(devices.toFile(), JSON.createArrayNode().add(device));
        // The child starts in the folder, so it reads the files just written.
        launch(args);
        // The listener opens before the detections controller and the detections table exist:
        // started means a listing answers and the 48 monthly partitions are made.
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to 60 s but stops early if the process dies, then fails with everything it
        // printed.
        while (System.currentTimeMillis() < end && process.isAlive()) {
            try (Connection connection = connect(); Statement statement = connection.createStatement();
                 ResultSet partitions = statement.executeQuery("SELECT count(*) FROM pg_tables WHERE schemaname = current_schema() AND tablename ~ '^detections_[0-9]{4}_[0-9]{2}$'")) {
                partitions.next();
                // Both conditions are needed, because the listener answers before the partitions
                // exist.
                if (partitions.getInt(1) >= 48 && request("listDetections", "limit=1", null).status == 200) return;
            } catch (Exception e) {
                // Not listening yet
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("Server did not start:\n" + output);
    }

    // Runs the server in the folder as it is; returns the process.
    public Process launch(String... args) throws Exception {
        // Reuses this JVM's executable and classpath; headless, so drawing report images needs no
        // display.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "art.servers.AccessServer"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so the one reader thread captures both.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) output.append(new String(buffer, 0, n));
            } catch (Exception e) {
                // Process ended
            }
        });
        // A daemon, so a blocked reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    public String output() {
        return output.toString();
    }

    // Waits until the server's output holds the text.
    public boolean awaitOutput(String text, long millis) throws Exception {
        // Checks every 250 ms and returns false at the deadline, which it may pass by up to one
        // pause.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (output.indexOf(text) >= 0) return true;
            Thread.sleep(250);
        }
        return false;
    }

    public static class Response {
        public int status;
        public String type;
        public byte[] body;

        public String text() {
            // Decoded with the platform's default charset.
            return new String(body);
        }

        public JsonNode json() throws Exception {
            return JSON.readTree(body);
        }
    }

    // GET /art?operation=...&<query>, with the default token and language unless the query
    // names them; a POST when a body is given.
    public Response request(String operation, String query, byte[] body) throws Exception {
        // For ("getDetection", "identifier=7") this builds
        // /art?operation=getDetection&language=en&token=admin,admin&identifier=7; defaults are
        // skipped when the query already names them.
        URL url = new URL("http://localhost:" + port + "/art?operation=" + operation + (query.contains("language=") ? "" : "&language=en") + (query.contains("token=") ? "" : "&token=" + TOKEN) + (query.isEmpty() ? "" : "&" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Allows up to five minutes for an answer.
        connection.setReadTimeout(300000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        Response response = new Response();
        // Reading the status sends the request and waits for the answer.
        response.status = connection.getResponseCode();
        response.type = connection.getContentType();
        // For statuses of 400 and up getInputStream throws, so the error stream is read; it may be
        // null, which gives an empty body.
        try (InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            response.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return response;
    }

    // A successful call's JSON answer.
    public JsonNode call(String operation, String query) throws Exception {
        Response response = request(operation, query, null);
        // Any status but 200 is an error here, with the server's text in the message.
        if (response.status != 200) throw new IllegalStateException(response.status + " " + response.text());
        return response.json();
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            // Waits for the process to end before the schema is dropped.
            process.destroy();
            process.waitFor();
        }
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA " + schema + " CASCADE");
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order visits children before their directories, so each directory is empty
            // when deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
