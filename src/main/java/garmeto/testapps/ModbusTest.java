/*
 * Both requests use one ModbusUDP instance, so the second answer replaces the first in its buffer.
 * A failed exchange prints an error but does not stop the write from being tried.
 */
package garmeto.testapps;

import java.net.InetAddress;
import java.net.UnknownHostException;

import garmeto.modbus.ModbusProtocol;
import garmeto.modbus.ModbusUDP;

/**
 * Sends one register read and one write of three registers to the board address given as first
 * argument (10.0.0.20 when none is given), printing each answer.
 */
public class ModbusTest
{
	public static void main(String[] args)
	{
		InetAddress remoteHost = null;
		try
		{
			remoteHost = InetAddress.getByName(args.length > 0 ? args[0] : "10.0.0.20");
		}
		catch(UnknownHostException uhe)
		{
			uhe.printStackTrace();
			return;
		}

		ModbusUDP modbus = new ModbusUDP();
		if (modbus.sendCommand(ModbusProtocol.readMultipleRegisters(0, 1),
							   remoteHost,
							   ModbusUDP.PORT_MODBUS,
							   1000))
		{
			// getLastAnswer returns only the bytes actually received, so the loop runs over the
			// datagram length.
			byte[] answer = modbus.getLastAnswer();
			System.out.println("Risposta: ");
			for (int i = 0; i < answer.length; i ++)
			{
			// Java bytes are signed, so 256 is added to negative values to print them as 0..255;
			// for example, -1 prints as 255.
			System.out.println((answer[i] < 0? answer[i] + 256 : answer[i]) + " ");
			}
			System.out.println();
		}
		else
		{
			System.out.println("Errore di comunicazione");
		}

		// Write
		int[] data = new int[3];
		data[0] = 10;
		data[1] = 20;
		data[2] = 30;
		// Three values make a 19 byte request: 13 header bytes plus 2 per register, with a length
		// field of 2+4+1+6 = 13.
		if (modbus.sendCommand(ModbusProtocol.writeMultipleRegisters(0, data),
							   remoteHost,
							   ModbusUDP.PORT_MODBUS,
							   1000))
		{
			byte[] answer = modbus.getLastAnswer();
			System.out.println("Risposta: ");
			for (int i = 0; i < answer.length; i ++)
			{
			System.out.println((answer[i] < 0? answer[i] + 256 : answer[i]) + " ");
			}
			System.out.println();
		}
		else
		{
			System.out.println("Errore di comunicazione");
		}
	}
}
