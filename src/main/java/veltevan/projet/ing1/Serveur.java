package veltevan.projet.ing1;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

public class Serveur {

    private static final Logger logger = Logger.getLogger(Serveur.class.getName());

    /**
     * Retourne le logger du programme
     * @return Le logger auquel s'adressent tous les messages du serveur
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Crée et démarre le serveur HTTP, qui répond aux urls /getdata et /search
     * @param port Le port d'écoute (0 pour un port libre)
     * @return Le serveur démarré
     * @throws IOException En cas d'erreur d'ouverture du port
     */
    public static HttpServer demarrer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default, and port 0 lets the system
        // choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/getdata", new MyHttpHandler("/getdata"));
        server.createContext("/search", new MyHttpHandler("/search"));
        server.start();
        // The port is read back from the bound address, so a call with port 0 logs the port
        // actually chosen.
        logger.info("Serveur démarré, en écoute sur le port " + server.getAddress().getPort());
        return server;
    }

    /**
     * Démarre le serveur sur le port 8001
     * @param args Non utilisés
     * @throws IOException En cas d'erreur d'ouverture du port
     */
    public static void main(String[] args) throws IOException {
        demarrer(8001);
    }
}
