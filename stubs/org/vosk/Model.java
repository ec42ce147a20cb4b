// Stand-in for Vosk's Java API: no model can be had here; a folder counts as a model when it has am/final.mdl.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    boolean cerrado;

    public Model(String path) throws IOException {
        // Como un modelo que no carga: sin el modelo acústico no hay nada que leer.
        if (path == null || !new File(path, "am/final.mdl").isFile()) {
            throw new IOException("Failed to create a model: no am/final.mdl in " + path);
        }
    }

    public void close() {
        cerrado = true;
    }
}
