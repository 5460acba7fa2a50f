/*
 * Hands DomoIPManagerPanel and ArtnetManagerPanel discovery replies built here, then checks which
 * entries their lists keep. It then drives their edit dialogs and buttons. Responders on loopback
 * ports 4150 and 6454 must receive the frame that CommProtocol or ArtnetProtocol builds for each
 * action. Bad input must produce the matching error text.
 */
package garmeto.testapps;

import static garmeto.Gui.all;
import static garmeto.Gui.button;
import static garmeto.Gui.click;
import static garmeto.Gui.evaluate;
import static garmeto.Gui.find;
import static garmeto.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import garmeto.Gui;
import garmeto.Responder;
import garmeto.artnet.ArtnetProtocol;
import garmeto.artnet.gui.ArtnetManagerPanel;
import garmeto.comm.CommProtocol;
import garmeto.domogui.DomoIPManagerPanel;

/**
 * The two node manager programs. Discovery broadcasts, so it is never pressed: the panels are handed
 * the replies a discovery collects, and "Auto discover after edit" is unticked before any edit.
 */
class ManagerPanelsTest {
	/**
	 * Both are locally administered addresses (0x02 in the first byte) that differ only in their
	 * last byte, so the panels see two nodes.
	 */
	static final byte[] MAC = {2, 0, 0, 0, 0, 0x20};
	static final byte[] OTHER_MAC = {2, 0, 0, 0, 0, 0x21};

	static byte[] discoverReply(byte[] mac, int netmaskThirdByte) {
		byte[] reply = Responder.reply(0xBF, new byte[14]);
		System.arraycopy(mac, 0, reply, 3, 6);
		System.arraycopy(new byte[] {127, 0, 0, 1, (byte)255, (byte)255, (byte)netmaskThirdByte, 0}, 0, reply, 9, 8);
		return reply;
	}

	/**
	 * The first ten bytes of an ArtPoll carry the Art-Net ID and opcode 0x2000, low byte first.
	 * Setting byte 9 to 0x21 turns the opcode into 0x2100. Offset 10 then holds the IP and port
	 * 0x1936 (6454, low byte first), the name starts at 44 and the MAC at 201.
	 */
	static byte[] pollReply(String name) {
		byte[] reply = new byte[239];
		System.arraycopy(ArtnetProtocol.artPoll(false), 0, reply, 0, 10);
		reply[9] = 0x21;
		System.arraycopy(new byte[] {127, 0, 0, 1, 0x36, 0x19}, 0, reply, 10, 6);
		reply[19] = 3;
		System.arraycopy(name.getBytes(), 0, reply, 44, name.length());
		reply[193] = 3;
		System.arraycopy(MAC, 0, reply, 201, 6);
		return reply;
	}

	static void untickAutoDiscover(Container panel) {
		onEdt(() -> button(panel, "Auto discover after edit").setSelected(false));
	}

	/**
	 * The click is queued rather than run and waited for, because the button opens an input dialog
	 * that Gui.answer then fills with input.
	 */
	static void edit(Container panel, String button, String input) {
		Gui.later(button(panel, button)::doClick);
		Gui.answer(input);
	}

	@Test
	void ipManagerListsEachNodeOnceAndEditsItsNetmask() throws Exception {
		Frame frame = ExampleProgramsTest.open(DomoIPManagerPanelTest::new, "IP Manager Panel Test");
		try (Responder board = new Responder("127.0.0.1", 4150)) {
			DomoIPManagerPanel panel = find(frame, DomoIPManagerPanel.class);
			JList<?> list = find(panel, JList.class);
			untickAutoDiscover(panel);
			// MAC appears twice with different netmasks, together with a plain 0x97 reply and
			// OTHER_MAC. The list must hold two entries, and the one for MAC must carry the
			// netmask of its later reply, where third byte 0 gives 255.255.0.0.
			panel.discoveryCompleted(new byte[][] {discoverReply(MAC, 255), Responder.reply(0x97), discoverReply(OTHER_MAC, 255),
					discoverReply(MAC, 0)});
			assertEquals(Arrays.asList("MAC=02:00:00:00:00:20  IP=127.0.0.1  Netmask=255.255.0.0",
					"MAC=02:00:00:00:00:21  IP=127.0.0.1  Netmask=255.255.255.0"), evaluate(() -> Arrays.asList(
							String.valueOf(list.getModel().getElementAt(0)), String.valueOf(list.getModel().getElementAt(1)))));
			click(button(panel, "Clear list"));
			assertEquals(0, evaluate(() -> list.getModel().getSize()));

			panel.discoveryCompleted(new byte[][] {discoverReply(MAC, 255)});
			onEdt(() -> list.setSelectedIndex(0));
			// the board is asked at this machine's address instead of 255.255.255.255
			Field broadcast = DomoIPManagerPanel.class.getDeclaredField("broadcastAddress");
			broadcast.setAccessible(true);
			broadcast.set(panel, InetAddress.getByName("127.0.0.1"));
			edit(panel, "Edit netmask", "255.255.255.128");
			// The new netmask must reach the board as a ProgramNodeNetmask frame for MAC, the
			// entry selected above.
			board.await(CommProtocol.programNodeNetmask(MAC, new byte[] {(byte)255, (byte)255, (byte)255, (byte)128}));
			edit(panel, "Edit netmask", "255.255.0");
			// Three octets are refused, and answering the error dialog yields its text.
			assertEquals("Wrong Netmask format", Gui.answer(null));
		} finally {
			Gui.close(frame);
		}
	}

	@Test
	void artnetManagerListsNodesEditsThemAndDrivesDmx() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 4150); Responder node = new Responder("127.0.0.1", 6454)) {
			board.handler = f -> f[2] == (byte)0xC8 ? Responder.reply(0xC9, new byte[] {10, 0, 0, (byte)255}) : Responder.reply(0x97);
			// The node returns each packet as 34 bytes. Byte 9 set to 0xF9 makes opcode 0xF900,
			// and bytes 20 to 23 carry the netmask 255.255.255.0.
			node.handler = p -> {
				byte[] reply = Arrays.copyOf(p, 34);
				reply[9] = (byte)0xF9;
				System.arraycopy(new byte[] {(byte)255, (byte)255, (byte)255, 0}, 0, reply, 20, 4);
				return reply;
			};
			ArtnetTest.main(new String[0]);
			Frame frame = Gui.frame("Arnet Manager Panel Test");
			try {
				ArtnetManagerPanel panel = find(frame, ArtnetManagerPanel.class);
				JList<?> list = find(panel, JList.class);
				untickAutoDiscover(panel);
				// Both poll replies carry MAC, so one entry must remain, and it must show the
				// later name, "Node two".
				panel.discoveryCompleted(new byte[][] {pollReply("Node one"), Responder.reply(0x97), pollReply("Node two")});
				assertEquals(1, evaluate(() -> list.getModel().getSize()));
				assertEquals("02:00:00:00:00:20 - 127.0.0.1 - \"Node two\"", evaluate(() -> String.valueOf(list.getModel().getElementAt(0))));
				// These two requests are expected after the list is filled, with no button
				// pressed.
				board.await(CommProtocol.readBroadcastIP());
				node.await(ArtnetProtocol.artIpProg(null, null, -1));
				onEdt(() -> list.setSelectedIndex(0));

				edit(panel, "Edit netmask", "255.255.255.128");
				node.await(ArtnetProtocol.artIpProg(null, new byte[] {(byte)255, (byte)255, (byte)255, (byte)128}, -1));
				edit(panel, "Edit broadcast address", "10.0.0.127");
				board.await(CommProtocol.programNodeBroadcastIP(new byte[] {10, 0, 0, 127}));
				edit(panel, "Edit artnet port number", "6455");
				node.await(ArtnetProtocol.artIpProg(null, null, 6455));
				edit(panel, "Edit board name", "Stage left");
				// In the subswitch argument, 0x7F stands for no change, so a name edit leaves the
				// subswitch alone.
				node.await(ArtnetProtocol.artAddress(null, "Stage left", null, null, (byte)0x7F));
				edit(panel, "Edit subswitch value", "5");
				node.await(ArtnetProtocol.artAddress(null, null, null, null, (byte)5));
				edit(panel, "Edit universe for port 2", "9");
				// Port 2 is the third slot, and the other three slots hold 0x7F so that they are
				// left unchanged.
				node.await(ArtnetProtocol.artAddress(null, null, null, new byte[] {0x7F, 0x7F, 9, 0x7F}, (byte)0x7F));

				// After the accepted edits, three bad inputs must each be refused with its own
				// message.
				edit(panel, "Edit subswitch value", "16");
				assertEquals("Value out of range", Gui.answer(null));
				edit(panel, "Edit artnet port number", "port");
				assertEquals("Wrong port number", Gui.answer(null));
				edit(panel, "Edit netmask", "255.255.255");
				assertEquals("Wrong Netmask format", Gui.answer(null));

				click(button(panel, "Enable DMX out"));
				board.await(CommProtocol.enableDMX());
				click(button(panel, "DisableDMX out"));
				board.await(CommProtocol.disableDMX());
				onEdt(() -> {
					// Sets show 5 in the first spinner and 2 in the second; the play frame below
					// carries them as the show and loop values.
					all(panel, JSpinner.class).get(0).setValue(5);
					all(panel, JSpinner.class).get(1).setValue(2);
				});
				// The first two buttons with an icon, in the panel's component order, are taken to
				// be stop and play.
				List<JButton> icons = all(panel, JButton.class).stream().filter(b -> b.getIcon() != null).toList();
				JButton stop = icons.get(0);
				JButton play = icons.get(1);
				// The pause button is the first JToggleButton that is not a JCheckBox, which
				// passes over the auto discover tick box.
				JToggleButton pause = find(panel, JToggleButton.class, b -> !(b instanceof JCheckBox));
				// Play sends command 1 with show 5 and loop 2, and Rec sends command 2 with the
				// show only. Pressing and releasing pause sends 3 and then 4, and stop sends 0.
				click(play);
				board.await(CommProtocol.artnetRemoteControl((byte)1, 5, (byte)2, 0));
				click(button(panel, "Rec"));
				board.await(CommProtocol.artnetRemoteControl((byte)2, 5, (byte)0, 0));
				click(pause);
				board.await(CommProtocol.artnetRemoteControl((byte)3, 0, (byte)0, 0));
				click(pause);
				board.await(CommProtocol.artnetRemoteControl((byte)4, 0, (byte)0, 0));
				click(stop);
				board.await(CommProtocol.artnetRemoteControl((byte)0, 0, (byte)0, 0));
			} finally {
				Gui.close(frame);
			}
		}
	}
}
