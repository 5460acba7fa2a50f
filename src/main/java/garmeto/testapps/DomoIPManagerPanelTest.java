package garmeto.testapps;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.UIManager;

import garmeto.domogui.DomoIPManagerPanel;
import garmeto.misc.Utility;

/**
 * Applicazione di test per il funzionamento della pannello di gestione IP.
 * Non richiede parametri di avvio.
 * <em>Non vuole essere una effettiva applicazione per la gestione
 * degli indirizzi IP, ma si tratta di un semplice esempio di applicazione
 * contenitore del pannello di gestione.</em>
 * Utilizza il metodo {@link Utility#pickNetworkInterfaceAddress(java.awt.Window, boolean)}
 * per la selezione dell'interfaccia di rete.
 * Avvia un'istanza di {@link DomoIPManagerPanel} come componente all'
 * interno di un finestra.
 *
 */
public class DomoIPManagerPanelTest extends JFrame
{
	private static final long serialVersionUID = -7057725135519908813L;


	/** Metodo principale: imposta il look and feel di sistema e crea
	 * la finestra.
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{}
		new DomoIPManagerPanelTest();
	}

	/** Unico costruttore */
	public DomoIPManagerPanelTest()
	{
		super("IP Manager Panel Test");
		setLayout(new BorderLayout());

		// The panel is created and shown before the interface is chosen, so it runs without an
		// interface address at first.
		DomoIPManagerPanel dipmp = new DomoIPManagerPanel();
		add(dipmp, BorderLayout.CENTER);
		
		validate();
		// validate() comes first so the preferred size reflects the laid-out panel.
		setSize(getPreferredSize());

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
		
		// The chosen interface is handed to the panel, which sends through it from then on.
		dipmp.setNetworkInterfaceAddress(Utility.pickNetworkInterfaceAddress(this, false));
	}
}
