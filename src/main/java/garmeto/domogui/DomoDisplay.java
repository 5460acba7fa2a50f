/*
 * Shows one labelled numeric value read from a remote server's memory over UDP. refresh reads one
 * or two bytes, decodes them according to displayDataType, and writes the text into the value
 * label. It is driven by an internal Swing timer or by a shared PollingTimer, and only after
 * setDomoEnabled(true). An optional Semaphore wraps each read so that several components can share
 * one synchronisation object. getDisplayValue and calculateDisplayValue are protected hooks, so
 * subclasses can turn the raw number into other text.
 */
package garmeto.domogui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/** Remote Domo Diagnostic Display.
 */
public class DomoDisplay extends JPanel
                                implements ActionListener,
                                    DomoConstants,
                                    PollingListener,
                                    DomoComponent {
	private static final long serialVersionUID = -2617596037949027686L;
	/**
	 * Only VERTICAL changes the layout; any other orientation value, not just HORIZONTAL, gives
	 * the side-by-side layout.
	 */
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 0;

    private boolean     domoEnabled;
    private int         remoteMemoryAddress;
    private InetAddress remoteHost;
    private int         remotePort;
    /**
     * Codes 1 to 6 choose the decoding in refresh; any other value, including the default 0, sends
     * no request.
     */
    private int         displayDataType;
    private CommUDP     comm;
    private int         timeout = 1000;
    /**
     * Holds the result of the last sendCommand; it keeps its old value when refresh sends nothing
     * (disabled or unknown data type).
     */
    private boolean     responding;
    /**
     * Stays null until setSynchronization is called; both it and the blocking flag are handed as
     * they are to the Utility acquire/release helpers.
     */
    private Semaphore   semaphore;
    private boolean     blockingSemaphore;
    private boolean     selfTimed;
    private int         refreshMillis;
    private Timer       timer;
    private JLabel      labelLabel;
    private JLabel      valueLabel;

    /**
     * Builds only the layout; timer stays null and selfTimed false until one of the public
     * constructors finishes the setup.
     */
    private DomoDisplay(int orientation, String label) {
        domoEnabled         = false;
        remoteMemoryAddress = 0;
        try {remoteHost = InetAddress.getLocalHost();} catch(UnknownHostException e) {}
        remotePort         = CommUDP.PORT_COMM;
        comm               = new CommUDP();
        semaphore          = null;
        blockingSemaphore  = false;
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        labelLabel   = new JLabel(label);
        c.gridx      = 0;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = (orientation == VERTICAL)?  GridBagConstraints.SOUTH : GridBagConstraints.EAST;
        c.weightx    = 0.0D;
        c.weighty    = 0.0D;
        layout.setConstraints( labelLabel, c );
        add(labelLabel);

        valueLabel   = new JLabel();
        // With VERTICAL the value sits in the row below the label, and the label is anchored SOUTH
        // and the value NORTH so the two meet; otherwise the value sits to the right in the same
        // row.
        c.gridx      = ((orientation == VERTICAL)? 0 : 1);
        c.gridy      = ((orientation == VERTICAL)? 1 : 0);
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.fill       = (orientation == VERTICAL)?  GridBagConstraints.VERTICAL : GridBagConstraints.HORIZONTAL;
        c.anchor     = (orientation == VERTICAL)?  GridBagConstraints.NORTH    : GridBagConstraints.WEST ;
        c.weightx    = 0.0D;
        c.weighty    = 0.0D;
        layout.setConstraints(valueLabel, c);
        add(valueLabel);
    }

    public DomoDisplay(int orientation, String label, int refreshMillis) {
        this(orientation, label);
        selfTimed         = true;
        this.refreshMillis = refreshMillis;
        // The timer is created stopped; setDomoEnabled(true) starts it.
        timer             = new Timer(this.refreshMillis, this);
    }

    public DomoDisplay(int orientation, String label, PollingTimer poller) {
        this(orientation, label);
        selfTimed = false;
        poller.addPollingListener(this);
    }

    public DomoDisplay(String label, int refreshMillis)
    {    this(HORIZONTAL, label, refreshMillis);	}

    public DomoDisplay(String label, PollingTimer poller)
    {    this(HORIZONTAL, label, poller);	}

    public void setDisplayDataType(int dataType) {
        displayDataType = dataType;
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

    /** Reads the remote value according to the data type and updates the value label.
     */
    private void refresh() {
        if(!domoEnabled) {return;}

        // The matching release comes after the switch, and every case ends in break, so each
        // decoding path passes through it.
        Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
        switch (displayDataType) {
            case DATA_TYPE_SIGNED_BYTE : // signed byte
                responding =
                    comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1),
                                     remoteHost, remotePort, timeout);
                // Index 7 is taken as the first data byte, so a reply of at least 8 bytes is
                // needed; otherwise the label keeps its previous text.
                if (comm.getLastAnswerLength() >= 8) {
                    byte[] answer = comm.getLastAnswer();
                    valueLabel.setText(getDisplayValue(answer[7]));
                }
                break;
            case DATA_TYPE_UNSIGNED_BYTE : // unsigned byte
                responding =
                        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1),
                                         remoteHost, remotePort, timeout);
                if (comm.getLastAnswerLength() >= 8) {
                    byte[] answer = comm.getLastAnswer();
                    // Adding 256 to a negative byte gives its unsigned value: answer[7] = -56
                    // shows 200.
                    valueLabel.setText(getDisplayValue(answer[7]<0?answer[7]+256:answer[7]));
                }
                break;
            case DATA_TYPE_SIGNED_WORD_LE : // signed 16 bit, low byte first
                responding =
                        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2),
                                         remoteHost, remotePort, timeout);
                if (comm.getLastAnswerLength() >= 9) {
                    byte[] answer = comm.getLastAnswer();
                    // Worked example for low byte first: answer[7] = 0x34, answer[8] = 0xFF gives
                    // 0xFF34 = 65332; bit 15 is set, so 65536 is subtracted and -204 is shown.
                    int res = answer[8]<0?answer[8]+256:answer [8];
                    res <<=8;
                    res |= (answer[7]<0?answer[7]+256:answer [7]);
                    if((res & 0x8000) != 0) {res -=65536; }
                    valueLabel.setText(getDisplayValue(res));
                }
                break;
            case DATA_TYPE_UNSIGNED_WORD_LE : // unsigned 16 bit, low byte first
                responding =
                        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2),
                                         remoteHost, remotePort, timeout);
                // Same assembly as case 3 but without the sign step, so 0xFF34 shows 65332.
                if (comm.getLastAnswerLength() >= 9) {
                    byte[] answer = comm.getLastAnswer();
                    int res = answer[8]<0?answer[8]+256:answer [8];
                    res <<=8;
                    res |= (answer[7]<0?answer[7]+256:answer [7]);
                    valueLabel.setText(getDisplayValue(res));
                }
                break;
            case DATA_TYPE_SIGNED_WORD_BE : // signed 16 bit, high byte first
                responding =
                        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2),
                                         remoteHost, remotePort, timeout);
                if (comm.getLastAnswerLength() >= 9) {
                    byte[] answer = comm.getLastAnswer();
                    // High byte first: answer[7] = 0x01, answer[8] = 0x02 gives 0x0102 = 258; in
                    // case 5 a value with bit 15 set is made negative as in case 3.
                    int res = answer[7]<0?answer[7]+256:answer [7];
                    res <<=8;
                    res |= (answer[8]<0?answer[8]+256:answer [8]);
                    if((res & 0x8000) != 0) {res -=65536; }
                    valueLabel.setText(getDisplayValue(res));
                }
                break;
            case DATA_TYPE_UNSIGNED_WORD_BE : // unsigned 16 bit, high byte first
                responding =
                        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2),
                                         remoteHost, remotePort, timeout);
                if (comm.getLastAnswerLength() >= 9) {
                    byte[] answer = comm.getLastAnswer();
                    int res = answer[7]<0?answer[7]+256:answer [7];
                    res <<=8;
                    res |= (answer[8]<0?answer[8]+256:answer [8]);
                    valueLabel.setText(getDisplayValue(res));
                }
                break;
            // Unknown types neither send nor update, and the semaphore is still released below.
            default :
                ;
        }
        Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
    }

    /**
     * Subclasses can override this to replace the text entirely, as DomoDisplayFormula does, which
     * then skips calculateDisplayValue.
     */
    protected String getDisplayValue(int readValue)
    {   return Integer.toString(calculateDisplayValue(readValue)); }

    /**
     * Identity by default; the override point for a numeric scaling that keeps integer output.
     */
    protected int calculateDisplayValue(int readValue)
    {   return readValue; }

    /** Specifies the outbound NIC for this connection.
     */
    public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
    {   comm.setNetworkInterfaceAddress(interfaceAddress);  }

    public void pollingPerformed(Object source, long timeMillis)
    {   if(!selfTimed) {refresh();} }

    /**
     * Only the internal timer has this panel as an action listener, so this runs on timer ticks in
     * self-timed mode.
     */
    public void actionPerformed(ActionEvent e)
    {   if (selfTimed) {refresh();} }

	public boolean isSelfTimed()
	{   return selfTimed;   }

    /** Timeout for the remote server interrogation.
     */
    public int getTimeout() {return timeout;}
    public void setTimeout(int t) {
        // A zero or negative timeout falls back to the default of 1000.
        if(t > 0) {timeout = t;} else {timeout = 1000;}
    }

    /** Modify the label font property.
     */
    public void setLabelFont(Font f)
    {   labelLabel.setFont(f); }

    /** Modify the value font property.
     */
    public void setValueFont(Font f)
    {   valueLabel.setFont(f); }

    /** Modify the label icon property.
     */
    public void setIcon(Icon i)
    {   labelLabel.setIcon(i); }

	/**
	 * The caller owns the semaphore; passing null removes synchronisation for later reads.
	 */
	public void setSynchronization(Semaphore semaphore, boolean blockingSemaphore)
	{   this.semaphore = semaphore; this.blockingSemaphore = blockingSemaphore; }

	public boolean isResponding()
	{   return responding;  }
}
