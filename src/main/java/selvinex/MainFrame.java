/*
 * Swing entry point and main window for the panel. main tries to set the Nimbus look and feel,
 * loads monitor.cfg into an Application and builds the frame, turning each configuration error
 * into a dialog. The constructor lays out one grid cell per configured index. It turns each
 * description into a matching Domo component aimed at the board's host, port and memory address,
 * and all these components share one fair semaphore. The reading components, like the responding
 * indicator, register with a single PollingTimer, which is started only after the frame is built.
 * The optional Apply button moves every component to a new host.
 */
package selvinex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;

import garmeto.domogui.DomoBidirectionalBitToggleButton;
import garmeto.domogui.DomoBidirectionalSlider;
import garmeto.domogui.DomoBitButton;
import garmeto.domogui.DomoBitDisplay;
import garmeto.domogui.DomoButton;
import garmeto.domogui.DomoComponent;
import garmeto.domogui.DomoConstants;
import garmeto.domogui.DomoDisplay;
import garmeto.domogui.DomoDisplayFormula;
import garmeto.domogui.DomoPingLabel;
import garmeto.domogui.DomoSlider;
import garmeto.misc.Utility;
import garmeto.polling.PollingTimer;

import org.json.JSONException;

/**
 * Acts as its own listener, and only the Apply button is registered.
 */
public class MainFrame extends JFrame implements ActionListener {
	private static final long serialVersionUID = -448370785548589565L;
	/**
	 * A relative name, so it is resolved against the working directory.
	 */
	public static final String s_configurationFile = "monitor.cfg";

	// gui elements
	private JTextField m_ipAddressField;
	private JButton m_setIPAddressButton;
	/**
	 * Parallel to the Application's cell indexes, with null for empty cells; it is kept so
	 * actionPerformed can retarget each component.
	 */
	private DomoComponent[] m_widgets;
	private DomoPingLabel m_respondingLabel;

	// to sequence communication
	private Semaphore m_commSemaphore;

	// application data
	private Application m_application;

	public static void main(String[] args) {
		try {
			// Lists the installed look-and-feel class names on standard output; if setting Nimbus
			// fails for any reason, the default look and feel stays.
			UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
			for (int infoIndex = 0; infoIndex < infos.length; infoIndex++) {
				System.out.println(infos[infoIndex].getClassName());
			}

			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
		}

		try {
			// The constructor makes the frame visible itself, so no reference is kept. Each kind
			// of configuration failure maps to its own dialog, and the ConfigFileException dialog
			// shows the offending entry.
			new MainFrame(new Application(new File(s_configurationFile)));
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, s_configurationFile + " not found", "Configuration file error",
					JOptionPane.ERROR_MESSAGE);
		} catch (Application.ConfigFileException e) {
			JOptionPane.showMessageDialog(null, s_configurationFile + ": " + e.getMessage(), "Configuration file error",
					JOptionPane.ERROR_MESSAGE);
		} catch (JSONException e) {
			JOptionPane.showMessageDialog(null, "Error parsing " + s_configurationFile, "Configuration file error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public MainFrame(Application application) {
		// Placeholder title, replaced by the configured one once layout starts.
		super("SelviNex");
		m_application = application;

		// choose network interface
		InetAddress ifaceAddress = Utility.pickNetworkInterfaceAddress(this, true);

		// prepare the gui
		setLayout(new BorderLayout(10, 10));
		setTitle(m_application.getTitle());

		// polling timer
		PollingTimer poller = new PollingTimer();
		// Both intervals use the single configured "interval" value.
		poller.setIntraInterval(m_application.getPollingInterval());
		poller.setInterInterval(m_application.getPollingInterval());

		// semaphore to sequence communication
		m_commSemaphore = new Semaphore(1, true);

		// Without the IP bar, the field and the button stay null, and actionPerformed never
		// matches an event source.
		if (m_application.getShowIp()) {
			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			JLabel l = new JLabel("IP Address:");
			topPanel.add(l);

			m_ipAddressField = new JTextField(m_application.getIpAddress(), 20);
			topPanel.add(m_ipAddressField);

			m_setIPAddressButton = new JButton("Apply");
			m_setIPAddressButton.addActionListener(this);
			topPanel.add(m_setIPAddressButton);

			add(topPanel, BorderLayout.NORTH);
		}

		// GridLayout fills row by row in add order, so every index must add exactly one child,
		// even an empty one, to keep each widget in its cell; with 6 columns, index 7 lands in row
		// 1, column 1.
		JPanel centerPanel = new JPanel(new GridLayout(m_application.getNumRows(), m_application.getNumColumns(), 10, 10));

		int numWidgets = m_application.getNumRows() * m_application.getNumColumns();
		m_widgets = new DomoComponent[numWidgets];


		for (int i = 0; i < numWidgets; i++) {
			// An empty label holds the position of an unconfigured cell.
			if (!m_application.hasWidget(i)) {
				m_widgets[i] = null;
				JLabel l = new JLabel("");
				centerPanel.add(l);
				continue;
			}

			// Every branch wires the same host, port, memory address and shared semaphore, then
			// enables the component; the branches differ only in the component class and its
			// type-specific settings.
			if (m_application.getWidgetType(i) == Application.WidgetType.type_button) {
				DomoButton button = new DomoButton(m_application.getWidgetLabel(i));
				button.setNetworkInterfaceAddress(ifaceAddress);
				button.setRemoteHost(m_application.getIpAddress());
				button.setRemotePort(m_application.getPort());
				button.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				// The configured value is sent as a big-endian word.
				byte[] dataToSend = Utility.wordDataBE(m_application.getButtonValue(i));
				button.setOutputData(dataToSend);
				button.setSynchronization(m_commSemaphore, true);

				button.setDomoEnabled(true);

				m_widgets[i] = button;
				centerPanel.add(button);

			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_display) {
				// Reads an unsigned big-endian word through the poller and shows it through the
				// formula with the configured decimals.
				DomoDisplayFormula display = new DomoDisplayFormula(m_application.getDisplayFormula(i), m_application.getDisplayDecimals(i), DomoDisplay.HORIZONTAL,
						m_application.getWidgetLabel(i), poller);
				
				display.setNetworkInterfaceAddress(ifaceAddress);
				display.setRemoteHost(m_application.getIpAddress());
				display.setRemotePort(m_application.getPort());
				display.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				display.setDisplayDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
				display.setSynchronization(m_commSemaphore, true);

				display.setDomoEnabled(true);

				m_widgets[i] = display;
				centerPanel.add(display);

			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_motorslider) {
				// The initial position is the minimum. This slider takes the poller, whereas the
				// plain slider below does not.
				DomoBidirectionalSlider slider = new DomoBidirectionalSlider(JSlider.HORIZONTAL, m_application.getWidgetLabel(i), m_application.getSliderMin(i),
						m_application.getSliderMax(i), m_application.getSliderMin(i), poller);
				slider.setNetworkInterfaceAddress(ifaceAddress);
				slider.setRemoteHost(m_application.getIpAddress());
				slider.setRemotePort(m_application.getPort());
				slider.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				slider.setDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
				slider.setSynchronization(m_commSemaphore, true);

				slider.setDomoEnabled(true);

				m_widgets[i] = slider;
				centerPanel.add(slider);
			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_slider) {
				DomoSlider slider = new DomoSlider(JSlider.HORIZONTAL, m_application.getWidgetLabel(i), m_application.getSliderMin(i), m_application.getSliderMax(i),
						m_application.getSliderMin(i));
				slider.setNetworkInterfaceAddress(ifaceAddress);
				slider.setRemoteHost(m_application.getIpAddress());
				slider.setRemotePort(m_application.getPort());
				slider.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				slider.setDataType(DomoConstants.DATA_TYPE_UNSIGNED_WORD_BE);
				slider.setSynchronization(m_commSemaphore, true);

				slider.setDomoEnabled(true);

				m_widgets[i] = slider;
				centerPanel.add(slider);
			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_bitbutton) {
				DomoBitButton button = new DomoBitButton(m_application.getWidgetLabel(i));
				button.setNetworkInterfaceAddress(ifaceAddress);
				button.setRemoteHost(m_application.getIpAddress());
				button.setRemotePort(m_application.getPort());
				button.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				button.setActionBitValue(m_application.getButtonBitValue(i));
				button.setActionBitNumber(m_application.getButtonBitNumber(i));
				button.setSynchronization(m_commSemaphore, true);

				button.setDomoEnabled(true);

				m_widgets[i] = button;
				centerPanel.add(button);

			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_bitswitch) {
				// The on color is fixed here and is not read from the configuration.
				DomoBidirectionalBitToggleButton button = new DomoBidirectionalBitToggleButton(m_application.getWidgetLabel(i), poller);
				button.setOnColor(Color.YELLOW);
				button.setNetworkInterfaceAddress(ifaceAddress);
				button.setRemoteHost(m_application.getIpAddress());
				button.setRemotePort(m_application.getPort());
				button.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				button.setActionBitNumber(m_application.getSwitchBitNumber(i));
				button.setSynchronization(m_commSemaphore, true);

				button.setDomoEnabled(true);

				m_widgets[i] = button;
				centerPanel.add(button);
			} else if (m_application.getWidgetType(i) == Application.WidgetType.type_bitdisplay) {
				// Unlike the switch, the LED takes both colors from the configuration.
				DomoBitDisplay display = new DomoBitDisplay(m_application.getWidgetLabel(i), m_application.getBitDisplayOnColor(i), m_application.getBitDisplayOffColor(i), poller);
				display.setNetworkInterfaceAddress(ifaceAddress);
				display.setRemoteHost(m_application.getIpAddress());
				display.setRemotePort(m_application.getPort());
				display.setRemoteMemoryAddress(m_application.getWidgetBoardMemoryAddress(i));
				display.setBitNumber(m_application.getBitDisplayNumber(i));
				display.setSynchronization(m_commSemaphore, true);

				display.setDomoEnabled(true);

				m_widgets[i] = display;
				centerPanel.add(display);

			}
		}

		add(centerPanel, BorderLayout.CENTER);

		// add board responding indicator
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Polls the board at the configured host and port without a memory address, using the same
		// poller and semaphore as the widgets.
		m_respondingLabel = new DomoPingLabel(poller);
		m_respondingLabel.setNetworkInterfaceAddress(ifaceAddress);
		m_respondingLabel.setRemoteHost(m_application.getIpAddress());
		m_respondingLabel.setRemotePort(m_application.getPort());
		m_respondingLabel.setSynchronization(m_commSemaphore, false);

		m_respondingLabel.setDomoEnabled(true);
		bottomPanel.add(m_respondingLabel);
		add(bottomPanel, BorderLayout.SOUTH);

		// Adds 50 pixels of height for the IP bar when it is shown; the default 6 rows give 300,
		// so the height becomes 350.
		setSize(m_application.getPanelWidth(), m_application.getPanelHeight() + (m_application.getShowIp() ? 50 : 0));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
		// Maximizing is applied after the frame is visible.
		if (m_application.getMaximize()) {
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}

		// Started last, after every polled component has registered with this poller.
		poller.start();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the Apply button is handled; events from other sources are ignored.
		if (event.getSource() == m_setIPAddressButton) {
			try {
				// Host names are accepted too; they are resolved here, and only the numeric
				// address is passed on. If resolution fails, no component is changed.
				InetAddress address = InetAddress.getByName(m_ipAddressField.getText());

				// point every widget to the new address
				for (int i = 0; i < m_widgets.length; i++) {
					if (m_widgets[i] != null) {
						// Each component is disabled while its host changes and then enabled
						// again, so it does not communicate during the change.
						m_widgets[i].setDomoEnabled(false);
						m_widgets[i].setRemoteHost(address.getHostAddress());
						m_widgets[i].setDomoEnabled(true);
					}
				}

				// set IP for the responding indicator
				m_respondingLabel.setDomoEnabled(false);
				m_respondingLabel.setRemoteHost(address.getHostAddress());
				m_respondingLabel.setDomoEnabled(true);

			} catch (UnknownHostException e) {
				JOptionPane.showMessageDialog(this, "Unknown or invalid IP address", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	


}
