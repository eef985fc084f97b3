// Stands in for the host server's choice of hidden columns a snapshot keeps.
package org.galdevo.sysprocs.saverestore;

public enum HiddenColumnFilter {
    NONE, EXCLUDE_MIGRATE
}
