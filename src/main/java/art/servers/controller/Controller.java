/*
 * Base of the server's worker threads. Each run() loops until it is interrupted or exit is set,
 * by the thread itself or by whoever removes it.
 */
package art.servers.controller;

public class Controller extends Thread {

    // Protected
    protected volatile boolean exit = false;

    public Controller() {
    }

}
