/*
 * Collects a board's IP address and UDP port in two text fields and keeps every address that was
 * read in a drop-down list. Each call to getBoardIP or getBoardPort first adds the current field
 * pair to the list, where duplicates are dropped. Picking a list entry copies it back into the
 * fields. A private combo-box model holds the entries in a Vector and tracks the selection as an
 * index.
 */
package garmeto.misc;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;

import garmeto.comm.CommUDP;

public class BoardParametersPanel extends JPanel 
{
	private static final long serialVersionUID = 1263728285939254638L;

	private JTextField boardIPField;
	private JTextField boardPortField;
	private JComboBox boardsComboBox;
	
	/**
	 * Holds IP and port as the raw field text, so two entries are equal only when both strings
	 * match exactly.
	 */
	private class BoardAddress
	{
		public String boardIP;
		public String boardPort;
		
		public BoardAddress(String IP,String port)
		{
			boardIP = IP;
			boardPort = port;
		}
		
	    @Override
	    public boolean equals(Object a) {
	        if (!(a instanceof BoardAddress)) return false;
	        if (boardIP.equals(((BoardAddress) a).boardIP) && 
	        	boardPort.equals(((BoardAddress) a).boardPort)) return true;
	        return false;
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return boardIP + ":" + boardPort;
	    }
	}
	
	/**
	 * Uniqueness rests on equals, so an IP and port pair appears once however often it is read.
	 */
	private class BoardComboBoxModel extends AbstractListModel implements MutableComboBoxModel 
	{
		private static final long serialVersionUID = -3407062206088244986L;
		private Vector boardsVector;
		/**
		 * This is the index of the selected entry in boardsVector, or -1 when nothing is selected.
		 */
		private int selectedIndex;
		
		public BoardComboBoxModel()
		{
			boardsVector = new Vector();
			selectedIndex = -1;
		}
		
		@Override
		public void addElement(Object obj) 
		{
        	if(boardsVector.contains(obj)) return;
            boardsVector.addElement(obj);
            fireIntervalAdded(this, boardsVector.size()-1, boardsVector.size()-1);
		}

		@Override
		public void insertElementAt(Object obj, int index) 
    	{
        	if(boardsVector.contains(obj)) return;
            boardsVector.insertElementAt(obj, index);
            fireIntervalAdded(this, index, index);
		}

		@Override
		public void removeElement(Object obj) 
    	{
        	int index = boardsVector.indexOf(obj);
        	if(index < 0) return;
            boardsVector.removeElementAt(index);
            fireIntervalRemoved(this, index, index);
		}

		@Override
		public void removeElementAt(int index) 
    	{
            boardsVector.removeElementAt(index);
            fireIntervalRemoved(this, index, index);
		}

		@Override
		public Object getSelectedItem() 
		{
			// Returns null when selectedIndex is -1 or out of range, because getElementAt checks
			// the bounds.
			return getElementAt(selectedIndex);
		}

		@Override
		public void setSelectedItem(Object obj) 
		{
			// An object that is not in the list gives -1 here, which clears the selection.
			selectedIndex = boardsVector.indexOf(obj);
			fireContentsChanged(this, selectedIndex, selectedIndex);
		}
		
		@Override 
		public Object getElementAt(int index) 
		{
			if (index >= 0 && index < boardsVector.size()) return boardsVector.elementAt(index);
			else return null;
		}

		@Override 
		public int getSize()
		{
			return boardsVector.size();
		}

	}
	
	public BoardParametersPanel(
			boolean userEnabled,
			boolean installerEnabled,
			boolean adminEnabled)
	{
		super();
		setLayout(new GridLayout(0,2));
		
		boardIPField = new JTextField("");
		add(new JLabel("board IP:"));
		add(boardIPField);
		
		// The port field starts at the default communication port from CommUDP.
		boardPortField = new JTextField(Integer.toString(CommUDP.PORT_COMM));
		add(new JLabel("board port:"));
		add(boardPortField);
		
		boardsComboBox = new JComboBox();
		boardsComboBox.setModel(new BoardComboBoxModel());
		boardsComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ev) {
				BoardAddress a;
				// The listener copies the chosen entry into both fields; a null selection leaves
				// the fields unchanged.
				if(ev.getSource() == null || !(ev.getSource() instanceof JComboBox)) return;
				a = (BoardAddress) ((JComboBox)ev.getSource()).getSelectedItem();
				if(a != null)
				{
					boardIPField.setText(a.boardIP);
					boardPortField.setText(a.boardPort);
				}
			}});
		add(new JLabel("boards:"));
		add(boardsComboBox);
	}
	
	public InetAddress getBoardIP()
	{
		try
		{
			BoardAddress a = new BoardAddress(boardIPField.getText(),boardPortField.getText()); 
			// The pair is recorded before the lookup, so it lands in the list even when the host
			// name cannot be resolved.
			boardsComboBox.addItem(a);
			// getByName parses a literal IP directly and may resolve a host name over the network;
			// on failure the caller gets null.
			return InetAddress.getByName(boardIPField.getText());
		}
		catch(UnknownHostException ex)
		{
			return null;
		}
	}
	
	public int getBoardPort()
	{
		try
		{
			BoardAddress a = new BoardAddress(boardIPField.getText(),boardPortField.getText()); 
			boardsComboBox.addItem(a);
			// A non-numeric port such as "80a" yields -1 instead of an exception, and the pair is
			// still added to the list.
			return Integer.parseInt(boardPortField.getText());
		}
		catch(NumberFormatException ex)
		{
			return -1;
		}
	}

	public void setBoardIP(String s)
	{
		boardIPField.setText(s);
	}
	
	public void setBoardPort(int port)
	{
		boardPortField.setText(String.valueOf(port));
	}
}
