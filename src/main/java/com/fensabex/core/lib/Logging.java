package com.fensabex.core.lib;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Static logging facade over log4j 1.2. When log4j finds no configuration, a console appender is
 * set up once, so messages are shown instead of the "no appenders" warning. Never throws; null
 * messages and throwables are accepted.
 */
public final class Logging {

    private static final Logger LOG;

    static {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        LOG = Logger.getLogger("com.fensabex");
    }

    private Logging() {
    }

    public static void debug(String _msg) {
        LOG.debug(_msg);
    }

    public static void info(String _msg) {
        LOG.info(_msg);
    }

    public static void warn(String _msg) {
        LOG.warn(_msg);
    }

    public static void error(String _msg) {
        LOG.error(_msg);
    }

    public static void fatal(String _msg) {
        LOG.fatal(_msg);
    }

    public static void logException(Throwable _t) {
        LOG.error(_t == null ? "exception" : _t.toString(), _t);
    }

    public static void logException(String _msg, Throwable _t) {
        LOG.error(_msg, _t);
    }

    /**
     * Logs the message with the throwable and also prints the stack trace to stderr.
     */
    public static void traceAndPrint(String _msg, Throwable _t) {
        LOG.error(_msg, _t);
        if (_t != null) {
            _t.printStackTrace();
        } else if (_msg != null) {
            System.err.println(_msg);
        }
    }
}
