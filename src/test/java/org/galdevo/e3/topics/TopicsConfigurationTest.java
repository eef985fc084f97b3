/*
 * Checks that TopicsConfiguration turns named properties into typed values and fills unset ones
 * with their defaults. Two configurations compare equal by value. Malformed, out-of-range or
 * unknown properties are rejected with IllegalArgumentException. The test then checks that
 * TopicsGateway's deployment validation refuses bad topics properties and names the offending one
 * in its error message.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.junit.jupiter.api.Test;

import com.google_voltpatches.common.net.HostAndPort;

/** The topics properties: defaults, values read, bad values refused (also by the catalog validator). */
public class TopicsConfigurationTest {
    /**
     * Turns alternating name and value arguments into properties. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    static List<TopicsType.Property> props(String... nameValues) {
        List<TopicsType.Property> list = new java.util.ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            list.add(new TopicsType.Property(nameValues[i], nameValues[i + 1]));
        }
        return list;
    }

    @Test
    void valuesDefaultsAndRefusals() {
        TopicsConfiguration conf = new TopicsConfiguration(props("port", "9999", "quota.response.bytes.per.second", "5000000000"));
        assertEquals(9999, conf.getConfigValue(TopicsConfiguration.Entry.PORT));
        // 5000000000 is above Integer.MAX_VALUE, so this entry must hold a wider number type to
        // compare equal here.
        assertEquals(5_000_000_000L, conf.getConfigValue(TopicsConfiguration.Entry.QUOTA_RESPONSE_BPS).longValue());
        assertEquals(TopicsConfiguration.Entry.GROUP_MAX_SIZE.getDefaultValue(),
                conf.getConfigValue(TopicsConfiguration.Entry.GROUP_MAX_SIZE));
        // A leading space in the port value still parses as 9999, so the two configurations are
        // equal.
        assertEquals(new TopicsConfiguration(props("port", " 9999", "quota.response.bytes.per.second", "5000000000")), conf);
        // A configuration built from null is accepted and differs from this one.
        assertFalse(conf.equals(new TopicsConfiguration(null)));

        assertThrows(IllegalArgumentException.class, () -> new TopicsConfiguration(props("port", "abc")));
        // Zero is out of range for group.max.size.
        assertThrows(IllegalArgumentException.class, () -> new TopicsConfiguration(props("group.max.size", "0")));
        assertThrows(IllegalArgumentException.class, () -> new TopicsConfiguration(props("no.such.setting", "1")));

        // Validation needs no running gateway: an empty host, a null second argument and no
        // components are enough.
        TopicsGateway gateway = new TopicsGateway(HostAndPort.fromHost(""), null, List.of());
        DeploymentType dep = new DeploymentType(new ClusterType(0));
        dep.setTopics(new TopicsType());
        dep.getTopics().setProperties(props("num.network.threads", "-1"));
        CatalogChangeResult ccr = new CatalogChangeResult();
        // Validation reports failure by returning false and writing its message into the
        // CatalogChangeResult, not by throwing.
        assertFalse(gateway.validateDeploymentUpdates(dep, dep, ccr));
        assertTrue(ccr.errorMsg.contains("num.network.threads"), ccr.errorMsg);
    }
}
