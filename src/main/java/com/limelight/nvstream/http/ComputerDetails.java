package com.limelight.nvstream.http;

import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;

import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * A streaming host: what its last answer said, the addresses it is reached at, and, for a rented
 * cloud PC, the backend order behind it.
 */
public class ComputerDetails {
    /** The value is the device-status code that the backend's /device/getDeviceStatus returns. */
    public enum State {
        ONLINE(0), OFFLINE(1), UNKNOWN(2), NONETWORK(3), SUNSHINE_OFFLINE(4);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AddressTuple {
        public String address;
        public int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AddressTuple)) {
                return false;
            }
            AddressTuple other = (AddressTuple) o;
            return port == other.port && Objects.equals(address, other.address);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, port);
        }

        @Override
        public String toString() {
            return address.contains(":") ? "[" + address + "]:" + port : address + ":" + port;
        }
    }

    public static final int DEFAULT_HTTP_PORT = 47989;

    public State state = State.UNKNOWN;
    public String name;
    public String uuid;
    public AddressTuple localAddress;
    public AddressTuple remoteAddress;
    public AddressTuple manualAddress;
    public AddressTuple ipv6Address;
    public AddressTuple activeAddress;
    public int httpsPort;
    public X509Certificate serverCert;
    public PairingManager.PairState pairState;
    public int runningGameId;
    public DeviceOrderInfo orderInfo;
    public long lastOnLine;
    public String inputPublicAddress;

    /**
     * Takes every field that the other one knows; a field that it lacks keeps its value here.
     */
    public void update(ComputerDetails other) {
        state = other.state;
        if (other.name != null) name = other.name;
        if (other.uuid != null) uuid = other.uuid;
        if (other.localAddress != null) localAddress = other.localAddress;
        if (other.remoteAddress != null) remoteAddress = other.remoteAddress;
        if (other.manualAddress != null) manualAddress = other.manualAddress;
        if (other.ipv6Address != null) ipv6Address = other.ipv6Address;
        if (other.activeAddress != null) activeAddress = other.activeAddress;
        if (other.httpsPort != 0) httpsPort = other.httpsPort;
        if (other.serverCert != null) serverCert = other.serverCert;
        if (other.pairState != null) pairState = other.pairState;
        runningGameId = other.runningGameId;
        if (other.orderInfo != null) orderInfo = other.orderInfo;
        if (other.lastOnLine != 0) lastOnLine = other.lastOnLine;
    }

    /** A cloud PC rented from the backend, as opposed to one added by address or found on the LAN. */
    public boolean isBuyDevice() {
        if (orderInfo == null || orderInfo.getBillingType() == null) {
            return false;
        }
        int type = orderInfo.getBillingType();
        return type != DeviceConstant.BillingTypes.Manual.getValue()
                && type != DeviceConstant.BillingTypes.AUTODISCOVERED.getValue();
    }

    /** The port that the host most likely listens on from outside: the one it is known by here. */
    public int guessExternalPort() {
        for (AddressTuple t : new AddressTuple[]{localAddress, manualAddress, activeAddress, ipv6Address}) {
            if (t != null) {
                return t.port;
            }
        }
        return DEFAULT_HTTP_PORT;
    }

    @Override
    public String toString() {
        return "ComputerDetails{name=" + name + ", uuid=" + uuid + ", state=" + state
                + ", pairState=" + pairState + ", local=" + localAddress + ", remote=" + remoteAddress
                + ", manual=" + manualAddress + ", ipv6=" + ipv6Address + ", active=" + activeAddress
                + ", httpsPort=" + httpsPort + ", orderId="
                + (orderInfo != null ? orderInfo.getOrderId() : null) + "}";
    }
}
