/*
 * Tests the board widgets against a Responder. Each test binds widgets to the responder's port and
 * seeds its memory. It then calls pollingPerformed by hand and checks what the widget shows, or
 * presses the widget's buttons and checks the requests and memory they leave behind. Address A is
 * what DDS208.DMToAddress(10) gives in MiscTest.
 */
package garmeto.domogui;

import static garmeto.Bytes.of;
import static garmeto.Gui.all;
import static garmeto.Gui.button;
import static garmeto.Gui.click;
import static garmeto.Gui.find;
import static garmeto.Gui.onEdt;
import static garmeto.Gui.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import garmeto.Gui;
import garmeto.Responder;
import garmeto.polling.PollingTimer;

/**
 * The widgets read and write through the test's own board; each is polled by hand through a
 * PollingTimer that is never started.
 */
class WidgetsTest {
	static final long A = 0x0FFFC358;
	Responder board;
	PollingTimer poller = new PollingTimer();

	@BeforeEach
	void start() throws Exception {
		board = new Responder("127.0.0.1", 0);
	}

	@AfterEach
	void stop() throws Exception {
		board.close();
	}

	<T extends DomoComponent> T bind(T widget) {
		widget.setRemoteHost("127.0.0.1");
		widget.setRemotePort(board.port());
		widget.setDomoEnabled(true);
		return widget;
	}

	/**
	 * Waits for a WriteMemory request (job 0x9E), clears the log so the next call cannot match it
	 * again, and returns the data after the seven header bytes of length, job and address.
	 */
	byte[] lastWrite() {
		byte[] write = board.await("a write", f -> f[2] == (byte)0x9E);
		board.requests.clear();
		return Arrays.copyOfRange(write, 7, write.length);
	}

	@Test
	void displaysReadTheSixDataTypesWithTheirByteOrderAndSign() {
		board.memory.put(A, (byte)0xFE);
		board.memory.put(A + 1, (byte)0xFF);
		// Bytes 0xFE 0xFF read as a signed byte -2 and an unsigned byte 254; low byte first as
		// 0xFFFE, giving -2 or 65534; and high byte first as 0xFEFF, giving -257 or 65279.
		String[] expected = {"-2", "254", "-2", "65534", "-257", "65279"};
		for (int type = 1; type <= 6; type++) {
			DomoDisplay display = bind(new DomoDisplay("d", poller));
			display.setRemoteMemoryAddress((int)A);
			display.setDisplayDataType(type);
			display.pollingPerformed(poller, 0);
			// The second label holds the value.
			assertEquals(expected[type - 1], all(display, JLabel.class).get(1).getText(), "type " + type);

			DomoDiagDisplay diag = bind(new DomoDiagDisplay("d", poller));
			diag.setRemoteMemoryAddress((int)A);
			diag.setDisplayDataType(type);
			diag.pollingPerformed(poller, 0);
			// The diag display reads only while its Read box is ticked.
			assertEquals("", find(diag, JTextField.class).getText(), "Read unticked");
			find(diag, JCheckBox.class).setSelected(true);
			diag.pollingPerformed(poller, 0);
			assertEquals(expected[type - 1], find(diag, JTextField.class).getText(), "diag type " + type);
		}
	}

	@Test
	void diagDisplayWritesTheTypedNumberInItsTypesByteOrder() {
		DomoDiagDisplay diag = bind(new DomoDiagDisplay("d", poller));
		diag.setRemoteMemoryAddress((int)A);
		// Type 1 sends only the low byte 0x34, type 4 sends low byte first, type 5 sends -2 as
		// 0xFF 0xFE high byte first, and type 6 reads "010" with its leading zero as octal, 8.
		Object[][] cases = {{1, "0x1234", of(0x34)}, {4, "0x1234", of(0x34, 0x12)}, {5, "-2", of(0xFF, 0xFE)}, {6, "010", of(0, 8)}};
		for (Object[] c : cases) {
			diag.setDisplayDataType((Integer)c[0]);
			find(diag, JTextField.class).setText((String)c[1]);
			click(button(diag, "Write"));
			assertArrayEquals((byte[])c[2], lastWrite(), (String)c[1]);
		}
		find(diag, JTextField.class).setText("ten");
		click(button(diag, "Write"));
		// lastWrite has cleared the log, so any request in these 200 ms could only come from
		// writing "ten".
		Gui.pause(200);
		assertTrue(board.requests.isEmpty());
	}

	@Test
	void formulaDisplayShowsDecimalsTheRawResultOrAnError() {
		// 314 / 100 shows as 3 with no decimals and 3.14 with two; a non-numeric result is shown
		// raw after #RES:, and an expression that fails to evaluate shows #EVAL.
		assertEquals("3", new DomoDisplayFormula("#{value} / 100", 0, 0, "f", poller).getDisplayValue(314));
		assertEquals("3.14", new DomoDisplayFormula("#{value} / 100", 2, 0, "f", poller).getDisplayValue(314));
		assertEquals("#RES:'on'", new DomoDisplayFormula("'on'", 2, 0, "f", poller).getDisplayValue(1));
		assertEquals("#EVAL", new DomoDisplayFormula("#{value} +", 2, 0, "f", poller).getDisplayValue(1));
	}

	@Test
	void bitsAboveSevenLiveInTheNextByte() {
		DomoBitDisplay led = bind(new DomoBitDisplay("led", Color.GREEN, Color.GRAY, poller));
		led.setRemoteMemoryAddress((int)A);
		led.setBitNumber(10);
		board.setBit(A, 10, true);
		led.pollingPerformed(poller, 0);
		assertEquals(Color.GREEN, led.getBackground());
		// Bit 10 is bit 2 of byte A + 1, so the read asks for one byte at 0x0FFFC359.
		assertArrayEquals(of(0x0F, 0xFF, 0xC3, 0x59, 0, 1), Arrays.copyOfRange(board.requests.get(0), 3, 9));

		DomoDiagEditBit edit = bind(new DomoDiagEditBit("bit", poller));
		edit.setRemoteMemoryAddress((int)A);
		edit.setActionBitNumber(12);
		click(button(edit, "Set"));
		// Bit 12 is bit 4 of byte A + 1.
		assertTrue(board.bit(A + 1, 4));
		edit.pollingPerformed(poller, 0);
		assertTrue(find(edit, JCheckBox.class).isSelected());
		click(button(edit, "Reset"));
		edit.pollingPerformed(poller, 0);
		assertFalse(find(edit, JCheckBox.class).isSelected());
	}

	@Test
	void toggleButtonAndDiagEditBitGiveUpWhenNoReplyComes() {
		board.silent = true;
		DomoToggleButton toggle = bind(new DomoToggleButton("toggle"));
		DomoDiagEditBit edit = bind(new DomoDiagEditBit("bit", poller));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			toggle.doClick();
			edit.pollingPerformed(poller, 0);
		});
		// With no replies, both calls must still return within the 5 seconds, each having sent one
		// request.
		assertEquals(2, board.requests.size());
	}

	@Test
	void diagBitShowsItsBitAndSetsOrResetsIt() {
		DomoDiagBit bit = bind(new DomoDiagBit("bit", poller));
		bit.setRemoteMemoryAddress((int)A);
		bit.setActionBitNumber(3);
		// 0x08 is bit 3 alone.
		board.memory.put(A, (byte)0x08);
		bit.pollingPerformed(poller, 0);
		assertTrue(find(bit, JCheckBox.class).isSelected());
		click(button(bit, "Reset"));
		assertEquals((byte)0, board.memory.get(A));
		bit.pollingPerformed(poller, 0);
		assertFalse(find(bit, JCheckBox.class).isSelected());
		click(button(bit, "Set"));
		assertEquals((byte)0x08, board.memory.get(A));
	}

	/**
	 * Sends a raw mouse event on the event thread, so that press and release can come apart and
	 * the button can be held.
	 */
	static void mouse(JButton button, int id) {
		onEdt(() -> button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	void changerStepsAndRepeatsWritesAndFollowsTheBoard() {
		// The range is 0 to 100 with step 10; the autorepeat step of 1 is set below.
		DomoChanger changer = bind(new DomoChanger(DomoChanger.TOP_DOWN, "+", "-", null, null, 0, 100, 10, poller));
		changer.setRemoteMemoryAddress((int)A);
		changer.setDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		changer.setAutorepeatStep(1);
		JProgressBar bar = find(changer, JProgressBar.class);
		board.setWord(A, 40);
		changer.pollingPerformed(poller, 0);
		assertEquals(40, bar.getValue());

		mouse((JButton)button(changer, "+"), MouseEvent.MOUSE_PRESSED);
		// One press adds the step, taking 40 to 50; holding then keeps writing until the word
		// passes 51.
		until("50 written", () -> board.word(A) == 50);
		until("held, more steps", () -> board.word(A) > 51);
		mouse((JButton)button(changer, "+"), MouseEvent.MOUSE_RELEASED);
		int held = board.word(A);
		mouse((JButton)button(changer, "-"), MouseEvent.MOUSE_PRESSED);
		mouse((JButton)button(changer, "-"), MouseEvent.MOUSE_RELEASED);
		// A single press and release of "-" takes one step of 10 off, and the bar follows.
		assertEquals(held - 10, board.word(A));
		assertEquals(held - 10, bar.getValue());

		DomoChanger reversed = bind(new DomoChanger(DomoChanger.LEFT_RIGHT, "+", "-", null, null, 100, 0, 10, poller));
		reversed.setRemoteMemoryAddress((int)A);
		reversed.setDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		board.setWord(A, 30);
		reversed.pollingPerformed(poller, 0);
		// With the range 100 to 0, the bar shows 100 - 30 = 70.
		assertEquals(70, find(reversed, JProgressBar.class).getValue());
		mouse((JButton)button(reversed, "-"), MouseEvent.MOUSE_PRESSED);
		mouse((JButton)button(reversed, "-"), MouseEvent.MOUSE_RELEASED);
		// "-" moves the bar from 70 to 60, which the test expects to be written as 40.
		until("40 written", () -> board.word(A) == 40);
	}
}
