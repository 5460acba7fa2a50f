/*
 * Runs PollingTimer in real time. Three listeners must be called in turn, with the intra interval
 * between listeners and the inter interval after each round. A timer whose only listener removes
 * itself must still call a listener that is added later.
 */
package garmeto.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import garmeto.Gui;

class PollingTimerTest {
	@Test
	void listenersArePolledInTurnWithTheLongerWaitAfterEachRound() {
		List<Integer> order = new CopyOnWriteArrayList<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		PollingTimer poller = new PollingTimer();
		poller.setIntraInterval(40);
		poller.setInterInterval(300);
		for (int i = 0; i < 3; i++) {
			int listener = i;
			poller.addPollingListener((source, when) -> {
				order.add(listener);
				times.add(when);
			});
		}
		poller.start();
		Gui.until("two rounds", () -> order.size() >= 5);
		poller.terminate();
		assertEquals(List.of(0, 1, 2, 0, 1), order.subList(0, 5));
		// Times 0 and 1 belong to neighbouring listeners in one round, while times 2 and 3 fall on
		// either side of the end of the first round.
		long intra = times.get(1) - times.get(0), inter = times.get(3) - times.get(2);
		// The upper bound keeps the intra gap well under the 300 ms inter gap, so a swap of the
		// two waits cannot pass.
		assertTrue(intra >= 40 && intra < 250, "intra " + intra);
		assertTrue(inter >= 300, "inter " + inter);
	}

	@Test
	void pollingGoesOnWhenTheLastListenerIsRemovedWhileRunning() {
		PollingTimer poller = new PollingTimer();
		poller.setInterval(20);
		AtomicBoolean removed = new AtomicBoolean();
		poller.addPollingListener(new PollingListener() {
			public void pollingPerformed(Object source, long when) {
				removed.set(poller.removePollingListener(this));
			}
		});
		poller.start();
		Gui.until("the listener removed", removed::get);
		Gui.pause(100);
		List<Long> times = new CopyOnWriteArrayList<>();
		poller.addPollingListener((source, when) -> times.add(when));
		Gui.until("the new listener polled", () -> !times.isEmpty());
		poller.terminate();
	}
}
