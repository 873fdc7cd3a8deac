package server;

import com.sun.net.httpserver.HttpServer;

/**
 * The native generation's API of the server stand-in.
 */
class NativeApi {

    static void register(AppServer server, HttpServer http) {
    }
}
