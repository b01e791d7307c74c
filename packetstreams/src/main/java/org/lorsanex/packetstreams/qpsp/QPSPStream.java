/*
 * Carries one multiplexed stream of a QPSP connection, turning a service stream's outgoing data
 * into sequenced frames and passing incoming frames back to it in order. The scheduler pulls
 * outgoing frames through next, which asks the service stream for data via loadNext and splits any
 * frame larger than the packet room into start, part and end fragments. Incoming frames arrive
 * through deliver, deliverClose and the three fragment methods, and each is accepted only when its
 * sequence number equals currentSeq, which then advances by one. A client stream is set up with
 * open then connect, a server stream with setService then start; until then serviceStream is null
 * and nothing is sent. The incoming handlers assert the network thread, and close and resume move
 * their work onto it.
 */
package org.lorsanex.packetstreams.qpsp;

import java.util.Arrays;
import java.util.UUID;

import org.lorsanex.packetstreams.BasePacketStream;
import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.PacketHints;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.Service;
import org.lorsanex.packetstreams.ServiceConnector;
import org.lorsanex.packetstreams.ServiceMeta;
import org.lorsanex.packetstreams.ServiceStream;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.frames.CloseFrame;
import org.lorsanex.packetstreams.qpsp.frames.DataFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragEndFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragPartFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragStartFrame;
import org.lorsanex.packetstreams.qpsp.frames.OpenFrame;
import org.lorsanex.packetstreams.qpsp.frames.OutgoingFrame;
import org.lorsanex.packetstreams.qpsp.frames.ServiceInfoFrame;
import org.lorsanex.packetstreams.qpsp.frames.StartFrame;

public class QPSPStream extends BasePacketStream implements StreamMultiplexer.Stream {
	public final QPSPConnection connection;
	public final NetworkLogger logger;
	public final int id;
	
	/**
	 * Next sequence number for an outgoing frame; newSeq hands one to each data frame, each
	 * fragment after the first and each close.
	 */
	private long outgoingSeq = 0;
	/**
	 * Sequence number of the next incoming frame to accept; hasReached compares against it.
	 */
	private long currentSeq = 0;
	private int priority = 0;
	
	/**
	 * Encoded frame being sent in pieces, and how many of its bytes have gone out; while it is
	 * set, next sends only its fragments.
	 */
	private FrameData outgoingFragmenting = null;
	private int outgoingFragmentingOffset = 0;
	
	private Service service;
	private final ServiceConnector connector;
	private ServiceStream serviceStream;
	
	/**
	 * Bytes collected from incoming fragments since a start fragment; null when no fragmented
	 * frame is open.
	 */
	private BytesDataOutput incomingFragment = null;
	private boolean closed = false;
	/**
	 * Lets deliverServiceInfo reconnect only once per stream.
	 */
	private boolean connectedWithUpdatedInfo = false;
	
	public QPSPStream(QPSPConnection connection, int id, ServiceConnector connector) {
		this.connection = connection;
		this.logger = connection.logger;
		this.id = id;
		this.connector = connector;
	}
	
	public void open(String path, boolean quick) {
		OpenFrame frame = new OpenFrame(this, path, !quick);
		connection.send(frame.encode(), true);
	}
	
	/**
	 * Client side only. The first call connects through the connector and creates and notifies the
	 * service stream. A later call, such as from deliverServiceInfo, reconnects with the updated
	 * meta and closes the stream if the connector returns null. Either way a StartFrame carries
	 * the meta checksum, the meta's default priority and the connector's data.
	 */
	public void connect(ServiceMeta meta) {
		if (connector == null)
			throw new IllegalStateException("This is not a client stream");
		
		this.priority = meta.defaultPriority;
		
		byte[] data;
		if (serviceStream == null) {
			data = connector.connect(meta);
			serviceStream = connector.onConnected(this);
			serviceStream.onConnected();
		} else {
			data = connector.connectWithUpdatedMeta(meta);
			if (data == null) {
				this.close(Constants.CLOSE_REQUESTED_BY_APPLICATION, new byte[0]);
				return;
			}
		}
		
		StartFrame frame = new StartFrame(this, meta.checksum(), priority, data);
		connection.send(frame.encode(), true);
	}
	
	public Server getServer() {
		return connection.server;
	}
	
	public Service getService() {
		return this.service;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public int getPriority() {
		return this.priority;
	}
	
	public long decodeCompactedSEQ(BytesDataInput input) {
		return input.readVarULong();
	}
	
	public void encodeCompactedSEQ(BytesDataOutput output, long seq) {
		output.writeVarULong(seq);
	}
	
	public int getCompactedSEQLength(long seq) {
		return BytesDataInput.getVarULongLength(seq);
	}
	
	@Override
	public void resume() {
		connection.runOnNetworkThread(() -> connection.resume(this));
	}
	
	/**
	 * Runs on the network thread and takes a fresh outgoing sequence number, so the close frame is
	 * ordered after any data frames already numbered.
	 */
	@Override
	public void close(int reason, byte[] data) {
		connection.runOnNetworkThread(() -> {
			long seq = this.newSeq();
			CloseFrame frame = new CloseFrame(this, seq, reason, data);
			connection.send(frame.encode(), true);
		});
	}
	
	@Override
	public CryptoProvider getCrypto() {
		return connection.getCrypto();
	}
	
	@Override
	public int getEstimatedRTTInMillis() {
		return connection.getEstimatedRTTInMillis();
	}
	
	public void setService(Service service) {
		this.service = service;
	}
	
	public void transmitServiceMeta() {
		ServiceInfoFrame frame = new ServiceInfoFrame(this, service.getMeta());
		connection.send(frame.encode(), true);
	}
	
	/**
	 * Server side: opens the service stream from the service given to setService, using the peer's
	 * start data. A second start is logged and ignored, so the service is not opened twice.
	 */
	public void start(int priority, byte[] data) {
		if (serviceStream != null) {
			connection.logger.log(NetworkLogger.CATEGORY_STREAMS, connection.localID, id, "Skipping double start");
			return;
		}
		
		serviceStream = service.open(this, data);
		serviceStream.onConnected();
		this.priority = priority;
	}
	
	public boolean isStarted() {
		return serviceStream != null;
	}
	
	public void deliverServiceInfo(ServiceMeta meta) {
		if (connectedWithUpdatedInfo)
			return;
		
		connect(meta);
		connectedWithUpdatedInfo = true;
	}
	
	/**
	 * Any frame whose seq differs from currentSeq, earlier or later, is dropped, so data reaches
	 * the service stream in order and once. Example: with currentSeq 4, seq 3 and seq 5 are both
	 * dropped, and seq 4 is delivered and makes currentSeq 5.
	 */
	public void deliver(long seq, byte[] data) {
		connection.assertOnNetworkThread();
		if (seq != this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "Preventing duplicate delivery of " + seq);
			return;
		}
		
		logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "<- DELIVERED " + seq);
		serviceStream.onReceived(data);
		this.currentSeq++;
	}
	
	public void deliverClose(long seq, int reason, byte[] data) {
		connection.assertOnNetworkThread();
		if (seq != this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "Preventing duplicate delivery of " + seq);
			return;
		}
		
		// Answers a close with a close of its own, unless the peer's close was itself such an
		// answer, so the two sides do not keep replying to each other.
		if (reason != Constants.CLOSE_REQUESTED_BY_PEER)
			this.close(Constants.CLOSE_REQUESTED_BY_PEER, new byte[0]);
		
		this.service = null;
		this.currentSeq++;
		// Once closed, next returns null, so nothing more is sent on this stream.
		closed = true;
		connection.resume(this);
		connection.onClosed(id);
		if (serviceStream != null)
			serviceStream.onConnectionClosed(reason, data);
	}
	
	public void beginFragmented(long seq, byte[] data) {
		connection.assertOnNetworkThread();
		if (seq != this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "Preventing duplicate delivery of " + seq);
			return;
		}
		
		// A start fragment that arrives while another fragmented frame is still open is a protocol
		// error and closes the stream.
		if (incomingFragment != null) {
			this.close(Constants.CLOSE_PROTOCOL_ERROR, new byte[0]);
			return;
		}
		
		incomingFragment = new BytesDataOutput();
		incomingFragment.writeRawBytes(data);
		this.currentSeq++;
	}
	
	public void appendFragmented(long seq, byte[] data) {
		connection.assertOnNetworkThread();
		if (seq != this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "Preventing duplicate delivery of " + seq);
			return;
		}
		
		// A part fragment with no open start fragment also closes the stream as a protocol error.
		if (incomingFragment == null) {
			this.close(Constants.CLOSE_PROTOCOL_ERROR, new byte[0]);
			return;
		}
		
		incomingFragment.writeRawBytes(data);
		this.currentSeq++;
	}
	
	public void finishFragmented(long seq, byte[] data) {
		connection.assertOnNetworkThread();
		if (seq != this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, connection.localID, id, "Preventing duplicate delivery of " + seq);
			return;
		}
		
		if (incomingFragment == null) {
			this.close(Constants.CLOSE_PROTOCOL_ERROR, new byte[0]);
			return;
		}
		
		incomingFragment.writeRawBytes(data);
		this.currentSeq++;
		
		// The joined bytes are parsed as one whole frame: the first byte picks the frame type and
		// the rest are that type's fields.
		BytesDataInput input = new BytesDataInput(incomingFragment.toByteArray());
		int frameType = input.readUByte();
		switch (frameType) {
			case Constants.PACKET_DATA: {
				byte[] packet = input.readByteArray();
				serviceStream.onReceived(packet);
				deliver(seq, packet);
				break;
			}
			case Constants.PACKET_SERVICEINFO: {
				UUID serviceId = input.readUUID();
				int flags = input.readUByte();
				int defaultPriority = input.readVarInt();
				byte[] serviceData = input.readByteArray();
				deliverServiceInfo(new ServiceMeta(serviceId, flags, defaultPriority, serviceData));
				break;
			}
			case Constants.PACKET_START: {
				int checksum = input.readVarUInt();
				int streamPriority = input.readVarUInt();
				byte[] startData = input.readByteArray();
				// A fragmented start frame is handed back to the connection through offer rather
				// than handled here.
				connection.offer(new StartFrame(this, checksum, streamPriority, startData));
				break;
			}
			case Constants.PACKET_CLOSE_STREAM: {
				int reason = input.readVarUInt();
				byte[] closeData = input.readByteArray();
				// currentSeq already counts this fragment, and deliverClose counts it again
				this.currentSeq--;
				deliverClose(seq, reason, closeData);
				break;
			}
			default: {
				this.close(Constants.CLOSE_PROTOCOL_ERROR, new byte[0]);
				break;
			}
		}
		// Cleared after every frame type, the error case included, so the next start fragment
		// begins a new frame.
		incomingFragment = null;
	}
	
	/**
	 * Example: once frames 0 to 4 are accepted, currentSeq is 5, so hasReached(5) is true and
	 * hasReached(6) is false.
	 */
	public boolean hasReached(long seq) {
		return seq <= currentSeq;
	}
	
	/**
	 * The scheduler calls this with the room left in the packet. A frame that is partly sent is
	 * finished before new data is loaded. A new frame too big for the room is encoded for
	 * fragmenting, and its first piece is sent at once.
	 */
	@Override
	public FrameData next(int availableSpaceInPacket) {
		if (closed)
			return null;
		
		if (outgoingFragmenting != null)
			return nextFragment(availableSpaceInPacket).encode();
		
		OutgoingFrame frame = loadNext(availableSpaceInPacket);
		if (frame == null)
			return null;
		
		if (frame.length() > availableSpaceInPacket) {
			outgoingFragmenting = frame.encodeAsFragmented();
			outgoingFragmentingOffset = 0;
			frame = nextFragment(availableSpaceInPacket);
		}
		
		return frame.encode();
	}
	
	private OutgoingFrame loadNext(int availableSpaceInPacket) {
		connection.assertOnNetworkThread();
		if (serviceStream == null)
			return null;
		
		// Room for payload after the stream id, the length field, the sequence number and one
		// frame-type byte. Example: with one-byte id and sequence fields and a two-byte length
		// field, 1200 bytes of room leave 1195.
		int recommendedDataSize = availableSpaceInPacket
				- BytesDataInput.getVarUIntLength(id)
				- BytesDataInput.getVarUIntLength(availableSpaceInPacket)
				- getCompactedSEQLength(outgoingSeq)
				- 1;
		
		byte[] data = serviceStream.next(new PacketHints(recommendedDataSize));
		if (data == null) {
			return null;
		}
		
		return new DataFrame(this, newSeq(), data);
	}
	
	private OutgoingFrame nextFragment(int availableSpaceInPacket) {
		// reserve room for the frame type, stream id, sequence number and length
		availableSpaceInPacket -= 1
				+ BytesDataInput.getVarUIntLength(id)
				+ getCompactedSEQLength(outgoingSeq)
				+ BytesDataInput.getVarUIntLength(availableSpaceInPacket);
		
		if (availableSpaceInPacket < 0)
			throw new AssertionError();
		
		// Takes as many bytes as fit, starting at the current offset.
		int end = Math.min(outgoingFragmenting.data.length, outgoingFragmentingOffset + availableSpaceInPacket);
		byte[] data = Arrays.copyOfRange(outgoingFragmenting.data, outgoingFragmentingOffset, end);
		
		// The first fragment reuses the sequence number the whole frame got in loadNext, and each
		// later fragment takes a new one. The receiver advances currentSeq by one per fragment to
		// match.
		if (outgoingFragmentingOffset == 0) {
			//first frame
			long seq = outgoingFragmenting.seq;
			outgoingFragmentingOffset += data.length;
			return new FragStartFrame(this, seq, data);
		} else if (end < outgoingFragmenting.data.length) {
			//middle frame
			long seq = newSeq();
			outgoingFragmentingOffset += data.length;
			return new FragPartFrame(this, seq, data);
		} else {
			//last frame
			long seq = newSeq();
			// outgoingFragmentingOffset is left as it is; next sets it back to zero when the next
			// fragmenting starts.
			outgoingFragmenting = null;
			return new FragEndFrame(this, seq, data);
		}
	}
	
	public long newSeq() {
		return this.outgoingSeq++;
	}

	/**
	 * Tells the service stream the connection closed without sending any frame, then drops it, so
	 * isStarted turns false and a second call does nothing.
	 */
	public void closeNow(int reason) {
		if (serviceStream == null)
			return;
		
		serviceStream.onConnectionClosed(reason, new byte[0]);
		serviceStream = null;
	}
}
