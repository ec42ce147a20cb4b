// Stand-in for Vosk's Java API: no model can be had here; the log level has only the value the app uses.
package org.vosk;

public enum LogLevel {
    WARNINGS
}
