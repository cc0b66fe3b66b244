package veltevan.projet.ing1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Parses a Python source stream once, at construction, into Fonction objects plus comment, import
 * and outside-code counts. The getters only read these results.
 */
public class RequestHandler {

    int nbCommentaires = 0;
    int codeHorsFonction = 0;
    int importInFonction = 0;

    public ArrayList<Fonction> getFonctions() {
        return fonctions;
    }

    InputStream content = null;

    ArrayList<Fonction> fonctions = new ArrayList<Fonction>();
    ArrayList<String> importedLibraries = new ArrayList<String>();

    public int getImportInFonction() {
        return importInFonction;
    }

    /**
     * Constructeur RequestHandler
     * @param content Flux de données à traiter
     * @throws IOException En cas d'erreur de lecture
     */
    public RequestHandler(InputStream content) throws IOException {
        this.separateToFunctions(content);
    }

    /**
     * Retourne le nombre de commentaires comptés
     * @return Nombre de commentaires
     */
    public int getNbCommentaires() {
        return this.nbCommentaires;
    }

    /**
     * Retourne le nombre de lignes de codes hors fonctions
     * @return Nombre de lignes de codes en dehors d'une fonction
     */
    public int getCodeHorsFonction() {
        return this.codeHorsFonction;
    }


    /**
     * Retourne le nombres de librairies importées
     * @return Nombre de librairies importées
     */
    public int getNbLibraries() {
        return this.importedLibraries.size();
    }

    /**
     * Retourne la liste des librairies importées au format String
     * @return La liste des librairies importées
     */
    public String importedLibrariesToString() {
        StringBuilder str = new StringBuilder();
        for (int i=0;i<importedLibraries.size();i++) {
            str.append("\"" + Fonction.echapperJSON(importedLibraries.get(i).replace("import ", "")) + "\"");
            if (i < importedLibraries.size()-1) {
                str.append(",");
            }
        }
        return str.toString();
    }

    /**
     * Retourne le nombre de lignes totales dans les fonctions
     * @return Le nombre de lignes totales dans les fonctions
     */
    public int getTotalLigneFonctions() {
        int somme = 0;
        for (Fonction fonction : fonctions) {
            somme += fonction.getNbLines();
        }
        return somme;
    }

    /**
     * Decoupe le code python lu en fonctions et comptabilise le nombre de commentaires et lignes de codes hors fonction
     * @param content Flux de données à traiter
     * @throws IOException En cas d'erreur de lecture
     */
    public void separateToFunctions(InputStream content) throws IOException {
        // This works in two passes. The first splits top-level functions at column-zero "def"
        // lines. The second, driven by a queue, unindents each function by four spaces and finds
        // nested "def" blocks, which are queued in turn, so any nesting depth is reached.
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
        Queue<Fonction> queueFonctions = new LinkedList<Fonction>();

        boolean dansUneFonction = false;
        boolean dansUnCommentaire = false;
        boolean etaitDansUneFonction = false;
        Fonction function = new Fonction();
        importedLibraries.clear();
        
        String ligne;
        // Séparation en fonctions
        while ((ligne = streamReader.readLine()) != null) {
            // Empty lines never end a function and are never counted. A line of only spaces is not
            // empty and is handled as content.
            if (!ligne.equals("")) {
                // Spaces are removed so that an indented opener like '    """Doc' is recognised.
                // Tabs are not removed.
                String ligneWithoutSpaces = ligne.replaceAll(" ", "");
                if (ligneWithoutSpaces.startsWith("\"\"\"")) {
                    if (dansUnCommentaire) {
                        // Fin du commentaire
                        dansUnCommentaire = false;
                        dansUneFonction = etaitDansUneFonction;
                        nbCommentaires++;
                    } else {
                        // Début du commentaire
                        if (dansUneFonction) {
                            etaitDansUneFonction = true;
                        } else {
                            etaitDansUneFonction = false;
                        }
                        String ligneWithoutFirstGuillements = ligneWithoutSpaces.replaceFirst("\"\"\"", "");
                        // A one-line docstring such as """Doc.""" opens and closes here and counts
                        // as one comment line.
                        if (ligneWithoutFirstGuillements.contains("\"\"\"")) {
                            // Le commentaire s'est terminé dans la même ligne
                            dansUneFonction = etaitDansUneFonction;
                            dansUnCommentaire = false;
                        } else {
                            // Le commentaire commence mais n'a pas encore terminé
                            dansUneFonction = false;
                            dansUnCommentaire = true;
                        }
                        nbCommentaires++;
                    }
                } else if (dansUnCommentaire) {
                    nbCommentaires++;
                    if (ligne.contains("\"\"\"")) {
                        // Le commentaire se termine à cette ligne
                        dansUnCommentaire = false;
                        dansUneFonction = etaitDansUneFonction;
                    }
                } else if (!dansUnCommentaire && ligne.startsWith("#")) {
                    nbCommentaires++;
                } else if (ligne.startsWith("def ")) {
                    // Debut d'une fonction python
                    if (dansUneFonction) {
                        // Etait déjà dans une fonction
                        queueFonctions.add(function);
                        // On commence un nouvel objet Fonction
                    }
                    dansUneFonction = true;
                    function = new Fonction();
                    function.addline(ligne);
                } else {
                    // A column-zero "import" line does not end the current function. Any other
                    // column-zero line does, and that line is itself counted as outside code.
                    if (dansUneFonction == true && !ligne.startsWith(" ") && !ligne.startsWith("import ")) {
                        // Cette commande ne commence pas par un espace donc c'est trop bas pour être une fonction
                        // Alors il ne contient pas le contenu d'une fonction (enfin pas à la ligne)
                        queueFonctions.add(function);
                        function = new Fonction();
                        dansUneFonction = false;
                        codeHorsFonction++;
                    } else {
                        // Verification des imports
                        if (ligne.startsWith("import ")) {
                            // There is one entry per import line: "import os, sys" is stored as
                            // "os, sys" and counts as 1. A "from x import y" line is not treated
                            // as an import.
                            importedLibraries.add(ligne.replace("import ",""));
                        } else if (dansUneFonction)
                            // Autre cas (la ligne fait parti du contenu de la fonction)
                            function.addline(ligne);
                        else
                            codeHorsFonction++;
                    }
                }
            }
        }
        // A function still open at end of input is kept. This also holds when input ends inside a
        // docstring opened within a function.
        if (dansUneFonction || (dansUnCommentaire == true && etaitDansUneFonction == true)) {
            queueFonctions.add(function);
        }

        // Verification des imports dans les fonctions
        fonctions.clear();
        while (!queueFonctions.isEmpty()) {
            Fonction func = queueFonctions.poll();
            ArrayList<String> contenu = func.getContent();
            dansUneFonction = false;
            function = new Fonction();
            for (int i=0;i<contenu.size();i++) {
                ligne = contenu.get(i);
                if (!ligne.equals("")) {
                    // After one level of unindent, a column-zero '#' belongs to this function's
                    // body. It is counted but passed to no nested function.
                    if (ligne.startsWith("#")) {
                        nbCommentaires++;
                    } else {
                        if (ligne.startsWith("def ")) {
                            // Debut d'une fonction python
                            if (dansUneFonction) {
                                // Etait déjà dans une fonction
                                queueFonctions.add(function);
                                // On commence un nouvel objet Fonction
                            }
                            else {
                                dansUneFonction = true;
                            }
                            function = new Fonction();
                        } else if (ligne.startsWith("import ")) {
                            importedLibraries.add(ligne.replace("import ",""));
                            // An import found here also joins the overall library list, besides
                            // being counted in importInFonction.
                            importInFonction++;
                        } else if (dansUneFonction == true && !ligne.startsWith(" ")) {
                            // Cette commande ne commence pas par un espace donc c'est trop bas pour être une fonction
                            // Alors il ne contient pas le contenu d'une fonction (enfin pas à la ligne)
                            queueFonctions.add(function);
                            function = new Fonction();
                            dansUneFonction = false;
                        }
                        
                        // The header is added after the new Fonction is created, so each nested
                        // function starts with its "def" line, as getNom expects.
                        function.addline(ligne);
                    }
                }
            }
            if (dansUneFonction) {
                queueFonctions.add(function);
            }
            // The polled function keeps all its lines, so lines of a nested function count both in
            // the enclosing function and in their own entry.
            fonctions.add(func);
        }
    }


    /**
     * Retourne le nombre de fonctions totales trouvées
     * @return Le nombre de fonctions totales trouvées
     */
    public int getNbFonctions() {
        return this.fonctions.size();
    }


    /**
     * Retourne le nombre de lignes qu'occuppe la fonction la plus longue
     * @return Le nombre de lignes qu'occuppe la fonction la plus longue
     */
    public int getMaxLineFonctions() {
        int max = 0;
        for (Fonction fonction : fonctions) {
            if (fonction.getNbLines() > max) {
                max = fonction.getNbLines();
            }
        }
        return max;
    }


    /**
     * Retourne le nombre de lignes qu'occuppe la fonction la plus courte
     * @return Le nombre de lignes qu'occuppe la fonction la plus courte
     */
    public int getMinLineFonctions() {
        // Starting from the maximum gives 0 when there is no function.
        int min = getMaxLineFonctions();
        for (Fonction fonction : fonctions) {
            if (fonction.getNbLines() < min) {
                min = fonction.getNbLines();
            }
        }
        return min;
    }


    /**
     * Retourne le nombre de lignes moyen qu'occuppent une fonction
     * @return Le nombre de lignes moyen qu'occuppe une fonction
     */
    public double getAverageLineFonctions() {
        double somme = 0;
        for (Fonction fonction : fonctions) {
            somme += fonction.getNbLines();
        }
        // With no function this is 0.0/0, which gives NaN.
        return somme/fonctions.size();
    }


    /**
     * Retourne une chaine de caractère des fonctions formatées en JSON
     * @return Une chaine de caractère au format JSON decrivant les fonctions
     */
    public String fonctionsToJSON() {
        StringBuilder str = new StringBuilder();
        for (int i=0;i<fonctions.size();i++) {
            Fonction fonction = fonctions.get(i);
            str.append(fonction.toString());
            if (i < fonctions.size()-1) {
                str.append(",");
            }
        }
        return str.toString();
    }
}
