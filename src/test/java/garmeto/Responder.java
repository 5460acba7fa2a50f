package garmeto;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The tests' own board: a UDP socket on this machine that records every request and answers it
 * through a handler. The default handler keeps a byte memory and answers ReadMemory, WriteMemory,
 * SetBit and ResetBit as the board does; any other job gets the error code.
 */
public class Responder implements AutoCloseable {
	public final Map<Long, Byte> memory = new ConcurrentHashMap<>();
	public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
	public final List<byte[]> requests = new CopyOnWriteArrayList<>();
	public volatile UnaryOperator<byte[]> handler = this::board;
	public volatile boolean silent;
	private final DatagramSocket socket;
	private final Thread thread;
	private boolean print;

	public Responder(String host, int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
		thread = new Thread(this::serve);
		thread.setDaemon(true);
		thread.start();
	}

	/** Runs a Modbus responder on its own, printing each request: Responder host port. */
	public static void main(String[] args) throws Exception {
		Responder responder = new Responder(args[0], Integer.parseInt(args[1]));
		responder.handler = responder::modbus;
		responder.print = true;
		System.out.println("ready");
		Thread.sleep(Long.MAX_VALUE);
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Returns once the port is free again: the socket is let go when its receive ends. */
	@Override
	public void close() throws InterruptedException {
		socket.close();
		thread.join();
	}

	private void serve() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] request = Arrays.copyOf(buffer, packet.getLength());
				requests.add(request);
				if (print) {
					System.out.println(Arrays.toString(request));
				}
				byte[] reply = silent ? null : handler.apply(request);
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
			}
		}
	}

	public byte[] board(byte[] f) {
		long address = (f.length >= 7) ? ((long)(f[3] & 0xFF) << 24 | (f[4] & 0xFF) << 16 | (f[5] & 0xFF) << 8 | (f[6] & 0xFF)) : 0;
		switch (f[2] & 0xFF) {
		case 0xA0: {
			byte[] r = reply(0x97, new byte[4 + ((f[7] & 0xFF) << 8 | (f[8] & 0xFF))]);
			System.arraycopy(f, 3, r, 3, 4);
			for (int i = 7; i < r.length; i++) {
				r[i] = memory.getOrDefault(address + i - 7, (byte)0);
			}
			return r;
		}
		case 0x9E:
			for (int i = 7; i < f.length; i++) {
				memory.put(address + i - 7, f[i]);
			}
			return reply(0x97);
		case 0xBA:
		case 0xBC:
			setBit(address, f[7] & 0xFF, (f[2] & 0xFF) == 0xBA);
			return reply(0x97);
		default:
			return reply(0x99);
		}
	}

	public byte[] modbus(byte[] p) {
		int reference = (p[8] & 0xFF) << 8 | (p[9] & 0xFF);
		int count = (p[10] & 0xFF) << 8 | (p[11] & 0xFF);
		if (p[7] == 3) {
			byte[] r = Arrays.copyOf(p, 9 + 2 * count);
			r[5] = (byte)(3 + 2 * count);
			r[8] = (byte)(2 * count);
			for (int i = 0; i < count; i++) {
				int value = registers.getOrDefault(reference + i, 0);
				r[9 + 2 * i] = (byte)(value >> 8);
				r[10 + 2 * i] = (byte)value;
			}
			return r;
		}
		for (int i = 0; i < count; i++) {
			registers.put(reference + i, (p[13 + 2 * i] & 0xFF) << 8 | (p[14 + 2 * i] & 0xFF));
		}
		byte[] r = Arrays.copyOf(p, 12);
		r[5] = 6;
		return r;
	}

	/** A board frame: length, job, parameters. */
	public static byte[] reply(int job, byte... parameters) {
		byte[] r = new byte[3 + parameters.length];
		r[1] = (byte)(1 + parameters.length);
		r[2] = (byte)job;
		System.arraycopy(parameters, 0, r, 3, parameters.length);
		return r;
	}

	/** Bit n is bit n%8 of the byte at address + n/8. */
	public void setBit(long address, int n, boolean on) {
		long at = address + n / 8;
		int value = memory.getOrDefault(at, (byte)0);
		memory.put(at, (byte)(on ? value | 1 << (n % 8) : value & ~(1 << (n % 8))));
	}

	public boolean bit(long address, int n) {
		return (memory.getOrDefault(address + n / 8, (byte)0) & 1 << (n % 8)) != 0;
	}

	/** A big-endian word. */
	public int word(long address) {
		return (memory.getOrDefault(address, (byte)0) & 0xFF) << 8 | (memory.getOrDefault(address + 1, (byte)0) & 0xFF);
	}

	public void setWord(long address, int value) {
		memory.put(address, (byte)(value >> 8));
		memory.put(address + 1, (byte)value);
	}

	/** Waits for a request that matches, and fails after 5 seconds. */
	public byte[] await(String what, Predicate<byte[]> which) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (byte[] request : requests) {
				if (which.test(request)) {
					return request;
				}
			}
			Gui.pause(20);
		}
		return fail("no request: " + what);
	}

	public byte[] await(byte[] frame) {
		return await(Arrays.toString(frame), request -> Arrays.equals(request, frame));
	}
}
