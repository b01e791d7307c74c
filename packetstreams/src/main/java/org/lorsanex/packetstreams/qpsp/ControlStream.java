/*
 * Carries session-level control traffic: incoming INITIALIZED frames go to the session's
 * initServer, KEEPALIVE frames are consumed, and other commands fall through to the base stream.
 * initialize announces the local stream range and size limits and sets the timings that a
 * once-per-second task uses to decide when to send a keepalive.
 */
package org.lorsanex.packetstreams.qpsp;

import java.util.TimerTask;

import org.lorsanex.packetstreams.io.BytesDataInput;
import org.lorsanex.packetstreams.io.BytesDataOutput;

public class ControlStream extends QPSPStream {
	private KeepaliveTimerTask keepaliveTimer = null;
	private int keepaliveInterval = 20000;
	private int maxKeepaliveInterval = 120000;
	private long lastKeepalive = System.currentTimeMillis();

	public ControlStream(QPSPSession session, long localID, long remoteID) {
		super(session, localID, remoteID, null);
		
		keepaliveTimer = new KeepaliveTimerTask();
		// The check runs every second after a one-second delay, so a due keepalive leaves within
		// about a second of its deadline.
		timer.scheduleAtFixedRate(keepaliveTimer, 1000, 1000);
	}
	
	@Override
	public void handleUnknown(int command, BytesDataInput input) {
		switch(command) {
			case 16: { // INITIALIZED
				long remoteFromStreamID = input.readVarULong();
				// The peer sends the range length halved; a from of 100 and a count of 20 give a
				// to of 140.
				long remoteToStreamID = remoteFromStreamID + 2 * input.readVarUInt();
				int maxPacketSize = input.readVarUInt();
				int maxBufferSize = input.readVarUInt();
				logger.log(4, localId, "<- INITIALIZED");
				handleInitialized(remoteFromStreamID, remoteToStreamID, maxPacketSize, maxBufferSize);
				break;
			}
			case 17: { // KEEPALIVE
				logger.log(4, localId, "<- KEEPALIVE");
				input.readVarULong();
				break;
			}
			default:
				super.handleUnknown(command, input);
		}
	}
	
	@Override
	public int getPriority() {
		return 100;
	}
	
	private void handleInitialized(long remoteFromStreamID, long remoteToStreamID, int maxPacketSize, int maxBufferSize) {
		session.initServer(remoteFromStreamID, remoteToStreamID, maxPacketSize, maxBufferSize);
	}
	
	public void initialize(int keepaliveInterval, int maxKeepaliveInterval) {
		BytesDataOutput output = new BytesDataOutput();
		output.writeUByte(16);
		output.writeVarULong(session.localFromStreamID);
		// The cast applies to the difference before the division by 2, so a range from 100 to 140
		// is sent as 20.
		output.writeVarUInt((int)(session.localToStreamID - session.localFromStreamID) / 2);
		output.writeVarUInt(session.maxPacketSize);
		output.writeVarUInt(session.maxBufferSize);
		enqueueControlFrame(output.toByteArray());
		
		this.keepaliveInterval = keepaliveInterval;
		this.maxKeepaliveInterval = maxKeepaliveInterval;
	}
	
	/**
	 * Check if any keepalives need to be sent, and send them if necessary
	 */
	private class KeepaliveTimerTask extends TimerTask {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Skips only while both limits hold; with 20000 and 120000, a session sending every 10
			// seconds still gets a keepalive every 120 seconds.
			if(now - session.getLastPacketSentTimestamp() < keepaliveInterval && now - lastKeepalive < maxKeepaliveInterval)
				return;
			
			lastKeepalive = now;
			
			BytesDataOutput output = new BytesDataOutput();
			output.writeVarUInt(17);
			output.writeVarULong(session.getTotalPacketsReceived());
			enqueueControlFrame(new RawPacket(output.toByteArray(), true, true));
		}
	}
}
