/*
 * Builds a window of nine controls that all address the same remote memory word, -7548, on the
 * board named by the first argument. main sets the system look and feel, then the constructor asks
 * for a network interface and fills a grid of five rows and two columns. Every control gets the
 * chosen interface address, the host, CommUDP.PORT_COMM and the memory address, and in each block
 * setDomoEnabled(true) comes only after those setters.
 */
package garmeto.testapps;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.UIManager;

import garmeto.comm.CommUDP;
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

/**
 * Applicazione di test per l'esempio di utilizzo dei componenti grafici
 * della libreria per il protocollo domotico.
 * Come unico parametro di avvio accetta l'indirizzo della scheda
 * (10.0.0.20 se assente).
 * Utilizza il metodo {@link Utility#pickNetworkInterface(java.awt.Window, boolean)}
 * per la selezione dell'interfaccia di rete.
 */
public class DomoGuiTest extends JFrame
{
	private static final long serialVersionUID = -8766134608573502596L;

	/** Metodo principale: attiva l'applicazione.
	 */
	public static void main(String[] args)
	{
		// If switching the look and feel fails, the error is swallowed and the window still opens
		// with the default look.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{}
		new DomoGuiTest(args.length > 0 ? args[0] : "10.0.0.20");
	}

	/** Unico costruttore.
	 *  Si occupa di creare tutti i componenti nella finestra principale e
	 *  rendere visibile l'applicazione.
	 */
	public DomoGuiTest(String remoteHost)
	{
		super("JDomo");
		// This runs after super, so the frame already exists and can be passed as the Window
		// argument; the address it yields is reused by every control below.
		Utility.NetworkInterfaceData ifaceData = Utility.pickNetworkInterface(this, false);
		// Five rows by two columns with 10 pixel gaps give ten cells for the nine controls added
		// below, so one cell stays empty.
		setLayout(new GridLayout(5,2,10,10));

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
		// The toggle carries two payloads, 1000 for the pressed state and 2000 for the released
		// state, each built by Utility.wordDataBE.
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

		DomoDisplay d = new DomoDisplay(DomoDisplay.HORIZONTAL,
										"Current",
										300);
		d.setNetworkInterfaceAddress(ifaceData.address);
		d.setRemoteHost(remoteHost);
		d.setRemotePort(CommUDP.PORT_COMM);
		d.setRemoteMemoryAddress(-7548);
		d.setDisplayDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		d.setDomoEnabled(true);
		add(d);

		// The variable d is reused here; the first display is already held by the frame, so
		// replacing the reference does not remove it from the window.
		d = new DomoDisplay(DomoDisplay.HORIZONTAL,
							"Current*2",
							300)
		{
			private static final long serialVersionUID = 950058396499891738L;

			@Override
			protected String getDisplayValue(int readValue)
			{
				// Doubles the read value before showing it, so a read of 1500 is displayed as
				// 3000; a read above Integer.MAX_VALUE / 2 would wrap to a negative number.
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

		DomoDiagEditBit deb = new DomoDiagEditBit("OutPut ", 300);
		deb.setNetworkInterfaceAddress(ifaceData.address);
		deb.setRemoteHost(remoteHost);
		deb.setRemotePort(CommUDP.PORT_COMM);
		deb.setRemoteMemoryAddress(-7548);
		btb.setActionBitNumber(0);
		deb.setDomoEnabled(true);
		add(deb);
		
		DomoDiagDisplayBit ddb = new DomoDiagDisplayBit("Input ", 300);
		ddb.setNetworkInterfaceAddress(ifaceData.address);
		ddb.setRemoteHost(remoteHost);
		ddb.setRemotePort(CommUDP.PORT_COMM);
		ddb.setRemoteMemoryAddress(-7548);
		btb.setActionBitNumber(0);
		ddb.setDomoEnabled(true);
		add(ddb);
		
		// The slider range -30000..30000 starts at 0 and uses the same data type as the
		// displays.
		DomoSlider ds = new DomoSlider("Slider", -30000, 30000, 0);
		ds.setNetworkInterfaceAddress(ifaceData.address);
		ds.setRemoteHost(remoteHost);
		ds.setRemotePort(CommUDP.PORT_COMM);
		ds.setDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
		ds.setRemoteMemoryAddress(-7548);
		ds.setDomoEnabled(true);
		add(ds);

		// A fixed size of 500 by 300 is set rather than a packed one, so the grid cells share that
		// area equally.
		setSize(500, 300);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}
}
