package garmeto.testapps;

import java.net.InetAddress;
import java.net.UnknownHostException;

import garmeto.comm.CommDiscoveryListener;
import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;

/**
 * Esempio di applicazione per la ricerca dei dispositivi tramite un
 * comando di discovery, inviato con la classe {@link CommUDP}.
 * Le risposte ricevute vengono stampate sullo standard output.
 * Come unico parametro di avvio accetta l'indirizzo della scheda
 * (10.0.0.20 se assente).
 */
public class CommDiscoveryTest implements CommDiscoveryListener 
{
	/**
	 * Metodo principale.
	 */
	public static void main(String[] args)
	{
		new CommDiscoveryTest(args.length > 0 ? args[0] : "10.0.0.20");
	}

	/** Costruttore. */
	public CommDiscoveryTest(String host)
	{
		InetAddress remoteHost = null;
		try
		{
			// The device address from the command line; an unresolvable name prints the trace and
			// ends the constructor with no request sent.
			remoteHost = InetAddress.getByName(host);
		}
		catch(UnknownHostException uhe)
		{
			uhe.printStackTrace();
			return;
		}
		CommUDP comm = new CommUDP();
		// Answers arrive later through discoveryCompleted, with this object passed as the
		// listener; false reports only a send failure.
		if (comm.sendDiscoveryCommand(CommProtocol.readMemory(0, 2),
									   remoteHost,
									   CommUDP.PORT_COMM,
									   1000, this) == false)
		{
			System.out.println("Errore di comunicazione");
		}
	}

	/* (non-Javadoc)
	 * @see garmeto.comm.CommDiscoveryListener#discoveryCompleted(byte[][])
	 */
	public void discoveryCompleted(byte[][] answers)
	{
		// Each answer is printed as signed bytes, so values above 127 appear negative.
		System.out.println(answers.length + " risposte ricevute");
		for (int i = 0; i < answers.length; i++)
		{
			System.out.print("Risposta " + i + ":");
			for (int j = 0; j < answers[i].length; j++)
			{
				System.out.print(answers[i][j] + " ");
			}
			System.out.println();
		}
	}
}
