/*
 * Base thread type for controllers that hold a detection database pool.
 */
package art.servers.gost.access.controller;

import art.servers.gost.access.types.DatabasePoolConnection;

public class Controller extends Thread {

    // Protected
    protected DatabasePoolConnection database = null;

}
