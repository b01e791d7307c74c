/*
 * Numeric codes of the QPSP wire protocol: the protocol version, the reserved connection IDs that
 * QPSPEndpoint checks first in each received datagram, packet type bytes, connection-close
 * reasons, feedback type bits and service flags.
 */
package org.lorsanex.packetstreams.qpsp;

public class Constants {
	/**
	 * The current version of the QPSP protocol
	 */
	public static final int VERSION = 1;
	
	/**
	 * Static connection IDs go here
	 */
	public static final int CONNECTION_FEEDBACK = 1;
	/**
	 * QPSPEndpoint routes datagrams whose leading ID is 1, 2 or 3 to feedback, setup or init
	 * handling; it hands out its own connection IDs from 4 upward in steps of 2, so they never
	 * collide with these.
	 */
	public static final int CONNECTION_SETUP = 2;
	public static final int CONNECTION_INIT = 3;
	
	/**
	 * Packets go here
	 */
	public static final byte PACKET_OPEN = 1;
	public static final byte PACKET_QUICKOPEN = 2;
	public static final byte PACKET_SERVICEINFO = 3;
	public static final byte PACKET_START = 4;
	public static final byte PACKET_DATA = 5;
	public static final byte PACKET_ACK = 6;
	public static final byte PACKET_CLOSE_STREAM = 7;
	public static final byte PACKET_FRAGSTART = 8;
	public static final byte PACKET_FRAGPART = 9;
	public static final byte PACKET_FRAGEND = 10;
	public static final byte PACKET_STOP_WAITING = 11;
	public static final byte PACKET_CLOSE_CONNECTION = 12;
	
	public static final byte PACKET_INITIALIZED = 16;
	public static final byte PACKET_KEEPALIVE = 17;
	
	/**
	 * Connection close reasons
	 */
	public static final int CLOSE_REQUESTED_BY_PEER = 0;
	public static final int CLOSE_REQUESTED_BY_APPLICATION = 1;
	public static final int CLOSE_PING_TIMEOUT = 2;
	public static final int CLOSE_PROTOCOL_ERROR = 3;
	public static final int CLOSE_SESSION_CLOSED = 4;
	public static final int CLOSE_SERVICE_NOT_FOUND = 5;
	public static final int CLOSE_PACKET_SIZE_EXCEEDED = 6;
	public static final int CLOSE_BUFFER_SIZE_EXCEEDED = 7;
	public static final int CLOSE_INTERNAL_ERROR = 8;
	public static final int CLOSE_SERVER_CLOSING = 9;
	public static final int CLOSE_UNKNOWN_REASON = 10;
	public static final int CLOSE_CONNECTION_TIMEOUT = 11;
	
	/**
	 * Feedback flags
	 */
	public static final int FEEDBACK_FLAG_RECONNECT = 1;
	public static final int FEEDBACK_FLAG_CLOSE = 2;
	/**
	 * handleFeedback tests feedback types as bits, checking bit 0 (reconnect) before bit 1
	 * (close), so 9 (binary 1001) and 0x11 (binary 10001) both take the reconnect path.
	 */
	public static final int FEEDBACK_CRYPTO_EXCEPTION = 9;
	public static final int FEEDBACK_UNKNOWN_CONNECTION = 0x11;
	
	/**
	 * Service flags
	 */
	public static final int SERVICEFLAG_CACHEABLE = 0x1;
	
	/**
	 * Private constructor: the class only holds constants.
	 */
	private Constants() {}
}
