/*
 * Holds one request from decoding to its reply: either a decoded request with its handler, or an
 * error to send in place of the body. invoke runs the handler, which calls respond once; respond
 * stops the processing timer, asks the channel's QuotaTracker for a throttle time, stores the
 * response and writes this context to the channel, and writeResponse serializes the header and
 * body into a buffer. The timer counts only active time: processingPaused hands the elapsed time
 * to the tracker and resets it, and processingResumed restarts it. Bandwidth throttling may swap
 * in a smaller response, which clears the cached size.
 */
package org.galdevo.e3.topics;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.util.function.Consumer;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.AuthSystem;
import org.galdevo.e3.topics.message.TopicsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;

/**
 * {@link RequestContext} implementation that retains the request and
 * response messages.
 *
 * @param <T> the request message type
 */
class ChannelRequestContext<T extends ApiMessage> implements RequestContext<T> {

    /**
     * Channel attribute holding the QuotaTracker shared by all requests on one connection once
     * authentication has completed.
     */
    static final AttributeKey<QuotaTracker> QUOTA_TRACKER = AttributeKey.valueOf("topics.quota.tracker");

    private final RequestHeaderData m_requestHeader;
    private final T m_request;
    private final Channel m_channel;
    private final Consumer<RequestContext<T>> m_handler;
    private final ErrorResponseFactory<T, ?> m_errorResponseFactory;
    private final QuotaManager m_quotaManager;
    /**
     * Timing starts when the context is built, not when the handler is invoked.
     */
    private final StopWatch m_processTimer = StopWatch.createStarted();
    /**
     * Null until respond runs; responseSize reports 0 and the throttling accessors need it set.
     */
    private TopicsResponse m_response;

    // cache the authenticated user to avoid repeated lookups from the
    // authenticator during request and response processing
    private volatile AuthSystem.AuthUser m_authUser = null;

    /**
     * -1 marks the size as not yet computed.
     */
    private volatile int m_responseSizeCache = -1;

    ChannelRequestContext(RequestHeaderData requestHeader,
                          Channel channel,
                          Errors error,
                          ErrorResponseFactory<T, ?> errorResponseFactory,
                          boolean abort,
                          QuotaManager quotaManager)
    {
        // Error-only context: the request is null and the handler ignores it, replying with the
        // error and closing the channel afterwards when abort is true.
        this(requestHeader,
                null,
                channel,
                c -> c.respond(error, abort),
                errorResponseFactory,
                quotaManager);
    }

    ChannelRequestContext(RequestHeaderData requestHeader,
                          T request,
                          Channel channel,
                          Consumer<RequestContext<T>> handler,
                          ErrorResponseFactory<T, ?> errorResponseFactory,
                          QuotaManager quotaManager)
    {
        m_requestHeader = requestHeader;
        m_request = request;
        m_channel = channel;
        m_handler = handler;
        m_errorResponseFactory = errorResponseFactory;
        m_quotaManager = quotaManager;
    }

    @Override
    public RequestHeaderData getRequestHeader() {
        return m_requestHeader;
    }

    @Override
    public T getRequest() {
        return m_request;
    }

    @Override
    public Future<?> respond(TopicsResponse response) {
        return respond(response, false);
    }

    private synchronized Future<?> respond(TopicsResponse response, boolean abort) {
        // One response per context; with assertions disabled a second call overwrites the stored
        // response and writes again.
        assert m_response == null : "Response already sent for request " + m_request;

        // The guard avoids calling stop on a watch that processingPaused already stopped and
        // reset, which StopWatch would reject.
        if (!m_processTimer.isStopped()) {
            m_processTimer.stop();
        }

        m_response = response;
        // The throttle time is set before writing so it is encoded into the response.
        int throttleTimeMs = getQuotaTracker().getThrottleTimeMs(this);
        m_response.setThrottleTimeMs(throttleTimeMs);

        // The context, not the bare response, is the object written to the channel.
        ChannelFuture fut = m_channel.writeAndFlush(this);

        if (abort) {
            // With abort the channel is closed once the write finishes, whether or not it
            // succeeded.
            return fut.addListener(l -> abort());
        }

        // Otherwise a failed write is passed to the gateway's exception handling.
        return fut.addListener(this::responseErrorListener);
    }

    @Override
    public Future<?> respond(Errors error, boolean abort) {
        // No factory gives no response; an error-only context (null request) uses the error-only
        // factory; otherwise the factory also sees the request.
        TopicsResponse response = m_errorResponseFactory == null
                ? null
                        : m_request == null
                        ? m_errorResponseFactory.apply(error)
                                : m_errorResponseFactory.apply(m_request, error);

                // When no response message can be built, the channel is closed without writing
                // anything.
                if (response == null) {
                    // if no response message was generated, simply abort the request
                    return abort();
                }

                return respond(response, abort);
    }

    private void responseErrorListener(Future<?> future) {
        if (!future.isSuccess()) {
            TopicsGateway.handleMessageException(m_channel, future.cause());
        }
    }

    @Override
    public Future<?> abort() {
        return m_channel.close();
    }

    /** Invoke handler to use this context to process the request */
    void invoke() {
        m_handler.accept(this);
    }

    /** Get the size in bytes of the response generated for this request */
    int responseSize() {
        if (m_response == null) {
            return 0;
        }
        // Computed once and cached; for example a 20-byte body gives 24, counting the 4-byte size
        // prefix.
        if (m_responseSizeCache < 0) {
            // add +4 for size prefix to response
            m_responseSizeCache = m_response.size(m_requestHeader.requestApiVersion()) + 4;
        }
        return m_responseSizeCache;
    }

    boolean isResponseModifiedByBandwidthThrottling() {
        return m_response.hasBandwidthThrottledResponse();
    }

    void throttledForBandwidth() {
        // The size cache is cleared so the next responseSize call measures the throttled response.
        m_response = m_response.getBandwidthThrottledResponse();
        m_responseSizeCache = -1;
    }

    TopicsResponse getResponse() {
        return m_response;
    }

    @Override
    public TopicsAuthenticator getAuthenticator() {
        return m_channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).get();
    }

    @Override
    public AuthSystem.AuthUser getAuthenticatedUser() {
        // Only a non-null user is cached, so a lookup that returns null is retried on the next
        // call.
        if (m_authUser == null) {
            TopicsAuthenticator kauth = getAuthenticator();
            if (kauth != null) {
                m_authUser = kauth.getAuthenticatedUser();
            }
        }
        return m_authUser;
    }

    void writeResponse(ByteBuf buf) {
        ResponseHeaderData header = new ResponseHeaderData()
                .setCorrelationId(m_requestHeader.correlationId());

        if (TopicsGateway.LOG.isTraceEnabled()) {
            TopicsGateway.LOG.trace("Responding to " + m_channel.remoteAddress() + " with: " + header + ' ' + m_response);
        }

        Writable writable = new ByteBufAccessor(buf);
        // The response header is always written at version 1, while the body uses the request's
        // version.
        header.write(writable, (short) 1);
        m_response.write(writable, m_requestHeader.requestApiVersion());
    }

    @Override
    public void registerOnCloseCallback(Runnable callback) {
        // Runs the callback once the channel closes; Netty runs it at once if the channel is
        // already closed.
        m_channel.closeFuture().addListener(f -> callback.run());
    }

    @Override
    public String getRequesterInfo() {
        return m_channel.remoteAddress().toString();
    }

    long getProcessingTimeMicros() {
        // Covers only the time since the last reset, so earlier paused segments are excluded;
        // nanoseconds are divided by 1000 to give microseconds.
        return m_processTimer.getNanoTime() / 1000;
    }

    @Override
    public void processingPaused() {
        // The guard keeps a second pause from reporting time again.
        if (m_processTimer.isStarted()) {
            m_processTimer.stop();
            // add the time elapsed for the quota tracker
            getQuotaTracker().addProcessingTime(this);
            // reset the time - only processing time is tracked for quotas,
            // not wait time
            m_processTimer.reset();
        }
    }

    @Override
    public void processingResumed() {
        if (m_processTimer.isStopped()) {
            m_processTimer.start();
        }
    }

    int getThrottleTimeMs() {
        return m_response.throttleTimeMs();
    }

    private QuotaTracker getQuotaTracker() {
        Attribute<QuotaTracker> attribute = m_channel.attr(QUOTA_TRACKER);
        QuotaTracker qt = attribute.get();
        // The tracker is looked up through the manager on each request until authentication
        // completes, so a tracker obtained before authentication is not kept for the rest of the
        // connection.
        if (qt == null) {
            TopicsAuthenticator authenticator = getAuthenticator();
            qt = m_quotaManager.getOrCreateTracker(authenticator);
            // only cache the tracker on the channel once authentication has completed
            if (authenticator.isComplete()) {
                attribute.set(qt);
            }
        }
        return qt;
    }
}
