/*
 * Writes a monitor.cfg into a temporary directory and loads Application from it. One test checks
 * the exact message for each missing or unknown attribute, plus the exceptions for an absent file
 * and broken JSON. The other checks how entries are read: "Display", "bislider" and "motoslider"
 * are accepted as type names, and location takes precedence over dm. It also checks the address
 * each location maps to.
 */
package selvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {
	@TempDir
	Path dir;

	private Application load(String json) throws Exception {
		Path file = dir.resolve("monitor.cfg");
		Files.writeString(file, json);
		return new Application(file.toFile());
	}

	@Test
	void aBadConfigurationIsRefusedWithItsReason() throws Exception {
		String[][] cases = {
			{"{\"label\":\"x\",\"dm\":1}", "missing \"type\""},
			{"{\"type\":\"knob\",\"label\":\"x\",\"dm\":1}", "unknown \"type\""},
			{"{\"type\":\"button\",\"label\":\"x\",\"dm\":1}", "missing \"value\""},
			{"{\"type\":\"slider\",\"max\":9,\"label\":\"x\",\"dm\":1}", "missing \"min\""},
			{"{\"type\":\"motorslider\",\"min\":0,\"label\":\"x\",\"dm\":1}", "missing \"max\""},
			{"{\"type\":\"bitbutton\",\"bit\":1,\"label\":\"x\",\"dm\":1}", "missing \"value\""},
			{"{\"type\":\"bitbutton\",\"value\":1,\"label\":\"x\",\"dm\":1}", "missing \"bit\""},
			{"{\"type\":\"bitswitch\",\"label\":\"x\",\"dm\":1}", "missing \"bit\""},
			{"{\"type\":\"led\",\"label\":\"x\",\"dm\":1}", "missing \"bit\""},
			{"{\"type\":\"display\",\"dm\":1}", "missing \"label\""},
			{"{\"type\":\"display\",\"label\":\"x\"}", "missing \"location\" or \"dm\""},
		};
		for (String[] c : cases) {
			// Each bad entry sits at key "2" of a two-by-one grid, so every message must end in
			// "attribute for entry 2".
			Exception e = assertThrows(Application.ConfigFileException.class, () -> load("{\"rows\":2,\"columns\":1,\"2\":" + c[0] + "}"), c[0]);
			assertEquals(c[1] + " attribute for entry 2", e.getMessage());
		}
		assertThrows(FileNotFoundException.class, () -> new Application(dir.resolve("absent.cfg").toFile()));
		assertThrows(JSONException.class, () -> load("{\"rows\": 2,"));
	}

	@Test
	void entriesAreReadByTypeWithLocationBeforeDm() throws Exception {
		Application a = load("{\"rows\":1,\"columns\":5,"
				+ "\"1\":{\"type\":\"Display\",\"label\":\"d\",\"formula\":\"val*2\",\"location\":\"dm10\",\"dm\":3},"
				+ "\"2\":{\"type\":\"bislider\",\"label\":\"m\",\"min\":-5,\"max\":5,\"dm\":3},"
				+ "\"3\":{\"type\":\"motoslider\",\"label\":\"m\",\"min\":-5,\"max\":5,\"location\":\"IR1\"},"
				+ "\"4\":{\"type\":\"bitbutton\",\"label\":\"b\",\"value\":7,\"bit\":9,\"location\":\"X2\"},"
				+ "\"5\":{\"type\":\"led\",\"label\":\"l\",\"bit\":1,\"on\":255,\"location\":\"Y1\"}}");
		// Location "dm10" wins over dm 3: 0x0FFFC344 + 2 * 10, at two bytes per DM word.
		assertEquals(0x0FFFC344 + 20, a.getWidgetBoardMemoryAddress(0));
		// "val" in the formula becomes #{value}, and with no "decimals" given the display uses 2.
		assertEquals("#{value}*2", a.getDisplayFormula(0));
		assertEquals(2, a.getDisplayDecimals(0));
		assertEquals(Application.WidgetType.type_motorslider, a.getWidgetType(1));
		// Entry 2 has only dm 3, so its address is 0x0FFFC344 + 2 * 3.
		assertEquals(0x0FFFC344 + 6, a.getWidgetBoardMemoryAddress(1));
		assertEquals(Application.WidgetType.type_motorslider, a.getWidgetType(2));
		// IR1 maps to 0x0FFFC000 + 2 * 1, and X2 below maps to 0x0FFFC340 + 2 * 2.
		assertEquals(0x0FFFC000 + 2, a.getWidgetBoardMemoryAddress(2));
		assertTrue(a.getButtonBitValue(3));
		assertEquals(0x0FFFC340 + 4, a.getWidgetBoardMemoryAddress(3));
		assertEquals(Application.WidgetType.type_bitdisplay, a.getWidgetType(4));
		// "on" 255 is blue, and with no "off" given the off colour is 0xAAAAAA.
		assertEquals(new Color(0x0000FF), a.getBitDisplayOnColor(4));
		assertEquals(new Color(0xAAAAAA), a.getBitDisplayOffColor(4));
		// Entries are numbered from 1 in the file but from 0 here, so index 5 lies past the fifth
		// and last one.
		assertFalse(a.hasWidget(5));
	}
}
