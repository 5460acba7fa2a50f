/*
 * Board stand-in: NOT the automation board, only a plain replacement for the device so that the
 * programs of this project have something to talk to. It keeps its state in memory and answers
 * the board protocol on UDP and TCP 4150, Art-Net on UDP 6454 and Modbus on UDP 502, in the
 * formats that the project's callers build and read. Every request it handles prints one line.
 *
 * Run: java stubs/Board.java [board-ip]        (127.0.0.1 when none is given)
 * The board ip must be an address of this host; every reply is sent from it.
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public class Board {
	static InetAddress ip;
	static byte[] mac = {0x02, 0x00, 0x00, 0x00, 0x00, 0x20};
	static byte[] netmask = {(byte)255, (byte)255, (byte)255, 0};
	static byte[] broadcastIP = new byte[4];
	static int artnetPort = 6454;
	static String shortName = "Board";
	static String longName = "Board stand-in";
	static int subswitch = 0;
	static int[] inputUniverses = {0, 0, 0, 0};
	static int[] outputUniverses = {0, 1, 2, 3};
	static boolean dmxOut = false;
	static String playback = "stopped";
	static boolean paused = false;
	// sparse byte memory: any 32-bit address, unwritten bytes read 0
	static final Map<Long, Byte> memory = new HashMap<>();
	static final Map<Integer, Integer> registers = new HashMap<>();
	// EEPROM (16-bit offsets) and flash (32-bit addresses), sparse like memory
	static final Map<Integer, Byte> eeprom = new HashMap<>();
	static final Map<Long, Byte> flash = new HashMap<>();
	static boolean ladder = false;
	static boolean scheduler = false;
	static boolean engine = false;
	static int temporaryCH0 = 0;
	// as in garmeto.misc.DDS208, which this single-file program cannot load
	static final int FLASH_PAGE_DIM = 0x80;
	static final long BASE_ADDRESS_DM = 0x0FFFC344;

	public static void main(String[] args) throws IOException {
		ip = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
		for (int i = 0; i < 4; i++) {
			broadcastIP[i] = (byte)(ip.getAddress()[i] | ~netmask[i]);
		}
		new Thread(() -> serveUdp(4150, Board::board)).start();
		new Thread(() -> serveUdp(6454, Board::artnet)).start();
		new Thread(() -> serveUdp(502, Board::modbus)).start();
		log("board " + ip.getHostAddress() + " MAC " + hex(mac, ':') + " on UDP 4150, 6454, 502 and TCP 4150");
		serveTcp(4150);
	}

	// ---------------------------------------------------------------- transport

	/** Receives on every address (so broadcasts arrive too) and replies from the board's IP. */
	static void serveUdp(int port, UnaryOperator<byte[]> handler) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			byte[] buffer = new byte[2048];
			for (;;) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] reply = handler.apply(Arrays.copyOf(buffer, packet.getLength()));
				if (reply != null) {
					send(reply, packet.getSocketAddress());
				}
			}
		} catch (IOException e) {
			log("UDP " + port + ": " + e.getMessage());
		}
	}

	static void send(byte[] reply, SocketAddress to) {
		try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(currentIP(), 0))) {
			out.send(new DatagramPacket(reply, reply.length, to));
		} catch (IOException e) {
			log("cannot reply from " + currentIP().getHostAddress() + ": " + e.getMessage());
		}
	}

	static synchronized InetAddress currentIP() {
		return ip;
	}

	static void serveTcp(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port)) {
			for (;;) {
				Socket session = server.accept();
				new Thread(() -> tcpSession(session)).start();
			}
		}
	}

	/** Same frames as UDP: two length bytes, then that many bytes; each reply goes back on the connection. */
	static void tcpSession(Socket session) {
		try (session) {
			DataInputStream in = new DataInputStream(session.getInputStream());
			OutputStream out = session.getOutputStream();
			for (;;) {
				int length = in.readUnsignedShort();
				byte[] frame = new byte[2 + length];
				frame[0] = (byte)(length >> 8);
				frame[1] = (byte)length;
				in.readFully(frame, 2, length);
				byte[] reply = board(frame);
				if (reply != null) {
					out.write(reply);
				}
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			log("TCP: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- board protocol

	static synchronized byte[] board(byte[] f) {
		if (f.length < 3) {
			return null;
		}
		int job = f[2] & 0xFF;
		switch (job) {
		case 0xA0: { // ReadMemory address(4) size(2)
			long address = u32(f, 3);
			int size = u16(f, 7);
			byte[] r = frame(0x97, 4 + size);
			System.arraycopy(f, 3, r, 3, 4);
			for (int i = 0; i < size; i++) {
				r[7 + i] = read(address + i);
			}
			log("read " + size + " at " + address(address) + ": " + hex(Arrays.copyOfRange(r, 7, r.length), ' '));
			return r;
		}
		case 0x9E:
		case 0x98: { // WriteMemory / WriteFlash address(4) data
			long address = u32(f, 3);
			Map<Long, Byte> store = (job == 0x9E) ? memory : flash;
			for (int i = 7; i < f.length; i++) {
				store.put((address + i - 7) & 0xFFFFFFFFL, f[i]);
			}
			log((job == 0x9E ? "wrote" : "flash written") + " at " + address(address) + ": " + hex(Arrays.copyOfRange(f, 7, f.length), ' '));
			return frame(0x97, 0);
		}
		case 0xBA:
		case 0xBC: { // SetBit / ResetBit address(4) bit(1): bit n is bit n%8 of the byte at address + n/8
			long address = u32(f, 3);
			int bit = f[7] & 0xFF;
			long at = address + bit / 8;
			int value = read(at) & 0xFF;
			value = (job == 0xBA) ? value | (1 << (bit % 8)) : value & ~(1 << (bit % 8));
			memory.put(at & 0xFFFFFFFFL, (byte)value);
			log((job == 0xBA ? "set" : "reset") + " bit " + bit + " at " + address(address));
			return frame(0x97, 0);
		}
		case 0xBE: { // DiscoverNode
			byte[] r = frame(0xBF, 14);
			System.arraycopy(mac, 0, r, 3, 6);
			System.arraycopy(ip.getAddress(), 0, r, 9, 4);
			System.arraycopy(netmask, 0, r, 13, 4);
			log("discovered: MAC " + hex(mac, ':') + " IP " + ip.getHostAddress() + " netmask " + dotted(netmask));
			return r;
		}
		case 0xC0: { // ProgramNodeIP MAC(6) IP(4)
			if (!Arrays.equals(mac, Arrays.copyOfRange(f, 3, 9))) {
				log("ProgramNodeIP for MAC " + hex(Arrays.copyOfRange(f, 3, 9), ':') + ", not this board");
				return null;
			}
			if (!takeIP(Arrays.copyOfRange(f, 9, 13))) {
				return null;
			}
			return frame(0x97, 0);
		}
		case 0xC2: { // ProgramNodeNetmask MAC(6) netmask(4)
			if (!Arrays.equals(mac, Arrays.copyOfRange(f, 3, 9))) {
				log("ProgramNodeNetmask for MAC " + hex(Arrays.copyOfRange(f, 3, 9), ':') + ", not this board");
				return null;
			}
			netmask = Arrays.copyOfRange(f, 9, 13);
			log("netmask set to " + dotted(netmask));
			return frame(0x97, 0);
		}
		case 0xC6: // ProgramNodeBroadcastIP IP(4)
			broadcastIP = Arrays.copyOfRange(f, 3, 7);
			log("broadcast address set to " + dotted(broadcastIP));
			return frame(0x97, 0);
		case 0xC8: { // ReadBroadcastIP
			byte[] r = frame(0xC9, 4);
			System.arraycopy(broadcastIP, 0, r, 3, 4);
			log("broadcast address read: " + dotted(broadcastIP));
			return r;
		}
		case 0xAE:
		case 0xB0:
			dmxOut = (job == 0xAE);
			log("DMX out " + (dmxOut ? "enabled" : "disabled"));
			return frame(0x97, 0);
		case 0xB2: { // WriteEEPROM offset(2) data
			int offset = u16(f, 3);
			for (int i = 5; i < f.length; i++) {
				eeprom.put((offset + i - 5) & 0xFFFF, f[i]);
			}
			log("EEPROM written at " + offset + ": " + hex(Arrays.copyOfRange(f, 5, f.length), ' '));
			return frame(0x97, 0);
		}
		case 0x96: { // EraseFlash address(4): the page that holds it
			long page = u32(f, 3) & ~(long)(FLASH_PAGE_DIM - 1);
			for (long a = page; a < page + FLASH_PAGE_DIM; a++) {
				flash.remove(a);
			}
			log("flash page " + address(page) + " erased");
			return frame(0x97, 0);
		}
		case 0x9A:
		case 0x9C:
			ladder = (job == 0x9A);
			log("ladder " + (ladder ? "started" : "stopped"));
			return frame(0x97, 0);
		case 0xA6:
		case 0xA8:
			scheduler = (job == 0xA6);
			log("scheduler " + (scheduler ? "enabled" : "disabled"));
			return frame(0x97, 0);
		case 0xAA:
		case 0xAC:
			engine = (job == 0xAA);
			log("engine " + (engine ? "enabled" : "disabled"));
			return frame(0x97, 0);
		case 0xB6: { // WriteSingleDM index(2) value(2), into the memory ReadMemory reads
			int index = u16(f, 3);
			long address = BASE_ADDRESS_DM + 2 * index;
			memory.put(address, f[5]);
			memory.put(address + 1, f[6]);
			log("DM" + index + " written: " + u16(f, 5));
			return frame(0x97, 0);
		}
		case 0xB8: { // ReadSingleDM index(2)
			int index = u16(f, 3);
			long address = BASE_ADDRESS_DM + 2 * index;
			byte[] r = frame(0x97, 2);
			r[3] = read(address);
			r[4] = read(address + 1);
			log("DM" + index + " read: " + u16(r, 3));
			return r;
		}
		case 0xC4: // SetTemporaryCH0Value value(1)
			temporaryCH0 = f[3] & 0xFF;
			log("temporary CH0 value set to " + temporaryCH0);
			return frame(0x97, 0);
		case 0xCA: { // ArtnetRemoteControl command(1) show(2) loop(1) frame rate(2)
			int command = f[3] & 0xFF;
			int show = u16(f, 4);
			if (command == 0) {
				playback = "stopped";
				paused = false;
			} else if (command == 1) {
				playback = "playing show " + show + ", loop count " + (f[6] & 0xFF) + ", frame rate " + u16(f, 7);
				paused = false;
			} else if (command == 2) {
				playback = "recording show " + show;
				paused = false;
			} else if (command == 3 || command == 4) {
				paused = (command == 3);
			} else {
				log("remote control command " + command + " unknown");
				return frame(0x99, 0);
			}
			log("DMX playback: " + playback + (paused ? " (paused)" : ""));
			return frame(0x97, 0);
		}
		default:
			log("job 0x" + Integer.toHexString(job).toUpperCase() + " not handled, error reply");
			return frame(0x99, 0);
		}
	}

	/** Takes a new IP only if this host can send from it, so that the reply comes from there. */
	static boolean takeIP(byte[] address) {
		try {
			InetAddress newIP = InetAddress.getByAddress(address);
			new DatagramSocket(new InetSocketAddress(newIP, 0)).close();
			ip = newIP;
			log("IP set to " + ip.getHostAddress());
			return true;
		} catch (IOException e) {
			log("cannot take IP " + dotted(address) + " on this host: " + e.getMessage());
			return false;
		}
	}

	static byte[] frame(int job, int parameters) {
		byte[] r = new byte[3 + parameters];
		r[0] = (byte)((1 + parameters) >> 8);
		r[1] = (byte)(1 + parameters);
		r[2] = (byte)job;
		return r;
	}

	static byte read(long address) {
		return memory.getOrDefault(address & 0xFFFFFFFFL, (byte)0);
	}

	// ---------------------------------------------------------------- Art-Net

	static synchronized byte[] artnet(byte[] p) {
		if (p.length < 10 || !new String(p, 0, 8, StandardCharsets.ISO_8859_1).equals("Art-Net\0")) {
			return null;
		}
		int opcode = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
		if (opcode == 0x2000) {
			log("ArtPoll");
			return pollReply();
		} else if (opcode == 0xF800 && p.length >= 26) {
			int command = p[14] & 0xFF;
			// Only the IP, netmask and port bits (2, 1, 0) are acted on here. Art-Net also defines
			// bit 6 to enable DHCP and bit 3 to return all three settings to their defaults, and
			// this stub ignores both.
			if ((command & 0x80) != 0) {
				if ((command & 0x04) != 0) {
					takeIP(Arrays.copyOfRange(p, 16, 20));
				}
				if ((command & 0x02) != 0) {
					netmask = Arrays.copyOfRange(p, 20, 24);
					log("netmask set to " + dotted(netmask));
				}
				if ((command & 0x01) != 0) {
					artnetPort = u16(p, 24);
					log("Art-Net port set to " + artnetPort);
				}
			} else {
				log("ArtIpProg read");
			}
			byte[] r = header(0xF900, 34);
			System.arraycopy(ip.getAddress(), 0, r, 16, 4);
			System.arraycopy(netmask, 0, r, 20, 4);
			r[24] = (byte)(artnetPort >> 8);
			r[25] = (byte)artnetPort;
			return r;
		} else if (opcode == 0x6000 && p.length >= 105) {
			if (p[14] != 0) {
				shortName = name(p, 14, 18);
			}
			if (p[32] != 0) {
				longName = name(p, 32, 64);
			}
			for (int i = 0; i < 4; i++) {
				inputUniverses[i] = programmed(p[96 + i], inputUniverses[i]);
				outputUniverses[i] = programmed(p[100 + i], outputUniverses[i]);
			}
			subswitch = programmed(p[104], subswitch);
			log("ArtAddress: short name \"" + shortName + "\", long name \"" + longName + "\", subswitch " + subswitch
					+ ", input universes " + Arrays.toString(inputUniverses) + ", output universes " + Arrays.toString(outputUniverses));
			return pollReply();
		}
		log("Art-Net opcode 0x" + Integer.toHexString(opcode).toUpperCase() + " ignored");
		return null;
	}

	/** Bit 7 set means program the low 7 bits; 0x7F means no change. */
	static int programmed(byte field, int current) {
		// In an Art-Net ArtAddress packet, 0x00 in these fields resets the value to the physical
		// switch setting. Here 0x00 leaves the value unchanged, like any other field without bit
		// 7.
		return ((field & 0x80) != 0 && (field & 0x7F) != 0x7F) ? field & 0x7F : current;
	}

	static byte[] pollReply() {
		byte[] r = header(0x2100, 239);
		System.arraycopy(ip.getAddress(), 0, r, 10, 4);
		r[14] = (byte)artnetPort;
		r[15] = (byte)(artnetPort >> 8);
		r[18] = (byte)(subswitch >> 8);
		r[19] = (byte)subswitch;
		byte[] s = shortName.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(s, 0, r, 26, Math.min(s.length, 17));
		byte[] l = longName.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(l, 0, r, 44, Math.min(l.length, 63));
		for (int i = 0; i < 4; i++) {
			r[186 + i] = (byte)inputUniverses[i];
			r[190 + i] = (byte)outputUniverses[i];
		}
		System.arraycopy(mac, 0, r, 201, 6);
		return r;
	}

	static byte[] header(int opcode, int length) {
		byte[] r = new byte[length];
		System.arraycopy("Art-Net\0".getBytes(StandardCharsets.ISO_8859_1), 0, r, 0, 8);
		r[8] = (byte)opcode;
		r[9] = (byte)(opcode >> 8);
		r[11] = 14;
		return r;
	}

	static String name(byte[] p, int offset, int size) {
		int n = 0;
		while (n < size && p[offset + n] != 0) {
			n++;
		}
		return new String(p, offset, n, StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- Modbus

	static synchronized byte[] modbus(byte[] p) {
		if (p.length < 12) {
			return null;
		}
		int function = p[7] & 0xFF;
		int reference = u16(p, 8);
		int count = u16(p, 10);
		if (function == 3) { // read holding registers
			byte[] r = Arrays.copyOf(p, 9 + 2 * count);
			r[4] = (byte)((3 + 2 * count) >> 8);
			r[5] = (byte)(3 + 2 * count);
			r[8] = (byte)(2 * count);
			int[] values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = registers.getOrDefault(reference + i, 0);
				r[9 + 2 * i] = (byte)(values[i] >> 8);
				r[10 + 2 * i] = (byte)values[i];
			}
			log("Modbus read " + count + " at " + reference + ": " + Arrays.toString(values));
			return r;
		} else if (function == 16 && p.length >= 13 + 2 * count) { // write multiple registers
			int[] values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = u16(p, 13 + 2 * i);
				registers.put(reference + i, values[i]);
			}
			log("Modbus wrote at " + reference + ": " + Arrays.toString(values));
			byte[] r = Arrays.copyOf(p, 12);
			r[4] = 0;
			r[5] = 6;
			return r;
		}
		// A Modbus server answers an unsupported function with an exception response: the function
		// code with bit 7 set, followed by exception code 01. This stub sends nothing.
		log("Modbus function " + function + " not handled");
		return null;
	}

	// ---------------------------------------------------------------- helpers

	static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	static long u32(byte[] b, int i) {
		return ((long)u16(b, i) << 16) | u16(b, i + 2);
	}

	static String address(long address) {
		return String.format("0x%08X", address);
	}

	static String hex(byte[] b, char separator) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			s.append(i > 0 ? String.valueOf(separator) : "").append(String.format("%02X", b[i] & 0xFF));
		}
		return s.toString();
	}

	static String dotted(byte[] b) {
		return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
	}

	static void log(String line) {
		System.out.println(line);
	}
}
