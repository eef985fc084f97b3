// Stands in for the host server's message that lets a joined host run its scheduled tasks.
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

public class EnableTasksOnPartitionsMessage extends VoltMessage {
}
