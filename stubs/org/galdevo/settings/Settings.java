// Stands in for the host server's settings helpers: properties to and from their stored bytes.
package org.galdevo.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Settings {
    public static byte[] propertiesToBytes(Properties props) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static Properties bytesToProperties(byte[] bytes) throws IOException {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(bytes));
        return props;
    }
}
