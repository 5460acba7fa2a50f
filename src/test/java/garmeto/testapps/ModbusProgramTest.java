package garmeto.testapps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import garmeto.modbus.ModbusProtocol;

/**
 * ModbusTest binds local port 502 itself, so its board cannot share its network stack: the program
 * and the test's responder each run in a network namespace this test makes, joined by a veth pair
 * and reaching nothing else.
 */
class ModbusProgramTest {
	/**
	 * Runs the ip command with its output shown, and fails on a non-zero exit with the full
	 * command as the message.
	 */
	static void ip(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("ip"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
	}

	/**
	 * Starts the java binary of this JVM with the test class path inside the namespace. Standard
	 * error is merged into standard output, so lines() sees both.
	 */
	static Process java(String namespace, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", namespace,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Reads at most count lines, trimmed, and stops early at the end of the stream, so a process
	 * that prints less gives a shorter list that the equality checks reject.
	 */
	static List<String> lines(Process process, int count) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		List<String> lines = new ArrayList<>();
		for (String line; lines.size() < count && (line = reader.readLine()) != null;) {
			lines.add(line.trim());
		}
		return lines;
	}

	@Test
	void readsOneRegisterAndWritesThreePrintingEachReply() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/sbin/ip").exists(), "needs root and iproute2");
		// The pid in both names keeps concurrent runs from clashing on namespace names.
		String program = "mbp" + ProcessHandle.current().pid(), board = "mbb" + ProcessHandle.current().pid();
		Process responder = null;
		try {
			ip("netns", "add", program);
			ip("netns", "add", board);
			ip("link", "add", "mbp", "netns", program, "type", "veth", "peer", "name", "mbb", "netns", board);
			ip("-n", program, "addr", "add", "10.77.0.1/30", "dev", "mbp");
			ip("-n", program, "link", "set", "mbp", "up");
			ip("-n", board, "addr", "add", "10.77.0.2/30", "dev", "mbb");
			ip("-n", board, "link", "set", "mbb", "up");
			responder = java(board, "garmeto.Responder", "10.77.0.2", "502");
			// ModbusTest starts only after the responder has printed "ready".
			assertEquals(List.of("ready"), lines(responder, 1));

			Process modbusTest = java(program, "garmeto.testapps.ModbusTest", "10.77.0.2");
			assertEquals(0, modbusTest.waitFor());
			// Each reply is printed one byte per line. The read reply has length 5: unit 1,
			// function 3, byte count 2 and register value 0. The write reply has length 6 and
			// echoes address 0 and count 3.
			assertEquals(List.of("Risposta:", "0", "0", "0", "0", "0", "5", "1", "3", "2", "0", "0", "",
					"Risposta:", "0", "0", "0", "0", "0", "6", "1", "16", "0", "0", "0", "3", ""), lines(modbusTest, 100));
			assertEquals(List.of(Arrays.toString(ModbusProtocol.readMultipleRegisters(0, 1)),
					Arrays.toString(ModbusProtocol.writeMultipleRegisters(0, new int[] {10, 20, 30}))), lines(responder, 2));
		} finally {
			if (responder != null) {
				responder.destroy();
			}
			// Deleting a namespace removes the veth end inside it, and with it its peer. Exit
			// codes are not checked here, so cleanup goes on after a setup that failed partway.
			new ProcessBuilder("ip", "netns", "del", program).start().waitFor();
			new ProcessBuilder("ip", "netns", "del", board).start().waitFor();
		}
	}
}
