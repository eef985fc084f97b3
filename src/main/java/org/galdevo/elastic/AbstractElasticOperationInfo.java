/*
 * Holds the persisted progress of one elastic operation: its kind, current enum state, a status
 * message, a snapshot nonce, an encoded hashinator config and a migration-resume flag. toJson is
 * final and wraps the output of the package-private toJsonInternal in one JSON object, and
 * fromJson reads the same keys back into an existing instance. The initial state is fixed at
 * construction; it seeds the current state and the message, and fromJson uses it to find the enum
 * type that a stored state name is resolved against.
 */
package org.galdevo.elastic;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONWriter;
import org.galdevo.ElasticHashinator;
import org.galdevo.utils.Encoder;

/** Abstract super class to track info related to an in-flight elastic operation */
abstract class AbstractElasticOperationInfo<S extends Enum<S>> implements ElasticOperationInfo {
    private final ElasticCoordinatorState.Operation m_operation;
    /**
     * Never changes after construction; its declaring class is what lets fromJson turn a stored
     * name back into a value of S.
     */
    private final S m_initialState;
    private String m_snapshotNonce = null;
    private S m_state;
    private String m_message;
    private byte[] m_hashinatorConfig = null;
    private boolean m_resumeMigration = false;

    AbstractElasticOperationInfo(ElasticCoordinatorState.Operation operation, S initialState) {
        m_operation = operation;
        m_initialState = initialState;
        m_state = initialState;
        // Until setMessage is called, the message is the initial state's name, e.g. a state named
        // START gives the message "START".
        m_message = initialState.name();
    }

    @Override
    public ElasticCoordinatorState.Operation getOperation() {
        return m_operation;
    }

    public void setHashinatorConfig(byte[] config) {
        m_hashinatorConfig = config;
    }

    public byte[] getHashinatorConfig() {
        return m_hashinatorConfig;
    }

    /**
     * Builds a new hashinator from the raw config on every call, so callers do not share an
     * instance; returns null until a config has been set or read from JSON.
     */
    public ElasticHashinator getHashinator() {
        if (m_hashinatorConfig != null)
            return new ElasticHashinator(m_hashinatorConfig, true);
        else
            return null;
    }

    public void setResumeMigration(boolean resumeMigration) {
        m_resumeMigration = resumeMigration;
    }

    public boolean getResumeMigration() {
        return m_resumeMigration;
    }

    public String getSnapshotNonce() {
        return m_snapshotNonce;
    }

    public void setSnapshotNonce(String nonce) {
        m_snapshotNonce = nonce;
    }

    public S getState() {
        return m_state;
    }

    public void setState(S state) {
        m_state = state;
    }

    @Override
    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public S getInitialState() {
        return m_initialState;
    }

    @Override
    public final void toJson(JSONWriter stringer) throws JSONException {
        stringer.object();
        toJsonInternal(stringer);
        stringer.endObject();
    }

    void toJsonInternal(JSONWriter writer) throws JSONException {
        if (m_snapshotNonce != null) {
            writer.key("snapshotNonce")
                  .value(m_snapshotNonce);
        }
        // Written on every call, whether or not a config has been set.
        writer.key("hashinator")
              .value(Encoder.base64Encode(m_hashinatorConfig));
        writer.key("resumeMigration").value(m_resumeMigration);
        writer.key("state")
              .value(m_state.name());
        if (m_message != null) {
            writer.key("message")
                  .value(m_message);
        }
    }

    void fromJson(JSONObject jsonObject) throws JSONException {
        // A missing nonce stays null, which matches toJsonInternal leaving the key out when the
        // nonce is null.
        m_snapshotNonce = jsonObject.optString("snapshotNonce", null);

        String encodedHashinatorConfig = jsonObject.optString("hashinator");
        // When the encoded value is empty, the config already held is left unchanged rather than
        // cleared.
        if (!encodedHashinatorConfig.isEmpty()) {
            m_hashinatorConfig = Encoder.base64Decode(encodedHashinatorConfig);
        }
        // Unlike the other keys this one is required: getBoolean throws JSONException when it is
        // absent.
        m_resumeMigration = jsonObject.getBoolean("resumeMigration");

        // An unknown state name makes Enum.valueOf throw IllegalArgumentException, so the state
        // must be one of the constants of the initial state's enum.
        m_state = Enum.valueOf(m_initialState.getDeclaringClass(), jsonObject.getString("state"));
        m_message = jsonObject.optString("message");
    }
}
