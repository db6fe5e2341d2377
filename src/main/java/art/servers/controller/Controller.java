/*
 * Base of the server's worker threads. Each run() loops until it is interrupted or the thread
 * itself sets exit.
 */
package art.servers.controller;

public class Controller extends Thread {

    // Protected
    protected volatile boolean exit = false;

    public Controller() {
    }

}
