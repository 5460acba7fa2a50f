/*
 * Tests small parts of the misc package: DDS208 register addresses, Timeout, ClockPanel on its own
 * timer and when polled, and BoardParametersPanel's remembered IP and port pairs. It also tests
 * AboutFrame and OpenBrowserButton. Swing components are built and changed on the event thread
 * through Gui.
 */
package garmeto.misc;

import static garmeto.Gui.button;
import static garmeto.Gui.click;
import static garmeto.Gui.evaluate;
import static garmeto.Gui.find;
import static garmeto.Gui.onEdt;
import static garmeto.Gui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import garmeto.Gui;
import garmeto.polling.PollingTimer;

class MiscTest {
	@Test
	void dds208MapsRegistersToAddresses() {
		assertEquals(0x0FFFC358, DDS208.DMToAddress(10));
		// Lowercase prefixes are accepted.
		assertEquals(0x0FFFC358, DDS208.locationToAddress("dm10"));
		assertEquals(0x0FFFC346, DDS208.locationToAddress("X3"));
		assertEquals(0x0FFFC344, DDS208.locationToAddress("Y1"));
		assertEquals(0x0FFFC00A, DDS208.locationToAddress("IR5"));
		// An unknown prefix, or a prefix without a number, gives 0.
		assertEquals(0, DDS208.locationToAddress("Q5"));
		assertEquals(0, DDS208.locationToAddress("DM"));
	}

	@Test
	void timeoutElapsesAfterItsTime() {
		Timeout timeout = new Timeout(100);
		assertFalse(timeout.isElapsed());
		// 120 ms leaves a 20 ms margin past the 100 ms timeout.
		Gui.pause(120);
		assertTrue(timeout.isElapsed());
	}

	@Test
	void clockShowsTheTimeOnItsOwnTimerOrWhenPolled() {
		ClockPanel selfTimed = evaluate(() -> new ClockPanel(ClockPanel.HORIZONTAL, "Time", 50));
		// The panel's own 50 ms timer fills the label without any polling.
		until("time shown", () -> Gui.all(selfTimed, JLabel.class).get(1).getText().matches("\\d+:\\d+:\\d+"));
		PollingTimer poller = new PollingTimer();
		ClockPanel polled = evaluate(() -> new ClockPanel(ClockPanel.VERTICAL, "Time", poller));
		JLabel value = Gui.all(polled, JLabel.class).get(1);
		// Built with a poller instead, the panel leaves the label empty until pollingPerformed
		// runs.
		assertEquals("", value.getText());
		polled.pollingPerformed(poller, 0);
		assertTrue(value.getText().matches("\\d+:\\d+:\\d+"), value.getText());
	}

	@Test
	void boardParametersRememberEachPairRead() {
		BoardParametersPanel panel = evaluate(() -> new BoardParametersPanel(true, true, true));
		List<JTextField> fields = Gui.all(panel, JTextField.class);
		JComboBox<?> boards = find(panel, JComboBox.class);
		onEdt(() -> fields.get(0).setText("127.0.0.1"));
		assertEquals(InetAddress.getLoopbackAddress(), panel.getBoardIP());
		// Only the IP was typed, and the port reads as 4150.
		assertEquals(4150, panel.getBoardPort());
		panel.setBoardIP("127.0.0.2");
		panel.setBoardPort(4151);
		assertEquals(4151, panel.getBoardPort());
		// The second IP and port pair becomes a second entry in the box.
		assertEquals(2, boards.getItemCount());
		onEdt(() -> boards.setSelectedIndex(0));
		// Selecting the first entry puts its pair back in the fields.
		assertEquals("127.0.0.1", fields.get(0).getText());
		assertEquals("4150", fields.get(1).getText());
		onEdt(() -> fields.get(1).setText("port"));
		// A port that does not parse reads as -1.
		assertEquals(-1, panel.getBoardPort());
	}

	@Test
	void aboutFrameShowsItsTextUntilOk() {
		AboutFrame about = evaluate(() -> new AboutFrame("About", "SelviNex monitor"));
		JTextArea text = find(about, JTextArea.class);
		assertTrue(about.isShowing());
		assertEquals("SelviNex monitor", text.getText());
		assertFalse(text.isEditable());
		click(button(about, "Ok"));
		// Ok disposes the frame, so it is no longer displayable.
		assertFalse(about.isDisplayable());
	}

	@Test
	void openBrowserButtonOpensItsUrlThroughRundll32() throws Exception {
		Path log = Path.of(System.getenv("RUNDLL32_LOG"));
		// Deleting the log first means its appearance shows that this click ran the command.
		Files.deleteIfExists(log);
		click(new OpenBrowserButton("Help", "http://localhost/help.html"));
		until("rundll32 run", () -> Files.exists(log));
		// The log must hold exactly one line: the handler entry followed by the URL.
		assertEquals(List.of("url.dll,FileProtocolHandler http://localhost/help.html"), Files.readAllLines(log));
	}
}
