package mp3tag.appender;

import java.io.Serializable;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.json.JSONObject;

/**
 * Log4j appender that keeps the log of this run in memory, for the contact form and the error
 * report that is sent at exit.
 */
@Plugin(name = "StringBuilderAppender", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE)
public class StringBuilderAppender extends AbstractAppender {

    /**
     * Only the newest part of the log is kept.
     */
    private static final int MAX_LENGTH = 500_000;
    private static final StringBuilder LOG = new StringBuilder();
    private static volatile boolean errorLogged = false;

    private StringBuilderAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout, true, Property.EMPTY_ARRAY);
    }

    @PluginFactory
    public static StringBuilderAppender createAppender(@PluginAttribute("name") String name,
                                                       @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                       @PluginElement("Filter") Filter filter) {
        return new StringBuilderAppender(name, filter, layout == null ? PatternLayout.createDefaultLayout() : layout);
    }

    @Override
    public void append(LogEvent event) {
        String text = new String(getLayout().toByteArray(event));
        synchronized (LOG) {
            LOG.append(text);
            if (LOG.length() > MAX_LENGTH) {
                LOG.delete(0, LOG.length() - MAX_LENGTH);
            }
        }
        if (event.getLevel().isMoreSpecificThan(Level.ERROR)) {
            errorLogged = true;
        }
    }

    /**
     * @return the log of this run, never null
     */
    public static String getLogData() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /**
     * Sends the log to the web service when an error was logged and the user allows error reports
     * (the sendErrorData setting). The request runs in its own thread.
     */
    public static void sendErrorReportToServer() {
        if (!errorLogged || !Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("sendErrorData"))) {
            return;
        }
        Thread sender = new Thread(() -> {
            try {
                JSONObject params = new JSONObject();
                params.put("log_data", getLogData());
                params.put("version", Main.VERSION_NUMBER);
                params.put("os", System.getProperty("os.name"));
                params.put("user_mac", AbstractMacAnalyzer.getMacAddress());
                new PostHandler("https://rest.tagtool.example/api/v1/support/error-report").sendJSONPost(params);
            } catch (Exception ignored) {
                // nothing can report it at exit
            }
        });
        sender.setDaemon(true);
        sender.start();
    }
}
