/*
 * Builds one MainFrame for the whole class from a monitor.cfg with eight widgets on a
 * three-by-four grid. The frame talks to a Responder on the port that the Responder reports. Each
 * test checks one widget type against the Responder's memory, or the ping indicator, or Apply. All
 * tests share the frame and the board, so a test that changes the board's handler or the typed
 * address restores it in a finally.
 */
package selvinex;

import static garmeto.Gui.button;
import static garmeto.Gui.click;
import static garmeto.Gui.find;
import static garmeto.Gui.onEdt;
import static garmeto.Gui.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garmeto.Gui;
import garmeto.Responder;
import garmeto.comm.CommProtocol;
import garmeto.domogui.DomoBidirectionalBitToggleButton;
import garmeto.domogui.DomoBidirectionalSlider;
import garmeto.domogui.DomoBitDisplay;
import garmeto.domogui.DomoDisplayFormula;
import garmeto.domogui.DomoPingLabel;
import garmeto.domogui.DomoSlider;

/** The monitor as MainFrame builds it from a monitor.cfg, against the test's own board. */
class MainFrameTest {
	/**
	 * DMn lies at 0x0FFFC344 + 2n, so DM10 is 0x0FFFC358 and each further DM adds two bytes.
	 */
	static final long DM10 = 0x0FFFC358, DM11 = DM10 + 2, DM20 = DM10 + 20, DM21 = DM20 + 2, DM30 = DM10 + 40, DM31 = DM30 + 2, DM32 = DM30 + 4;

	@TempDir
	static Path dir;
	static Responder board;
	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		board = new Responder("127.0.0.1", 0);
		Path file = dir.resolve("monitor.cfg");
		Files.writeString(file, "{\"title\":\"Monitor test\",\"ipaddress\":\"127.0.0.1\",\"port\":" + board.port()
				+ ",\"rows\":3,\"columns\":4,\"interval\":20,"
				+ "\"1\":{\"type\":\"button\",\"label\":\"Write 1234\",\"value\":1234,\"location\":\"DM10\"},"
				+ "\"2\":{\"type\":\"display\",\"label\":\"Twice\",\"formula\":\"val * 2\",\"decimals\":1,\"dm\":11},"
				+ "\"3\":{\"type\":\"slider\",\"label\":\"Slider\",\"min\":0,\"max\":100,\"dm\":20},"
				+ "\"4\":{\"type\":\"motorslider\",\"label\":\"Motor\",\"min\":0,\"max\":100,\"dm\":21},"
				+ "\"5\":{\"type\":\"bitbutton\",\"label\":\"Set\",\"value\":1,\"bit\":3,\"dm\":30},"
				+ "\"6\":{\"type\":\"bitbutton\",\"label\":\"Reset\",\"value\":0,\"bit\":3,\"dm\":30},"
				+ "\"7\":{\"type\":\"bitswitch\",\"label\":\"Switch\",\"bit\":9,\"dm\":31},"
				+ "\"8\":{\"type\":\"led\",\"label\":\"Led\",\"bit\":2,\"on\":16711680,\"off\":255,\"dm\":32}}");
		Application application = new Application(file.toFile());
		frame = Gui.evaluate(() -> new MainFrame(application));
	}

	@AfterAll
	static void close() throws Exception {
		Gui.close(frame);
		board.close();
	}

	@Test
	void buildsTheGridWithBlankCellsTheSizeAndTheIpBar() {
		assertEquals("Monitor test", frame.getTitle());
		assertEquals(new Dimension(600, 200), frame.getSize());
		JPanel grid = (JPanel)button(frame, "Write 1234").getParent();
		assertEquals(3, ((GridLayout)grid.getLayout()).getRows());
		assertEquals(4, ((GridLayout)grid.getLayout()).getColumns());
		// The eight entries fill cells 0 to 7 of the twelve, and cell 8 onward is expected to be a
		// blank label.
		assertEquals(12, grid.getComponentCount());
		assertEquals("", ((JLabel)grid.getComponent(8)).getText());
		assertEquals("127.0.0.1", find(frame, JTextField.class).getText());
	}

	@Test
	void buttonWritesItsValueAsABigEndianWord() {
		click(button(frame, "Write 1234"));
		// The button's value must land at DM10 as one big-endian word.
		until("1234 in DM10", () -> board.word(DM10) == 1234);
	}

	@Test
	void displayShowsTheFormulaOfTheWordRead() {
		// 258 in DM11, run through "val * 2" with one decimal, must show as 516.0.
		board.setWord(DM11, 258);
		DomoDisplayFormula display = find(frame, DomoDisplayFormula.class);
		until("516.0 shown", () -> !Gui.all(display, JLabel.class).stream().filter(l -> "516.0".equals(l.getText())).findAny().isEmpty());
	}

	@Test
	void sliderWritesWhenMovedOrTyped() {
		DomoSlider slider = find(frame, DomoSlider.class);
		onEdt(() -> find(slider, JSlider.class).setValue(42));
		until("42 in DM20", () -> board.word(DM20) == 42);
		onEdt(() -> find(slider, JSpinner.class).setValue(7));
		until("7 in DM20", () -> board.word(DM20) == 7);
	}

	@Test
	void motorSliderWritesAndFollowsTheBoard() {
		JSlider slider = find(find(frame, DomoBidirectionalSlider.class), JSlider.class);
		onEdt(() -> slider.setValue(30));
		until("30 in DM21", () -> board.word(DM21) == 30);
		board.setWord(DM21, 65);
		until("slider at 65", () -> slider.getValue() == 65);
		// Clearing the requests and waiting for one DM21 read makes sure the poller has run since
		// 65 was shown.
		board.requests.clear();
		board.await(CommProtocol.readMemory((int)DM21, 2));
		board.setWord(DM21, 500);
		board.requests.clear();
		// The requests are cleared after 500 is stored, so both counted reads saw 500.
		until("DM21 read twice", () -> board.requests.stream().filter(f -> Arrays.equals(f, CommProtocol.readMemory((int)DM21, 2))).count() >= 2);
		assertEquals(500, board.word(DM21));
		// 500 lies outside this slider's range of 0 to 100, and the slider must keep showing 65
		// although DM21 has been read twice since.
		assertEquals(65, (int)Gui.evaluate(slider::getValue));
	}

	@Test
	void bitButtonsSetAndResetTheirBit() {
		click(button(frame, "Set"));
		until("bit 3 of DM30 set", () -> board.bit(DM30, 3));
		click(button(frame, "Reset"));
		until("bit 3 of DM30 reset", () -> !board.bit(DM30, 3));
	}

	@Test
	void bitSwitchFlipsItsBitAndFollowsItInYellow() {
		DomoBidirectionalBitToggleButton toggle = find(frame, DomoBidirectionalBitToggleButton.class);
		click(toggle);
		until("bit 9 of DM31 set", () -> board.bit(DM31, 9));
		// Bit 9 is bit 9 % 8 = 1 of the byte at DM31 + 9 / 8 = DM31 + 1, the low byte of the
		// big-endian word.
		assertTrue(board.bit(DM31 + 1, 1));
		click(toggle);
		until("bit 9 of DM31 reset", () -> !board.bit(DM31, 9));
		board.setBit(DM31, 9, true);
		until("switch on in yellow", () -> toggle.isSelected() && Color.YELLOW.equals(toggle.getBackground()));
		board.setBit(DM31, 9, false);
		until("switch off", () -> !toggle.isSelected());
	}

	@Test
	void ledShowsItsBitInItsColours() {
		DomoBitDisplay led = find(frame, DomoBitDisplay.class);
		board.setBit(DM32, 2, true);
		// "on" 16711680 is 0xFF0000, red, and "off" 255 is 0x0000FF, blue.
		until("led red", () -> new Color(0xFF0000).equals(led.getBackground()));
		board.setBit(DM32, 2, false);
		until("led blue", () -> new Color(0x0000FF).equals(led.getBackground()));
	}

	@Test
	void indicatorFollowsWhetherTheBoardAnswers() {
		DomoPingLabel indicator = find(frame, DomoPingLabel.class);
		until("Online", () -> "Online".equals(indicator.getText()));
		// Drops each ReadMemory (job 0xA0) whose lowest address byte, byte 6, is 0; the predicate
		// at the Apply test names these the indicator's polls. The widget addresses all end in
		// non-zero bytes, so the widgets keep being answered.
		board.handler = f -> (f[2] == (byte)0xA0 && f[6] == 0) ? null : board.board(f);
		try {
			until("Offline", () -> "Offline".equals(indicator.getText()));
		} finally {
			board.handler = board::board;
		}
		until("Online again", () -> "Online".equals(indicator.getText()));
	}

	@Test
	void applyPointsEveryWidgetAtTheTypedAddress() throws Exception {
		JTextField field = find(frame, JTextField.class);
		try (Responder other = new Responder("127.0.0.2", board.port())) {
			onEdt(() -> field.setText("127.0.0.2"));
			click(button(frame, "Apply"));
			click(button(frame, "Write 1234"));
			until("1234 in DM10 of 127.0.0.2", () -> other.word(DM10) == 1234);
			other.await("indicator polling 127.0.0.2", f -> f[2] == (byte)0xA0 && f[6] == 0);

			onEdt(() -> field.setText("[not an address"));
			Gui.later(button(frame, "Apply")::doClick);
			assertEquals("Unknown or invalid IP address", Gui.answer(null));
			other.memory.clear();
			click(button(frame, "Write 1234"));
			until("still 127.0.0.2", () -> other.word(DM10) == 1234);
		} finally {
			// Points the shared frame back at the board, so that later tests reach it.
			onEdt(() -> field.setText("127.0.0.1"));
			click(button(frame, "Apply"));
		}
	}
}
