package org.galdevo.e3.topics.message;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.types.Struct;

/**
 * A message of one Kafka API: its key and supported versions come from ApiKeys; subclasses read,
 * size and write it themselves, so it has no Struct form.
 */
public abstract class ApiKeyBasedMessage implements ApiMessage {
    private final ApiKeys m_key;

    protected ApiKeyBasedMessage(ApiKeys key) {
        m_key = key;
    }

    public ApiKeys getKey() {
        return m_key;
    }

    @Override
    public short apiKey() {
        return m_key.id;
    }

    @Override
    public short lowestSupportedVersion() {
        return m_key.oldestVersion();
    }

    @Override
    public short highestSupportedVersion() {
        return m_key.latestVersion();
    }

    @Override
    public void fromStruct(Struct struct, short version) {
        throw new UnsupportedOperationException(m_key + " has no Struct form");
    }

    @Override
    public Struct toStruct(short version) {
        throw new UnsupportedOperationException(m_key + " has no Struct form");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + m_key + ")";
    }
}
