package server;

import com.sun.net.httpserver.HttpServer;

/**
 * The older generation's endpoints of the server stand-in.
 */
class OlderApi {

    static void register(AppServer server, HttpServer http) {
    }
}
