/*
 * Starts one real server for the whole class and sends it HTTP requests through HttpURLConnection.
 * The tests check the JSON bodies from /getdata and /search, the Content-Type header and the CORS
 * reply to OPTIONS. The server is stopped after the last test.
 */
package veltevan.projet.ing1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServeurTest {

    private static HttpServer serveur;

    @BeforeClass
    public static void demarrer() throws IOException {
        // Port 0 lets the system pick a free port, so the tests do not clash with a server already
        // running on 8001.
        serveur = Serveur.demarrer(0);
    }

    @AfterClass
    public static void arreter() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        serveur.stop(0);
    }

    /**
     * Envoie une requête au serveur démarré et retourne la connexion
     */
    private static HttpURLConnection requete(String methode, String chemin, String corps) throws IOException {
        // The port is read back from the running server because the one actually bound is only
        // known once it has started.
        URL url = new URL("http://localhost:" + serveur.getAddress().getPort() + chemin);
        HttpURLConnection connexion = (HttpURLConnection) url.openConnection();
        connexion.setRequestMethod(methode);
        // A null body leaves the output stream unopened, which is how the OPTIONS request is sent
        // without a payload.
        if (corps != null) {
            connexion.setDoOutput(true);
            connexion.getOutputStream().write(corps.getBytes(StandardCharsets.UTF_8));
        }
        return connexion;
    }

    /**
     * Envoie le code en POST et retourne le corps de la réponse
     */
    private static String poster(String chemin, String code) throws IOException {
        try (InputStream reponse = requete("POST", chemin, code).getInputStream()) {
            return new String(reponse.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getdataRetourneLesStatistiques() throws IOException {
        String reponse = poster("/getdata", "import sys\n# commentaire\n\ndef carre(x):\n    return x * x\n\n"
                + "def somme(a, b):\n    s = a + b\n    return s\n");
        assertTrue(reponse, reponse.contains("\"NbFonctions\":\"2\""));
        assertTrue(reponse, reponse.contains("\"Fonctions\":[{\"Nom\":\"carre(x)\",\"NbLignes\":\"2\"},"
                + "{\"Nom\":\"somme(a, b)\",\"NbLignes\":\"3\"}]"));
        assertTrue(reponse, reponse.contains("\"NombreLigneCommentaire\":\"1\""));
        // The import list must be the last key of the JSON object.
        assertTrue(reponse, reponse.endsWith("\"Import\":[\"sys\"]}"));
        reponse = poster("/getdata", "def f(sep=\"\\n\"):\n    pass\n");
        // In f(sep="\n") the quotes are escaped as \" and the backslash as \\ inside the function
        // name.
        assertTrue(reponse, reponse.contains("{\"Nom\":\"f(sep=\\\"\\\\n\\\")\",\"NbLignes\":\"2\"}"));
    }

    @Test
    public void searchCompteLesMotsEntiers() throws IOException {
        String code = "total = 0\nsous_total = total + 1\n# total\n";
        assertEquals("{\"Mot\":\"total\", \"NbOccurence\":\"3\"}", poster("/search?search=total", code));
        // Without the search parameter the reply is an error object rather than a count.
        assertTrue(poster("/search", code).startsWith("{\"error\":"));
        // %22 decodes to quotation marks, so the quoted word matches nothing and is echoed back
        // with its quotes escaped.
        assertEquals("{\"Mot\":\"\\\"total\\\"\", \"NbOccurence\":\"0\"}", poster("/search?search=%22total%22", code));
        assertEquals("application/json; charset=UTF-8", requete("POST", "/search", code).getContentType());
    }

    @Test
    public void optionsRepondAvecLesEntetesCors() throws IOException {
        HttpURLConnection connexion = requete("OPTIONS", "/getdata", null);
        // The OPTIONS preflight is answered with 200 and an Access-Control-Allow-Origin of * so
        // that browsers on any origin can call the server.
        assertEquals(200, connexion.getResponseCode());
        assertEquals("*", connexion.getHeaderField("Access-Control-Allow-Origin"));
    }
}
