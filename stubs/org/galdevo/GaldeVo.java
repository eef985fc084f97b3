// Stands in for the host server's node entry point: the running node, the start-up
// configuration it reads, and the crash calls, which log their message and end the process.
package org.galdevo;

import java.io.File;
import java.util.TimeZone;

import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.VoltFile;

public class GaldeVo {
    private static final VoltLogger CRASH_LOG = new VoltLogger("HOST");

    /** The time zone of this machine, as it was before the node started. */
    public static final TimeZone REAL_DEFAULT_TIMEZONE = TimeZone.getDefault();

    private static GaldeVoInterface singleton = new RealGaldeVo();

    /** The node's start-up settings, as read from its command line. */
    public static class Configuration {
        public StartAction m_startAction = StartAction.CREATE;
        public String m_pathToLicense = null;
        public File m_galdevoRoot = new VoltFile("galdevoroot");
        public int m_sitesperhost = 8;
        /** Where "get license" writes: a file name, or "-" for standard output. */
        public String m_getOutput = null;
        public boolean m_forceGetCreate = false;
        /** The deployment file the node was started with, or null. */
        public String m_pathToDeployment = null;
        /** Whether DR connections use TLS, and the server context they use then. */
        public boolean m_sslDR = false;
        public io.netty.handler.ssl.SslContext m_sslServerContext = null;
        /** The topics gateway's address from the start-up arguments (host and/or port), or null. */
        public com.google_voltpatches.common.net.HostAndPort m_topicsHostPort = null;
        public String m_clusterName = "database";
    }

    private static volatile org.galdevo.export.ExportManagerInterface exportManager;
    private static volatile org.galdevo.e3.E3ExecutorFactory e3ExecutorFactory;

    /** The node's export manager, which the host makes at start-up. */
    public static org.galdevo.export.ExportManagerInterface getExportManager() {
        return exportManager;
    }

    public static void setExportManager(org.galdevo.export.ExportManagerInterface manager) {
        exportManager = manager;
    }

    public static org.galdevo.e3.E3ExecutorFactory getE3ExecutorFactory() {
        return e3ExecutorFactory;
    }

    public static void setE3ExecutorFactoryInstance(org.galdevo.e3.E3ExecutorFactory factory) {
        e3ExecutorFactory = factory;
    }

    public static GaldeVoInterface instance() {
        return singleton;
    }

    /** Installs the node that instance() returns; the host does this once at start-up. */
    public static void setInstance(GaldeVoInterface node) {
        singleton = node;
    }

    public static void crashLocalGaldeVo(String errMsg) {
        crashLocalGaldeVo(errMsg, false, null);
    }

    public static void crashLocalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        CRASH_LOG.fatal(errMsg, stackTrace ? t : null);
        System.exit(-1);
    }

    /** A single node is the whole cluster here, so a global crash ends this process. */
    public static void crashGlobalGaldeVo(String errMsg, boolean stackTrace, Throwable t) {
        crashLocalGaldeVo("Cluster-wide crash: " + errMsg, stackTrace, t);
    }
}
