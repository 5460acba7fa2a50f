package garmeto.domogui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import garmeto.comm.CommDiscoveryListener;
import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;

/***********************************************************************************************************************
The DomoIPManagerPanel class implements a Panel that allows the user to manage (discover, and change IP configuration)
the set of DomoLinux devices connected to a certain interface.
***********************************************************************************************************************/
public class DomoIPManagerPanel extends JPanel implements ActionListener, CommDiscoveryListener {

	/*******************************************************************************************************************
	Attributes
	*******************************************************************************************************************/
	
	//SUID
	private static final long serialVersionUID = 3771435424802032959L;
	
	//Comm object
	private CommUDP comm;
	
	//Configuration
	private int timeout;
	private InetAddress broadcastAddress;
	
	//GUI
	private DefaultListModel nodeListModel;
	private JList nodeList;
	private JButton clearListButton;
	private JButton discoverButton;
	private JButton editIPButton;
	private JButton editNetmaskButton;
	private JCheckBox autoDiscoverCheckBox;
		
	/*******************************************************************************************************************
	Constructor
	
	Constructs a new DomoIPManagerPanel object and initializes the GUI components
	*******************************************************************************************************************/
	
	public DomoIPManagerPanel(){
		//Setup the layout
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		
		//Default timeout
		timeout = 1000;
		
		//Setup comm object
		comm = new CommUDP();
		
		//Setup broadcast address
		try {
			broadcastAddress = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		//Create the list of discovered nodes
		nodeListModel = new DefaultListModel();
		nodeList = new JList(nodeListModel);
		nodeList.setFont(new Font("courier", Font.PLAIN, 12));
		// The prototype value sizes each cell for the widest possible entry, so the list width
		// does not depend on the discovered nodes; it only works with the fixed-width font set
		// above.
		nodeList.setPrototypeCellValue("MAC=00:00:00:00:00:00  IP=255.255.255.255  Netmask=255.255.255.255");
		JScrollPane nodeListScrollPane = new JScrollPane(nodeList);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		// A gridheight of REMAINDER makes the list span every row down to the last one,
		// alongside all the buttons in column 1.
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		layout.setConstraints(nodeListScrollPane, constraints);
		this.add(nodeListScrollPane);
				
		//Button to clear the node list
		clearListButton = new JButton("Clear list");
		clearListButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 1;
		layout.setConstraints(clearListButton, constraints);
		this.add(clearListButton);
		
		discoverButton = new JButton("Discover nodes");
		discoverButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 1;
		layout.setConstraints(discoverButton, constraints);
		this.add(discoverButton);
		
		editIPButton = new JButton("Edit IP address");
		editIPButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 1;
		layout.setConstraints(editIPButton, constraints);
		this.add(editIPButton);
		
		editNetmaskButton = new JButton("Edit netmask");
		editNetmaskButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 1;
		layout.setConstraints(editNetmaskButton, constraints);
		this.add(editNetmaskButton);
		
		autoDiscoverCheckBox = new JCheckBox("Auto discover after edit", true);
		autoDiscoverCheckBox.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 1;
		layout.setConstraints(autoDiscoverCheckBox, constraints);
		this.add(autoDiscoverCheckBox);
	}
	
	/*******************************************************************************************************************
	discoveryCompleted(byte[][] responses)
	
	Signals the end of a node discovery operation. Responses that are too short or that are not discovery answers are
	skipped.
	*******************************************************************************************************************/
	
	public void discoveryCompleted(byte[][] responses) {
		//Loop over all received responses (some may be to commands other than discovery, or too short)
		for(int i = 0; i < responses.length; i++){
			// A discovery answer needs 17 bytes: header up to index 2, then 6 MAC bytes at 3..8, 4
			// IP bytes at 9..12 and 4 netmask bytes at 13..16; shorter replies would overflow the
			// copies below.
			if(responses[i].length < 17)
				continue;
			// Byte 2 identifies the reply type; only replies carrying this code are parsed as node
			// data.
			if(responses[i][2] != CommProtocol.JOB_DiscoverNodeResponse)
				continue;
			
			//It's a discover response, create a node object from it
			NodeData newNode = new NodeData();
			newNode.macAddress = new byte[6];
			newNode.macAddress[0] = responses[i][3];
			newNode.macAddress[1] = responses[i][4];
			newNode.macAddress[2] = responses[i][5];
			newNode.macAddress[3] = responses[i][6];
			newNode.macAddress[4] = responses[i][7];
			newNode.macAddress[5] = responses[i][8];
			newNode.ipAddress = new byte[4];
			newNode.ipAddress[0] = responses[i][9];
			newNode.ipAddress[1] = responses[i][10];
			newNode.ipAddress[2] = responses[i][11];
			newNode.ipAddress[3] = responses[i][12];
			newNode.netmask = new byte[4];
			newNode.netmask[0] = responses[i][13];
			newNode.netmask[1] = responses[i][14];
			newNode.netmask[2] = responses[i][15];
			newNode.netmask[3] = responses[i][16];
			
			//Check if the list already contains it
			int index = nodeListModel.indexOf(newNode);
			if(index < 0)
				nodeListModel.addElement(newNode);
			else
				nodeListModel.setElementAt(newNode, index);			
		}				
	}

	/*******************************************************************************************************************
	actionPerformed(ActionEvent e)
	
	actionPerformed handler
	*******************************************************************************************************************/

	@Override
	public void actionPerformed(ActionEvent e) {
		//Did the user request a discovery
		if(e.getSource() == discoverButton){
			//Send discovery command to broadcast
			if(!comm.sendDiscoveryCommand(CommProtocol.discoverNode(), broadcastAddress, CommUDP.PORT_COMM, timeout, this))
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);			
			}
		//Does the user want to clear the node list
		else if(e.getSource() == clearListButton){
			nodeListModel.clear();
		}
		//Does the user want to edit the selected node IP address
		else if(e.getSource() == editIPButton){
			//Get the currently selected node data
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			//Return if no node is selected
			if(selectedNode == null)
				return;
			
			//Prepare the current IP as a string
			StringBuffer current = new StringBuffer();
			// Java bytes are signed, so an octet above 127 comes out negative; adding 256 turns it
			// back into 0..255, e.g. byte -64 is shown as 192.
			for(int i = 0; i < selectedNode.ipAddress.length; i++){
				if(i > 0)
					current.append('.');
				current.append(selectedNode.ipAddress[i] < 0 ? (selectedNode.ipAddress[i] + 256) : selectedNode.ipAddress[i]);					
			}
			
			//Ask user for new IP
			String newIPString = (String)JOptionPane.showInputDialog(this, "New IP Address?", "IP Configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			// The typed text is resolved first so a name that cannot be resolved is rejected
			// before the numeric checks; the resolved address is then passed along with the
			// programming command.
			InetAddress newIPAddress = null;
			try {
				newIPAddress = InetAddress.getByName(newIPString);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A cancelled dialog yields null, and nothing is sent.
			if(newIPString == null)
				return;
			
			//Convert string format to 4 bytes
			String[] octetsString = newIPString.split("\\.");
			// Only dotted quads are accepted here, so a host name that resolved above is still
			// refused unless it is four numbers.
			if(octetsString.length != 4){
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] octets = new byte[octetsString.length];
			for(int i = 0; i < octets.length; i++){
				int j;
				try {
					j = Integer.parseInt(octetsString[i]);
				} catch (NumberFormatException nfe) {
					// Forcing -1 routes non-numeric parts into the same range error as
					// out-of-range values.
					j = -1;		//Not a number, reported as a format error below
				}
				if((j < 0) || (j > 255)){
					JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Values 128..255 wrap to negative bytes, which keeps the same bit pattern on the
				// wire.
				octets[i] = (byte)j;
			}
			
			//Send the programming command to the node
			if(comm.sendCommand(CommProtocol.programNodeIP(selectedNode.macAddress, octets), broadcastAddress, CommUDP.PORT_COMM, timeout, newIPAddress) == false){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
						
			//Auto rediscovery upon edit checked?
			if(autoDiscoverCheckBox.isSelected())
				discoverButton.doClick();
		}
		//Does the user want to edit the selected node netmask
		else if(e.getSource() == editNetmaskButton){
			//Get the currently selected node data
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			//Return if no node is selected
			if(selectedNode == null)
				return;
			
			//Prepare the current netmask as a string
			StringBuffer current = new StringBuffer();
			for(int i = 0; i < selectedNode.netmask.length; i++){
				if(i > 0)
					current.append('.');
				current.append(selectedNode.netmask[i] < 0 ? (selectedNode.netmask[i] + 256) : selectedNode.netmask[i]);					
			}
			
			//Get the current board IP address as an InetAddress object
			InetAddress boardIPAddress = null;
			try {
				// The node's current IP goes along with the netmask command, unlike the IP edit
				// which passes the newly entered address.
				boardIPAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Board IP error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//Ask user for new netmask
			String newNetmaskString = (String)JOptionPane.showInputDialog(this, "New netmask?", "Netmask Configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			if(newNetmaskString == null)
				return;
			
			//Convert string format to 4 bytes
			String[] octetsString = newNetmaskString.split("\\.");
			if(octetsString.length != 4){
				JOptionPane.showMessageDialog(this, "Wrong Netmask format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] octets = new byte[octetsString.length];
			for(int i = 0; i < octets.length; i++){
				int j;
				try {
					j = Integer.parseInt(octetsString[i]);
				} catch (NumberFormatException nfe) {
					j = -1;		//Not a number, reported as a format error below
				}
				if((j < 0) || (j > 255)){
					JOptionPane.showMessageDialog(this, "Wrong Netmask format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				octets[i] = (byte)j;
			}
			
			//Send the programming command to the node
			if(comm.sendCommand(CommProtocol.programNodeNetmask(selectedNode.macAddress, octets), broadcastAddress, CommUDP.PORT_COMM, timeout, boardIPAddress) == false){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
						
			//Auto rediscovery upon edit checked?
			if(autoDiscoverCheckBox.isSelected())
				discoverButton.doClick();
		}
	}

	/*******************************************************************************************************************
	setNetworkInterfaceAddress(InetAddress interfaceAddress)
	
	Sets the used network interface
	
	@param interfaceAddress		Address of the network interface to be used for communication
	*******************************************************************************************************************/

	public void setNetworkInterfaceAddress(InetAddress interfaceAddress) {
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}

	/*******************************************************************************************************************
	getTimeout()
	
	Getter method for the maximum amount of time the GUI should wait for a reply before displaying an error condition.
	@return 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public int getTimeout(){
		return timeout;
	}
	
	/*******************************************************************************************************************
	setTimeout()
	
	Sets the maximum amount of time the GUI should wait for a reply before displaying an error condition.
	@param newTimeout 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public void setTimeout(int newTimeout){
		// Zero or negative values fall back to the 1000 ms default, so timeout is always positive.
		if(newTimeout > 0)
			timeout = newTimeout;
		else
			timeout = 1000;
	}
}
