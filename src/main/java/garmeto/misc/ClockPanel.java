/*
 * Shows a caption and the current time of day in two labels, placed side by side or stacked
 * according to the orientation. The constructor chooses what redraws the clock: its own Swing
 * timer or ticks from a shared PollingTimer. The selfTimed flag makes each callback act only in
 * its own mode. Each redraw reads the calendar and formats it through getDisplayValue, which
 * subclasses can override to show other fields.
 */
package garmeto.misc;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

public class ClockPanel extends JPanel 
	implements ActionListener, PollingListener
{
    private static final long serialVersionUID = -2617596037949027686L;
    
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL   = 1;

    /**
     * This is true only when the panel runs its own timer; each public constructor sets it after
     * the shared private one.
     */
    private boolean selfTimed;
    private int refreshMillis;
    private Timer timer;
    
	private JLabel labelLabel;
	private JLabel valueLabel;

	private ClockPanel(int orientation,String label)
	{
		super();
		GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		labelLabel = new JLabel(label);
        constraints.gridx          = 0;
        constraints.gridy          = 0;
        constraints.gridwidth      = 1;
        constraints.gridheight     = 1;
        constraints.fill           = GridBagConstraints.NONE;
        // In vertical layout the caption sits at the bottom of row 0, above the value. In
        // horizontal layout it sits at the right of column 0, beside the value.
        constraints.anchor         = (orientation == VERTICAL) ? GridBagConstraints.SOUTH : GridBagConstraints.EAST;
        constraints.weightx        = 0.0;
        constraints.weighty        = 0.0;
        layout.setConstraints(labelLabel,constraints);
		add(labelLabel);
		valueLabel = new JLabel();
        constraints.gridx          = (orientation == VERTICAL) ? 0 : 1;
        constraints.gridy          = (orientation == VERTICAL) ? 1 : 0;
        constraints.gridwidth      = 1;
        constraints.gridheight     = 1;
        constraints.fill           = (orientation == VERTICAL) ? GridBagConstraints.VERTICAL : GridBagConstraints.HORIZONTAL;
        constraints.anchor         = (orientation == VERTICAL) ? GridBagConstraints.NORTH : GridBagConstraints.WEST;
        constraints.weightx        = 0.0;
        constraints.weighty        = 0.0;
        layout.setConstraints(valueLabel,constraints);
		add(valueLabel);
	}

	public ClockPanel(int orientation,String label,int refreshMillis)
	{
		this(orientation,label);
		selfTimed = true;
		this.refreshMillis = refreshMillis;
		// A Swing timer fires on the event dispatch thread, so refresh updates the label there.
		timer = new Timer(this.refreshMillis,this);
		timer.start();
	}
	
	public ClockPanel(int orientation,String label,PollingTimer poller)
	{
		this(orientation,label);
		selfTimed = false;
		poller.addPollingListener(this);
	}
	
	private void refresh()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		valueLabel.setText(getDisplayValue(
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.DAY_OF_WEEK),
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND)));
	}
	
	/**
	 * The month arrives zero-based, as Calendar gives it, with January as 0. The default ignores
	 * the date and prints fields without padding, so 9:05:03 shows as 9:5:3.
	 */
	protected String getDisplayValue(
			int year,int month,int monthday,int weekday,
			int hour,int minute,int second)
	{
		return String.valueOf(hour) + ":" + minute + ":" + second;
	}
	
	@Override
	public void pollingPerformed(Object source,long timeMillis) 
	{
		if(!selfTimed) refresh();
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if(selfTimed) refresh();
	}

	public boolean isSelfTimed() 
	{
		return selfTimed;
	}

	public void setLabelFont(Font f)
	{
		labelLabel.setFont(f);
	}
	
	public void setValueFont(Font f)
	{
		valueLabel.setFont(f);
	}

	public void setIcon(Icon i)
	{
		labelLabel.setIcon(i);
	}
}
