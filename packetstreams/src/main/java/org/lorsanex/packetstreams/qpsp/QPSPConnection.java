/*
 * Runs one encrypted connection over UDP, with lossless and lossy packet sequences and many
 * multiplexed streams. Public calls and timer ticks post Runnables to commandQueue, and a single
 * command thread runs them, so connection state is touched from one thread. Incoming datagrams are
 * decrypted, split into frames, queued in incomingQueue and then acknowledged with ACK/NACK
 * ranges. Outgoing control frames wait in outgoingQueue until the scheduler drains the control
 * stream. A one-second keepalive task sends KEEPALIVE frames or closes the connection after a long
 * silence.
 */
package org.lorsanex.packetstreams.qpsp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lorsanex.packetstreams.Connection;
import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.Server;
import org.lorsanex.packetstreams.ServiceConnector;
import org.lorsanex.packetstreams.ServiceMeta;
import org.lorsanex.packetstreams.crypto.CryptoDecryptionException;
import org.lorsanex.packetstreams.crypto.CryptoKeyPair;
import org.lorsanex.packetstreams.crypto.CryptoProvider;
import org.lorsanex.packetstreams.crypto.CryptoPublicKey;
import org.lorsanex.packetstreams.crypto.CryptoSharedKey;
import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.congestion.StandardCongestionController;
import org.lorsanex.packetstreams.qpsp.frames.AckFrame;
import org.lorsanex.packetstreams.qpsp.frames.CloseFrame;
import org.lorsanex.packetstreams.qpsp.frames.DataFrame;
import org.lorsanex.packetstreams.qpsp.frames.FinishPacketFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragEndFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragPartFrame;
import org.lorsanex.packetstreams.qpsp.frames.FragStartFrame;
import org.lorsanex.packetstreams.qpsp.frames.Frame;
import org.lorsanex.packetstreams.qpsp.frames.FrameQueue;
import org.lorsanex.packetstreams.qpsp.frames.OpenFrame;
import org.lorsanex.packetstreams.qpsp.frames.ServiceInfoFrame;
import org.lorsanex.packetstreams.qpsp.frames.StartFrame;
import org.lorsanex.packetstreams.qpsp.frames.StopWaitingFrame;

public class QPSPConnection implements Connection {
	/**
	 * Highest possible int, used as the priority of the control stream and of control frames built
	 * here.
	 */
	public static final int CONTROL_PRIORITY = Integer.MAX_VALUE;
	
	private static final int MAX_DECRYPTION_ERRORS = 16;
	
	private final QPSPEndpoint endpoint;
	public final Server server;
	public final NetworkLogger logger;
	
	public final QPSPPendingConnection request;
	public InetAddress remoteAddress;
	public int remotePort;
	public final long localID;
	public final long remoteID;
	public int maxPacketSize;
	public int maxBufferSize;
	public final int maxUDPPacketSize = 1200;
	public final boolean isServer;
	private final int sessionTimeout = 1000 * 60 * 30; // close after 30 minutes
	public final long remoteNonce;
	public final long localNonce;
	private final CryptoPublicKey remotePublicKey;
	private final CryptoPublicKey localPublicKey;
	private final CryptoSharedKey key;
	/**
	 * Holds decoded incoming frames, plus a FinishPacketFrame after each lossless packet's frames.
	 */
	private final FrameQueue incomingQueue = new FrameQueue();
	/**
	 * Control frames waiting to be sent; drained one frame per call by ControlPacketStream.next.
	 */
	final Queue<FrameData> outgoingQueue = new LinkedList<>();
	private final ControlPacketStream controlStream = new ControlPacketStream();
	
	/**
	 * Nonce buffers reused on every encrypt/decrypt: bytes 0-7 hold a fixed nonce, 8-15 the ID,
	 * 16-23 the sequence number, so NONCE_BYTES must be at least 24.
	 */
	private final byte[] outgoingNonce;
	private final byte[] incomingNonce;
	
	private final Map<Integer, QPSPStream> streams = new HashMap<>();
	private final StreamMultiplexer multiplexer = new StreamMultiplexer();
	public final PacketScheduler scheduler;
	
	private final Thread commandThread;
	
	final BlockingQueue<Runnable> commandQueue = new LinkedBlockingQueue<>();
	private final Timer timer = new Timer();
	private KeepaliveTimerTask keepaliveTimer = null;
	
	/**
	 * Sequence numbers of lossless packets received; entries below stopWaiting are pruned by
	 * deliverStopWaiting.
	 */
	private final Set<Long> receivedPackets = new HashSet<>();
	/**
	 * Lowest lossless sequence the peer still expects to be acknowledged; everything below it
	 * counts as lost or done.
	 */
	private long stopWaiting = 0;
	
	private int streamCounter;
	private boolean closed = false;
	
	// remote session info
	private long totalPacketsReceived = 0;
	
	// duplicate packet detection for updates
	private long currentSeq = 0;
	
	// outgoing packet sequence numbers
	private long outgoingSeq = 0;
	private long outgoingLossySeq = 0;
	
	private int decryptionErrors = 0;
	
	private int keepaliveInterval = 1000 * 20;
	private int maxKeepaliveInterval = 1000 * 60 * 2;
	private long lastKeepalive = System.currentTimeMillis();
	private long lastPacketReceivedTimestamp = System.currentTimeMillis();
	
	public QPSPConnection(QPSPEndpoint endpoint, InetAddress remoteAddress, int remotePort, long localID, long remoteID, int maxPacketSize, int maxBufferSize, long remoteNonce, long localNonce, Server server, boolean isServer, CryptoPublicKey remotePublicKey, CryptoKeyPair localKey, QPSPPendingConnection request) {
		this.endpoint = endpoint;
		this.server = server;
		this.isServer = isServer;
		this.logger = endpoint.logger;
		
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.localID = localID;
		this.remoteID = remoteID;
		this.remoteNonce = remoteNonce;
		this.localNonce = localNonce;
		this.remotePublicKey = remotePublicKey;
		this.localPublicKey = localKey.publicKey;
		this.request = request;
		
		this.key = endpoint.crypto.createSharedKey(remotePublicKey, localKey.privateKey);
		this.maxPacketSize = maxPacketSize;
		this.maxBufferSize = maxBufferSize;
		// Server-side streams get odd IDs (1, 3, 5...) and client-side streams even IDs (0, 2,
		// 4...), since open adds 2 each time, so the two sides never pick the same ID.
		this.streamCounter = isServer ? 1 : 0;
		
		this.outgoingNonce = new byte[CryptoProvider.NONCE_BYTES];
		this.incomingNonce = new byte[CryptoProvider.NONCE_BYTES];
		// The outgoing nonce starts with the peer's nonce and the incoming one with the local
		// nonce, so each direction uses a different nonce space under the shared key.
		setLong(this.outgoingNonce, 0, remoteNonce);
		setLong(this.incomingNonce, 0, localNonce);
		
		this.keepaliveTimer = new KeepaliveTimerTask();
		// Ticks every second after a one-second delay; the task only posts work to the command
		// thread.
		this.timer.scheduleAtFixedRate(this.keepaliveTimer, 1000, 1000);
		
		// periodically flush queued control frames
		this.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				commandQueue.offer(() -> {
					if (!outgoingQueue.isEmpty()) {
						scheduler.resumeStreams();
					}
				});
			}
		}, 50, 50);
		
		// Command loop: runs queued Runnables one at a time until closed is set; take() blocks
		// while the queue is empty.
		this.commandThread = new Thread(() -> {
			while (!closed) {
				try {
					Runnable command = commandQueue.take();
					if (command != null) {
						command.run();
					}
				} catch (InterruptedException ex) {
				}
			}
		});
		this.commandThread.start();
		
		// Built after the thread and timers start; tasks that reach the scheduler rely on this
		// field having been set by then.
		this.scheduler = new StandardPacketScheduler(this, this.multiplexer, new StandardCongestionController());
	}
	
	public void runOnNetworkThread(Runnable action) {
		this.commandQueue.offer(action);
	}
	
	@Override
	public CryptoPublicKey getRemoteKey() {
		return remotePublicKey;
	}
	
	@Override
	public void open(String service, ServiceConnector connector) {
		this.commandQueue.offer(() -> {
			QPSPStream stream = this.open(connector);
			stream.open(service, false);
			this.resume(stream);
		});
	}
	
	@Override
	public void open(String service, ServiceMeta meta, ServiceConnector connector) {
		this.commandQueue.offer(() -> {
			QPSPStream stream = this.open(connector);
			stream.open(service, true);
			stream.connect(meta);
			this.resume(stream);
		});
	}
	
	CryptoProvider getCrypto() {
		return endpoint.crypto;
	}
	
	int getEstimatedRTTInMillis() {
		return this.scheduler.getEstimatedRTTInMillis();
	}
	
	long getTotalPacketsReceived() {
		return this.totalPacketsReceived;
	}
	
	long getLastPacketSentTimestamp() {
		return this.scheduler.getLastSentPacketTimestamp();
	}
	
	/**
	 * Creates a stream with no connector the first time an ID is seen, such as an ID opened by the
	 * peer, and reuses it afterwards.
	 */
	public QPSPStream getStream(int id) {
		if (!this.streams.containsKey(id)) {
			this.streams.put(id, new QPSPStream(this, id, null));
		}
		
		return this.streams.get(id);
	}
	
	void offer(Frame frame) {
		this.incomingQueue.offer(frame);
	}
	
	/**
	 * Queues a control frame and marks the control stream ready; if immediate is false, it is sent
	 * when the scheduler next runs, at the latest on the 50 ms flush tick.
	 */
	void send(FrameData frame, boolean immediate) {
		this.outgoingQueue.add(frame);
		this.multiplexer.resume(this.controlStream);
		if (immediate) {
			this.scheduler.resumeStreams();
		}
	}
	
	/**
	 * Datagram layout: var-length remoteID, var-length seq, then ciphertext whose nonce is built
	 * from remoteID and seq; must run on the command thread because encrypt asserts it.
	 */
	public long sendLosslessPacket(byte[] data) throws IOException {
		long seq = this.outgoingSeq++;
		
		BytesDataOutput output = new BytesDataOutput();
		output.writeVarULong(this.remoteID);
		
		// write protocol packet
		this.encodeCompactedSEQ(output, seq);
		output.writeRawBytes(this.encrypt(data, this.remoteID, seq));
		
		// send it
		this.endpoint.send(this, output.toByteArray());
		return seq;
	}
	
	public long sendLossyPacket(byte[] data) throws IOException {
		long seq = this.outgoingLossySeq++;
		
		BytesDataOutput output = new BytesDataOutput();
		// The low bit of the ID marks a lossy packet, and the same ID value goes into the nonce.
		output.writeVarULong(this.remoteID | 1); // |1 to make it lossy
		
		this.encodeCompactedSEQ(output, seq);
		output.writeRawBytes(this.encrypt(data, this.remoteID | 1, seq));
		
		this.endpoint.send(this, output.toByteArray());
		return seq;
	}
	
	public void stopWaiting(long seq) {
		this.send(new StopWaitingFrame(this, seq).encode(), false);
	}
	
	/**
	 * Returns the gaps in receivedPackets between stopWaiting and ceiling (exclusive). Example:
	 * stopWaiting 5, received {5, 7, 8, 11}, ceiling 12 gives ranges (6, length 1) and (9, length
	 * 2).
	 */
	private List<NackRange> listNacks(long ceiling) {
		List<NackRange> result = new ArrayList<>();
		List<Long> received = new ArrayList<>();
		for (long seq : this.receivedPackets) {
			if (seq >= this.stopWaiting && seq < ceiling) {
				received.add(seq);
			}
		}
		Collections.sort(received);
		
		long next = this.stopWaiting;
		for (long seq : received) {
			if (seq > next) {
				// Lengths are clamped to Integer.MAX_VALUE because NackRange stores an int length.
				result.add(new NackRange(next, (int) Math.min(seq - next, Integer.MAX_VALUE)));
			}
			next = seq + 1;
		}
		if (ceiling > next) {
			result.add(new NackRange(next, (int) Math.min(ceiling - next, Integer.MAX_VALUE)));
		}
		
		return result;
	}
	
	/**
	 * Cancels the keepalive task at once; resume() must create a new task because a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	void pause() {
		this.keepaliveTimer.cancel();
		this.commandQueue.offer(() -> {
			this.scheduler.pause();
		});
	}
	
	void resume() {
		this.keepaliveTimer = new KeepaliveTimerTask();
		this.timer.scheduleAtFixedRate(this.keepaliveTimer, 1000, 1000);
		
		this.commandQueue.offer(() -> {
			this.scheduler.resume();
		});
	}
	
	/**
	 * Runs as the last useful command: setting closed ends the command loop after this Runnable,
	 * and cancelling the timer stops the keepalive and flush ticks.
	 */
	void close(int errorCode) {
		this.commandQueue.offer(() -> {
			this.closed = true;
			this.timer.cancel();
			for (QPSPStream stream : this.streams.values()) {
				stream.closeNow(errorCode);
			}
			this.scheduler.onConnectionClosed();
			this.endpoint.onClosed(this);
		});
	}
	
	/**
	 * Guards code that shares mutable state, such as the nonce buffers, against calls from any
	 * thread but the command thread.
	 */
	void assertOnNetworkThread() {
		if (Thread.currentThread() != this.commandThread) {
			throw new AssertionError();
		}
	}
	
	int getRemoteStreamCounter() {
		return streamCounter;
	}
	
	void initClient(int keepaliveInterval, int maxKeepaliveInterval) {
		this.keepaliveInterval = keepaliveInterval;
		this.maxKeepaliveInterval = maxKeepaliveInterval;
	}
	
	void initServer(int maxPacketSize, int maxBufferSize) {
		this.maxPacketSize = maxPacketSize;
		this.maxBufferSize = maxBufferSize;
	}
	
	void initFromStorage(int remoteStreamCounter) {
		this.streamCounter = remoteStreamCounter;
	}
	
	/**
	 * Posted so the address changes on the command thread, between packet sends.
	 */
	void setRemote(InetAddress remoteAddress, int remotePort) {
		this.commandQueue.offer(() -> {
			this.remoteAddress = remoteAddress;
			this.remotePort = remotePort;
		});
	}
	
	/**
	 * Lossless packets are finished strictly in order: returns true and advances currentSeq only
	 * when seq equals it, and also returns true for seqs below stopWaiting. Example: currentSeq 4;
	 * finishPacket(5) is false until finishPacket(4) has succeeded.
	 */
	public boolean finishPacket(long seq) {
		if (seq < this.stopWaiting) {
			// already accepted as lost and in the past
			return true;
		}
		if (seq != this.currentSeq) {
			// earlier packets have not been finished yet
			return false;
		}
		
		this.currentSeq += 1;
		logger.log(NetworkLogger.CATEGORY_PACKETS, this.localID, -1, "Finished " + seq);
		return true;
	}
	
	/**
	 * Caller must be on the command thread; the ID is taken from streamCounter and the counter
	 * moves by 2 to keep this side's parity.
	 */
	private QPSPStream open(ServiceConnector connector) {
		int streamID = this.streamCounter;
		this.streamCounter += 2;
		
		QPSPStream stream = new QPSPStream(this, streamID, connector);
		this.streams.put(streamID, stream);
		return stream;
	}
	
	/**
	 * Handshake layout: CONNECTION_INIT, remoteID, localNonce as a fixed 8-byte value, an
	 * unencrypted-part size of 0, the local public key, then a length-prefixed encrypted block.
	 */
	void sendInit() {
		this.commandQueue.offer(() -> {
			try {
				BytesDataOutput output = new BytesDataOutput();
				output.writeVarULong(Constants.CONNECTION_INIT);
				output.writeVarULong(this.remoteID);
				
				// init3
				output.writeULong(this.localNonce);
				output.writeVarUInt(0); // size of unencrypted part
				{
					// no unencrypted extra data
					output.writeRawBytes(this.localPublicKey.encode());
				}
				
				// server data
				BytesDataOutput encryptedData = new BytesDataOutput();
				{
					encryptedData.writeVarUInt(0); // flags
					this.server.getCertificate().serialize(encryptedData);
					encryptedData.writeVarULong(this.localID);
					encryptedData.writeVarUInt(this.server.getMaxStreams());
					encryptedData.writeVarUInt(this.server.getMaxPacketSize());
					encryptedData.writeVarUInt(this.server.getMaxBufferSize());
				}
				// Encrypted with ID 1 and seq 0 in the nonce.
				output.writeByteArray(this.encrypt(encryptedData.toByteArray(), 1, 0));
				
				this.endpoint.send(this, output.toByteArray());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		});
	}
	
	/**
	 * Overwrites the shared outgoingNonce in place, so two calls must not overlap; the thread
	 * assertion enforces this.
	 */
	byte[] encrypt(byte[] data, long streamId, long seq) {
		this.assertOnNetworkThread();
		
		setLong(this.outgoingNonce, 8, streamId);
		setLong(this.outgoingNonce, 16, seq);
		return this.key.encrypt(this.outgoingNonce, data);
	}
	
	/**
	 * The peer fills bytes 8-23 with the same ID and seq, so a wrong ID or seq makes decryption
	 * fail.
	 */
	byte[] decrypt(byte[] data, long streamId, long seq) throws CryptoDecryptionException {
		this.assertOnNetworkThread();
		
		setLong(this.incomingNonce, 8, streamId);
		setLong(this.incomingNonce, 16, seq);
		return this.key.decrypt(this.incomingNonce, data);
	}
	
	void resume(QPSPStream stream) {
		this.assertOnNetworkThread();
		
		this.multiplexer.resume(stream);
		this.doResume();
	}
	
	void doResume() {
		if (this.closed) {
			return;
		}
		this.scheduler.resumeStreams();
	}
	
	CryptoPublicKey getPublicKey() {
		return this.localPublicKey;
	}
	
	/**
	 * Only hands the datagram to the command thread; all parsing happens in doReceive.
	 */
	void onReceived(InetAddress remoteAddress, int remotePort, BytesDataInput input, boolean lossy) {
		this.commandQueue.offer(() -> {
			this.doReceive(remoteAddress, remotePort, input, lossy);
		});
	}
	
	/**
	 * Sequence numbers travel as plain var-length unsigned longs; the "compacted" methods only
	 * wrap that encoding.
	 */
	public long decodeCompactedSEQ(BytesDataInput input) {
		return input.readVarULong();
	}
	
	public int getCompactedSEQLength(long seq) {
		return BytesDataInput.getVarULongLength(seq);
	}
	
	public void encodeCompactedSEQ(BytesDataOutput output, long seq) {
		output.writeVarULong(seq);
	}
	
	private void doReceive(InetAddress remoteAddress, int port, BytesDataInput input, boolean lossy) {
		this.totalPacketsReceived++;
		long seq = this.decodeCompactedSEQ(input);
		
		// decrypt and process
		try {
			// Ciphertext is everything after the sequence number up to the end of the buffer.
			byte[] data = Arrays.copyOfRange(input.getData(), input.getCurrentOffset(), input.getData().length);
			byte[] decrypted = this.decrypt(data, lossy ? (this.localID | 1) : this.localID, seq);
			// The remote address and port are replaced only after the packet decrypts, so the
			// connection follows the peer when its address changes.
			this.remoteAddress = remoteAddress;
			this.remotePort = port;
			this.onReceived(seq, lossy, decrypted);
			this.scheduler.onPacketReceived();
			
			Map<QPSPStream, Long> blockingSeqs = this.incomingQueue.getBlockingSeq();
			for (Map.Entry<QPSPStream, Long> entry : blockingSeqs.entrySet()) {
				logger.log(NetworkLogger.CATEGORY_FRAMES, this.localID, entry.getKey().id, "Waiting for frame " + entry.getValue());
			}
		} catch (CryptoDecryptionException ex) {
			logger.log(NetworkLogger.CATEGORY_STREAMS, this.localID, -1, "Decryption error for #" + seq);
			decryptionErrors++;
			if (decryptionErrors > MAX_DECRYPTION_ERRORS) {
				
			}
			
			// Feedback goes to the datagram's source, not to the stored remote address, which is
			// left unchanged.
			this.endpoint.sendFeedback(remoteAddress, port, Constants.FEEDBACK_CRYPTO_EXCEPTION, this.localID);
		}
	}
	
	/**
	 * Each lossless packet triggers a full ACK for stopWaiting..seq; the seq just added is
	 * excluded from the gap scan because listNacks stops below its ceiling.
	 */
	private void enqueueAck(long seq) {
		this.receivedPackets.add(seq);
		
		// the ACK covers stopWaiting..seq; missing packets in that range are sent as NACK ranges
		List<NackRange> nacks = listNacks(seq);
		// NACK ranges are sent highest sequence first.
		Collections.sort(nacks, (a, b) -> Long.compare(b.seq, a.seq));
		
		AckFrame ack = new AckFrame(this, this.stopWaiting, seq, nacks.toArray(new NackRange[nacks.size()]));
		this.send(ack.encode(), false);
		
		StringBuilder sb = new StringBuilder();
		// Log form: a range of length 1 prints as its seq, longer ones as seq+length, such as
		// "9+2, 6".
		for (int i = 0; i < nacks.size(); i++) {
			if (i > 0) sb.append(", ");
			NackRange nack = nacks.get(i);
			if (nack.length > 1) {
				sb.append(nack.seq).append("+").append(nack.length);
			} else {
				sb.append(nack.seq);
			}
		}
		
		if (nacks.size() > 0) {
			logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, this.localID, -1, "-> ACK " + this.stopWaiting + "-" + seq + " NACK " + sb);
		} else {
			logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, this.localID, -1, "-> ACK " + this.stopWaiting + "-" + seq);
		}
	}
	
	/**
	 * Duplicate lossless packets (seq below currentSeq) return before any parsing and are not
	 * acknowledged again; lossy packets skip this check.
	 */
	private void onReceived(long seq, boolean lossy, byte[] data) {
		this.lastPacketReceivedTimestamp = System.currentTimeMillis();
		
		if (!lossy && seq < this.currentSeq) {
			logger.log(NetworkLogger.CATEGORY_PACKETS, this.localID, -1, "Dropping duplicate packet " + seq);
			return;
		}
		
		if (lossy) {
			logger.log(NetworkLogger.CATEGORY_PACKETS, this.localID, -1, "Processing incoming lossy packet " + seq);
		} else {
			logger.log(NetworkLogger.CATEGORY_PACKETS, this.localID, -1, "Processing incoming packet " + seq);
		}
		
		try {
			BytesDataInput input = new BytesDataInput(data);
			while (input.hasMore()) {
				// Each frame starts with an unsigned type byte; a type not listed here matches no
				// case, so its bytes are read as the next type.
				int frameType = input.readUByte();
				switch (frameType) {
					case Constants.PACKET_OPEN:
						this.incomingQueue.offer(OpenFrame.deserializeOpen(input, this));
						break;
					case Constants.PACKET_QUICKOPEN:
						this.incomingQueue.offer(OpenFrame.deserializeQuickOpen(input, this));
						break;
					case Constants.PACKET_SERVICEINFO:
						this.incomingQueue.offer(ServiceInfoFrame.deserialize(input, this));
						break;
					case Constants.PACKET_START:
						this.incomingQueue.offer(StartFrame.deserialize(input, this));
						break;
					case Constants.PACKET_DATA:
						this.incomingQueue.offer(DataFrame.deserialize(input, this));
						break;
					case Constants.PACKET_ACK:
						this.incomingQueue.offer(AckFrame.deserialize(input, this));
						break;
					case Constants.PACKET_CLOSE_STREAM:
						this.incomingQueue.offer(CloseFrame.deserialize(input, this));
						break;
					case Constants.PACKET_FRAGSTART:
						this.incomingQueue.offer(FragStartFrame.deserialize(input, this));
						break;
					case Constants.PACKET_FRAGPART:
						this.incomingQueue.offer(FragPartFrame.deserialize(input, this));
						break;
					case Constants.PACKET_FRAGEND:
						this.incomingQueue.offer(FragEndFrame.deserialize(input, this));
						break;
					case Constants.PACKET_STOP_WAITING:
						this.incomingQueue.offer(StopWaitingFrame.deserialize(input, this));
						break;
					case Constants.PACKET_CLOSE_CONNECTION:
						int reason = input.readVarUInt();
						// Handled at once instead of being queued, so the close does not wait
						// behind stream frames.
						this.deliverCloseConnection(reason);
						break;
					case Constants.PACKET_INITIALIZED:
						int maxPacketSize = input.readVarUInt();
						int maxBufferSize = input.readVarUInt();
						logger.log(NetworkLogger.CATEGORY_FRAMES, this.localID, -1, "<- INITIALIZED");
						this.initServer(maxPacketSize, maxBufferSize);
						break;
					case Constants.PACKET_KEEPALIVE:
						logger.log(NetworkLogger.CATEGORY_FRAMES, this.localID, -1, "<- KEEPALIVE");
						// The peer's received-packet count is read only to move past it.
						input.readVarULong();
						break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.log(NetworkLogger.CATEGORY_FRAMES, this.localID, -1, "Reading past end of stream");
			this.closeConnection(Constants.CLOSE_PROTOCOL_ERROR);
		}
		
		if (!lossy) {
			this.enqueueAck(seq);
		}
		
		if (!lossy) {
			// Queued after the packet's frames so the frame queue reaches the finish marker for
			// seq only after them.
			this.incomingQueue.offer(new FinishPacketFrame(this, seq));
		}
	}
	
	private void closeConnection(int reason) {
		BytesDataOutput output = new BytesDataOutput();
		output.writeUByte(Constants.PACKET_CLOSE_CONNECTION);
		output.writeVarUInt(reason);
		this.send(new FrameData(CONTROL_PRIORITY, -1, output.toByteArray(), false, false), true);
	}
	
	/**
	 * Replies with CLOSE_REQUESTED_BY_PEER unless that is the reason received, so the two sides do
	 * not keep answering each other's close.
	 */
	private void deliverCloseConnection(int reason) {
		if (reason != Constants.CLOSE_REQUESTED_BY_PEER) {
			this.closeConnection(Constants.CLOSE_REQUESTED_BY_PEER);
		}
		this.close(reason);
	}
	
	/**
	 * Ignores a lower bound that moves backwards. Example: stopWaiting 5, currentSeq 6, minSeq 9:
	 * entries 5-8 leave receivedPackets and both stopWaiting and currentSeq become 9.
	 */
	public void deliverStopWaiting(long minSeq) {
		if (minSeq < this.stopWaiting) {
			return;
		}
		
		final long previousStopWaiting = this.stopWaiting;
		this.receivedPackets.removeIf(seq -> seq >= previousStopWaiting && seq < minSeq);
		
		this.stopWaiting = minSeq;
		if (this.stopWaiting > this.currentSeq) {
			this.currentSeq = this.stopWaiting;
		}
		logger.log(NetworkLogger.CATEGORY_FRAMES, this.localID, -1, "<- STOP_WAITING " + minSeq);
	}
	
	public void onClosed(int id) {
		this.scheduler.onStreamClosed(id);
	}
	
	/**
	 * Writes value big-endian into 8 bytes starting at offset; for example 0x0102 at offset 8
	 * leaves bytes 8-13 at zero, byte 14 = 0x01 and byte 15 = 0x02.
	 */
	public static void setLong(byte[] data, int offset, long value) {
		data[offset + 0] = (byte) (value >> 56);
		data[offset + 1] = (byte) (value >> 48);
		data[offset + 2] = (byte) (value >> 40);
		data[offset + 3] = (byte) (value >> 32);
		data[offset + 4] = (byte) (value >> 24);
		data[offset + 5] = (byte) (value >> 16);
		data[offset + 6] = (byte) (value >> 8);
		data[offset + 7] = (byte) (value >> 0);
	}
	
	/**
	 * Presents outgoingQueue to the multiplexer as the stream with ID -1 and the highest priority.
	 */
	private class ControlPacketStream implements StreamMultiplexer.Stream {
		@Override
		public int getId() {
			return -1;
		}
		
		@Override
		public int getPriority() {
			return QPSPConnection.CONTROL_PRIORITY;
		}
		
		@Override
		public FrameData next(int availableSpaceInPacket) {
			return outgoingQueue.poll();
		}
	}
	
	class KeepaliveTimerTask extends TimerTask {
		private KeepaliveTimerTask() {
		}
		
		/**
		 * Runs on the timer thread and only posts the check, so the timestamps are read on the
		 * command thread.
		 */
		public void run() {
			QPSPConnection.this.commandQueue.offer(() -> {
				long timestamp = System.currentTimeMillis();
				
				// nothing to do if a packet was sent recently and the last keepalive is recent enough
				if (timestamp - QPSPConnection.this.getLastPacketSentTimestamp() < keepaliveInterval &&
						timestamp - lastKeepalive < maxKeepaliveInterval) {
					return;
				}
				
				// Closes after 30 minutes without an incoming packet: it first queues a close
				// frame to the peer, then posts the local close.
				if (timestamp - lastPacketReceivedTimestamp > sessionTimeout) {
					System.out.println("Connection timed out");
					QPSPConnection.this.closeConnection(Constants.CLOSE_CONNECTION_TIMEOUT);
					QPSPConnection.this.close(Constants.CLOSE_CONNECTION_TIMEOUT);
				} else {
					lastKeepalive = timestamp;
					
					BytesDataOutput output = new BytesDataOutput();
					output.writeVarUInt(Constants.PACKET_KEEPALIVE);
					output.writeVarULong(QPSPConnection.this.getTotalPacketsReceived());
					
					// Sent immediately at control priority; the payload is the count of packets
					// received so far.
					QPSPConnection.this.send(new FrameData(CONTROL_PRIORITY, 0, output.toByteArray(), true, true), true);
				}
			});
		}
	}
}
