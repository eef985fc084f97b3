/*
 * Captures a topic table's profile and allowed role names from the catalog, turning blank values
 * into null, and gives the result value equality so two sets of topic attributes can be compared.
 * Role names are taken from the comma-separated catalog string in their stored order.
 */
package org.galdevo.e3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.galdevo.catalog.Table;
import org.galdevo.utils.CatalogUtil;

public class E3TopicAttributes {
    private final String m_topicProfile;
    private final List<String> m_topicAllowedRoleNames;
    
    public E3TopicAttributes(Table table) {
        assert(table.getIstopic());
        
        // A blank or whitespace-only profile becomes null, so equals treats it the same as no
        // profile.
        m_topicProfile = StringUtils.isBlank(table.getTopicprofile()) ? null : table.getTopicprofile();
        // A null list, not an empty one, marks that no roles are set, so callers of
        // getTopicAllowedRoleNames must check for null.
        m_topicAllowedRoleNames = StringUtils.isBlank(table.getTopicallowedrolenames()) ? null : new ArrayList<>();
        if(m_topicAllowedRoleNames != null) {
            for(String roleName: CatalogUtil.splitOnCommas(table.getTopicallowedrolenames())) {
                assert(!StringUtils.isBlank(roleName));
                m_topicAllowedRoleNames.add(roleName);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        
        E3TopicAttributes other = (E3TopicAttributes) obj;

        // Role lists compare element by element in order, so "a,b" and "b,a" give unequal
        // attributes.
        return Objects.equals(m_topicProfile, other.m_topicProfile) &&
                Objects.deepEquals(m_topicAllowedRoleNames, other.m_topicAllowedRoleNames);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(m_topicProfile, m_topicAllowedRoleNames);
    }

    @Override
    public String toString() {
        return new StringBuilder(this.getClass().getSimpleName())
                .append(": ")
                .append("profile=").append(m_topicProfile != null ? m_topicProfile : "null")
                .append(", format=")
                .append(", keys=")
                .append(", roles=").append(m_topicAllowedRoleNames != null ? m_topicAllowedRoleNames : "null")
                .toString();
    }

    public String getTopicProfile() {
        return m_topicProfile;
    }

    public List<String> getTopicAllowedRoleNames() {
        return m_topicAllowedRoleNames;
    }

}
