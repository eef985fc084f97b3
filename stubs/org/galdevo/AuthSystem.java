// Stands in for the host server's authentication: a user with groups and permissions.
package org.galdevo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.galdevo.common.Permission;

public class AuthSystem {
    public static class AuthUser {
        public final String m_name;
        private final List<String> m_groups;
        private final Set<Permission> m_permissions;

        public AuthUser(String name, List<String> groups, Collection<Permission> permissions) {
            m_name = name;
            m_groups = groups;
            m_permissions = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
        }

        public List<String> getGroupNames() { return m_groups; }

        public boolean hasPermission(Permission... perms) {
            for (Permission p : perms) {
                if (m_permissions.contains(p)) {
                    return true;
                }
            }
            return false;
        }
    }
}
