// Stand-in for the host platform: loggers, handed on to commons-logging.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(clazz);
        return new Log() {
            @Override
            public void info(String message) {
                log.info(message);
            }

            @Override
            public void error(String message, Throwable t) {
                log.error(message, t);
            }
        };
    }
}
