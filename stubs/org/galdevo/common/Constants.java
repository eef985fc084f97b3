// Stands in for the host server's shared constants: the text encoding of its wire forms.
package org.galdevo.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Constants {
    public static final Charset UTF8ENCODING = StandardCharsets.UTF_8;
}
