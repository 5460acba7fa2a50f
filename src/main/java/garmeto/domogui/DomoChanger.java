/*
 * Swing panel with an increment button, a decrement button and a progress bar that shows an
 * integer held in remote memory. refresh reads that value over UDP, either on a private Swing
 * timer or on each callback from a shared PollingTimer, and decodes it by data type into
 * currentValue and the bar. A button press moves currentValue by valueStep, clamps it to the range
 * and writes it back through update. Holding the button lets a 40 ms autorepeat timer keep
 * stepping by autorepeatStep. Passing min greater than max inverts both the bar and the direction
 * of the buttons.
 */
package garmeto.domogui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

// DOMOGUI
// Up/down GUI component:
// - two buttons (one to increase the value, one to decrease it), with
//   icons and/or text captions;
// - value display, rendered as a progress bar.
//

public class DomoChanger extends JPanel implements DomoConstants, PollingListener, ActionListener, MouseListener, DomoComponent
{
	private static final long serialVersionUID = -2617596037949027686L;

	/**
	 * Orientation picks grid cells. TOP_DOWN stacks increment, bar, decrement from top to bottom;
	 * BOTTOM_UP puts decrement on top; LEFT_RIGHT places increment, bar, decrement from left to
	 * right; RIGHT_LEFT mirrors it.
	 */
	public static final int TOP_DOWN = 0;
	public static final int BOTTOM_UP = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int RIGHT_LEFT = 3;
	
	private boolean domoEnabled;
	
	private InetAddress remoteHost;
	private int remotePort;
	private int remoteMemoryAddress;
	
	/**
	 * Starts at 0, which matches no DomoConstants value. Until setDataType is called, refresh
	 * reads nothing and update writes a single byte.
	 */
	private int dataType;
	
	/**
	 * Value in the remote's own scale, before any inversion for display; both the last read and
	 * button steps overwrite it.
	 */
	private int currentValue;
	private int valueStep;
	private int minValue;
	private int maxValue;
	
	/**
	 * After the constructor, minValue is always no greater than maxValue; inverted records whether
	 * a swap was needed.
	 */
	private boolean inverted;
	
	private CommUDP comm;
	private int timeout;
	
	/**
	 * True only when the refreshMillis constructor is used. The timer is created only there and is
	 * touched only when this flag is set.
	 */
	private boolean selfTimed;
	private int refreshMillis;
	private javax.swing.Timer timer;
	private javax.swing.Timer autorepeatTimer;
	/**
	 * Ticks counted since the current press, the button being held, and the step applied on each
	 * tick after the delay.
	 */
	private int autorepeatTicks;
	private Object autorepeatSource;
	private int autorepeatStep;
	
	private JButton incrementButton;
	private JButton decrementButton;
	private JProgressBar progressBar;
	
	private DomoChanger(int orientation, String incrementLabel, String decrementLabel, Icon incrementIcon, Icon decrementIcon,
			int min, int max, int step)
	{
		valueStep = step;
		
		// For example, min=100 and max=0 give inverted=true, minValue=0 and maxValue=100. Equal
		// values also take this branch, but the swap changes nothing.
		if(max > min)
		{
			inverted = false;
			minValue = min;
			maxValue = max;
		}
		else
		{
			inverted = true;
			minValue = max;
			maxValue = min;
		}
		
		timeout = 1000;
		
		domoEnabled = false;
		
		remoteMemoryAddress = 0;
		try
		{
			remoteHost = InetAddress.getLocalHost();
		}
		catch(UnknownHostException ex) {}
		remotePort = CommUDP.PORT_COMM;		
		
		comm = new CommUDP();

		// Both Swing timers report to this panel's actionPerformed, which tells them apart by
		// event source.
		autorepeatTimer = new javax.swing.Timer(40, this);
		autorepeatTicks = 0;
		// A step of 0 means a held button keeps calling update() on each tick without moving the
		// value, until setAutorepeatStep is called.
		autorepeatStep = 0;
		
		// Construct components.
		
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		
		// Create "increment" button.
		
		incrementButton = new JButton(incrementLabel, incrementIcon);
		incrementButton.addMouseListener(this);
		
		// A single constraints object is reused for all three children, so each block must
		// overwrite gridx and gridy. An unknown orientation leaves them at GridBagConstraints
		// defaults.
		if(orientation == TOP_DOWN)
		{
			constraints.gridx = 0;
			constraints.gridy = 0;
		}
		else if(orientation == BOTTOM_UP)
		{
			constraints.gridx = 0;
			constraints.gridy = 2;
		}
		else if(orientation == LEFT_RIGHT)
		{
			constraints.gridx = 0;
			constraints.gridy = 0;
		}
		else if(orientation == RIGHT_LEFT)
		{
			constraints.gridx = 2;
			constraints.gridy = 0;
		}
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// The buttons fill their cells and get weight 1, so they absorb extra space. The bar below
		// uses NONE with weight 0 and keeps its preferred size.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		layout.setConstraints(incrementButton, constraints);
		this.add(incrementButton);

		// Create progress bar.
		
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, minValue, maxValue);
		progressBar.setStringPainted(true);
		
		if(orientation == TOP_DOWN)
		{
			constraints.gridx = 0;
			constraints.gridy = 1;
		}
		else if(orientation == BOTTOM_UP)
		{
			constraints.gridx = 0;
			constraints.gridy = 1;
		}
		else if(orientation == LEFT_RIGHT)
		{
			constraints.gridx = 1;
			constraints.gridy = 0;
		}
		else if(orientation == RIGHT_LEFT)
		{
			constraints.gridx = 1;
			constraints.gridy = 0;
		}
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		layout.setConstraints(progressBar, constraints);
		this.add(progressBar);

		// Create "decrement" button.
		
		decrementButton = new JButton(decrementLabel, decrementIcon);
		decrementButton.addMouseListener(this);
		
		if(orientation == TOP_DOWN)
		{
			constraints.gridx = 0;
			constraints.gridy = 2;
		}
		else if(orientation == BOTTOM_UP)
		{
			constraints.gridx = 0;
			constraints.gridy = 0;
		}
		else if(orientation == LEFT_RIGHT)
		{
			constraints.gridx = 2;
			constraints.gridy = 0;
		}
		else if(orientation == RIGHT_LEFT)
		{
			constraints.gridx = 0;
			constraints.gridy = 0;
		}
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		layout.setConstraints(decrementButton, constraints);
		this.add(decrementButton);
	}
	
	public DomoChanger(int orientation, String incrementLabel, String decrementLabel, Icon incrementIcon, Icon decrementIcon,
			int min, int max, int step, int refreshMillis)
	{
		this(orientation, incrementLabel, decrementLabel, incrementIcon, decrementIcon, min, max, step);
		
		selfTimed = true;
		this.refreshMillis = refreshMillis;
		// The refresh timer is created here but only starts when setDomoEnabled(true) is called.
		timer = new javax.swing.Timer(this.refreshMillis, this);		
	}
	
	public DomoChanger(int orientation, String incrementLabel, String decrementLabel, Icon incrementIcon, Icon decrementIcon,
			int min, int max, int step, PollingTimer poller)
	{
		this(orientation, incrementLabel, decrementLabel, incrementIcon, decrementIcon, min, max, step);
		
		selfTimed = false;
		// Registers for polling callbacks. refresh then runs on each tick, but it still returns
		// early while domo is disabled.
		poller.addPollingListener(this);		
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	
	public void setRemoteMemoryAddress(int address)
	{
		remoteMemoryAddress = address;
	}
	
	public boolean setRemoteHost(String host)
	{
		try
		{
			remoteHost = InetAddress.getByName(host);
			return true;
		}
		catch(UnknownHostException ex) {}
		return false;
	}
	
	public void setRemotePort(int port)
	{
		remotePort = port;
	}
	
	public void setDomoEnabled(boolean enable)
	{
		// Only a self-timed changer owns a timer to start or stop. A polled one stays registered
		// and relies on the domoEnabled check in refresh.
		if(selfTimed)
		{
			if(enable)
				timer.start();
			else
				timer.stop();
		}
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled()
	{
		return domoEnabled;
	}
	
	/**
	 * Reads 1 or 2 bytes from remoteMemoryAddress; the payload starts at answer index 7. If the
	 * answer is shorter than the needed length (8 or 9 bytes), the switch breaks and currentValue
	 * and the bar keep their previous values.
	 */
	private void refresh()
	{
		byte[] answer;
		int res;
		
		if(!domoEnabled)
			return;
		
		switch(dataType)
		{
			case DATA_TYPE_SIGNED_BYTE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 8)
						break;
					answer = comm.getLastAnswer();
					// A Java byte is signed, so this yields -128 to 127.
					currentValue = answer[7];
					// Inverted display mirrors within the range: with range 0..100, a value of 30
					// shows as 70.
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			case DATA_TYPE_UNSIGNED_BYTE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 8)
						break;
					answer = comm.getLastAnswer();
					// For example, a byte of -56 becomes 200, giving a range of 0 to 255.
					currentValue = (answer[7] < 0 ? answer[7] + 256 : answer[7]);
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			case DATA_TYPE_SIGNED_WORD_LE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 9)
						break;
					answer = comm.getLastAnswer();
					// Little-endian: answer[8] is the high byte. Bytes 0x34 at index 7 and 0x12 at
					// index 8 give 0x1234, or 4660.
					res = (answer[8] < 0 ? answer[8] + 256 : answer[8]);
					res = res << 8;
					res = res | (answer[7] < 0 ? answer[7] + 256 : answer[7]);
					// Sign extension.
					if((res & 32768) != 0)
						res = res - 65536;
					// For example, 0xFFFE (65534) has bit 15 set and becomes -2.
					currentValue = res;
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			case DATA_TYPE_UNSIGNED_WORD_LE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 9)
						break;
					answer = comm.getLastAnswer();
					res = (answer[8] < 0 ? answer[8] + 256 : answer[8]);
					res = res << 8;
					res = res | (answer[7] < 0 ? answer[7] + 256 : answer[7]);
					currentValue = res;
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			case DATA_TYPE_SIGNED_WORD_BE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 9)
						break;
					answer = comm.getLastAnswer();
					// Big-endian: answer[7] is the high byte. Bytes 0x12 at index 7 and 0x34 at
					// index 8 give 4660.
					res = (answer[7] < 0 ? answer[7] + 256 : answer[7]);
					res = res << 8;
					res = res | (answer[8] < 0 ? answer[8] + 256 : answer[8]);
					// Sign extension.
					if((res & 32768) != 0)
						res = res - 65536;
					currentValue = res;
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			case DATA_TYPE_UNSIGNED_WORD_BE:
				{
					comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost, remotePort, timeout);
					if(comm.getLastAnswerLength() < 9)
						break;
					answer = comm.getLastAnswer();
					res = (answer[7] < 0 ? answer[7] + 256 : answer[7]);
					res = res << 8;
					res = res | (answer[8] < 0 ? answer[8] + 256 : answer[8]);
					currentValue = res;
					if(inverted)
						progressBar.setValue(maxValue - currentValue + minValue);
					else
						progressBar.setValue(currentValue);
				}			
				break;
				
			// An unset or unknown data type performs no read at all.
			default:
				break;
		}
	}
	
	/**
	 * Redraws the bar first, even when disabled, so button presses always move the bar locally. It
	 * then encodes currentValue with the Utility helper matching the data type and writes it to
	 * the same address that refresh reads.
	 */
	private void update()
	{
		byte[] outputData;
		
		if(inverted)
			progressBar.setValue(maxValue - currentValue + minValue);
		else
			progressBar.setValue(currentValue);
		
		if(!domoEnabled)
			return;
		
		outputData = null;
		switch(dataType)
		{
			case DATA_TYPE_SIGNED_BYTE:
			case DATA_TYPE_UNSIGNED_BYTE:
				outputData = Utility.byteData(currentValue);
				break;
				
			case DATA_TYPE_SIGNED_WORD_LE:
			case DATA_TYPE_UNSIGNED_WORD_LE:
				outputData = Utility.wordDataLE(currentValue);
				break;
				
			case DATA_TYPE_SIGNED_WORD_BE:
			case DATA_TYPE_UNSIGNED_WORD_BE:
				outputData = Utility.wordDataBE(currentValue);
				break;

			default:
				// An unknown data type is written as a single byte.
				outputData = Utility.byteData(currentValue);
				break;
		}
			
		comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddress, outputData), remoteHost, remotePort, timeout);
	}
	
	/**
	 * Formats a value as a plain decimal string, for example -5 as "-5"; a subclass can override
	 * it.
	 */
	protected String getDisplayValue(int readValue)
	{
		return Integer.toString(readValue);
	}
	
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
	{
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}

	public void pollingPerformed(Object source, long timeMillis)
	{
		if(!selfTimed)
			refresh();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Refresh ticks only read, and they return before update() so that no write follows a
		// read.
		if(e.getSource() == timer)
		{
			if(selfTimed)
				refresh();
			return;
		}
		
		if(e.getSource() == autorepeatTimer)
		{
			autorepeatTicks++;
			// The first four ticks (about 160 ms) only rewrite the current value; stepping starts
			// on the fifth tick.
			if(autorepeatTicks > 4)
			{
				// When inverted, the decrement button raises currentValue. Because the bar is
				// mirrored, the decrement button still lowers the visible bar in both modes.
				if(autorepeatSource == (inverted ? decrementButton : incrementButton))
				{
					currentValue += autorepeatStep;
					if(currentValue > maxValue)
						currentValue = maxValue;
				}
				else if(autorepeatSource == (inverted ? incrementButton : decrementButton))
				{
					currentValue -= autorepeatStep;
					if(currentValue < minValue)
						currentValue = minValue;
				}
			}
		}
		
		// Reached for every event that is not from the refresh timer, including autorepeat ticks
		// before the delay ends, so each of them writes to the remote memory.
		update();
	}

	public boolean isSelfTimed()
	{
		return selfTimed;
	}
	
	public int getTimeout()
	{
		return timeout;
	}
	
	public void setTimeout(int t)
	{
		// Non-positive input falls back to 1000.
		if(t > 0)
			timeout = t;
		else
			timeout = 1000;
	}
	
	public void setAutorepeatStep(int s)
	{
		autorepeatStep = s;
	}
	
	public void setButtonFont(Font f)
	{
		incrementButton.setFont(f);
		decrementButton.setFont(f);
	}
	
	public void setValueFont(Font f)
	{
		progressBar.setFont(f);
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e)
	{
		// Acts only when the pressed button differs from the one already held, so a repeated press
		// event does not restart the repeat or step twice.
		if(autorepeatSource != e.getSource())
		{
			autorepeatTimer.stop();
			autorepeatSource = e.getSource();
			autorepeatTicks = 0;
			autorepeatTimer.start();
			// The first step uses valueStep and is written at once; later steps come from the
			// autorepeat timer with autorepeatStep.
			if(autorepeatSource == (inverted ? decrementButton : incrementButton))
			{
				currentValue += valueStep;
				if(currentValue > maxValue)
					currentValue = maxValue;
			}
			else if(autorepeatSource == (inverted ? incrementButton : decrementButton))
			{
				currentValue -= valueStep;
				if(currentValue < minValue)
					currentValue = minValue;
			}
			update();
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		// Clearing the source lets the next press on the same button act again, and stopping the
		// timer ends both stepping and repeated writes.
		autorepeatTimer.stop();
		autorepeatSource = null;
		autorepeatTicks = 0;
	}
}
