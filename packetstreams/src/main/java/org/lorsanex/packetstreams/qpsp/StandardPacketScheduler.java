/*
 * Decides what the connection sends and when: it bundles frames from the multiplexer into packets
 * up to the connection's UDP size, sends them, and retransmits lossless ones that go
 * unacknowledged. doResume sends packets in a loop until the congestion controller, a lack of data
 * or a failure stops it, and it runs again after each ack, loss, received packet or resume.
 * Lossless packets are kept in inFlight with a timer task that moves them to the retransmit queue
 * and reports a loss if no ack comes first. Acks clear inFlight, update the round-trip estimates
 * that set that timeout, and inform the congestion controller, which also hears of sends and
 * losses. Timer callbacks move onto the network thread before they touch this state.
 */
package org.lorsanex.packetstreams.qpsp;

import java.io.IOException;
import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.lorsanex.packetstreams.NetworkLogger;
import org.lorsanex.packetstreams.io.BytesDataOutput;
import org.lorsanex.packetstreams.qpsp.congestion.CongestionController;

public class StandardPacketScheduler implements PacketScheduler {
	private static final int FAST_RETRANSMIT_PACKETS = 5;
	
	final QPSPConnection connection;
	private final StreamMultiplexer multiplexer;
	private final Timer timer = new Timer();
	private final TransmissionBuffer inFlight = new TransmissionBuffer();
	final Queue<QPSPTransmittingPacket> retransmit = new PriorityQueue<>();
	private final CongestionController congestionController;
	
	/**
	 * latestRTT starts at 1000 ms so the timeout has a value before any ack; srtt 0 means there is
	 * no sample yet.
	 */
	private int latestRTT = 1000;
	private int srtt = 0;
	private boolean paused = false;
	private long lastSentPacketTimestamp = System.currentTimeMillis();
	/**
	 * Losses counted since the last received packet or resume; above 20, only control-priority
	 * frames are sent.
	 */
	private int packetsLostSinceLastReceived = 0;
	
	public StandardPacketScheduler(QPSPConnection connection, StreamMultiplexer multiplexer, CongestionController congestionController) {
		this.connection = connection;
		this.multiplexer = multiplexer;
		this.congestionController = congestionController;
		this.congestionController.setPacketScheduler(this);
	}
	
	@Override
	public void pause() {
		this.paused = true;
	}
	
	@Override
	public void resume() {
		this.paused = false;
		this.packetsLostSinceLastReceived = 0;
		this.doResume();
	}

	@Override
	public void resumeStreams() {
		this.doResume();
	}
	
	@Override
	public void onPacketReceived() {
		this.packetsLostSinceLastReceived = 0;
		this.doResume();
	}
	
	@Override
	public void onAcknowledged(long fromSeq, long toSeq, NackRange[] nacks) {
		// Nacks are sorted so one index can walk them alongside the acked sequence numbers.
		// Example: acking 10 to 14 with a nack of seq 12 and length 2 acks 10, 11 and 14 and
		// leaves 12 and 13 in flight.
		Arrays.sort(nacks, (a, b) -> Long.compare(a.seq, b.seq));
		
		int nacki = 0;
		// only packets in flight can be acknowledged: the range is cut to them
		Long first = inFlight.getLowestSeq();
		long last = first == null ? Long.MIN_VALUE : Math.min(toSeq, inFlight.getHighestSeq());
		for (long ackseq = first == null ? 0 : Math.max(fromSeq, first); ackseq <= last; ackseq++) {
			while (nacki < nacks.length && ackseq >= nacks[nacki].seq + nacks[nacki].length)
				++nacki;
			
			if (nacki < nacks.length && ackseq >= nacks[nacki].seq) {
				//this packet was nacked
			} else {
				//this is an ACK!
				ack(inFlight.ack(ackseq));
			}
		}
		
		Long lowest = inFlight.getLowestSeq();
		// Tells the connection the lowest sequence number still waiting for an ack.
		if (lowest != null)
			this.connection.stopWaiting(lowest);
		
		doResume();
	}
	
	private void ack(QPSPTransmittingPacket packet) {
		if (packet == null)
			return;
		
		int rtt = (int)(System.currentTimeMillis() - packet.timestamp);
		latestRTT = rtt;
		// Smoothed round trip: the first sample is taken as it is, and each later one weighs 10
		// percent. Example: srtt 100 and a 200 ms sample give 110.
		srtt = (srtt == 0) ? rtt : (int)(srtt * 0.9f + rtt * 0.1f);
		onAckLossless(packet);
		
		connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Ack " + packet.seq + ", rtt = " + latestRTT + ", " + congestionController.getStateInfo());
	}
	
	@Override
	public void onStreamClosed(int streamId) {
		
	}
	
	@Override
	public void onConnectionClosed() {
		// Pending retransmission tasks are dropped with the timer, and a cancelled Timer refuses
		// new tasks.
		this.timer.cancel();
	}
	
	@Override
	public int getEstimatedRTTInMillis() {
		// Before any ack this is (0 + 1000) / 2 = 500 ms.
		return (srtt + latestRTT) / 2;
	}
	
	@Override
	public long getLastSentPacketTimestamp() {
		return this.lastSentPacketTimestamp;
	}
	
	/**
	 * If the packet is acknowledged before the timeout fires, nothing happens; otherwise it is
	 * queued for retransmission and counted as lost.
	 */
	public TimerTask retransmit(QPSPTransmittingPacket packet, int millis) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				connection.runOnNetworkThread(() -> {
					if (packet.packet.acknowledged)
						return;
					
					retransmit.add(packet);
					connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Scheduling for retransmission: #" + packet.seq + "; " + retransmit.size() + " packets in retransmission");
					onPacketLost(packet);
				});
			}
		};
		timer.schedule(task, millis);
		return task;
	}
	
	/**
	 * Keeps sending while sendPacket returns true; pause stops this until resume.
	 */
	private void doResume() {
		if (this.paused)
			return;
		
		while (this.sendPacket());
	}
	
	private boolean sendPacket() {
		if (this.congestionController.isCongested())
			return false;
		
		QPSPPacket packet = null;
		
		//If there's too much packet loss, make sure there's not too much lower priority data flowing
		if (this.packetsLostSinceLastReceived > 20) {
			// In that state a packet is sent only when the multiplexer's next frame has control
			// priority; other data waits until a received packet or resume resets the count.
			if (this.multiplexer.peekPriority() != QPSPConnection.CONTROL_PRIORITY)
				return false;
			
			packet = this.bundle();
		}
		
		QPSPTransmittingPacket retransmitEntry = null;
		while (packet == null && !retransmit.isEmpty()) {
			QPSPTransmittingPacket candidate = retransmit.peek();
			// A queued retransmission gives way to new frames of higher priority than its packet,
			// and entries already acknowledged are dropped from the queue.
			if (this.multiplexer.peekPriority() > candidate.packet.priority)
				break;
			
			if (candidate.packet.acknowledged) {
				connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Not retransmitting #" + candidate.seq + " since already acknowledged");
				retransmit.poll();
				continue;
			}
			
			retransmitEntry = retransmit.poll();
			// The packet goes out again under a new connection sequence number; the entry keeps
			// its old seq and the original one for the log.
			inFlight.retransmitted(retransmitEntry);
			packet = retransmitEntry.packet;
			connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Picked #" + retransmitEntry.seq + " for retransmission; " + retransmit.size() + " packets left");
			break;
		}
		
		if (packet == null)
			packet = this.bundle();
		
		if (packet == null) {
			if (retransmit.isEmpty()) {
				connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Stopping transmission; no data");
				return false;
			} else {
				return true;
			}
		}
		
		if (packet.data.length == 0)
			throw new AssertionError();
		
		try {
			this.lastSentPacketTimestamp = System.currentTimeMillis();
			
			long seq;
			if (packet.lossy) {
				seq = connection.sendLossyPacket(packet.data);
			} else {
				seq = connection.sendLosslessPacket(packet.data);
			}
			
			QPSPTransmittingPacket entry = new QPSPTransmittingPacket(seq, packet, this, retransmitEntry);
			// Lossy packets are neither tracked nor retransmitted, but the congestion controller
			// still counts them as sent.
			if (!packet.lossy) {
				inFlight.add(entry);
				entry.retransmitAt(getTransmissionTimeout());
			}
			
			congestionController.onSent(entry);
			
			String active = multiplexer.getActive();
			if (retransmitEntry == null) {
				connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Transmitted #" + seq
						+ ", " + congestionController.getStateInfo()
						+ ", active=" + active);
			} else {
				connection.logger.log(NetworkLogger.CATEGORY_RETRANSMISSION, connection.localID, -1, "Retransmitted #" + retransmitEntry.seq + " as #" + seq + " (originally " + retransmitEntry.originalSeq + "), " + congestionController.getStateInfo());
			}
			
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			// not sent: a lossless packet waits for retransmission
			if (!packet.lossy)
				retransmit.add(retransmitEntry != null ? retransmitEntry : new QPSPTransmittingPacket(-1, packet, this, null));
			// Returning false stops the send loop until the next resume, ack, loss or received
			// packet.
			return false;
		}
	}
	
	/**
	 * Fills one packet from the multiplexer and stops when the multiplexer has nothing left or 32
	 * bytes or fewer remain. Each frame is asked to fit in 5 bytes less than what is left. The
	 * packet is lossy only if every frame is, keepalive if any frame is, and it takes the highest
	 * frame priority. Example: with a maximum packet size of 1200, the first frame may take up to
	 * 1195 bytes.
	 */
	private QPSPPacket bundle() {
		boolean lossy = true;
		boolean keepalive = false;
		int available = connection.maxUDPPacketSize;
		int priority = Integer.MIN_VALUE;
		
		BytesDataOutput output = new BytesDataOutput();
		while (available > 32) {
			FrameData frame = this.multiplexer.next(available - 5);
			if (frame == null)
				break;
			
			lossy &= frame.lossy;
			keepalive |= frame.keepalive;
			priority = Math.max(priority, frame.priority);
			
			available -= frame.data.length;
			output.writeRawBytes(frame.data);
		}
		
		if (output.length() == 0)
			return null;
		
		return new QPSPPacket(priority, output.toByteArray(), lossy, keepalive);
	}
	
	private void onAckLossless(QPSPTransmittingPacket packet) {
		this.congestionController.onAckLossless(packet);
		this.doResume();
	}
	
	final void onPacketLost(QPSPTransmittingPacket packet) {
		packetsLostSinceLastReceived++;
		this.congestionController.onPacketLost(packet);
		this.doResume();
	}
	
	private int getTransmissionTimeout() {
		// Retransmit after 1.75 times the larger of the smoothed and latest round trip; before any
		// ack that is 1750 ms.
		return (int)(Math.max(srtt, latestRTT) * 1.75f);
	}
}
