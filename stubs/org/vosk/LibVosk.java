// Stand-in for Vosk's Java API: no model can be had here; there is no native library to set up.
package org.vosk;

public final class LibVosk {
    // El nivel pedido; sin biblioteca nativa no hay bitácora a la que pasarlo.
    static volatile LogLevel nivel = LogLevel.WARNINGS;

    private LibVosk() {}

    public static void setLogLevel(LogLevel level) {
        nivel = level;
    }
}
