package veltevan.projet.ing1;

import java.util.ArrayList;

/**
 * Holds one Python function as received: the "def" header first, then its body lines with their
 * original indentation.
 */
public class Fonction {
    ArrayList<String> lines = new ArrayList<String>();

    /**
     * Ajoute une ligne à la fin du bloc de la fonction
     * @param line La ligne décrivant la fonction (=en-tête) ou une ligne appartenant à la fonction (=corps de la fonction)
     */
    public void addline(String line) {
        lines.add(line);
    }

    /**
     * Retourne le nombre de lignes qu'occupe le bloc de la fonction
     * @return Le nombre de lignes qu'occupe le bloc de la fonction
     */
    public int getNbLines() {
        return lines.size();
    }

    /**
     * Affiche le contenu de la fonction dans la console.
     */
    public void printFonction() {
        System.out.println("");
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("");
    }
    
    /**
     * Retourne le contenu de la fonction :
     * - sans la première ligne (en-tête)
     * - sans les 4 premiers espaces (si il y en a)
     * @return Le contenu de la fonction
     */
    public ArrayList<String> getContent() {
        ArrayList<String> content = new ArrayList<String>();
        // Starting at 1 skips the header. Only one run of exactly four leading spaces is removed.
        // For example, "        x = 1" becomes "    x = 1", and tab-indented lines are kept as
        // they are. This moves the body up one nesting level.
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String newline = line.replaceAll("^    ", "");
            content.add(newline);
        }
        return content;
    }

    /**
     * Retourne le nom de la fonction
     * @return le nom (string) de la fonction
     */
    public String getNom() {
        // Throws if no line was added. Every colon is removed and the parameters stay, so "def
        // f(a: int):" gives "f(a int)".
        String ligne1 = lines.get(0);
        String nom = ligne1.replace("def ", "");
        nom = nom.replace(":", "");
        return nom;
    }

    /**
     * Retourne l'objet Fonction sous forme d'une chaine de caractère au format JSON
     * @return une chaine de caractère sous format JSON
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("{")
        .append("\"Nom\":\"" + echapperJSON(getNom()) + "\",")
        .append("\"NbLignes\":\"" + getNbLines() + "\"")
        .append("}");
        return str.toString();
    }

    /**
     * Retourne le texte échappé pour être placé dans une chaine de caractère JSON
     * @param texte Le texte à échapper
     * @return Le texte dont les guillemets, antislashs et caractères de contrôle sont échappés
     */
    public static String echapperJSON(String texte) {
        StringBuilder str = new StringBuilder();
        for (char c : texte.toCharArray()) {
            if (c == '"' || c == '\\') {
                str.append('\\').append(c);
            } else if (c < ' ') {
                str.append(String.format("\\u%04x", (int) c));
            } else {
                str.append(c);
            }
        }
        return str.toString();
    }
}
