package garmeto.testapps;

import java.awt.BorderLayout;
import java.net.InetAddress;

import javax.swing.JFrame;
import javax.swing.UIManager;

import garmeto.artnet.gui.ArtnetManagerPanel;
import garmeto.misc.Utility;

/**
 * Applicazione di test per il funzionamento della pannello di gestione dei
 * protocolli ArtNet.
 * Non richiede parametri di avvio.
 * Utilizza il metodo {@link Utility#pickNetworkInterfaceAddress(java.awt.Window, boolean)}
 * per la selezione dell'interfaccia di rete.
 * Avvia un'istanza di {@link ArtnetManagerPanel} come componente all'
 * interno di un finestra.
 *
 */
public class ArtnetTest extends JFrame
{
	private static final long serialVersionUID = -1538483517642811279L;

	/** Metodo principale: seleziona l'interfaccia di rete, imposta il
	 * look and feel di sistema e crea la finestra.
	 */
	public static void main(String[] args)
	{
		// The interface is chosen before the frame is built, because the constructor hands it to
		// the panel.
		interfaceAddress = Utility.pickNetworkInterfaceAddress(null, true);
		try
		{
			// A look-and-feel failure is ignored and the default one stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{}
		new ArtnetTest();
	}

	/** Indirizzo dell'interfaccia di rete utilizzata */
	static InetAddress interfaceAddress;

	/** Unico costruttore */
	public ArtnetTest()
	{
		super("Arnet Manager Panel Test");
		setLayout(new BorderLayout());

		ArtnetManagerPanel artnetManagerPanel = new ArtnetManagerPanel();
		// Reads the static field set in main; creating the frame by other means leaves it null.
		artnetManagerPanel.setNetworkInterfaceAddress(interfaceAddress);
		add(artnetManagerPanel, BorderLayout.CENTER);

		validate();
		// validate() runs first so the preferred size reflects the laid-out panel.
		setSize(getPreferredSize());

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
