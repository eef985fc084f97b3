// Stands in for the host server's log levels.
package org.voltcore.logging;

public enum Level {
    ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF
}
