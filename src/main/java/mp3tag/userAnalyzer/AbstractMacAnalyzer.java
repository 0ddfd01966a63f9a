package mp3tag.userAnalyzer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Identifies this machine by the hardware address of its network interface.
 */
public abstract class AbstractMacAnalyzer {

    protected static final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * The address of the interface of the local host name, else of the first interface that has
     * one, as "XX-XX-XX-XX-XX-XX"; empty when there is none.
     */
    public static String getMacAddress() throws SocketException, UnknownHostException {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
        if (mac == null) {
            for (NetworkInterface other : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                mac = other.getHardwareAddress();
                if (mac != null) {
                    break;
                }
            }
        }
        if (mac == null) {
            return "";
        }
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            address.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
        }
        return address.toString();
    }
}
