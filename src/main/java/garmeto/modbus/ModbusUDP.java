package garmeto.modbus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Classe di supporto per la comunicazione con i dispositivi Modbus TCP/IP.
 * Solo comunicazione di tipo request/answer, tramite UDP, senza uso di
 * transaction identifiers.
 * Lo scambio di informazioni avviene tramite array di bytes, che possono
 * essere creati grazie alla classe {@link ModbusProtocol}, utilizzata
 * in combinazione a questa classe.
 * @see ModbusProtocol
 */
public class ModbusUDP
{
	/** Porta standard di comunicazione Modbus/TCP */
	public static final int PORT_MODBUS = 502;

	/**
	 * Receive buffer sized to the longest command; a longer datagram is truncated by
	 * DatagramPacket to this length.
	 */
	private byte[] lastAnswer = new byte[ModbusProtocol.COMMAND_MAX_LENGTH];
	private int lastAnswerLength = 0;

	/**
	 * Lunghezza, in bytes, dell'ultima risposta ricevuta.
	 * @return Lunghezza in bytes dell'ultima risposta ricevuta
	 */
	public int getLastAnswerLength()
	{
		return lastAnswerLength;
	}

	/**
	 * Ultima risposta ricevuta sotto forma di array di bytes.
	 * L'array restituito e' delle esatte dimensioni della risposta ricevuta.
	 * @return Array di bytes contentente l'ultima risposta ricevuta
	 */
	public byte[] getLastAnswer()
	{
		// Copies only the received bytes, so the caller gets an array of the exact answer length
		// and cannot alter the stored buffer.
		byte[] buffer = new byte[lastAnswerLength];
		for (int i = 0; i < lastAnswerLength; i ++)
		{
			buffer[i] = lastAnswer[i];
		}
		return buffer;
	}

	/**
	 * Verifica se, all'interno dell'ultima risposta ricevuta, &egrave;
	 * presente un codice corrispondente ad un'operazione andata
	 * a buon fine.
	 * @return true se l'ultima risposta ricevuta ha indicato un'operazione
	 * andata a buon fine, false altrimenti
	 */
	public boolean isLastAnswerSuccess()
	{
		// Function-code byte 2 is compared only when an answer exists; a length of 0 after a
		// failure or timeout always yields false.
		if (lastAnswerLength > 0 && lastAnswer[2] == (byte)151)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Verifica se, all'interno dell'ultima risposta ricevuta, &egrave;
	 * presente un codice corrispondente ad un errore nell'
	 * esecuzione dell'operazione.
	 * @return true se l'ultima risposta ricevuta ha indicato un errore nell'
	 * esecuzione dell'operazione, false altrimenti
	 */
	public boolean isLastAnswerError()
	{
		if (lastAnswerLength > 0 && lastAnswer[2] == (byte)153)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Invio di un comando (scritto come array di bytes) ed in attesa di
	 * ricevere la risposta. Le repliche da indirizzi diversi da quello
	 * del dispositivo specificato sono ignorate.
	 * @param commandOut Array di bytes contentente il comando
	 * @param remoteHost Indirizzo del dispositivo di cui fare la query
	 * @param remotePort Porta di comunicazione del dispositivo da contattare
	 * @param timeout Tempo di attesa della risposta (ms)
	 * @return true se e' stata ricevuta una replica, false altrimenti o in
	 * caso di errore di comunicazione
	 */
	public boolean sendCommand(byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout)
	{
		// The local socket binds the Modbus port itself, so binding fails if another process or a
		// second concurrent call already holds it; that IOException returns false.
		DatagramSocket ds = null;

		try
		{
			ds = new DatagramSocket(PORT_MODBUS);

			DatagramPacket packet =
				new DatagramPacket(commandOut, commandOut.length,
									remoteHost, remotePort);
			DatagramPacket answer =
				new DatagramPacket(lastAnswer, lastAnswer.length);

			ds.setSoTimeout(timeout);

			// Invio del comando
			ds.send(packet);

			// Attesa della replica
			do
			{
				// Datagrams from other hosts are discarded and the wait restarts, each receive
				// getting the full timeout again.
				ds.receive(answer);
			} while (!remoteHost.equals(answer.getAddress()));

			// Acquisizione dei dati ricevuti
			lastAnswer = answer.getData();
			// The answer length is kept only for a reply from remoteHost; a timeout or I/O error
			// resets it to 0.
			lastAnswerLength = answer.getLength();
		}
		catch(SocketTimeoutException ste)
		{
			// Resetting last answer:
			lastAnswerLength = 0;
			ds.close();
			return false;
		}
		catch(IOException ioe)
		{
			if (ds != null)
			{
				ds.close();
			}
			// Resetting last answer:
			lastAnswerLength = 0;
			return false;
		}
		ds.close();
		return true;
	}
}
