/*
 * Tests feed Python source from a UTF-8 string to RequestHandler and check its counts of comment
 * lines, functions, imports and code outside functions, along with the JSON fragments it builds.
 */
package veltevan.projet.ing1;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RequestHandlerTest {

    private static RequestHandler analyser(String code) throws IOException {
        return new RequestHandler(new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void commentairesDieseEtDocstrings() throws IOException {
        // There are 6 comment lines: "# a", the one-line docstring, "# b", and the three lines of
        // the multi-line docstring.
        RequestHandler handler = analyser("# a\ndef f():\n    \"\"\"doc\"\"\"\n    # b\n"
                + "    \"\"\"\n    ligne\n    \"\"\"\n    return 1\n");
        assertEquals(6, handler.getNbCommentaires());
        assertEquals(1, handler.getNbFonctions());
    }

    @Test
    public void fonctionImbriqueeComptee() throws IOException {
        RequestHandler handler = analyser("def externe(a):\n    def interne(b):\n        return b\n    return interne(a)\n");
        // A nested function is listed after its enclosing one. Here externe spans 4 lines, from
        // its def to its last return, and interne spans its 2 lines.
        assertEquals("{\"Nom\":\"externe(a)\",\"NbLignes\":\"4\"},{\"Nom\":\"interne(b)\",\"NbLignes\":\"2\"}",
                handler.fonctionsToJSON());
    }

    @Test
    public void importDansUneFonction() throws IOException {
        RequestHandler handler = analyser("import os\ndef f():\n    import math\n    return math.pi\nimport sys  # \"sys\"\n");
        assertEquals(1, handler.getImportInFonction());
        // Top-level imports come first and the one inside f comes last. The text after "import" is
        // kept whole, including the trailing comment, with its quotes escaped.
        assertEquals("\"os\",\"sys  # \\\"sys\\\"\",\"math\"", handler.importedLibrariesToString());
        // Import lines are not counted as code outside functions.
        assertEquals(0, handler.getCodeHorsFonction());
    }

    @Test
    public void corpsVide() throws IOException {
        RequestHandler handler = analyser("");
        assertEquals(0, handler.getNbFonctions());
        // With no functions, the minimum and maximum lengths are both 0.
        assertEquals(0, handler.getMinLineFonctions());
        assertEquals(0, handler.getMaxLineFonctions());
    }

    @Test
    public void codeHorsFonctionCompteChaqueLigne() throws IOException {
        RequestHandler handler = analyser("import os\nx = 1\ny = 2\n\ndef f(a):\n    return a + 1\n\nz = f(3)\nprint(z)\n");
        // The 4 lines are x = 1, y = 2, z = f(3) and print(z). The import line and the blank lines
        // are not counted.
        assertEquals(4, handler.getCodeHorsFonction());
        assertEquals(1, handler.getNbFonctions());
        assertEquals(1, handler.getNbLibraries());
    }
}
