package org.lorsanex.packetstreams.qpsp;

public interface PacketScheduler {
	/**
	 * Pauses the scheduler. Prevents packets from being sent
	 */
	public void pause();
	
	/**
	 * Resumes the scheduler. Allows packets to be sent again
	 */
	public void resume();
	
	/**
	 * This method is called when all the streams are resumed
	 */
	public void resumeStreams();
	
	/**
	 * This method is called when any packet is received
	 */
	public void onPacketReceived();
	
	/**
	 * This method is called when a packet is acknowledged
	 * @param fromSeq first sequence number of the acknowledged range
	 * @param toSeq last sequence number of the acknowledged range
	 * @param nacks NACKed sequence ranges
	 */
	public void onAcknowledged(long fromSeq, long toSeq, NackRange[] nacks);
	
	/**
	 * This method is called when any stream is closed
	 * @param streamID ID of the stream
	 */
	public void onStreamClosed(int streamID);
	
	public void onConnectionClosed();
	
	public int getEstimatedRTTInMillis();
	public long getLastSentPacketTimestamp();
}
