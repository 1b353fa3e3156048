/*
 * Drives a real SubtitleJoinerFrame through its buttons, keys, dialogs and transfer handler, and
 * checks the text area and the frame's target subtitles. Each test starts from a fresh three-item
 * SRT file and a shown frame under the FlatDarcula look, and ends with every window disposed. All
 * component access goes through onEdt. Actions that may open a modal dialog are queued with
 * invokeLater instead, and their effects are awaited by polling with waitFor.
 */
package pl.kl.tools.sj.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.formdev.flatlaf.FlatDarculaLaf;

import pl.kl.tools.sj.SubtitleJoiner;
import pl.kl.tools.sj.util.SrtFileFilter;
import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;
import pl.kl.tools.sj.util.TextFileFilter;

/**
 * The window's jobs, run in a real frame through its buttons, keys, dialogs and transfer handler.
 */
public class SubtitleJoinerFrameTest {

	/**
	 * Items last 4, 2 and 1 s, and "Hello dear" has 10 characters; the conversion and split tests
	 * rely on these numbers.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:05,000\nHello dear\n\n2\n00:00:06,000 --> 00:00:08,000\n"
			+ "Good bye.\n\n3\n00:00:09,000 --> 00:00:10,000\nEnd.\n";

	@TempDir
	Path dir;

	private File srt;
	private SubtitleJoinerFrame frame;
	private JTextArea pane;

	@BeforeEach
	public void showFrame() throws Exception {
		srt = write("a.srt", SRT);
		UIManager.setLookAndFeel(new FlatDarculaLaf());
		frame = onEdt(() -> {
			SubtitleJoinerFrame created = new SubtitleJoinerFrame();
			created.setVisible(true);
			return created;
		});
		pane = find(frame, JTextArea.class, c -> true);
	}

	@AfterEach
	public void closeFrame() throws Exception {
		onEdt(() -> {
			// Disposing every window, not only the frame, also closes dialogs left open by a
			// failed test.
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	private File write(String name, String content) throws IOException {
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it, carrying any checked failure
	 * back to be rethrown on the caller's thread. On the EDT itself the task runs directly, since
	 * invokeAndWait cannot be called there.
	 */
	private static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Polls the condition on the EDT up to 200 times, 50 ms apart, so it gives up after about 10
	 * s.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Condition not reached");
	}

	/**
	 * Depth-first search that returns the first match in component order, or null.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Finds a component in a showing dialog, waiting for the dialog to show. */
	private static <T extends Component> T inDialog(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Only showing dialogs are searched, because getWindows also lists hidden ones.
				T component = (window instanceof JDialog) && window.isShowing()
						? find(((JDialog) window).getContentPane(), type, c -> true) : null;
				if (component != null) {
					found.set(component);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Reads the message of the showing message or confirm dialog and answers it with OK. */
	private static String answerMessage() throws Exception {
		JOptionPane optionPane = inDialog(JOptionPane.class);
		return onEdt(() -> {
			// Setting the value closes the option pane as if OK were pressed, which releases the
			// code waiting on the modal dialog.
			optionPane.setValue(JOptionPane.OK_OPTION);
			return String.valueOf(optionPane.getMessage());
		});
	}

	private void click(String text) throws Exception {
		AbstractButton button = find(frame, AbstractButton.class, b -> text.equals(b.getText()));
		// Queued rather than awaited, because a click that opens a modal dialog would block
		// invokeAndWait until the dialog closed. Later onEdt calls still run after the click,
		// since the event queue keeps order.
		SwingUtilities.invokeLater(button::doClick);
	}

	private void press(int keyCode, int modifiers) throws Exception {
		// The press is dispatched straight to the text area rather than through the focus system.
		// No KEY_TYPED follows, so it types no character.
		SwingUtilities.invokeLater(() -> pane.dispatchEvent(
				new KeyEvent(pane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	private void waitOpened(File file) throws Exception {
		// The tests take a title ending in the absolute path and a space, together with an enabled
		// open action, as the sign that loading has finished.
		waitFor(() -> frame.getTitle().endsWith(file.getAbsolutePath() + " ") && frame.getOpenFileAction().isEnabled());
	}

	private void open(File file) throws Exception {
		onEdt(() -> {
			// Only the call runs on the EDT; the waiting happens outside it.
			frame.openSrtFile(file, true);
			return null;
		});
		waitOpened(file);
	}

	private String text() throws Exception {
		return onEdt(pane::getText);
	}

	/** Puts the caret behind the given text. */
	private void caretAfter(String text) throws Exception {
		onEdt(() -> {
			// Puts the caret at the end of the first occurrence of the text in the pane.
			pane.setCaretPosition(pane.getText().indexOf(text) + text.length());
			return null;
		});
	}

	private List<SubtitleItem> target() throws Exception {
		return onEdt(frame::getTargetSubtitles);
	}

	@Test
	public void startsWithLookIconFontAndPreloadedFile() throws Exception {
		// The frame from setup is disposed, so the one main opens is the only showing
		// SubtitleJoinerFrame among Frame.getFrames.
		closeFrame();
		SubtitleJoiner.main(new String[] { srt.getPath() });
		waitFor(() -> {
			for (Frame shown : Frame.getFrames()) {
				if ((shown instanceof SubtitleJoinerFrame) && shown.isShowing()) {
					frame = (SubtitleJoinerFrame) shown;
				}
			}
			return frame.isShowing();
		});
		pane = find(frame, JTextArea.class, c -> true);
		waitOpened(srt);

		// Starting through main is expected to set the look, the window icon and the Iosevka text
		// font, and to load the file given as argument.
		assertInstanceOf(FlatDarculaLaf.class, UIManager.getLookAndFeel());
		assertNotNull(frame.getIconImage());
		assertTrue(pane.getFont().getFamily().startsWith("Iosevka"), pane.getFont().getFamily());
		assertEquals(SubtitleUtils.subtitlesToString(SubtitleUtils.readSubtitles(srt)), text());
	}

	@Test
	public void opensFileChosenInDialog() throws Exception {
		File single = write("single.srt", "[00:00:01,000 --> 00:00:02,000] One\n[00:00:03,000 --> 00:00:04,000] Two\n");
		click("Open...");
		JFileChooser chooser = inDialog(JFileChooser.class);
		onEdt(() -> {
			assertTrue(chooser.getFileFilter().accept(single));
			chooser.setSelectedFile(single);
			chooser.approveSelection();
			return null;
		});
		waitOpened(single);
		// Single-line [start --> end] items are shown renumbered in the numbered multi-line form.
		assertEquals("1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\n00:00:03,000 --> 00:00:04,000\nTwo\n\n", text());
	}

	@Test
	public void showsErrorForMalformedFile() throws Exception {
		File bad = write("bad.srt", "[00:00:01,000 --> 00:00:02,000] One\nno time here\n");
		// Queued, because the error message is a modal dialog that answerMessage has to close.
		SwingUtilities.invokeLater(() -> frame.openSrtFile(bad, true));
		String message = answerMessage();
		assertTrue(message.startsWith("Cannot read data from file " + bad), message);
		// After the failed read the pane stays empty.
		assertEquals("", text());
	}

	private boolean drop(File file) {
		Transferable files = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				return Collections.singletonList(file);
			}
		};
		// Goes through the pane's own transfer handler with a non-drop TransferSupport carrying a
		// one-file list.
		return pane.getTransferHandler().importData(new TransferHandler.TransferSupport(pane, files));
	}

	@Test
	public void opensDroppedSrtAndWarnsOfOtherFormats() throws Exception {
		onEdt(() -> drop(srt));
		waitOpened(srt);
		assertEquals(3, target().size());

		File txt = write("a.txt", "text");
		// A .txt drop reaches the listener as an empty map. The frame warns, and the title shows
		// that it keeps the SRT file it had.
		SwingUtilities.invokeLater(() -> drop(txt));
		assertEquals("This format is not supported by SubtitleJoiner!", answerMessage());
		waitFor(() -> frame.getTitle().endsWith(srt.getAbsolutePath() + " "));
	}

	@Test
	public void reloadsLastFile() throws Exception {
		open(srt);
		// The file changes on disk to one item, and Reload reads it again instead of keeping the
		// loaded copy.
		write("a.srt", "1\n00:00:01,000 --> 00:00:02,000\nChanged\n");
		click("Reload");
		waitFor(() -> text().contains("Changed"));
		assertEquals(1, target().size());
	}

	@Test
	public void convertsWithEachPanelByItsRuleAndValue() throws Exception {
		// 10 characters are reached at "Good bye.", 7 s only at the end, and 1 line each time.
		String[][] panels = { { "Average characters", "10", "Hello dear Good bye.|End." },
				{ "Grouping time (s)", "7", "Hello dear Good bye. End." }, { "Lines", "1", "Hello dear|Good bye.|End." } };
		for (String[] panel : panels) {
			open(srt);
			click(panel[0]);
			onEdt(() -> {
				// The value field is the text field that shares a parent with the radio button, as
				// in ParamPanel.
				find(find(frame, AbstractButton.class, b -> panel[0].equals(b.getText())).getParent(), JTextField.class,
						c -> true).setText(panel[1]);
				return null;
			});
			click("Convert");
			// Results are read right after the queued click with no waiting, so the check expects
			// the conversion to finish within the click itself.
			assertEquals(panel[2], onEdt(() -> {
				StringBuilder texts = new StringBuilder();
				for (SubtitleItem item : frame.getTargetSubtitles()) {
					texts.append((texts.length() > 0) ? "|" : "").append(item.getText());
				}
				return texts.toString();
			}));
		}
		// After the last conversion the pane shows the converted items.
		assertEquals(SubtitleUtils.subtitlesToString(target()), text());
	}

	@Test
	public void refusesConversionWithoutPositiveValue() throws Exception {
		open(srt);
		// The time field is found by its default value of 120.
		JTextField timeField = find(frame, JTextField.class, c -> "120".equals(c.getText()));
		// Zero and a non-number both give the same refusal, and the items stay unconverted.
		for (String value : new String[] { "0", "abc" }) {
			onEdt(() -> {
				timeField.setText(value);
				return null;
			});
			click("Convert");
			assertEquals("Length has to be larger than 0!", answerMessage());
		}
		assertEquals(3, target().size());
	}

	/** Chooses the file and the filter in the showing save dialog. */
	private void chooseSaveFile(String name, FileFilter filter) throws Exception {
		JFileChooser chooser = inDialog(JFileChooser.class);
		onEdt(() -> {
			for (FileFilter choosable : chooser.getChoosableFileFilters()) {
				// The chooser holds other instances of the frame's filters, so they are matched by
				// class.
				if (choosable.getClass() == filter.getClass()) {
					chooser.setFileFilter(choosable);
				}
			}
			chooser.setSelectedFile(dir.resolve(name).toFile());
			return null;
		});
		// Queued, because approving may lead to a modal overwrite question.
		SwingUtilities.invokeLater(chooser::approveSelection);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	@Test
	public void savesAsSrtOrTextAndAsksBeforeOverwriting() throws Exception {
		open(srt);
		click("Save as...");
		// The name has no extension; choosing the text filter gives out.txt, with one line per
		// item.
		chooseSaveFile("out", new TextFileFilter());
		waitFor(() -> dir.resolve("out.txt").toFile().exists() && frame.getOpenFileAction().isEnabled());
		assertEquals("Hello dear\nGood bye.\nEnd.\n", read("out.txt"));

		write("out.srt", "old");
		click("Save as...");
		chooseSaveFile("out", new SrtFileFilter());
		// The existing out.srt triggers a confirmation, and answering OK lets the SRT text replace
		// it.
		assertTrue(answerMessage().contains("out.srt exists, overwrite?"));
		waitFor(() -> read("out.srt").equals(SubtitleUtils.subtitlesToString(target())));
	}

	@Test
	public void savesNowIntoLastSaveFile() throws Exception {
		open(srt);
		// With no earlier save file, Ctrl+S asks for one.
		press(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
		chooseSaveFile("quick", new SrtFileFilter());
		waitFor(() -> dir.resolve("quick.srt").toFile().exists() && frame.getOpenFileAction().isEnabled());

		write("quick.srt", "old");
		// The second Ctrl+S writes into quick.srt at once, with no dialog or overwrite question,
		// and replaces the "old" content.
		press(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
		waitFor(() -> read("quick.srt").equals(SubtitleUtils.subtitlesToString(target())));
	}

	@Test
	public void copiesParagraphsToClipboard() throws Exception {
		open(srt);
		click("Copy as paragraphs");
		// Each item becomes one line, and the message counts them.
		assertEquals("3 paragraphs were copied to the clipboard.", answerMessage());
		assertEquals("Hello dear\nGood bye.\nEnd.\n",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void splitsItemAtCaretWeightingTime() throws Exception {
		open(srt);
		caretAfter("Hello");
		// S with no modifier splits the caret's item in two.
		press(KeyEvent.VK_S, 0);
		waitFor(() -> target().size() == 4);
		// 4 s of "Hello dear" (10 characters) split after 5 characters: 2 s each.
		assertEquals(3000, target().get(0).getEndTime());
		assertEquals("dear", target().get(1).getText());
		assertEquals(3000, target().get(1).getStartTime());
		assertTrue(text().startsWith("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:03,000 --> 00:00:05,000\ndear\n\n3\n"));
	}

	@Test
	public void joinsItemWithNext() throws Exception {
		open(srt);
		caretAfter("Hello");
		// D joins the caret's item with the next one: the texts are joined by a space, the end
		// time comes from the next item and later items are renumbered.
		press(KeyEvent.VK_D, 0);
		waitFor(() -> target().size() == 2);
		assertEquals("Hello dear Good bye.", target().get(0).getText());
		assertTrue(text().startsWith("1\n00:00:01,000 --> 00:00:08,000\nHello dear Good bye.\n\n2\n00:00:09,000"));
	}

	@Test
	public void refusesJoinOfLastItem() throws Exception {
		open(srt);
		// The caret sits inside the last item, which has no next one.
		caretAfter("En");
		press(KeyEvent.VK_D, 0);
		assertEquals("There is no next subtitle!", answerMessage());
		assertEquals(3, target().size());
	}

	@Test
	public void splitsLineAtCaret() throws Exception {
		open(srt);
		caretAfter("Hello");
		// Enter puts a line break into the item text instead of creating a new item.
		press(KeyEvent.VK_ENTER, 0);
		waitFor(() -> "Hello\ndear".equals(target().get(0).getText()));
		assertTrue(text().contains("\nHello\ndear\n\n2\n"));
	}

	@Test
	public void deletesAndBackspacesAtCaret() throws Exception {
		open(srt);
		caretAfter("Hello");
		// Delete removes the space after the caret, then Backspace removes the "o" before it,
		// leaving the caret four characters into Helldear.
		press(KeyEvent.VK_DELETE, 0);
		waitFor(() -> "Hellodear".equals(target().get(0).getText()));
		press(KeyEvent.VK_BACK_SPACE, 0);
		waitFor(() -> "Helldear".equals(target().get(0).getText()));
		assertTrue(text().contains("\nHelldear\n"));
		assertEquals(pane.getText().indexOf("Helldear") + 4, (int) onEdt(pane::getCaretPosition));
	}

	@Test
	public void undoesAndRedoesEdit() throws Exception {
		open(srt);
		String opened = text();
		caretAfter("Hello");
		press(KeyEvent.VK_S, 0);
		waitFor(() -> target().size() == 4);
		String split = text();

		// Ctrl+Z restores both the text and the item list; Ctrl+Y then applies the split again.
		press(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		waitFor(() -> opened.equals(text()));
		assertEquals(3, target().size());
		assertEquals("Hello dear", target().get(0).getText());

		press(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
		waitFor(() -> split.equals(text()));
		assertEquals(4, target().size());
	}
}
