package mp3tag.settings.proxy;

import mp3tag.property.PropertyFileHandler;

/**
 * Turns the proxy settings (httpsProxyUrl, httpsProxyPort) into the proxy properties of the JVM,
 * which every connection of the program then uses.
 */
public final class ProxyHandler {

    private ProxyHandler() {
    }

    public static ProxySettings getProxySettingsFromPropertyFile() {
        return new ProxySettings(PropertyFileHandler.getInstance().getProperty("httpsProxyUrl"),
                PropertyFileHandler.getInstance().getProperty("httpsProxyPort"));
    }

    /**
     * Sets the proxy of http and https connections; an empty address removes it.
     */
    public static void setProxySetting(ProxySettings proxySettings) {
        for (String protocol : new String[]{"http", "https"}) {
            if (proxySettings.getUrl() == null || proxySettings.getUrl().isBlank()) {
                System.clearProperty(protocol + ".proxyHost");
                System.clearProperty(protocol + ".proxyPort");
            } else {
                System.setProperty(protocol + ".proxyHost", proxySettings.getUrl().trim());
                if (proxySettings.getPort() == null || proxySettings.getPort().isBlank()) {
                    System.clearProperty(protocol + ".proxyPort");
                } else {
                    System.setProperty(protocol + ".proxyPort", proxySettings.getPort().trim());
                }
            }
        }
    }

    /**
     * A proxy address and port.
     */
    public static class ProxySettings {
        private final String url;
        private final String port;

        public ProxySettings(String url, String port) {
            this.url = url;
            this.port = port;
        }

        public String getUrl() {
            return url;
        }

        public String getPort() {
            return port;
        }
    }
}
