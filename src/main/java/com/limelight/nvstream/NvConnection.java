/*
 * Finds this device's public IPv4 address with a STUN exchange over UDP.
 * findExternalAddressForMdns builds a 20-byte binding request with a random transaction id. It
 * sends the request up to three times, waiting one second each time, and passes each reply to
 * parseBindingResponse. The parser checks the header and id, then walks the attributes for an IPv4
 * mapped address. Nothing is kept between calls.
 */
package com.limelight.nvstream;

import com.limelight.LimeLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public class NvConnection {
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;
    private static final short BINDING_REQUEST = 0x0001;
    private static final short BINDING_SUCCESS = 0x0101;
    private static final short ATTR_MAPPED_ADDRESS = 0x0001;
    private static final short ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    /**
     * Sends a STUN binding request (RFC 5389) and returns this machine's external IPv4 address
     * as the server saw it, or null when there is no answer.
     */
    public static String findExternalAddressForMdns(String stunHost, int stunPort) {
        // The id ties a reply to this request; parseBindingResponse rejects a reply that carries
        // any other id.
        byte[] transactionId = new byte[12];
        new SecureRandom().nextBytes(transactionId);
        ByteBuffer request = ByteBuffer.allocate(20);
        // Header order: type, a message length of 0 (no attributes), the magic cookie, then the
        // 12-byte id, filling all 20 bytes.
        request.putShort(BINDING_REQUEST).putShort((short) 0).putInt(STUN_MAGIC_COOKIE).put(transactionId);

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            InetAddress server = InetAddress.getByName(stunHost);
            byte[] buf = new byte[1024];
            for (int attempt = 0; attempt < 3; attempt++) {
                socket.send(new DatagramPacket(request.array(), 20, server, stunPort));
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // A lost packet only causes a resend; after three timeouts the method returns
                    // null.
                    continue;
                }
                String address = parseBindingResponse(ByteBuffer.wrap(buf, 0, reply.getLength()), transactionId);
                // A reply that fails to parse also uses up one of the three attempts.
                if (address != null) {
                    return address;
                }
            }
        } catch (IOException e) {
            LimeLog.warning("STUN failed: " + e.getMessage());
        }
        return null;
    }

    private static String parseBindingResponse(ByteBuffer msg, byte[] transactionId) {
        // getShort advances the buffer, so the reads that follow take the length, cookie and id in
        // header order.
        if (msg.remaining() < 20 || msg.getShort() != BINDING_SUCCESS) {
            return null;
        }
        // & 0xFFFF reads the 16-bit length as unsigned, so 0x8000 gives 32768 and not -32768.
        int length = msg.getShort() & 0xFFFF;
        int cookie = msg.getInt();
        byte[] id = new byte[12];
        msg.get(id);
        if (cookie != STUN_MAGIC_COOKIE || !Arrays.equals(id, transactionId)) {
            return null;
        }
        // The walk stops at the declared length or at the received bytes, whichever comes first.
        int end = Math.min(msg.limit(), msg.position() + length);
        while (msg.position() + 4 <= end) {
            short type = msg.getShort();
            int attrLength = msg.getShort() & 0xFFFF;
            // Attribute values are padded to 4 bytes: a length of 5 gives (5 + 3) & ~3 = 8 bytes
            // to skip.
            int next = msg.position() + ((attrLength + 3) & ~3);
            if ((type == ATTR_XOR_MAPPED_ADDRESS || type == ATTR_MAPPED_ADDRESS) && attrLength >= 8) {
                // Skips the reserved byte, then reads the address family.
                msg.get();
                int family = msg.get();
                // The port is skipped; only the address is returned.
                msg.getShort();
                int ip = msg.getInt();
                // 0x01 marks IPv4. Any other family falls through, and the walk moves on to the
                // next attribute.
                if (family == 0x01) {
                    if (type == ATTR_XOR_MAPPED_ADDRESS) {
                        // XOR-MAPPED-ADDRESS stores the address XORed with the magic cookie, so a
                        // second XOR restores it.
                        ip ^= STUN_MAGIC_COOKIE;
                    }
                    // Unsigned shifts split the int into octets, most significant first:
                    // 0xC0A80001 gives 192.168.0.1.
                    return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
                }
            }
            // An attribute whose padded length runs past the end ends the walk instead of moving
            // beyond the data.
            if (next > end) {
                break;
            }
            msg.position(next);
        }
        return null;
    }
}
