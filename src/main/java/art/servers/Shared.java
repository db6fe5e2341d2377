/*
 * Process-wide static state of a server: its settings, device model, controller factory and
 * device controllers, user permissions and HTTP listeners, plus the application name, messages
 * and the console traces. Each trace is one timestamped line on standard output.
 */
package art.servers;

import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.types.HttpAuthentication;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every member is static, so all threads of the process share one copy. Server.preinitialise
 * assigns configuration, and Server.postinitialise assigns the permissions, the listener and
 * serverEnabled; until those calls run, the fields hold null or false.
 */
public class Shared {

    // Server parts
    public static Configuration configuration = null;
    /**
     * ControllerDevice.getDevice and FactoryController.run both read this without a null check, so
     * it must be assigned before any controller starts.
     */
    public static Model model = null;
    public static FactoryController factory = null;
    /**
     * The synchronized wrapper makes single add and remove calls thread-safe, but code that
     * iterates the list must hold the list's own lock.
     */
    public static List<ControllerDevice> lcontroller = Collections.synchronizedList(new ArrayList<>());
    public static ControllerUserPermissions controllerUserPermissions = null;
    public static ControllerListener controllerListener = null;
    public static ControllerListener controllerListenerHttps = null;

    // Application
    private static String applicationCode = null;
    private static String applicationName = null;
    /**
     * Package-private so that Server can set it. Volatile so that request and controller threads
     * see the change without locking.
     */
    static volatile boolean serverEnabled = false;

    /**
     * A DateTimeFormatter is immutable and thread-safe, so one shared instance is enough; the
     * pattern gives the date and time to the millisecond.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void setApplicationCode(String code) {
        applicationCode = code;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static String getLanguage() {
        // Falls back to "en" before preinitialise has set configuration, and also when the
        // settings file gives Language as null.
        return (configuration != null && configuration.language != null) ? configuration.language : "en";
    }

    public static boolean isServerEnabled() {
        return serverEnabled;
    }

    // Messages: no translation tables ship, so a message is its own text in every language
    public static String getMessage(String text) {
        return text;
    }

    public static String getMessage(String language, String text) {
        return text;
    }

    // Traces
    public static void traceInformation(String source, String message) {
        print("INFO", source, message, null, null, null);
    }

    public static void traceInformation(String source, String message, String resource) {
        print("INFO", source, message, resource, null, null);
    }

    /**
     * The language argument is not used; the authentication only adds " user <username>" to the
     * line.
     */
    public static void traceInformation(String source, String message, String resource, HttpAuthentication authentication, String language) {
        print("INFO", source, message, resource, authentication, null);
    }

    public static void traceError(String source, String message, Throwable exception) {
        print("ERROR", source, message, null, null, exception);
    }

    public static void traceError(String source, String message, String resource, Throwable exception) {
        print("ERROR", source, message, resource, null, exception);
    }

    /**
     * The line carries no resource here, only the user when an authentication is given.
     */
    public static void traceError(String source, String message, Throwable exception, HttpAuthentication authentication, String language) {
        print("ERROR", source, message, null, authentication, exception);
    }

    public static void println(String source, String message) {
        print("INFO", source, message, null, null, null);
    }

    /**
     * String.valueOf uses the exception's toString, which is its class name plus its message, as
     * the text of the line.
     */
    public static void printstack(String source, Throwable exception) {
        print("ERROR", source, String.valueOf(exception), null, null, exception);
    }

    public static void printerr(String source, String message) {
        print("ERROR", source, message, null, null, null);
    }

    public static void printcorrect(String source, String message) {
        print("CORRECT", source, message, null, null, null);
    }

    public static void printwarning(String source, String message) {
        print("WARNING", source, message, null, null, null);
    }

    // One line per trace; synchronized so a stack trace stays under its line
    private static synchronized void print(String level, String source, String message, String resource, HttpAuthentication authentication, Throwable exception) {
        // Line layout: timestamp, level, [source], message, then an optional (resource) and user.
        // For example, traceError("Listener", "Timeout", "cam1", e) prints "<timestamp> ERROR
        // [Listener] Timeout (cam1)" followed by the stack trace.
        StringBuilder line = new StringBuilder(LocalDateTime.now().format(FORMAT));
        line.append(' ').append(level).append(" [").append(source).append("] ").append(message);
        if (resource != null)
            line.append(" (").append(resource).append(')');
        if (authentication != null)
            line.append(" user ").append(authentication.username);
        System.out.println(line);
        // The stack goes to System.out rather than System.err, so it stays in order directly below
        // its own line in a single stream.
        if (exception != null)
            exception.printStackTrace(System.out);
    }

}
