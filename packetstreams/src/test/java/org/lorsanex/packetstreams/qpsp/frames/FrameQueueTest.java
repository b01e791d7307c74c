/*
 * Feeds FrameQueue hand-made frames whose tryExecute fails until a given condition holds, and
 * records the names of those that ran. The tests check three things: a held frame does not stop
 * later ones, a later offer lets a held frame run once its condition holds, and a frame offered
 * during another's run executes after it.
 */
package org.lorsanex.packetstreams.qpsp.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.lorsanex.packetstreams.qpsp.QPSPStream;

class FrameQueueTest {
	private final FrameQueue queue = new FrameQueue();
	private final List<String> ran = new ArrayList<>();

	private Frame frame(String name, BooleanSupplier ready, Runnable action) {
		return new Frame() {
			// Every test frame reports blocking seq 7 and no stream.
			public long getBlockingSeq() { return 7; }
			public QPSPStream getStream() { return null; }
			public boolean tryExecute() {
				if (!ready.getAsBoolean())
					return false;
				ran.add(name);
				action.run();
				return true;
			}
		};
	}

	@Test
	void heldFrameRunsOnceItCanAndDoesNotBlockOthers() {
		boolean[] gate = { false };
		queue.offer(frame("waiting", () -> gate[0], () -> { }));
		queue.offer(frame("free", () -> true, () -> { }));
		// "waiting" returned false and stayed queued; only "free" ran.
		assertEquals(List.of("free"), ran);

		queue.offer(frame("opener", () -> true, () -> gate[0] = true));
		// "opener" runs and sets the gate, and the held frame then runs right after it.
		assertEquals(List.of("free", "opener", "waiting"), ran);
		// Nothing is left waiting, so no blocking seq remains.
		assertTrue(queue.getBlockingSeq().isEmpty());
	}

	@Test
	void frameOfferedWhileRunningRunsAfterIt() {
		queue.offer(frame("outer", () -> true, () -> queue.offer(frame("inner", () -> true, () -> { }))));
		// The inner frame, offered while the outer one runs, is recorded after it.
		assertEquals(List.of("outer", "inner"), ran);
	}
}
