/*
 * Answers HTTP exchanges for one URL path fixed at construction, and only POST requests get real
 * content. A POST to /getdata streams the Python source in the body into RequestHandler, which
 * splits it into functions and counts comments, imports and lines, and the results are assembled
 * into one JSON object. A POST to any other path counts whole-word occurrences of the search query
 * value in the body. Every branch ends in handleResponse, which adds CORS and JSON headers, sends
 * status 200 and closes the body stream.
 */
package veltevan.projet.ing1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyHttpHandler implements HttpHandler {

    /**
     * Path this handler was registered for; handle compares it with "/getdata" to choose the
     * branch, so it must be non-null.
     */
    private String url;

    /**
     * Constructeur MyHttpHandler
     * @param url Url de la requete à traiter par le HttpHandler
     */
    public MyHttpHandler(String url) {
        setUrl(url);
    }

    
    /**
     * Envoie la réponse d'une requête
     * @param httpExchange La requête
     * @param response La chaine de caractère à envoyer (au format JSON)
     * @throws IOException En cas d'erreur d'écriture
     */
    private void handleResponse(HttpExchange httpExchange, String response)  throws  IOException {
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        httpExchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        OutputStream outputStream = httpExchange.getResponseBody();
        byte[] responseBytes = response.getBytes("UTF-8");
        // Headers must be sent before writing the body, and the length is in bytes, not chars: "é"
        // is one char but two UTF-8 bytes. For an empty response the length is 0, which
        // HttpExchange treats as a chunked body of any length.
        httpExchange.sendResponseHeaders(200, responseBytes.length);
        outputStream.write(responseBytes);
        outputStream.flush();
        // Closing the response body stream ends the exchange.
        outputStream.close();
    }
 
    /**
     * Calcule le résultat à donner en réponse à la requête :
     * réception du code python et calcul des statistiques si l'url est /getdata,
     * sinon recherche des occurences d'un mot
     * @param httpExchange La requête
     * @throws IOException En cas d'erreur de lecture
     */
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        if ("POST".equals(httpExchange.getRequestMethod())) {
            // The body can only be read once, so the statistics and the search branches each read
            // it themselves.
            if (url.equals("/getdata")) {
                Serveur.getLogger().info("Réception d'une requete GETDATA. Calculs en cours...");
                InputStream body = httpExchange.getRequestBody();
                RequestHandler handler = new RequestHandler(body);
                int nbFonctions = handler.getNbFonctions();
                int minLigneFonctions = handler.getMinLineFonctions();
                int maxLigneFonctions = handler.getMaxLineFonctions();
                // With no functions the sum is divided by zero, giving NaN, which is sent as the
                // string "NaN".
                double moyLigneFonctions = handler.getAverageLineFonctions();
                int nbCommentaires = handler.getNbCommentaires();
                int nbCodeHorsFonction = handler.getCodeHorsFonction();
                int nbLignesInFonction = handler.getTotalLigneFonctions();

                StringBuilder response = new StringBuilder();
                // Every count is sent as a quoted string; the Fonctions and Import arrays are
                // inserted as-is because the helpers already return escaped JSON elements
                // separated by commas.
                response.append("{")
                .append("\"NbFonctions\":\"" + nbFonctions + "\",")
                .append("\"MinLigneFonctions\":\"" + minLigneFonctions + "\",")
                .append("\"MaxLigneFonctions\":\"" + maxLigneFonctions + "\",")
                .append("\"MoyLigneFonctions\":\"" + moyLigneFonctions + "\",")
                .append("\"TotalLignesDansFonctions\":\"" + nbLignesInFonction + "\",")
                .append("\"NombreLigneCommentaire\":\"" + nbCommentaires + "\",")
                .append("\"LigneCodeHorsFonction\":\"" + nbCodeHorsFonction + "\",")
                .append("\"Fonctions\":[" + handler.fonctionsToJSON() + "],")
                .append("\"NbImport\":\"" + handler.getNbLibraries() + "\",")
                .append("\"ImportInFonction\":\"" + handler.getImportInFonction() + "\",")
                .append("\"Import\":[" + handler.importedLibrariesToString() + "]}");
                handleResponse(httpExchange, response.toString());
                Serveur.getLogger().info("La réponse GETDATA a été envoyée !");
                Serveur.getLogger().info("Voici le contenu de la réponse:\n\n" + response + "\n");
                return;
            } else {
                Serveur.getLogger().info("Réception d'une requete SEARCH, recherche du pattern dans la variable GET...");
                String getInURL = httpExchange.getRequestURI().getQuery();
                String response = "{\"error\":\"Aucun parametre nommé search dans l'url\"}";
                // The query must begin with "search=", so "a=1&search=x" gets the error reply, and
                // everything after the prefix is the word: "search=foo&x=1" searches for
                // "foo&x=1".
                if (getInURL != null && getInURL.startsWith("search=")) {
                    String mot = getInURL.replaceAll("^search=", "");
                    Serveur.getLogger().info("Recherche de patterne: " + mot);
                    int nb = 0;
                    InputStream body = httpExchange.getRequestBody();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
                    String ligne;
                    while ((ligne = streamReader.readLine()) != null) {
                        // Pattern.quote makes the word literal and \b requires word boundaries, so
                        // searching "def" in "define def" counts 1.
                        String regex = "\\b" + Pattern.quote(mot) + "\\b";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(ligne);
                        // Each find advances past the previous match, so matches within a line are
                        // counted without overlap.
                        while (matcher.find()) {
                            nb++;
                        }
                    }
                    streamReader.close();
                    // The word comes from the URL, so it is escaped before being placed in the
                    // JSON string.
                    response = "{\"Mot\":\"" + Fonction.echapperJSON(mot) + "\", \"NbOccurence\":\"" + nb + "\"}";
                } else {
                    Serveur.getLogger().warning("Aucun pattern n'a été trouvé dans l'url !");
                }
                handleResponse(httpExchange, response);
                Serveur.getLogger().info("Réponse envoyé suite à la requete SEARCH: \n" + response + "\n");
                return;
            }
        }
        // Non-POST requests, such as a CORS preflight OPTIONS, still receive the CORS headers with
        // an empty body.
        handleResponse(httpExchange, "");
    }

    /**
     * Modifie l'url auquel répond le MyHttpHandler
     * @param url L'url
     */
    public void setUrl(String url) {
        // Only requests handled after this call use the new path.
        this.url = url;
    }
}
