/*
 * Swing panel that finds Art-Net nodes on the network, lists them and lets the user reconfigure or
 * remote-control the selected one. A poll is broadcast through the ArtnetUDP helper. Each
 * OpPollReply handed back to discoveryCompleted gets extra queries over both the Art-Net link and
 * the CommUDP link, and is then stored as a NodeData in the list model. actionPerformed routes
 * every control by its event source: edit branches read the selected node, prefill a dialog,
 * validate the answer and send one command, and most then re-run discovery when auto-discover is
 * ticked. The shared timeout and the two UDP helpers serve every request.
 */
package garmeto.artnet.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import garmeto.artnet.ArtnetDiscoveryListener;
import garmeto.artnet.ArtnetProtocol;
import garmeto.artnet.ArtnetUDP;
import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;

/**
 * Registers itself as the listener for every control and passes itself as the callback to
 * sendDiscoveryCommand, so button presses arrive in actionPerformed and poll results arrive in
 * discoveryCompleted.
 */
public class ArtnetManagerPanel extends JPanel implements ActionListener, ArtnetDiscoveryListener{
	private static final long serialVersionUID = 3771435424802032959L;
	/**
	 * Sizes the per-port universe button array and its column of buttons. The universe edit branch
	 * builds a fixed four-entry array indexed by the same port number, so the two must stay equal.
	 */
	public final static int NUM_OUTPUT_UNIVERSES = 4;
	
	/**
	 * Art-Net link used for the poll broadcast, the ArtIpProg netmask query and netmask/port
	 * edits, and the ArtAddress name, subswitch and universe edits.
	 */
	private ArtnetUDP artnet;
	/**
	 * Second UDP link on CommUDP.PORT_COMM. It handles MAC and broadcast-IP lookups, IP
	 * programming, DMX enable/disable and the show remote-control commands.
	 */
	private CommUDP comm;
	/**
	 * Passed unchanged to every send. setTimeout keeps it positive, falling back to 1000.
	 */
	private int timeout;
	/**
	 * Destination of the discovery poll and of IP programming. It stays null if the literal cannot
	 * be parsed.
	 */
	private InetAddress broadcastAddress;
	/**
	 * Holds NodeData entries. discoveryCompleted replaces an entry equal to a new reply instead of
	 * adding a second one, and every edit branch casts the selection back to NodeData.
	 */
	private DefaultListModel nodeListModel; 
	private JList nodeList;
	private JButton clearListButton;
	private JButton discoverButton;
	private JButton editIPButton;
	private JButton editNetmaskButton;
	private JButton editBroadcastIPButton;
	private JButton editArtnetPortButton;
	private JButton editNameButton;
	private JButton editSubswitchButton;
	/**
	 * One button per output port, where index i edits port i. actionPerformed finds the pressed
	 * one by identity.
	 */
	private JButton editOutputUniverseButtons[];
	private JButton stopButton;
	private JButton playButton;
	private JButton recButton;
	/**
	 * A toggle, so its selected state records whether Pause was the last of Pause/Resume chosen.
	 * Play, record and stop clear it.
	 */
	private JToggleButton pauseButton;
	private JButton startDMXButton;
	private JButton stopDMXButton;
	/**
	 * Show number in the range 0 to 30000, sent with both play and record.
	 */
	private JSpinner m_showSpinner;
	/**
	 * Loop count in the range 0 to 255, sent only with play, as a single byte.
	 */
	private JSpinner m_loopSpinner;
	/**
	 * When ticked, each successful edit or transport command triggers a fresh discovery, so the
	 * list picks up the node's new settings.
	 */
	private JCheckBox autoDiscoverCheckBox;
	
	/**
	 * The gif resources are looked up relative to this class's package, so they must sit beside
	 * the class on the classpath.
	 */
	private ImageIcon stopIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("stop.gif")));
	private ImageIcon playIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("play.gif")));
	private ImageIcon pauseIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("pause.gif")));
	
	/**
	 * Builds a three-column grid. The node list fills column 0 over all rows, configuration
	 * buttons occupy columns 1 and 2, and the auto-discover box and a nested DMX panel span both
	 * button columns below them. One GridBagConstraints object is reused:
	 * GridBagLayout.setConstraints stores a copy, and every field is reassigned before each
	 * component so no value carries over from the previous one.
	 */
	public ArtnetManagerPanel(){
		GridBagConstraints constraints;
		GridBagLayout layout;

		constraints = new GridBagConstraints();
		layout = new GridBagLayout();
		this.setLayout(layout);
		
		// Default timeout, the same value setTimeout falls back to.
		timeout = 1000;
		artnet = new ArtnetUDP();
		comm = new CommUDP();
		
		try {
			// A numeric literal is parsed without a name lookup. On failure the address stays null
			// and the panel still builds.
			broadcastAddress = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		nodeListModel = new DefaultListModel();
		nodeList = new JList(nodeListModel);
		nodeList.setFont(new Font("courier", Font.PLAIN, 12)); // fixed-width font
		// Cell size comes from this sample text rather than from measuring every element. With the
		// fixed-width font, rows of similar text line up in columns.
		nodeList.setPrototypeCellValue("MAC=00:00:00:00:00:00  IP=255.255.255.255  Netmask=255.255.255.255");
		final JScrollPane nodeListScrollPane = new JScrollPane(nodeList);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		// REMAINDER makes the list span every row down to the last, so it sits beside all buttons,
		// the check box and the DMX panel.
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		// Weight 3 against 0.2 for the button columns gives the list column most of any extra
		// width when the panel grows.
		constraints.weightx = 3;
		constraints.weighty = 1.0;
		layout.setConstraints(nodeListScrollPane, constraints);
		this.add(nodeListScrollPane);
		
		clearListButton = new JButton("Clear list");
		clearListButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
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
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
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
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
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
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
		layout.setConstraints(editNetmaskButton, constraints);
		this.add(editNetmaskButton);

		editBroadcastIPButton = new JButton("Edit broadcast address");
		editBroadcastIPButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
		layout.setConstraints(editBroadcastIPButton, constraints);
		this.add(editBroadcastIPButton);

		editArtnetPortButton = new JButton("Edit artnet port number");
		editArtnetPortButton.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
		layout.setConstraints(editArtnetPortButton, constraints);
		this.add(editArtnetPortButton);

		editNameButton = new JButton("Edit board name");
		editNameButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
		layout.setConstraints(editNameButton, constraints);
		this.add(editNameButton);

		editSubswitchButton = new JButton("Edit subswitch value");
		editSubswitchButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.2;
		constraints.weighty = 1.0;
		layout.setConstraints(editSubswitchButton, constraints);
		this.add(editSubswitchButton);

		editOutputUniverseButtons = new JButton[NUM_OUTPUT_UNIVERSES];
		// Port i's button goes to column 2, row 2+i, so the four ports fill rows 2 to 5 beside the
		// column 1 buttons.
		for(int i=0; i<NUM_OUTPUT_UNIVERSES; i++){
			editOutputUniverseButtons[i] = new JButton("Edit universe for port " + i);
			editOutputUniverseButtons[i].addActionListener(this);
			constraints.gridx = 2;
			constraints.gridy = 2+i;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.weightx = 0.2;
			constraints.weighty = 1.0;
			layout.setConstraints(editOutputUniverseButtons[i], constraints);
			this.add(editOutputUniverseButtons[i]);
		}
		
		// Starts ticked. Its action events reach actionPerformed but match no branch and no
		// universe button, so only its selected state matters.
		autoDiscoverCheckBox = new JCheckBox("Auto discover after edit", true);
		autoDiscoverCheckBox.addActionListener(this);
		constraints.gridx = 1;
		constraints.gridy = 6;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 0.4;
		constraints.weighty = 1.0;
		layout.setConstraints(autoDiscoverCheckBox, constraints);
		this.add(autoDiscoverCheckBox);

		//nested panel with its own layout for the DMX controls
		GridBagLayout dmxPanelLayout = new GridBagLayout();
		JPanel dmxPanel = new JPanel(dmxPanelLayout);
		
		// The DMX panel sits in row 7 of the outer grid, spanning both button columns. Its
		// children below are placed with dmxPanelLayout in the panel's own grid coordinates,
		// reusing the same constraints object.
		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 0.4;
		constraints.weighty = 1.0;
		layout.setConstraints(dmxPanel, constraints);
		this.add(dmxPanel);
		dmxPanel.setBorder(new TitledBorder(new EtchedBorder(),"DMX Pen"));
		
		JLabel l;
		l = new JLabel("Show number:");
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(l, constraints);
		dmxPanel.add(l);
		
		// Model arguments are initial value, minimum, maximum and step: here 0, 0, 30000 and 1.
		m_showSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 30000, 1));
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(m_showSpinner, constraints);
		dmxPanel.add(m_showSpinner);
		
		l = new JLabel("Loop count:");
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(l, constraints);
		dmxPanel.add(l);
		
		// Capped at 255 so the value fits the single byte that play sends.
		m_loopSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
		constraints.gridx = 3;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(m_loopSpinner, constraints);
		dmxPanel.add(m_loopSpinner);
		
		constraints.gridx = 4;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		startDMXButton = new JButton("Enable DMX out");
		startDMXButton.addActionListener(this);
		dmxPanelLayout.setConstraints(startDMXButton, constraints);
		dmxPanel.add(startDMXButton);

		constraints.gridx = 5;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		stopDMXButton = new JButton("DisableDMX out");
		stopDMXButton.addActionListener(this);
		dmxPanelLayout.setConstraints(stopDMXButton, constraints);
		dmxPanel.add(stopDMXButton);
		
		// Second row of the DMX panel: stop and play each span two cells, and record and pause
		// take one each. This lines them up under the six cells of the first row.
		stopButton = new JButton(stopIcon);
		stopButton.addActionListener(this);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(stopButton, constraints);
		dmxPanel.add(stopButton);
		
		playButton = new JButton(playIcon);
		playButton.addActionListener(this);
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(playButton, constraints);
		dmxPanel.add(playButton);

		recButton = new JButton("Rec");
		recButton.addActionListener(this);
		constraints.gridx = 4;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(recButton, constraints);
		dmxPanel.add(recButton);

		pauseButton = new JToggleButton(pauseIcon);
		pauseButton.addActionListener(this);
		constraints.gridx = 5;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		dmxPanelLayout.setConstraints(pauseButton, constraints);
		dmxPanel.add(pauseButton);
		
	}

	/**
	 * Receives the raw datagrams gathered by a poll. Only packets that are OpPollReply become
	 * NodeData; others are skipped. For each reply it may make up to three request/response
	 * exchanges with the shared timeout: a Comm discover when the MAC is all zeros, a Comm
	 * broadcast-IP read, and an ArtIpProg for the netmask. A lookup that fails or gets a reply of
	 * the wrong type leaves that field as an empty array.
	 */
	public void discoveryCompleted(byte[][] answers) {
		for(int i=0; i<answers.length; i++)
			if( ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpPollReply, answers[i]) ){
				NodeData newNode = new NodeData();
				boolean result;
				byte[] answer = null;
				
				// The IP is read from the reply body, not taken from the datagram's sender. It is
				// needed first because every later query in this loop is sent to it.
				newNode.ipAddress = ArtnetProtocol.getIPFromPollReply(answers[i]);

				InetAddress remoteAddress = null;
				try {
					// getByAddress accepts only 4 or 16 bytes. Any other length lands in the
					// catch, which reports it and skips this reply without adding it to the list.
					remoteAddress = InetAddress.getByAddress(newNode.ipAddress);
				} catch (UnknownHostException e) {
					JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
					continue;
				}
				
				newNode.name = ArtnetProtocol.getLongNameFromPollReply(answers[i]);
				newNode.artnetPort = ArtnetProtocol.getPortFromPollReply(answers[i]);
				newNode.inputUniverses = ArtnetProtocol.getInputUniversesFromPollReply(answers[i]);
				newNode.outputUniverses = ArtnetProtocol.getOutputUniversesFromPollReply(answers[i]);
				newNode.subswitch = ArtnetProtocol.getSubswitchFromPollReply(answers[i]);
				
				newNode.macAddress = ArtnetProtocol.getMACAddressFromPollReply(answers[i]);
				if( newNode.macAddress[0]==0 && newNode.macAddress[1]==0 && newNode.macAddress[2]==0 && newNode.macAddress[3]==0 && newNode.macAddress[4]==0 && newNode.macAddress[5]==0 ){ //no MAC address in the poll reply, ask for it via COMM protocol
					// The discover request goes directly to the node's IP on the Comm port. A
					// reply carrying any other job code counts as a wrong answer.
					result = comm.sendCommand(CommProtocol.discoverNode(), remoteAddress, CommUDP.PORT_COMM, timeout);
					if( result ){
						answer = comm.getLastAnswer();
						if( CommProtocol.isCommPacketWithJob(CommProtocol.JOB_DiscoverNodeResponse, answer) ){
							newNode.macAddress = CommProtocol.getMACAddressFromDiscoverNodeResponse(answer);
						}
						else{ //wrong answer
							// An empty array marks the MAC as unknown. The IP edit later passes
							// whatever is stored here to programNodeIP.
							newNode.macAddress = new byte[0];
						}
					}
					else{ //rx error
						newNode.macAddress = new byte[0];
					}
				}

				// The broadcast IP is not taken from the poll reply, so it is read over the Comm
				// link for every node. An empty result leaves the broadcast edit dialog with an
				// empty prefill.
				result = comm.sendCommand(CommProtocol.readBroadcastIP(), remoteAddress, CommUDP.PORT_COMM, timeout);
				if( result ){
					answer = comm.getLastAnswer();
					if( CommProtocol.isCommPacketWithJob(CommProtocol.JOB_ReadBroadcastIPResponse, answer) ){
						newNode.broadcastIPAddress = CommProtocol.getBroadcastIPFromReadBroadcastIPResponse(answer);
					}
					else{ //wrong answer
						newNode.broadcastIPAddress = new byte[0];
					}
				}
				else{ //rx error
					newNode.broadcastIPAddress = new byte[0];
				}
				
				// An ArtIpProg built with two nulls and port -1 is sent, and the netmask is read
				// from the OpIpProgReply it brings back.
				result = artnet.sendCommand(ArtnetProtocol.artIpProg(null, null, -1), remoteAddress, ArtnetUDP.PORT_ARTNET, timeout);
				if( result ){
					answer = artnet.getLastAnswer();
					if( ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpIpProgReply, answer) ){
						newNode.netmask = ArtnetProtocol.getNetmaskFromIPProgReply(answer);
					}
					else{ //wrong answer
						newNode.netmask = new byte[0];
					}
				}
				else{ //rx error
					newNode.netmask = new byte[0];
				}
				
				// indexOf compares using NodeData's equals. A reply for a node already listed
				// replaces that entry at the same position; a new node is appended.
				int index = nodeListModel.indexOf(newNode);
				if( index<0 )
					nodeListModel.addElement(newNode);
				else
					nodeListModel.setElementAt(newNode, index);
		}
	}
	
	/**
	 * Routes on the identity of the event source. Apart from discover and clear, each branch needs
	 * a selected node and returns silently without one. Edit branches prefill a dialog, return on
	 * cancel, validate, resolve the node's address and send, showing an error dialog on a false
	 * return. When auto-discover is ticked they then call discoverButton.doClick(), which
	 * re-enters this method through the discover branch.
	 */
	public void actionPerformed(ActionEvent e){
		if( e.getSource()==discoverButton ){
			// The poll goes to the broadcast address with this panel as the listener. Replies
			// therefore arrive through discoveryCompleted, and the boolean here only decides
			// whether an error dialog is shown.
			if( artnet.sendDiscoveryCommand(ArtnetProtocol.artPoll(true), broadcastAddress, ArtnetUDP.PORT_ARTNET, timeout, this)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if( e.getSource()==clearListButton ){
			// Only empties the local list; nodes come back on the next discovery.
			nodeListModel.clear();
		}
		else if( e.getSource()==editIPButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			StringBuffer current;
			
			if( selectedNode==null )
				return;
			
			//fetch current IP address
			current = new StringBuffer();
			for(int i=0; i<selectedNode.ipAddress.length; i++){
				if(i>0)
					current.append('.');
				// Java bytes are signed, so octets above 127 are stored negative and 256 is added
				// back. For example, 192 is stored as -64 and printed as -64+256 = 192, giving
				// text such as 192.168.0.10.
				current.append( selectedNode.ipAddress[i]<0 ? selectedNode.ipAddress[i]+256 : selectedNode.ipAddress[i] );
			}
			
			//get new IP address string
			String newIPString = (String)JOptionPane.showInputDialog(this, "New IP Address?", "IP Configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			InetAddress newIPAddress = null;
			try {
				// The text is parsed by InetAddress first, and an unparseable string is reported
				// as a format error. The resulting address is handed on to programNodeIP along
				// with the octets.
				newIPAddress = InetAddress.getByName(newIPString);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if(newIPString==null)
				return;

			//validate it
			String[] octetsString = newIPString.split("\\.");
			if(octetsString.length!=4){
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] octets = new byte[octetsString.length];
			for(int i=0; i<octets.length; i++){
				int j;
				try{
					j = Integer.parseInt(octetsString[i]);
				}
				catch(NumberFormatException e1){
					JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(j<0 || j>255){
					JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The cast keeps the low 8 bits, so 200 becomes the signed byte -56 while its bit
				// pattern still reads 200.
				octets[i] = (byte)j;
			}//for octets
			
			//now set it
			if( comm.sendCommand(CommProtocol.programNodeIP(selectedNode.macAddress, octets), broadcastAddress, CommUDP.PORT_COMM, timeout, newIPAddress)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==editBroadcastIPButton ){
			InetAddress remoteAddress;
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			StringBuffer current;
			
			if( selectedNode==null )
				return;
			
			//fetch current IP address
			current = new StringBuffer();
			// An empty broadcastIPAddress, left when discovery could not read it, produces an
			// empty prefill.
			for(int i=0; i<selectedNode.broadcastIPAddress.length; i++){
				if(i>0)
					current.append('.');
				current.append( selectedNode.broadcastIPAddress[i]<0 ? selectedNode.broadcastIPAddress[i]+256 : selectedNode.broadcastIPAddress[i] );
			}
			
			//get new IP address string
			String newBroadcastIPString = (String)JOptionPane.showInputDialog(this, "New Broadcast IP Address?", "Broadcast IP Configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			try {
				// The result is discarded; the call only screens the string before the numeric
				// checks below.
				InetAddress.getByName(newBroadcastIPString);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if(newBroadcastIPString==null)
				return;

			//validate it
			String[] octetsString = newBroadcastIPString.split("\\.");
			if(octetsString.length!=4){
				JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] octets = new byte[octetsString.length];
			for(int i=0; i<octets.length; i++){
				int j;
				try{
					j = Integer.parseInt(octetsString[i]);
				}
				catch(NumberFormatException e1){
					JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(j<0 || j>255){
					JOptionPane.showMessageDialog(this, "Wrong IP format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				octets[i] = (byte)j;
			}//for octets
			
			//now set it
			try {
				// Unlike the IP edit, this command goes straight to the node's current IP.
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( comm.sendCommand(CommProtocol.programNodeBroadcastIP(octets), remoteAddress, CommUDP.PORT_COMM, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==editNetmaskButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			StringBuffer current;
			
			if( selectedNode==null )
				return;
			
			//fetch current Netmask
			current = new StringBuffer();
			// An empty netmask, left by a failed discovery query, prefills nothing.
			for(int i=0; i<selectedNode.netmask.length; i++){
				if(i>0)
					current.append('.');
				current.append( selectedNode.netmask[i]<0 ? selectedNode.netmask[i]+256 : selectedNode.netmask[i] );
			}
			
			//need also board IP address
			InetAddress boardIPAddress = null;
			try {
				// Resolved before the dialog, so a node with an unusable IP is rejected before the
				// user types anything.
				boardIPAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Board IP error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//get new netmask string
			String newNetmaskString = (String)JOptionPane.showInputDialog(this, "New netmask?", "Netmask Configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			// Cancel returns here. Unlike the IP branches, the text is not passed through
			// InetAddress first; it is only split and range-checked below.
			if(newNetmaskString==null)
				return;
	
			//validate it
			String[] octetsString = newNetmaskString.split("\\.");
			if(octetsString.length!=4){
				JOptionPane.showMessageDialog(this, "Wrong Netmask format", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			byte[] octets = new byte[octetsString.length];
			for(int i=0; i<octets.length; i++){
				int j;
				try{
					j = Integer.parseInt(octetsString[i]);
				}
				catch(NumberFormatException e1){
					JOptionPane.showMessageDialog(this, "Wrong Netmask format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(j<0 || j>255){
					JOptionPane.showMessageDialog(this, "Wrong Netmask format", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				octets[i] = (byte)j;
			}//for octets
			
			//now set it
			if( artnet.sendCommand(ArtnetProtocol.artIpProg(null, octets, -1), boardIPAddress, ArtnetUDP.PORT_ARTNET, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==editArtnetPortButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			// Prefills with the port number read from the last poll reply.
			String current = Integer.toString(selectedNode.artnetPort);
			String newPortString = (String)JOptionPane.showInputDialog(this, "New artnet port number?", "Artnet port configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			if(newPortString==null)
				return;

			int newPortNumber = -1;
			try{
				newPortNumber = Integer.parseInt(newPortString);
			}
			catch(NumberFormatException e1){
				JOptionPane.showMessageDialog(this, "Wrong port number", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// A negative number returns without a message. Note that -1 is also the port value the
			// other ArtIpProg calls here pass.
			if(newPortNumber<0)
				return;
			
			InetAddress remoteAddress = null;
			try {
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( artnet.sendCommand(ArtnetProtocol.artIpProg(null, null, newPortNumber), remoteAddress, ArtnetUDP.PORT_ARTNET, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==editSubswitchButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			String current = Integer.toString(selectedNode.subswitch);
			String newSubswitchString = (String)JOptionPane.showInputDialog(this, "New subswitch value?", "Subswitch configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			if(newSubswitchString==null)
				return;
			
			int newSubswitchNumber = -1;
			try{
				newSubswitchNumber = Integer.parseInt(newSubswitchString);
			}
			catch(NumberFormatException e1){
				JOptionPane.showMessageDialog(this, "Wrong subswitch value", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The subswitch must be 0 to 15 before the cast to byte; 16, for example, is refused
			// with an out-of-range message.
			if(newSubswitchNumber<0 || newSubswitchNumber>15){
				JOptionPane.showMessageDialog(this, "Value out of range", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			InetAddress remoteAddress = null;
			try {
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only the last argument carries a value; the other four are null.
			if( artnet.sendCommand(ArtnetProtocol.artAddress(null, null, null, null, (byte)newSubswitchNumber), remoteAddress, ArtnetUDP.PORT_ARTNET, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==editNameButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			// Prefills with the long name taken from the poll reply.
			String current = selectedNode.name;
			String newNameString = (String)JOptionPane.showInputDialog(this, "New name?", "Name configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
			if(newNameString==null)
				return;
			
			InetAddress remoteAddress = null;
			try {
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only the name is set here; the other fields are passed as null and the subswitch as
			// NO_CHANGE.
			if( artnet.sendCommand(ArtnetProtocol.artAddress(null, newNameString, null, null, ArtnetProtocol.NO_CHANGE), remoteAddress, ArtnetUDP.PORT_ARTNET, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==startDMXButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			InetAddress remoteAddress = null;
			try {
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// DMX enable uses the Comm link, not Art-Net, and does not trigger rediscovery. The
			// error text covers both a failed exchange and an unsupported command.
			if( comm.sendCommand(CommProtocol.enableDMX(), remoteAddress, CommUDP.PORT_COMM, timeout) == false ){
				JOptionPane.showMessageDialog(this, "Communication error or command not supported", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if( e.getSource()==stopDMXButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			InetAddress remoteAddress = null;
			try {
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			} catch (UnknownHostException e1) {
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Mirror of the enable branch, sending disableDMX; it also skips rediscovery.
			if( comm.sendCommand(CommProtocol.disableDMX(), remoteAddress, CommUDP.PORT_COMM, timeout) == false ){
				JOptionPane.showMessageDialog(this, "Communication error or command not supported", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if( e.getSource()==playButton ){
			internal_onPlayButtonPressed();
		}
		else if( e.getSource()==recButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			// The spinner model holds an Integer between 0 and 30000, so intValue loses nothing.
			int showNumber = ((SpinnerNumberModel)m_showSpinner.getModel()).getNumber().intValue();
			// Record clears the pause toggle, so the next press on it sends Pause again.
			if( pauseButton.isSelected() )
				pauseButton.setSelected(false);
			
			InetAddress remoteAddress = null;
			try{
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			}
			catch(UnknownHostException e1){
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Record sends the chosen show with loop count 0 and a final 0, ignoring the loop
			// spinner.
			if( comm.sendCommand(CommProtocol.artnetRemoteControl(CommProtocol.REMOTE_COMMAND_Record, showNumber, (byte)0, 0), remoteAddress, CommUDP.PORT_COMM, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==stopButton ){
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			
			if( selectedNode==null )
				return;
			
			InetAddress remoteAddress = null;
			try{
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			}
			catch(UnknownHostException e1){
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Stop also clears the pause toggle, keeping it in step with a node that is no longer
			// paused.
			if( pauseButton.isSelected() )
				pauseButton.setSelected(false);
			// Stop sends show number 0, because the show spinner plays no part here.
			if( comm.sendCommand(CommProtocol.artnetRemoteControl(CommProtocol.REMOTE_COMMAND_Stop, 0, (byte)0, 0), remoteAddress, CommUDP.PORT_COMM, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else if( e.getSource()==pauseButton ){
			// The toggle has already flipped by the time this runs, so isSelected gives the state
			// just chosen. With no node selected it is forced back off, so it does not show a
			// pause that was never sent.
			NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
			if( selectedNode==null ){
				pauseButton.setSelected(false);
				return;
			}
			
			InetAddress remoteAddress = null;
			try{
				remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
			}
			catch(UnknownHostException e1){
				JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The toggle's new state picks the command: selected sends Pause, cleared sends Resume.
			if( comm.sendCommand(CommProtocol.artnetRemoteControl(pauseButton.isSelected() ? CommProtocol.REMOTE_COMMAND_Pause : CommProtocol.REMOTE_COMMAND_Resume, 0, (byte)0, 0), remoteAddress, CommUDP.PORT_COMM, timeout)==false ){
				JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			//refersh list if needed
			if( autoDiscoverCheckBox.isSelected() )
				discoverButton.doClick();
		}
		else{
			//check if it is an "Output Universe" button
			for( int i=editOutputUniverseButtons.length-1; i>=0; i-- ){
				if( e.getSource()==editOutputUniverseButtons[i] ){
					NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
					if( selectedNode==null )
						return;
	
					//now get the new value
					String current = Integer.toString( selectedNode.outputUniverses[i]<0 ? selectedNode.outputUniverses[i]+256 : selectedNode.outputUniverses[i] );
					String newUniverseString = (String)JOptionPane.showInputDialog(this, "New universe value for port " + i + "?", "Output universe configuration", JOptionPane.QUESTION_MESSAGE, null, null, current);
					if(newUniverseString==null)
						return;
					
					int newUniverseNumber = -1;
					try{
						newUniverseNumber = Integer.parseInt(newUniverseString);
					}
					catch(NumberFormatException e1){
						JOptionPane.showMessageDialog(this, "Wrong universe value", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// A port universe must be 0 to 15, the same range as the subswitch.
					if(newUniverseNumber<0 || newUniverseNumber>15){
						JOptionPane.showMessageDialog(this, "Value out of range", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Every port other than the edited one gets NO_CHANGE in this array, and only
					// index i carries the new universe.
					byte[] outputUniverses = new byte[] {ArtnetProtocol.NO_CHANGE, ArtnetProtocol.NO_CHANGE, ArtnetProtocol.NO_CHANGE, ArtnetProtocol.NO_CHANGE} ;
					// For port 2 and value 7, the array sent becomes NO_CHANGE, NO_CHANGE, 7,
					// NO_CHANGE.
					outputUniverses[i] = (byte)newUniverseNumber;
					
					InetAddress remoteAddress = null;
					try {
						remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
					} catch (UnknownHostException e1) {
						JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// The array goes in the fourth argument, and the subswitch slot gets
					// NO_CHANGE.
					if( artnet.sendCommand(ArtnetProtocol.artAddress(null, null, null, outputUniverses, ArtnetProtocol.NO_CHANGE), remoteAddress, ArtnetUDP.PORT_ARTNET, timeout)==false ){
						JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					//refersh list if needed
					if( autoDiscoverCheckBox.isSelected() )
						discoverButton.doClick();
				}
			}
		}
	}
	
	/**
	 * Both helpers receive the same address, so the Art-Net and Comm links are always configured
	 * alike.
	 */
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress){
		artnet.setNetworkInterfaceAddress(interfaceAddress);
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}
	
	public int getTimeout(){
		return timeout;
	}
	
	/**
	 * Zero or negative values fall back to 1000, so setTimeout(0) and setTimeout(-5) both give
	 * 1000. The new value applies from the next send onward.
	 */
	public void setTimeout(int t){
		if(t>0)
			timeout = t;
		else
			timeout = 1000;
	}
	
	/**
	 * Play handler, split out of actionPerformed. Unlike record, it sends the loop count from its
	 * spinner.
	 */
	private void internal_onPlayButtonPressed(){
		NodeData selectedNode = (NodeData)nodeList.getSelectedValue();
		
		if( selectedNode==null )
			return;
		
		int showNumber = ((SpinnerNumberModel)m_showSpinner.getModel()).getNumber().intValue();
		// byteValue keeps the low 8 bits, so loop counts 128 to 255 become negative bytes with the
		// same bit pattern; 200, for example, becomes -56.
		byte loopCount = ((SpinnerNumberModel)m_loopSpinner.getModel()).getNumber().byteValue();
		if( pauseButton.isSelected() )
			pauseButton.setSelected(false);
		
		InetAddress remoteAddress = null;
		try {
			remoteAddress = InetAddress.getByAddress(selectedNode.ipAddress);
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(this, "Invalid destination IP", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Play sends the show number and loop count, with 0 as the last argument as in the other
		// remote commands.
		if( comm.sendCommand(CommProtocol.artnetRemoteControl(CommProtocol.REMOTE_COMMAND_Play, showNumber, loopCount, 0), remoteAddress, CommUDP.PORT_COMM, timeout)==false ){
			JOptionPane.showMessageDialog(this, "Communication error", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		//refersh list if needed
		if( autoDiscoverCheckBox.isSelected() )
			discoverButton.doClick();
	}

}
