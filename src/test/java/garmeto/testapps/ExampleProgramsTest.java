package garmeto.testapps;

import static garmeto.Gui.all;
import static garmeto.Gui.button;
import static garmeto.Gui.click;
import static garmeto.Gui.find;
import static garmeto.Gui.onEdt;
import static garmeto.Gui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

import garmeto.Gui;
import garmeto.Responder;
import garmeto.domogui.DomoBidirectionalSlider;
import garmeto.domogui.DomoDiagDisplayBit;
import garmeto.domogui.DomoDisplay;
import garmeto.domogui.DomoSlider;

/** The example programs against the test's own board on this machine, at the port they name. */
class ExampleProgramsTest {
	/**
	 * Masking keeps the 32-bit pattern of -7548 as an unsigned value, 0xFFFFE284, which is the
	 * address every check below reads.
	 */
	static final long ADDRESS = -7548 & 0xFFFFFFFFL;

	/** Starts the program on the event thread, picks the first interface it offers, returns its window. */
	static Frame open(Runnable program, String title) {
		Gui.later(program);
		Gui.answer(null);
		return Gui.frame(title);
	}

	/**
	 * Takes the second JLabel of each DomoDisplay in component order. The list equality fails
	 * unless there are exactly two displays, showing the value and then the doubled value.
	 */
	static boolean displaysShow(Frame frame, String value, String doubled) {
		return all(frame, DomoDisplay.class).stream().map(d -> all(d, JLabel.class).get(1).getText()).toList()
				.equals(List.of(value, doubled));
	}

	@Test
	void domoGuiTestWidgetsWriteAndReadOnTheirOwnTimers() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 4150)) {
			Frame frame = open(() -> new DomoGuiTest("127.0.0.1"), "JDomo");
			try {
				JCheckBox input = find(find(frame, DomoDiagDisplayBit.class), JCheckBox.class);
				click(button(frame, "Button"));
				until("3000 shown twice", () -> board.word(ADDRESS) == 3000 && displaysShow(frame, "3000", "6000"));
				click(button(frame, "Bit Normal Button"));
				// 3000 is 0x0BB8. Bit 0 lives in the first byte at ADDRESS, which is the high byte
				// of the big-endian word, so clearing it leaves 0x0AB8, which is 256 less.
				until("bit 0 reset", () -> board.word(ADDRESS) == 0x0AB8 && !input.isSelected());
				click(button(frame, "Set"));
				until("bit 0 set", () -> board.word(ADDRESS) == 3000 && input.isSelected());
				click(button(frame, "Toggle Button"));
				until("1000 written", () -> board.word(ADDRESS) == 1000);
				click(button(frame, "Toggle Button"));
				until("2000 written", () -> board.word(ADDRESS) == 2000);
				click(button(frame, "Bit Toggle Button"));
				click(button(frame, "Bit Toggle Button"));
				// 2000 is 0x07D0, and its high byte has bit 0 set, so after the two toggles the
				// word must read 0x06D0, which is 1744.
				until("bit 0 reset by the toggle", () -> board.word(ADDRESS) == 2000 - 256);
				onEdt(() -> find(find(frame, DomoSlider.class), JSlider.class).setValue(500));
				until("500 written", () -> board.word(ADDRESS) == 500);
			} finally {
				Gui.close(frame);
			}
		}
	}

	@Test
	void domoPollingGuiTestWidgetsFollowTheBoardOnOnePoller() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 4150)) {
			Frame frame = open(() -> new DomoPollingGuiTest("127.0.0.1"), "JDomo GUI Test (Polling)");
			try {
				JSlider bidirectional = find(find(frame, DomoBidirectionalSlider.class), JSlider.class);
				click(button(frame, "Button"));
				until("3000 everywhere", () -> displaysShow(frame, "3000", "6000") && bidirectional.getValue() == 3000);
				onEdt(() -> find(find(frame, DomoSlider.class), JSlider.class).setValue(-2));
				// The board must hold -2 as the unsigned word 0xFFFE, and the bidirectional slider
				// must show it as -2 again.
				until("-2 written and read back", () -> board.word(ADDRESS) == 0xFFFE && bidirectional.getValue() == -2);
			} finally {
				Gui.close(frame);
			}
		}
	}

	@Test
	void commDiscoveryTestPrintsEveryReply() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (Responder board = new Responder("127.0.0.1", 4150)) {
			board.memory.put(0L, (byte)5);
			board.memory.put(1L, (byte)-6);
			// The print stream flushes on each line, and the finally restores System.out even when
			// the program or the wait fails.
			System.setOut(new PrintStream(printed, true));
			CommDiscoveryTest.main(new String[] {"127.0.0.1"});
			// The reply line ends in a space before its newline, so " \n" shows that the whole
			// reply has been printed.
			until("the replies printed", () -> printed.toString().contains(" \n"));
		} finally {
			System.setOut(out);
		}
		// The reply is printed as signed bytes: the length 0 7, the job -105 (0x97), four address
		// bytes 0 and the two bytes stored at addresses 0 and 1.
		assertEquals("1 risposte ricevute\nRisposta 0:0 7 -105 0 0 0 0 5 -6 \n", printed.toString());
	}
}
