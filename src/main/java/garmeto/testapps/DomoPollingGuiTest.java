package garmeto.testapps;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.UIManager;

import garmeto.comm.CommUDP;
import garmeto.domogui.DomoBidirectionalSlider;
import garmeto.domogui.DomoBitButton;
import garmeto.domogui.DomoBitToggleButton;
import garmeto.domogui.DomoButton;
import garmeto.domogui.DomoConstants;
import garmeto.domogui.DomoDiagDisplayBit;
import garmeto.domogui.DomoDiagEditBit;
import garmeto.domogui.DomoDisplay;
import garmeto.domogui.DomoSlider;
import garmeto.domogui.DomoToggleButton;
import garmeto.misc.Utility;
import garmeto.polling.PollingTimer;

/**
 * Applicazione di test per l'esempio di utilizzo dei componenti grafici
 * della libreria per il protocollo domotico.
 * La differenza rispetto a {@link DomoGuiTest} sta nella gestione
 * degli eventi per la lettura delle informazioni: in questo caso la
 * lettura periodica dei componenti &egrave; guidata da un unico
 * {@link PollingTimer} condiviso.
 * Come unico parametro di avvio accetta l'indirizzo della scheda
 * (10.0.0.20 se assente).
 * Utilizza il metodo {@link Utility#pickNetworkInterface(java.awt.Window, boolean)}
 * per la selezione dell'interfaccia di rete.
 */
public class DomoPollingGuiTest extends JFrame
{
	private static final long serialVersionUID = -8766134608573502596L;

	/** Metodo principale: attiva l'applicazione.
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{}
		new DomoPollingGuiTest(args.length > 0 ? args[0] : "10.0.0.20");
	}

	/** Unico costruttore.
	 *  Si occupa di creare tutti i componenti nella finestra principale e
	 *  rendere visibile l'applicazione.
	 */
	public DomoPollingGuiTest(String remoteHost)
	{
		super("JDomo GUI Test (Polling)");
		// One timer is shared by all polling components; at 50 ms for both intervals each reader
		// is polled in turn, 50 ms apart.
		PollingTimer poller = new PollingTimer();
		poller.setInterInterval(50);
		poller.setIntraInterval(50);
		Utility.NetworkInterfaceData ifaceData = Utility.pickNetworkInterface(this, false);
		// Four rows by three columns hold the ten components added below.
		setLayout(new GridLayout(4,3,10,10));

		DomoButton db = new DomoButton("Button");
		db.setNetworkInterfaceAddress(ifaceData.address);
		db.setRemoteHost(remoteHost);
		db.setRemotePort(CommUDP.PORT_COMM);
		db.setRemoteMemoryAddress(-7548);
		db.setOutputData(Utility.wordDataBE(3000));
		db.setFont(db.getFont().deriveFont(Font.BOLD, 12f));
		db.setDomoEnabled(true);
		add(db);

		DomoToggleButton tb = new DomoToggleButton("Toggle Button");
		tb.setNetworkInterfaceAddress(ifaceData.address);
		tb.setRemoteHost(remoteHost);
		tb.setRemotePort(CommUDP.PORT_COMM);
		tb.setRemoteMemoryAddress(-7548);
		tb.setOutputDataPressed(Utility.wordDataBE(1000));
		tb.setOutputDataReleased(Utility.wordDataBE(2000));
		tb.setDomoEnabled(true);
		add(tb);

		DomoBitButton bb = new DomoBitButton("Bit Normal Button");
		bb.setNetworkInterfaceAddress(ifaceData.address);
		bb.setRemoteHost(remoteHost);
		bb.setRemotePort(CommUDP.PORT_COMM);
		bb.setRemoteMemoryAddress(-7548);
		bb.setActionBitNumber(0);
		bb.setActionBitValue(false);
		bb.setDomoEnabled(true);
		add(bb);

		DomoBitToggleButton btb = new DomoBitToggleButton("Bit Toggle Button");
		btb.setNetworkInterfaceAddress(ifaceData.address);
		btb.setRemoteHost(remoteHost);
		btb.setRemotePort(CommUDP.PORT_COMM);
		btb.setRemoteMemoryAddress(-7548);
		btb.setActionBitNumber(0);
		btb.setActionBitValuePressed(true);
		btb.setActionBitValueReleased(false);
		btb.setDomoEnabled(true);
		add(btb);

		// Readers take the shared poller and register with it, so they are polled in turn instead
		// of each on its own schedule.
		DomoDisplay d = new DomoDisplay(DomoDisplay.HORIZONTAL,
										"Current",
										poller);
		d.setNetworkInterfaceAddress(ifaceData.address);
		d.setRemoteHost(remoteHost);
		d.setRemotePort(CommUDP.PORT_COMM);
		d.setRemoteMemoryAddress(-7548);
		d.setDisplayDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		d.setDomoEnabled(true);
		add(d);

		d = new DomoDisplay(DomoDisplay.HORIZONTAL,
							"Current*2",
							poller)
		{
			private static final long serialVersionUID = -5727580721226153432L;

			@Override
			protected String getDisplayValue(int readValue)
			{
				return Integer.toString(readValue * 2);
			}
		};
		d.setNetworkInterfaceAddress(ifaceData.address);
		d.setRemoteHost(remoteHost);
		d.setRemotePort(CommUDP.PORT_COMM);
		d.setRemoteMemoryAddress(-7548);
		d.setDisplayDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		d.setDomoEnabled(true);
		add(d);

		DomoDiagEditBit deb = new DomoDiagEditBit("OutPut ", poller);
		deb.setNetworkInterfaceAddress(ifaceData.address);
		deb.setRemoteHost(remoteHost);
		deb.setRemotePort(CommUDP.PORT_COMM);
		deb.setRemoteMemoryAddress(-7548);
		// This call acts on btb, not on deb.
		btb.setActionBitNumber(0);
		deb.setDomoEnabled(true);
		add(deb);
		
		DomoDiagDisplayBit ddb = new DomoDiagDisplayBit("Input ", poller);
		ddb.setNetworkInterfaceAddress(ifaceData.address);
		ddb.setRemoteHost(remoteHost);
		ddb.setRemotePort(CommUDP.PORT_COMM);
		ddb.setRemoteMemoryAddress(-7548);
		// This call acts on btb again, not on ddb.
		btb.setActionBitNumber(0);
		ddb.setDomoEnabled(true);
		add(ddb);
		
		DomoSlider ds = new DomoSlider("Slider", -30000, 30000, 0);
		ds.setNetworkInterfaceAddress(ifaceData.address);
		ds.setRemoteHost(remoteHost);
		ds.setRemotePort(CommUDP.PORT_COMM);
		// Signed here, while the displays read unsigned.
		ds.setDataType(DomoConstants.DATA_TYPE_SIGNED_WORD_BE);
		ds.setRemoteMemoryAddress(-7548);
		ds.setDomoEnabled(true);
		add(ds);
		
		// The bidirectional slider also takes the poller, so its reads share the same rotation.
		DomoBidirectionalSlider bi = new DomoBidirectionalSlider("BiSlider", -30000, 30000, 0, poller);
		bi.setNetworkInterfaceAddress(ifaceData.address);
		bi.setRemoteHost(remoteHost);
		bi.setRemotePort(CommUDP.PORT_COMM);
		bi.setDataType(DomoConstants.DATA_TYPE_SIGNED_WORD_BE);
		bi.setRemoteMemoryAddress(-7548);
		bi.setDomoEnabled(true);
		add(bi);

		// Started only after all components are built, so the first round polls them all.
		poller.start();
		setSize(500, 300);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
