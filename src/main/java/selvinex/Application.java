/*
 * Loads a JSON configuration file into panel settings and a grid of widget descriptions that the
 * GUI later reads by cell index. The constructor parses the whole file, applies a default for each
 * panel setting, then visits every cell from 0 to rows*columns-1 and looks up the JSON entry whose
 * key is that cell number plus one. Each entry's "type" selects a description subclass, and that
 * subclass's required attributes, then a label and a board address, are checked. The first missing
 * or unknown attribute throws ConfigFileException. The index-based getters cast the stored
 * description to its subclass, so callers must check hasWidget and getWidgetType before calling
 * the type-specific ones.
 */
package selvinex;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import garmeto.comm.CommUDP;
import garmeto.misc.DDS208;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application {
	private boolean m_showIp;
	private String m_ipAddress;
	private int m_port;
	private String m_title;
	private int m_numColumns;
	private int m_numRows;
	private int m_panelWidth;
	private int m_panelHeight;
	private boolean m_maximize;
	private int m_pollingInterval;
		
	/**
	 * One slot per grid cell, indexed from 0; a slot stays null when the file has no entry for
	 * that cell.
	 */
	private WidgetDescription[] m_widgets;


	/**
	 * Several config "type" strings can map to one constant: three spellings give
	 * type_motorslider, and "led" gives type_bitdisplay.
	 */
	static public enum WidgetType {
		type_button, type_display, type_slider, type_motorslider, type_bitbutton, type_bitswitch, type_bitdisplay
	}

	/**
	 * Holds the fields that every widget kind needs; the subclasses below add the attributes each
	 * type requires, and the getters downcast to reach them.
	 */
	private class WidgetDescription {
		public WidgetType m_type;
		public String m_label;
		public int m_boardMemoryAddress;
	}


	/**
	 * Integer read from the entry's "value" attribute.
	 */
	private class ButtonDescription extends WidgetDescription {
		public int m_buttonValue;
	}

	private class DisplayDescription extends WidgetDescription {
		public String m_formula;
		public int m_decimals;
	}

	private class SliderDescription extends WidgetDescription {
		public int m_min;
		public int m_max;
	}

	/**
	 * The "value" attribute is stored only as zero or nonzero, together with the bit it applies
	 * to.
	 */
	private class BitButtonDescription extends WidgetDescription {
		public boolean m_bitValue;
		public int m_bitNumber;
	}

	private class BitSwitchDescription extends WidgetDescription {
		public int m_bitNumber;
	}
	/**
	 * Only the "led" type gets configurable colors; both fall back to defaults when absent.
	 */
	private class BitDisplayDescription extends WidgetDescription {
		public int m_bitNumber;
		public Color m_onColor;
		public Color m_offColor;
	}
	
	/**
	 * Thrown only by the constructor; the message names the missing or unknown attribute and the
	 * 1-based entry key.
	 */
	public class ConfigFileException extends IOException {
		private static final long serialVersionUID = -7193471509755461450L;

		ConfigFileException(String error) {
			super(error);
		}
	}

	/**
	 * Throws FileNotFoundException if the file cannot be opened and JSONException if its text is
	 * not a valid JSON object, before any field is set.
	 */
	public Application(File configurationFile) throws JSONException, FileNotFoundException, ConfigFileException {
		JSONObject json = null;
		// parse configuration file
		FileReader reader = new FileReader(configurationFile);
		// The finally block closes the reader even when parsing throws; a failed close is ignored
		// because the parse result or the parse exception is already settled.
		try {
			json = new JSONObject(new JSONTokener(reader));
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		// Echoes the parsed configuration to standard output, pretty-printed with an indent of 4.
		System.out.println(json.toString(4));

		m_showIp = json.optBoolean("showip", true);
		m_ipAddress = json.optString("ipaddress", "10.0.0.20");
		m_port = json.optInt("port", CommUDP.PORT_COMM);
		m_numColumns = json.optInt("columns", 6);
		m_numRows = json.optInt("rows", 6);
		// The size defaults depend on the grid already read, so columns and rows must be set
		// first; for example, "columns": 4 with no "width" gives 600.
		m_panelWidth = json.optInt("width", m_numColumns * 150);
		m_panelHeight = json.optInt("height", m_numRows * 50);
		m_title = json.optString("title", "SelviNex");
		m_pollingInterval = json.optInt("interval", 500);
		m_maximize = json.optBoolean("maximize", false);

		// create widget description array
		m_widgets = new WidgetDescription[m_numRows * m_numColumns];

		// create widget descriptions
		for (int widgetIndex = 0; widgetIndex < m_numColumns * m_numRows; widgetIndex++) {
			// Keys are 1-based cell numbers, so index 0 reads key "1"; with a 6x6 grid, keys "1"
			// to "36" are read, and any higher key is ignored.
			String widgetId = String.valueOf(widgetIndex + 1);
			JSONObject widgetJson = json.optJSONObject(widgetId);
			// A cell with no entry is left null, and hasWidget reports it as empty.
			if (widgetJson == null) {
				continue;
			}
			WidgetDescription widget = null;

			//
			// where new widgets are added
			//
			String type = widgetJson.optString("type");
			// optString yields an empty string when "type" is absent, so this branch catches both
			// a missing and an empty type; type names match without regard to case.
			if (type.isEmpty()) {
				throw new ConfigFileException("missing \"type\" attribute for entry " + widgetId);
			} else if (type.equalsIgnoreCase("button")) {
				// button
				ButtonDescription buttonWidget = new ButtonDescription();
				// has() is checked first because optInt would return 0 for a missing key and hide
				// the error.
				if (!widgetJson.has("value")) {
					throw new ConfigFileException("missing \"value\" attribute for entry " + widgetId);
				}
				buttonWidget.m_buttonValue = widgetJson.optInt("value");
				buttonWidget.m_type = WidgetType.type_button;
				widget = buttonWidget;
			} else if (type.equalsIgnoreCase("display")) {
				// display
				DisplayDescription displayWidget = new DisplayDescription();
				// Every "val" in the formula becomes "#{value}"; for example, "val*0.1" becomes
				// "#{value}*0.1", and the default "val" shows the raw value.
				displayWidget.m_formula = widgetJson.optString("formula", "val");
				// replace val in the formula with #{value}
				displayWidget.m_formula = displayWidget.m_formula.replaceAll("val", "#{value}");
				displayWidget.m_decimals = widgetJson.optInt("decimals", 2);
				displayWidget.m_type = WidgetType.type_display;
				widget = displayWidget;
			} else if (type.equalsIgnoreCase("slider")) {
				// slider
				SliderDescription sliderWidget = new SliderDescription();
				if (!widgetJson.has("min")) {
					throw new ConfigFileException("missing \"min\" attribute for entry " + widgetId);
				}
				sliderWidget.m_min = widgetJson.optInt("min");

				if (!widgetJson.has("max")) {
					throw new ConfigFileException("missing \"max\" attribute for entry " + widgetId);
				}
				sliderWidget.m_max = widgetJson.optInt("max");
				sliderWidget.m_type = WidgetType.type_slider;
				widget = sliderWidget;
			} else if (type.equalsIgnoreCase("motorslider") || type.equalsIgnoreCase("motoslider") || type.equalsIgnoreCase("bislider")) {
				// motor slider (bidirectional)
				SliderDescription sliderWidget = new SliderDescription();
				// Same required attributes and storage as a plain slider; only the stored type
				// differs.
				if (!widgetJson.has("min")) {
					throw new ConfigFileException("missing \"min\" attribute for entry " + widgetId);
				}
				sliderWidget.m_min = widgetJson.optInt("min");

				if (!widgetJson.has("max")) {
					throw new ConfigFileException("missing \"max\" attribute for entry " + widgetId);
				}
				sliderWidget.m_max = widgetJson.optInt("max");
				sliderWidget.m_type = WidgetType.type_motorslider;
				widget = sliderWidget;
			} else if (type.equalsIgnoreCase("bitbutton")) {
				// bit button
				BitButtonDescription buttonWidget = new BitButtonDescription();
				if (!widgetJson.has("value")) {
					throw new ConfigFileException("missing \"value\" attribute for entry " + widgetId);
				}
				// Any nonzero value counts as true; for example, 5 gives true and 0 gives false.
				buttonWidget.m_bitValue = widgetJson.optInt("value") != 0;
				if (!widgetJson.has("bit")) {
					throw new ConfigFileException("missing \"bit\" attribute for entry " + widgetId);
				}
				buttonWidget.m_bitNumber = widgetJson.optInt("bit");
				buttonWidget.m_type = WidgetType.type_bitbutton;
				widget = buttonWidget;
			} else if (type.equalsIgnoreCase("bitswitch")) {
				// bit switch (default on color is yellow)
				BitSwitchDescription buttonWidget = new BitSwitchDescription();
				if (!widgetJson.has("bit")) {
					throw new ConfigFileException("missing \"bit\" attribute for entry " + widgetId);
				}
				buttonWidget.m_bitNumber = widgetJson.optInt("bit");
				buttonWidget.m_type = WidgetType.type_bitswitch;
				widget = buttonWidget;
			} else if (type.equalsIgnoreCase("led")) {
				// bit display (default on color is green)
				BitDisplayDescription bitDisplayWidget = new BitDisplayDescription();
				if (!widgetJson.has("bit")) {
					throw new ConfigFileException("missing \"bit\" attribute for entry " + widgetId);
				}
				bitDisplayWidget.m_bitNumber = widgetJson.optInt("bit");
				// Colors are read as packed RGB integers.
				bitDisplayWidget.m_offColor = new Color(widgetJson.optInt("off", 0XAAAAAA));
				bitDisplayWidget.m_onColor = new Color(widgetJson.optInt("on", 0X00FF00));
				bitDisplayWidget.m_type = WidgetType.type_bitdisplay;
				widget = bitDisplayWidget;
			} else {
				// Any other type string rejects the whole file.
				throw new ConfigFileException("unknown \"type\" attribute for entry " + widgetId);
			}

			// check for common required fields
			if (!widgetJson.has("label")) {
				throw new ConfigFileException("missing \"label\" attribute for entry " + widgetId);
			}
			// The label is checked only after the type-specific attributes, so an entry missing
			// both reports the type-specific error.
			widget.m_label = widgetJson.optString("label");

			// "location" wins when both "location" and "dm" are present; either form is converted
			// to a board memory address by DDS208.
			if (widgetJson.has("location")) {
				String location = widgetJson.optString("location");
				widget.m_boardMemoryAddress = DDS208.locationToAddress(location);
			} else if (widgetJson.has("dm")) {
				int dm = widgetJson.optInt("dm");
				widget.m_boardMemoryAddress = DDS208.DMToAddress(dm);
			} else {
				throw new ConfigFileException("missing \"location\" or \"dm\" attribute for entry " + widgetId);
			}

			// Stored only after every check passes; any exception aborts the constructor, so no
			// partly built Application is returned.
			m_widgets[widgetIndex] = widget;
		}
		
	}

	public boolean getShowIp() {
		return m_showIp;
	}

	public String getIpAddress() {
		return m_ipAddress;
	}

	public int getPort() {
		return m_port;
	}

	public int getNumColumns() {
		return m_numColumns;
	}

	public int getNumRows() {
		return m_numRows;
	}

	public int getPanelWidth() {
		return m_panelWidth;
	}

	public int getPanelHeight() {
		return m_panelHeight;
	}

	public String getTitle() {
		return m_title;
	}

	public boolean getMaximize() {
		return m_maximize;
	}

	public int getPollingInterval() {
		return m_pollingInterval;
	}

	/**
	 * Indexes past the grid report no widget instead of throwing.
	 */
	public boolean hasWidget(int index) {
		if (index >= m_widgets.length) {
			return false;
		}
		if (m_widgets[index] != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the slot directly, so the caller must first check that hasWidget is true.
	 */
	public WidgetType getWidgetType(int index) {
		return m_widgets[index].m_type;
	}

	public String getWidgetLabel(int index) {
		return m_widgets[index].m_label;
	}

	public int getWidgetBoardMemoryAddress(int index) {
		return m_widgets[index].m_boardMemoryAddress;
	}

	/**
	 * Each type-specific getter downcasts, so calling it on a widget of another type throws
	 * ClassCastException.
	 */
	public int getButtonValue(int index) {
		return ((ButtonDescription) m_widgets[index]).m_buttonValue;
	}

	/**
	 * Serves both type_slider and type_motorslider, since both store a SliderDescription.
	 */
	public int getSliderMin(int index) {
		return ((SliderDescription) m_widgets[index]).m_min;
	}

	public int getSliderMax(int index) {
		return ((SliderDescription) m_widgets[index]).m_max;
	}

	public String getDisplayFormula(int index) {
		return ((DisplayDescription) m_widgets[index]).m_formula;
	}

	public int getDisplayDecimals(int index) {
		return ((DisplayDescription) m_widgets[index]).m_decimals;
	}

	public boolean getButtonBitValue(int index) {
		return ((BitButtonDescription) m_widgets[index]).m_bitValue;
	}

	public int getButtonBitNumber(int index) {
		return ((BitButtonDescription) m_widgets[index]).m_bitNumber;
	}

	public int getSwitchBitNumber(int index) {
		return ((BitSwitchDescription) m_widgets[index]).m_bitNumber;
	}
	
	public int getBitDisplayNumber(int index) {
		return ((BitDisplayDescription) m_widgets[index]).m_bitNumber;
	}
	
	public Color getBitDisplayOnColor(int index) {
		return ((BitDisplayDescription) m_widgets[index]).m_onColor;
	}

	public Color getBitDisplayOffColor(int index) {
		return ((BitDisplayDescription) m_widgets[index]).m_offColor;
	}
}
