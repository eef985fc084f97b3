/*
 * Runs a Kafka-protocol server on Netty and the components that serve its requests. create wires
 * the cluster, ZooKeeper, hashinator and export manager into four components, initialize registers
 * their message handlers, and start or updateCatalog reads the deployment's topics section to
 * either stay disabled or bind a listener. Each connection's pipeline is optional TLS, 4-byte
 * length framing, a response serializer, a ChannelGovernor that lets one request run at a time and
 * applies throttle delays, and a deserializer that decodes through the message registry and
 * invokes the request. Lifecycle state is changed under this object's monitor, and shutdown waits
 * while a start is still in progress.
 */
package org.galdevo.e3.topics;

import com.google.common.annotations.VisibleForTesting;
import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.Lists;
import com.google_voltpatches.common.net.HostAndPort;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.AuthSystem;
import org.galdevo.CatalogContext;
import org.galdevo.CatalogValidator;
import org.galdevo.ClientInterface;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltType;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.SslType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.topics.message.ProduceResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;
import org.galdevo.iv2.Cartographer;
import org.galdevo.utils.BlockingSupplier;

/**
 * Implementation of the GaldeVo extensible data pipeline (E3) topics gateway.
 * <p>
 * The implementation of the gateway handles networking, security, and the core Kafka protocol itself,
 * while systems specific to producing or subscribing to data are implemented in {@link Component}s.
 */
public class TopicsGateway implements CatalogValidator
{
    /**
     * Shared by the instance, the static handleMessageException and ChannelGovernor, so every
     * pipeline error and throttle failure lands in the same log.
     */
    public static final VoltLogger LOG = new VoltLogger("TOPICS");

    // Usually contains no hostname, but may have a port in which case we use it
    private final HostAndPort m_initialHostAndPort;
    /**
     * May be null; it is only read when external SSL is enabled for the listener, and the
     * constructor asserts it is a server-side context.
     */
    private final SslContext m_sslContext;
    /**
     * Immutable copy whose order matters: components are started in list order after bind and shut
     * down in reverse order.
     */
    private final List<Component> m_components;

    /**
     * Created once with the gateway and only shut down on a full shutdown, so it survives the
     * restarts done by catalog updates, while the worker group is rebuilt on every start.
     */
    private final EventLoopGroup m_bossGroup = new NioEventLoopGroup();
    // Created when the gateway starts up
    private EventLoopGroup m_workerGroup;
    /**
     * Null when the deployment has no topics section; compared with the new configuration to
     * decide whether a catalog update needs a restart.
     */
    private TopicsConfiguration m_configuration;
    /**
     * Filled by registerMessageHandlers before any connection is accepted and read by every
     * channel's deserializer to decode requests.
     */
    final ChannelMessageRegistry m_messageRegistry = new ChannelMessageRegistry();
    /**
     * Given the current configuration on each start, or null when disabled; it is passed into
     * every request decode and cleaned once a minute on the worker group.
     */
    private final QuotaManager m_quotaManager = new QuotaManager();

    /**
     * Moves from INITIAL to DISABLED or STARTING, then to STARTED or ERROR, and finally SHUTDOWN;
     * it is changed under this object's monitor and waited on by shutdown.
     */
    private State m_state = State.INITIAL;
    /**
     * Assigned as soon as bind is called, before the bind completes, so shutdown can close it even
     * while starting.
     */
    private volatile Channel m_serverChannel;
    /**
     * Kept so a catalog update that only flips external SSL is still seen as a change and restarts
     * the listener.
     */
    private boolean m_encryptionEnabled;

    /**
     * Static factory that returns an instance of this class that is configured using the toplevel
     * {@link GaldeVo#initialize(GaldeVo.Configuration)} configuration.
     *
     * @param configuration Toplevel configuration for this GaldeVo node
     * @param hostMessenger To check ZK
     * @param em Export manager used to check which topics a user may access
     * @return Instance of {@link TopicsGateway}
     */
    public static TopicsGateway create(GaldeVo.Configuration configuration, HostMessenger hostMessenger, E3ExportManager em)
    {
        // Null when no topics host or port was given on the command line.
        HostAndPort cliHostAndPort = configuration.m_topicsHostPort;
        // No host and port given in the configuration
        if (cliHostAndPort == null) {
            // An empty host with no port makes startInternal bind the wildcard address on the
            // configured port.
            cliHostAndPort = HostAndPort.fromHost("");
        }

        // The advertised address: a blank host is replaced by this node's host name and any given
        // port is kept, so ":9095" becomes "<hostname>:9095" while binding still uses the wildcard
        // address.
        HostAndPort publicHostAndPort = cliHostAndPort;
        if (StringUtils.isBlank(publicHostAndPort.getHost()))
        {
            String hostName = CoreUtils.getHostnameOrAddress();
            publicHostAndPort = publicHostAndPort.hasPort() ?
                    HostAndPort.fromParts(hostName, publicHostAndPort.getPort()) :
                    HostAndPort.fromHost(hostName);
        }

        // One adapter over the cartographer, ZooKeeper, the hashinator and the export manager,
        // shared by both GroupCoordinator and ClusterTracker so they see the same partition and
        // permission view.
        TopicPartitionInfo topicPartitionInfo = new TopicPartitionInfo()
        {
            // Fetched when create runs, so the GaldeVo instance must already hold its cartographer
            // at that point.
            final Cartographer m_cartographer = GaldeVo.instance().getCartographer();

            @Override
            public Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> getReplicaPartitions()
            {
                // Reads partitions from ZooKeeper asynchronously; per-partition failures are only
                // logged by the callback, and a null result from the cartographer is passed
                // straight back as null.
                List<Cartographer.AsyncPartition> replicas =
                        Cartographer.getPartitionsAsync(hostMessenger.getZK(), true, (p,e)-> LOG.error("Error retrieving:" + p, e));
                if (replicas == null) {
                    return null;
                }

                // Maps each partition id to a lazy supplier; the replica list is resolved only
                // when the supplier is called, which may block or throw KeeperException, and each
                // child name is mapped to its host id.
                Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> result = new HashMap<>();
                for (Cartographer.AsyncPartition ap: replicas) {
                    result.put(ap.getPid(),
                               () -> Lists.transform(ap.getReplicas(), Cartographer::getHostIdFromPartitionChild));
                }
                return result;
            }

            @Override
            public int getLeaderHostForPartition(int partitionId)
            {
                // Returns -1 when the cartographer knows no master for the partition, so callers
                // must treat -1 as no leader.
                Long hsId = m_cartographer.getHSIdForSinglePartitionMaster(partitionId);
                if (hsId == null) {
                    return -1;
                }
                return CoreUtils.getHostIdFromHSId(hsId);
            }

            @Override
            public Errors checkAllowedTopic(AuthSystem.AuthUser authUser, String topic, boolean autoCreate)
            {
                return em.checkAllowedTopic(authUser, topic, autoCreate);
            }

            @Override
            public int getHashTokenOfGroupId(String groupId)
            {
                // Produces a hash token that getPartitionForHashToken maps to a partition, letting
                // callers store the token and resolve the partition later.
                return TheHashinator.hashinateObject(groupId);
            }

            @Override
            public int getPartitionForHashToken(int hashedToken)
            {
                return TheHashinator.getPartitionFromToken(hashedToken);
            }

            @Override
            public int getPartitionForGroupId(String groupId)
            {
                // Uses the current hashinator and hashes the group id as a STRING parameter, so
                // the partition follows the same hashing as a string partition key.
                TheHashinator hashinator = TheHashinator.getCurrentHashinator();
                int partition = hashinator.getHashedPartitionForParameter(VoltType.STRING, groupId);

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Group " + groupId + " hashes to partition " + partition);
                }

                return partition;
            }

            @Override
            public Collection<String> getAllowedTopics(AuthSystem.AuthUser authUser)
            {
                return em.getAllowedTopics(authUser);
            }
        };

        // Receives the public address, not the bind address, so clients are told the resolved host
        // name.
        ClusterTracker tracker = new ClusterTracker(
                configuration.m_clusterName, hostMessenger.getZK(),
                hostMessenger.getHostId(), publicHostAndPort,
                topicPartitionInfo);

        GroupCoordinator coordinator = new GroupCoordinator(topicPartitionInfo);

        SubscriberSessionManager ssm = new SubscriberSessionManager();

        // Binds with the command-line address so a blank host means all interfaces; the component
        // order here also sets the start and reverse shutdown order.
        TopicsGateway gateway = new TopicsGateway(cliHostAndPort, configuration.m_sslServerContext,
                                                  ImmutableList.of(coordinator, tracker, ssm, new TopicsSaslComponent()));
        // Lets deployment updates be checked by validateDeploymentUpdates before they apply; a
        // full shutdown unregisters it again.
        GaldeVo.instance().registerCatalogValidator(gateway);
        return gateway;
    }

    @VisibleForTesting
    TopicsGateway(HostAndPort hostAndPort, SslContext sslContext, List<Component> components)
    {
        // Checked only when assertions are enabled.
        assert(sslContext == null || sslContext.isServer()); // Basic sanity check
        m_initialHostAndPort = hostAndPort;
        m_sslContext = sslContext;
        // Copied so later changes to the caller's list cannot alter the started or stopped
        // components.
        m_components = ImmutableList.copyOf(components);
    }

    /**
     * Initialize early in the startup process
     */
    public void initialize()
    {
        // Each component registers for the messages it knows how to handle, allowing
        // propagation from the gateway down to the components
        registerMessageHandlers();
    }

    /**
     * Forwards to every component with no state check, so it may be called whether or not the
     * gateway is started.
     */
    public void startListeners(ClientInterface clientInterface, int myHostId)
    {
        m_components.forEach(c -> c.startListeners(clientInterface, myHostId));
    }

    /**
     * Start gateway and gateway components. This starts the networking as well and
     * if necessary required services. The description of any component is entirely
     * dependent on the catalog configuration, and if not present, no component or
     * gateway networking starts up.
     *
     * @param context         Catalog on which configuration is done
     *
     * @return Completion future told about successful bind or error.
     */
    public synchronized Future<?> start(CatalogContext context)
    {
        // Only the first start from INITIAL is allowed; later starts throw IllegalStateException,
        // and restarts go through updateCatalog instead.
        Preconditions.checkState(m_state == State.INITIAL, "Topics gateway is not in the initial state");

        TopicsType topics = getConfigFromDeployment(context);
        TopicsConfiguration config = topics == null ? null : new TopicsConfiguration(topics.getProperties());
        // A missing topics section yields a null configuration and enabled false, which leaves the
        // gateway DISABLED.
        return startInternal(config, (topics == null ? false : topics.isEnabled()), isEncryptionEnabled(context));
    }

    /**
     * Attempt to load a new configuration and restart if the topics
     * configuration has changed.
     *
     * @param context  Updated catalog context
     *
     * @return Completion future told about successful bind or error.
     */
    public synchronized Future<?> updateCatalog(CatalogContext context) throws InterruptedException
    {
        // Before start or after a full shutdown there is no listener to restart, so the update
        // completes immediately without reading the deployment.
        if (m_state == State.INITIAL || m_state == State.SHUTDOWN)
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring catalog update since topics gateway is in state: " + m_state);
            }
            return CompletableFuture.completedFuture(null);
        }

        TopicsType topics = getConfigFromDeployment(context);
        TopicsConfiguration newConfiguration = topics == null ? null : new TopicsConfiguration(topics.getProperties());
        boolean newConfigEnabled = topics == null ? false : topics.isEnabled();
        boolean enableEncryption = isEncryptionEnabled(context);

        // Only a real change in enablement, encryption or configuration tears the listener down,
        // so unrelated catalog updates keep connections open.
        if (isSameConfiguration(m_configuration, newConfiguration, newConfigEnabled, enableEncryption))
        {
            LOG.debug("No changes to topics gateway on catalog update");
            return CompletableFuture.completedFuture(null);
        }

        // A partial shutdown keeps the boss group and validator registration and leaves the state
        // off SHUTDOWN, which lets startInternal run again.
        shutdown(false);
        return startInternal(newConfiguration, newConfigEnabled, enableEncryption);
    }

    private static boolean isEncryptionEnabled(CatalogContext context)
    {
        SslType ssl = context.getDeployment().getSsl();
        // Encryption needs the SSL element to be both enabled and external; a missing element
        // means plain connections.
        return (ssl == null ? false : (ssl.isEnabled() && ssl.isExternal()));
    }

    private synchronized Future<?> startInternal(TopicsConfiguration newConfiguration, boolean enabled, boolean enableEncryption)
    {
        try {
            // Stored even when disabled so the next catalog update has something to compare
            // against.
            m_configuration = newConfiguration;
            m_encryptionEnabled = enableEncryption;
            // Quotas get no configuration while disabled.
            m_quotaManager.updateConfiguration(enabled ? m_configuration : null);

            if (newConfiguration == null || !enabled)
            {
                LOG.info("Topics gateway disabled");
                m_state = State.DISABLED;
                return CompletableFuture.completedFuture(null);
            }

            m_state = State.STARTING;
            // Thread count comes from the configuration; the minute-long cleanup is scheduled on
            // this group, so it stops when the group is shut down on restart.
            m_workerGroup = new NioEventLoopGroup(m_configuration.getConfigValue(TopicsConfiguration.Entry.NETWORK_THREAD_COUNT));
            m_workerGroup.scheduleAtFixedRate(m_quotaManager::cleanupGarbage, 1, 1, TimeUnit.MINUTES);
            // Shared by all channels; it prefixes each encoded response with its 4-byte length,
            // the framing that the inbound decoder strips.
            ChannelHandler lengthPrepender = new LengthFieldPrepender(4);
            // Encodes responses by delegating to the request context; allocateBuffer asks for
            // exactly responseSize bytes so the buffer does not have to grow while writing.
            ChannelHandler serializer = new MessageToByteEncoder<ChannelRequestContext<?>>()
            {
                @Override
                protected void encode(ChannelHandlerContext ctx, ChannelRequestContext<?> msg, ByteBuf out)
                        throws Exception
                {
                    msg.writeResponse(out);
                }

                @Override
                public boolean isSharable()
                {
                    // Declared sharable so this single instance can sit in every channel's
                    // pipeline.
                    return true;
                }

                @Override
                protected ByteBuf allocateBuffer(ChannelHandlerContext ctx, ChannelRequestContext<?> msg, boolean preferDirect)
                        throws Exception
                {
                    return ctx.alloc().ioBuffer(msg.responseSize());
                }
            };

            // One shared instance: it holds no per-channel fields and keeps the SASL authenticator
            // as a channel attribute instead.
            ChannelHandler deserializer = new ChannelInboundHandlerAdapter()
            {
                @Override
                public void channelActive(ChannelHandlerContext ctx)
                {
                    // Each connection gets its own authenticator, closed when the channel closes
                    // so its resources are not held past the connection.
                    TopicsAuthenticator authenticator = TopicsSaslUtil.createAuthenticator();
                    Channel channel = ctx.channel();
                    channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).set(authenticator);
                    channel.closeFuture().addListener(f -> authenticator.close());
                    ctx.fireChannelActive();
                }

                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
                {
                    ChannelRequestContext<?> requestContext;
                    boolean success = false;

                    // The frame decoder upstream has already stripped the length prefix, so this
                    // buffer holds exactly one request.
                    ByteBuf buf = (ByteBuf)msg;
                    try {
                        requestContext = m_messageRegistry.readRequest(ctx.channel(),
                                                                       new ByteBufAccessor(buf),
                                                                       m_quotaManager);
                        success = requestContext != null;
                    }
                    finally {
                        // The buffer is released whether or not decoding succeeded; when
                        // readRequest returns null or throws, the return inside finally closes the
                        // channel and the throw is discarded.
                        buf.release();

                        if (!success) {
                            ctx.close();
                            return;
                        }
                    }
                    // Invoked only after the buffer is released, so the request context must
                    // already hold everything decoded from it; exceptions here reach
                    // exceptionCaught.
                    requestContext.invoke();
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
                {
                    handleMessageException(ctx.channel(), cause);
                }

                @Override
                public boolean isSharable()
                {
                    return true;
                }

            };

            // The boss group accepts connections and hands each child channel to the worker group
            // for I/O.
            ServerBootstrap serverBootstrap = new ServerBootstrap()
                .group(m_bossGroup, m_workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception
                    {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Initializing " + (enableEncryption ? "encrypted ": "") + "connection from: " + ch);
                        }
                        ChannelPipeline pipeline = ch.pipeline();

                        // The SSL handler goes first so every later handler sees decrypted bytes
                        // and writes are encrypted last.
                        if (enableEncryption) {
                            assert(m_sslContext != null); // Basic sanity check
                            pipeline.addFirst(new SslHandler(m_sslContext.newEngine(ch.alloc())));
                        }

                        // Frames start with a 4-byte length at offset 0 that is stripped before
                        // passing on, and failFast rejects oversized frames as soon as their
                        // length is read; for example "00 00 00 0A" followed by 10 bytes yields
                        // one 10-byte buffer. Outbound messages pass back through governor,
                        // serializer and prepender.
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(
                                                 m_configuration.getConfigValue(TopicsConfiguration.Entry.SOCKET_REQUEST_MAX_BYTES), 0, 4, 0, 4, true),
                                         lengthPrepender,
                                         serializer,
                                         new ChannelGovernor(), // must be inside serializer, outside deserializer
                                         deserializer);

                        ch.closeFuture().addListener(f -> {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Connection closed to " + ((ChannelFuture)f).channel());
                            }
                        });
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);

            // Completed only when every component has started, and completed exceptionally on a
            // bind or component failure.
            CompletableFuture<?> future1 = new CompletableFuture<>();
            int port = m_configuration.getConfigValue(TopicsConfiguration.Entry.PORT);

            // A port given in the startup arguments takes precedence over the configured one
            if (m_initialHostAndPort.hasPort() &&
                    m_initialHostAndPort.getPort() != port &&
                    port != TopicsConfiguration.Entry.PORT.getDefaultValue()) {
                LOG.warn("Using port " + m_initialHostAndPort.getPort() + " from startup arguments, ignoring configured port " + port);
            }
            // With command line ":9095" and configured port 9092 this binds the wildcard address
            // on 9095; with no port on the command line it binds 9092.
            InetSocketAddress socketAddress = StringUtils.isBlank(m_initialHostAndPort.getHost()) ?
                    new InetSocketAddress(m_initialHostAndPort.getPortOrDefault(port)) :
                        new InetSocketAddress(m_initialHostAndPort.getHost(), m_initialHostAndPort.getPortOrDefault(port));
            // Binding is asynchronous; the listener runs once the bind attempt finishes.
            ChannelFuture channelFuture = serverBootstrap.bind(socketAddress)
                    .addListener(f -> {
                        try {
                            // sync rethrows a bind failure, which fails the future and crashes
                            // this node, since the gateway cannot serve without its port.
                            f.sync();
                            int count = ((NioEventLoopGroup) m_workerGroup).executorCount();
                            LOG.info("Topics gateway listening on " + socketAddress + " using " + count + " network threads");
                        } catch (Throwable t) {
                            future1.completeExceptionally(t);
                            GaldeVo.crashLocalGaldeVo("Failed to bind to topics address: " + socketAddress, true, t);
                            return;
                        }

                        // Start all of the components, and only once all of the components signal
                        // they're started is the gateway marked as started
                        AtomicInteger componentsStarting = new AtomicInteger(m_components.size());
                        // Components start only after the socket is bound, and each reports
                        // completion through its own future.
                        for (Component component : m_components)
                        {
                            CompletableFuture<?> componentFuture = component.start(m_configuration);
                            componentFuture.whenComplete((r, e)-> {
                                try {
                                    // get rethrows a component's failure so it reaches the catch
                                    // block; a failed component does not decrement the counter, so
                                    // STARTED is never reached after a failure.
                                    componentFuture.get();
                                    // All of the components need to become active before the gateway is started
                                    if (componentsStarting.decrementAndGet() == 0)
                                    {
                                        // Inside the lambda "this" is the gateway, so notifyAll
                                        // wakes a shutdown waiting for STARTING to end.
                                        synchronized(this) {
                                            m_state = State.STARTED;
                                            notifyAll();
                                        }
                                        future1.complete(null);
                                        if (LOG.isDebugEnabled()) {
                                            LOG.debug("All topics gateway components started successfully");
                                        }
                                    }
                                }
                                catch (Throwable t)
                                {
                                    // ERROR also ends the STARTING wait in shutdown, letting it
                                    // proceed with teardown.
                                    synchronized(this) {
                                        m_state = State.ERROR;
                                        notifyAll();
                                    }
                                    future1.completeExceptionally(t);
                                    LOG.error("Failed to start component: " + component, t);
                                }
                            });
                        }
                    });
            // channel() is available before bind completes, so shutdown can close a listener that
            // is still binding.
            m_serverChannel = channelFuture.channel();
            return future1;
        }
        catch (Throwable t) {
            // Synchronous failures, such as creating the worker group, leave the gateway in ERROR
            // before rethrowing.
            m_state = State.ERROR;
            throw t;
        }
    }

    /**
     * I/O and decode errors, including oversized frames from failFast, are expected client
     * behavior and logged at debug; other errors warn. In both cases the channel is closed.
     */
    static void handleMessageException(Channel channel, Throwable cause)
    {
        if (cause instanceof IOException || cause instanceof DecoderException)
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exception encountered in pipeline to " + channel.remoteAddress(), cause);
            }
        }
        else
        {
            LOG.warn("Unexpected exception caught in pipeline to " + channel.remoteAddress(), cause);
        }
        channel.close();
    }

    public void shutdown() throws InterruptedException
    {
        shutdown(true);
    }

    /**
     * Returns early once fully shut down; otherwise it waits, releasing the monitor, until the
     * component callbacks move the state off STARTING.
     */
    private synchronized void shutdown(boolean entirely) throws InterruptedException
    {
        try {
            if (m_state == State.SHUTDOWN) {
                return;
            }

            // Wait until starting is done before shutting down
            while (m_state == State.STARTING) {
                wait();
            }

            // Only a full shutdown gives up catalog validation and the boss group; a restart from
            // updateCatalog keeps both.
            if (entirely) {
                GaldeVo.instance().unregisterCatalogValidator(this);
            }

            if (m_serverChannel != null) {
                m_serverChannel.close();
                m_serverChannel = null;
            }

            if (entirely) {
                m_bossGroup.shutdownGracefully();
            }

            // Nulled so a second shutdown or the next start does not reuse a terminated group.
            if (m_workerGroup != null) {
                m_workerGroup.shutdownGracefully();
                m_workerGroup = null;
            }

            // Run in reverse order, there may be some dependencies
            ListIterator<Component> iter = m_components.listIterator(m_components.size());
            while (iter.hasPrevious())
            {
                iter.previous().shutdown();
            }

            // A partial shutdown leaves the state as it was; startInternal sets it again.
            if (entirely) {
                m_state = State.SHUTDOWN;
            }
        }
        catch (Throwable t) {
            // Any failure during teardown leaves the gateway in ERROR before rethrowing.
            m_state = State.ERROR;
            throw t;
        }
    }

    /**
     * Register message handlers for both this gateway and all supporting components.
     */
    void registerMessageHandlers()
    {
        // The gateway itself handles produce requests
        m_messageRegistry.register(ApiKeys.PRODUCE, ProduceRequestData::new, this::handleProduceRequest, (e,m)->null);

        for (Component component : m_components)
        {
            component.registerMessageHandlers(m_messageRegistry);
        }
    }

    /**
     * Accepts no data: each partition of each topic is answered with UNSUPPORTED_VERSION, so two
     * topics of three partitions give six partition responses, all with that error.
     */
    private void handleProduceRequest(RequestContext<ProduceRequestData> context) {
        ProduceRequestData request = context.getRequest();
        ProduceResponse response = new ProduceResponse();
        List<ProduceResponseData.TopicProduceResponse> topicResponses = response.responses();

        for (ProduceRequestData.TopicProduceData topicRequest : request.topics()) {
            ProduceResponseData.TopicProduceResponse topicResponse = new ProduceResponseData.TopicProduceResponse().setName(topicRequest.name());
            List<ProduceResponseData.PartitionProduceResponse> partitionResponses = topicResponse.partitions();

            for (ProduceRequestData.PartitionProduceData partitionRequest : topicRequest.partitions()) {
                partitionResponses.add(new ProduceResponseData.PartitionProduceResponse()
                        .setPartitionIndex(partitionRequest.partitionIndex())
                        .setErrorCode(Errors.UNSUPPORTED_VERSION.code()));
            }

            topicResponses.add(topicResponse);
        }

        context.respond(response);
    }

    private static TopicsType getConfigFromDeployment(CatalogContext context)
    {
        // Null when the deployment has no topics element, which callers treat as disabled.
        return context.getDeployment().getTopics();
    }

    private boolean isSameConfiguration(TopicsConfiguration conf1, TopicsConfiguration conf2, boolean newEnabled, boolean encryptionEnabled)
    {
        // Compares whether the gateway is currently running (any state but DISABLED, ERROR
        // included) with the new enabled flag; DISABLED going to enabled returns false and forces
        // a start.
        if ((m_state != State.DISABLED) != newEnabled) {
            return false;
        }
        // When it stays disabled, configuration and encryption differences are ignored, since
        // nothing is listening.
        if (!newEnabled) {
            LOG.debug("Gateway is still disabled");
            return true;
        }

        if (m_encryptionEnabled != encryptionEnabled)
        {
            return false;
        }

        // Both configurations null also count as equal here.
        return Objects.equals(conf1, conf2);
    }

    @Override
    public boolean validateDeploymentUpdates(DeploymentType newDep, DeploymentType curDep, CatalogChangeResult ccr)
    {
        // Validation only checks that the new properties build a TopicsConfiguration; the
        // constructor's exception message becomes the rejection reason.
        try {
            TopicsConfiguration configuration = (newDep.getTopics() == null ? null :
                new TopicsConfiguration(newDep.getTopics().getProperties()));
        }
        catch (Exception e) {
            ccr.errorMsg = e.getMessage();
            return false;
        }
        return true;
    }

    private static enum State
    {
        INITIAL,
        DISABLED,
        STARTING,
        STARTED,
        ERROR,
        SHUTDOWN
    }

    /**
     * A new instance is created per channel in initChannel and runs on that channel's event loop,
     * so its fields need no locking. It allows one request in flight: the first read turns off
     * autoRead and goes downstream, later frames wait, and each flushed response either pulls the
     * next frame or waits out the response's throttle time.
     */
    private static class ChannelGovernor extends ChannelDuplexHandler
    {
        private boolean m_isThrottled = false; // processing is delayed outbound
        private boolean m_outstandingRead = false; // an inbound message is being processed
        /**
         * Holds frames the decoder produced after autoRead was turned off, since frames already
         * read from the socket still arrive.
         */
        private Queue<Object> m_backlog = new ArrayDeque<>(4); // storing incoming messages

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
        {
            // If three frames arrive in one socket read, the first goes to the deserializer and
            // the other two wait here.
            if (m_outstandingRead) {
                m_backlog.add(msg);
            } else {
                m_outstandingRead = true;
                ctx.channel().config().setAutoRead(false);
                super.channelRead(ctx, msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
        {
            // Every outbound message on this pipeline is expected to be a request context, whose
            // throttle time is read before writing.
            throttleIfNecessary(ctx, (ChannelRequestContext<?>)msg);
            super.write(ctx, msg, promise);
        }

        @Override
        public void flush(ChannelHandlerContext ctx) throws Exception
        {
            // The response is flushed first; the next request runs now unless a throttle delay was
            // set, in which case the scheduled task runs it.
            super.flush(ctx);
            if (!m_isThrottled) {
                processNextRequest(ctx);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception
        {
            // Input closure, whether from the channel going inactive or from a half-close event,
            // releases the frames still waiting.
            channelInputClosed();
            super.channelInactive(ctx);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
        {
            if (evt instanceof ChannelInputShutdownEvent) {
                channelInputClosed();
            }
            super.userEventTriggered(ctx, evt); // do let other handlers see it too
        }

        private void channelInputClosed()
        {
            // release reference counted backlog
            Object backlog;
            // Waiting frames are reference-counted ByteBufs from the decoder and would leak if
            // dropped without release.
            while ((backlog=m_backlog.poll()) != null) {
                if (backlog instanceof ByteBuf) {
                    ((ByteBuf)backlog).release();
                }
            }
        }

        /**
         * Returns Void so it can be scheduled as a Callable; it also clears the throttle flag
         * because it runs as the delayed task.
         */
        private Void processNextRequest(ChannelHandlerContext ctx) throws Exception
        {
            m_isThrottled = false;
            if (m_backlog.isEmpty()) {
                m_outstandingRead = false;
                ctx.channel().config().setAutoRead(true);
            } else {
                super.channelRead(ctx, m_backlog.poll());
            }
            return null;
        }

        private void throttleIfNecessary(ChannelHandlerContext channelContext, ChannelRequestContext<?> requestContext)
        {
            // A throttle of 250 ms schedules the next request 250 ms later on the channel's
            // executor instead of right after the flush.
            int throttleTimeMs = requestContext.getThrottleTimeMs();
            if (throttleTimeMs > 0)
            {
                m_isThrottled = true;
                channelContext.executor().schedule(()-> processNextRequest(channelContext),
                                                   throttleTimeMs,
                                                   TimeUnit.MILLISECONDS)
                    .addListener(f -> {
                        try {
                            // If the delayed task fails, the channel is closed, since with
                            // autoRead off it would otherwise never read again.
                            f.get();
                        }
                        catch (ExecutionException e) {
                            channelContext.channel().close();
                            LOG.error("Failed to reenable process on channel: " + channelContext.channel(), e.getCause());
                        }
                    });
            }
        }
    }
}
