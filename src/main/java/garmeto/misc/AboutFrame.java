/*
 * Shows a block of read-only text in its own window. The text scrolls both ways, and an Ok button
 * below it closes the window. The constructor builds and displays the frame at once, so creating
 * an instance is all a caller needs to do.
 */
package garmeto.misc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutFrame extends JFrame implements ActionListener
{
    private static final long serialVersionUID = 2658552677161833432L;

    private JButton okButton;
    
    public AboutFrame(String title,String text)
    {
    	super(title);
    	Container cp = getContentPane();
        JTextArea aboutTextArea = new JTextArea(text, 5, 30);
        aboutTextArea.setEditable(false);
        okButton = new JButton("Ok");
        okButton.addActionListener(this);
        cp.setLayout(new BorderLayout());
        cp.add(new JScrollPane(aboutTextArea,
        		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
        		BorderLayout.CENTER);
        cp.add(okButton,BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The frame takes its preferred size before it is shown, and the text area's 5 rows by 30
        // columns drive that size.
        setSize(getPreferredSize());
        setVisible(true);
    }
    
	public void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() == okButton)
		{
			this.setVisible(false);
			// Dispose frees the native window; with DISPOSE_ON_CLOSE the title-bar close ends the
			// frame the same way.
			this.dispose();
		}
	}

}
