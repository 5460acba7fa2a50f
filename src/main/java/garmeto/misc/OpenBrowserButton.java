/*
 * Opens a fixed web address through Utility.openBrowser each time the button is pressed; the other
 * constructors only add a font, an icon or both.
 */
package garmeto.misc;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class OpenBrowserButton extends JButton 
	implements ActionListener
{
    private static final long serialVersionUID = -2617596037949027686L;

    private String url;
    
	public OpenBrowserButton(String label,String url)
	{
		super(label);
		this.url = url;
		addActionListener(this);
	}
	
	public OpenBrowserButton(String label,String url,Font f)
	{
		this(label,url);
		setFont(f);
	}
	
	public OpenBrowserButton(String label,String url,Icon i)
	{
		this(label,url);
		setIcon(i);
	}
	
	public OpenBrowserButton(String label,String url,Icon i,Font f)
	{
		this(label,url,i);
		setFont(f);
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// The address given at construction is passed unchanged on every click.
		Utility.openBrowser(url);
	}

}
