/*
 * Puts a label, a checkbox and Set/Reset buttons in one row, so that one bit of a remote server's
 * memory can be watched and changed over UDP through CommUDP. The bit is read again either by an
 * internal Swing timer (self-timed constructor) or by a shared PollingTimer (poller constructor).
 * Each read stores the tested bit in the checkbox. The buttons send setBit or resetBit commands
 * for the same address and bit. Nothing is sent until setDomoEnabled(true) has been called, and
 * the bit number, host, port and timeout should be set before that.
 */
package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/** Remote Domo Diagnostic Edit Bit. Shows a single JCheckBox showing the controlled bit status.
 *  Also a button to SET and RESET the value.
 */
public class DomoDiagEditBit extends JPanel
                          implements ActionListener,
                                     DomoConstants,
                                     PollingListener,
                                     DomoComponent {
	private static final long serialVersionUID = -2617596037949027686L;
	/**
	 * Gates all traffic: refresh and actionPerformed both return at once while this is false, so
	 * no packet leaves before setDomoEnabled(true).
	 */
	private boolean     domoEnabled;
    private InetAddress remoteHost;
    private int         remotePort;
    private int         remoteMemoryAddress;
    private CommUDP     comm;
    private int         timeout;
    private boolean     selfTimed;
    private int         refreshMillis;
    private Timer       timer;
    private JCheckBox   pollCheckBox;
    private JButton     setValueButton;
    private JButton     resetValueButton;
    /**
     * One bit index is used both for reading and for Set/Reset; indexes 8 to 15 are addressed in
     * the byte after remoteMemoryAddress.
     */
    private int         actionBitNumber;

    public DomoDiagEditBit(String label) {
        domoEnabled = false;
        remoteMemoryAddress = 0;
        // If the local host cannot be resolved, the exception is dropped and remoteHost stays null
        // until setRemoteHost succeeds.
        try {remoteHost = InetAddress.getLocalHost();} catch(UnknownHostException e) {}
        remotePort   = CommUDP.PORT_COMM;
        comm         = new CommUDP();
        timeout      = 1000;
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        JLabel l = new JLabel(label);
        c.gridx      = 0;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.EAST;
        c.weightx    = 0.0D;
        c.weighty    = 1.0D;
        layout.setConstraints( l, c );
        add(l);

        pollCheckBox = new JCheckBox("", false);
        pollCheckBox.addActionListener(this);
        c.gridx      = 1;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.CENTER;
        c.weightx    = 0.0D;
        c.weighty    = 1.0D;
        layout.setConstraints(pollCheckBox, c);
        add(pollCheckBox);

        setValueButton = new JButton("Set");
        setValueButton.addActionListener(this);
        c.gridx      = 2;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.CENTER;
        c.weightx    = 0.0D;
        c.weighty    = 1.0D;
        layout.setConstraints(setValueButton, c);
        add(setValueButton);

        resetValueButton = new JButton("Reset");
        resetValueButton.addActionListener(this);
        c.gridx      = 3;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.CENTER;
        c.weightx    = 0.0D;
        c.weighty    = 1.0D;
        layout.setConstraints(resetValueButton, c);
        add(resetValueButton);
    }

    /**
     * The timer uses this panel as its listener, so each tick arrives in actionPerformed; it is
     * created stopped and only runs after setDomoEnabled(true).
     */
    public DomoDiagEditBit(String label, int refreshMillis) {
        this(label);
        selfTimed         = true;
        this.refreshMillis = refreshMillis;
        timer             = new Timer(this.refreshMillis, this);
    }

    /**
     * No timer is created here, so refreshes come only through pollingPerformed and setDomoEnabled
     * just flips the flag.
     */
    public DomoDiagEditBit(String label, PollingTimer poller) {
        this(label);
        selfTimed = false;
        poller.addPollingListener(this);
    }

    /** Set the remote address of domotic information for this componet on a remote Domotic Server.
     */
    public void setRemoteMemoryAddress(int address) {
        remoteMemoryAddress = address;
    }

    /** Set the host of the remote Domotic Server.
     */
    public boolean setRemoteHost(String host) {
        try{
            // If the lookup fails, the previous host is kept and false is returned.
            remoteHost = InetAddress.getByName(host);
            return true;
        } catch(UnknownHostException e) {
            return false;
        }
    }

    public void setRemotePort(int port) {
        remotePort = port;
    }

    /** Start/Stop the data exchange with the Domotic Server.
     */
    public void setDomoEnabled(boolean enable) {
        // The guard is needed because timer is only created by the self-timed constructor.
        if (selfTimed) {
            if (enable)    {timer.start();} else {timer.stop();}
        }
        domoEnabled = enable;
    }

    /** Is the data exchange with the Domotic server enabled.
     */
    public boolean isDomoEnabled() {
        return domoEnabled;
    }

    /** Reads the remote bit and updates the checkbox.
     */
    private void refresh() {
        int remoteBit = actionBitNumber;
        if(!domoEnabled) {return;}
        int remoteAdr = remoteMemoryAddress;
        // Worked example: actionBitNumber 11 reads remoteMemoryAddress + 1 and tests bit 3, mask 1
        // << 3 = 8; actionBitNumber 5 reads remoteMemoryAddress itself with mask 32.
        if (actionBitNumber>7) {
        	remoteAdr++;
        	remoteBit = actionBitNumber - 8; }
        else {
        	remoteBit = actionBitNumber; }
        comm.sendCommand(CommProtocol.readMemory(remoteAdr, 1), remoteHost, remotePort, timeout);
        // The reply byte at index 7 is taken as the value read; a shorter answer, such as no
        // reply, leaves the checkbox unchanged.
        if (comm.getLastAnswerLength()>=8) {
            byte[] answer = comm.getLastAnswer();
            int res = 1;
            res <<= remoteBit;
            if((res & answer[7]) != 0) {
            	pollCheckBox.setSelected(true); }
            else {
            	pollCheckBox.setSelected(false); }
        }
    }

    public void actionPerformed(ActionEvent e) {
    	int remoteBit = actionBitNumber;
        if(!domoEnabled) {return;}
        int remoteAdr = remoteMemoryAddress;
        // This is the same split as in refresh, so Set and Reset act on exactly the bit the
        // checkbox shows.
        if (actionBitNumber>7) {
    		remoteAdr++;
    		remoteBit = actionBitNumber - 8; }
        else {
    		remoteBit = actionBitNumber; }
    	// A click on the checkbox matches none of these branches, so it sends nothing and the next
    	// refresh overwrites its local state.
    	if         (e.getSource() == timer         && selfTimed) {refresh();}
    	else if (e.getSource()  == setValueButton) {
    		comm.sendCommand(CommProtocol.setBit(remoteAdr, remoteBit),
                             remoteHost, remotePort, timeout);
    	}
    	else if (e.getSource()  == resetValueButton) {
    		comm.sendCommand(CommProtocol.resetBit(remoteAdr, remoteBit),
                             remoteHost, remotePort, timeout);
    	}
    }

    public void setActionBitNumber(int n)
    {	actionBitNumber = n; }

    /** Specifies the outbound NIC for this connection.
     */
    public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
    {   comm.setNetworkInterfaceAddress(interfaceAddress); }

	public void pollingPerformed(Object source, long timeMillis) {
		if(!selfTimed) {refresh();}
	}

	public boolean isSelfTimed() {
		return selfTimed;
	}

    /** Timeout for the remote server interrogation.
     */
    public int getTimeout() {return timeout;}
    public void setTimeout(int t) {
        // A zero or negative timeout falls back to 1000.
        if(t > 0) {timeout = t;} else {timeout = 1000;}
    }

}
