package garmeto;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import garmeto.domogui.DomoComponent;

/** Drives Swing as a user would: finds components, clicks, answers dialogs, waits. */
public class Gui {
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 5 seconds for the condition, checked on the event thread. */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!evaluate(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	public static void onEdt(Runnable action) {
		evaluate(() -> {
			action.run();
			return null;
		});
	}

	/** Runs the action on the event thread and returns its result. */
	public static <T> T evaluate(Supplier<T> action) {
		if (SwingUtilities.isEventDispatchThread()) {
			return action.get();
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(action.get()));
		} catch (InterruptedException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	/** For actions that open a modal dialog: runs later on the event thread and returns at once. */
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container)c, type));
			}
		}
		return found;
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
		return all(root, type).stream().filter(which).findFirst().orElseGet(() -> fail("no " + type.getSimpleName()));
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	public static void click(AbstractButton button) {
		onEdt(button::doClick);
	}

	/** Waits for a showing frame with this title. */
	public static Frame frame(String title) {
		AtomicReference<Frame> found = new AtomicReference<>();
		until("window " + title, () -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && title.equals(f.getTitle())) {
					found.set(f);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/**
	 * Waits for an option pane, types the input into its field (or takes the first choice when it
	 * offers a list), presses OK and returns its message.
	 */
	public static String answer(String input) {
		AtomicReference<JDialog> dialog = new AtomicReference<>();
		until("a dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !all((JDialog)w, JOptionPane.class).isEmpty()) {
					dialog.set((JDialog)w);
				}
			}
			return dialog.get() != null;
		});
		return evaluate(() -> {
			JDialog d = dialog.get();
			String message = String.valueOf(find(d, JOptionPane.class).getMessage());
			for (JComboBox<?> choices : all(d, JComboBox.class)) {
				choices.setSelectedIndex(0);
			}
			if (input != null) {
				find(d, JTextField.class).setText(input);
			}
			button(d, "OK").doClick();
			return message;
		});
	}

	/** Stops every board widget in the window and closes it. */
	public static void close(Window window) {
		onEdt(() -> {
			for (Component c : all(window, Component.class)) {
				if (c instanceof DomoComponent) {
					((DomoComponent)c).setDomoEnabled(false);
				}
			}
			window.dispose();
		});
	}
}
