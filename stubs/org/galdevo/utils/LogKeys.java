// Stands in for the host server's localized log message keys.
package org.galdevo.utils;

public enum LogKeys {
    export_ExportManager_NoLoaderExtensions
}
