package pl.kl.tools.sj.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import pl.kl.tools.sj.gui.configuration.ParamPanel;
import pl.kl.tools.sj.gui.drop.DropFileListener;
import pl.kl.tools.sj.gui.drop.DropType;
import pl.kl.tools.sj.gui.drop.SubtitleTransferHandler;
import pl.kl.tools.sj.gui.worker.OpenFileWorker;
import pl.kl.tools.sj.gui.worker.SaveFileWorker;
import pl.kl.tools.sj.gui.worker.WorkerListener;
import pl.kl.tools.sj.util.IExtensionProvider;
import pl.kl.tools.sj.util.JoinType;
import pl.kl.tools.sj.util.SrtException;
import pl.kl.tools.sj.util.SrtFileFilter;
import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;
import pl.kl.tools.sj.util.TextFileFilter;

/**
 * Main application frame of SubtitleJoiner application.
 */
public class SubtitleJoinerFrame extends JFrame {

	/** Name of SubtitleJoiner application */
	public static final String TITLE = "SubtitleJoiner";
	/** Version of SubtitleJoiner application */
	public static final String VERSION = "1.7";

	/** Format for title composition. */
	public static final String LIVE_TITLE = "%s %s%s %s";

	/** Logger. */
	private static final Logger LOG = Logger.getLogger(SubtitleJoinerFrame.class.getName());

	/** Text pane with content. */
	private JTextArea textPane;
	/** Configuration panels to provide joining methods and params. */
	private List<ParamPanel> configPanels;

	/** Action for opening of file. */
	private Action openFileAction;
	/** Action for reloading of opened file. */
	private Action reloadAction;
	/** Action to save the file as a new file - it shows dialog. */
	private Action saveFileAction;
	/** Action accessible via keyboard shortcut to save the already provided file. */
	private Action quickSaveFileAction;
	/** Action to convert subtitles from source to target. */
	private Action convertSubtitlesAction;
	/** Action to copy the text as paragraphs to the clipboard. */
	private Action copyAsParagraphsAction;
	private Action splitSubtitleAction;
	private Action joinSubtitleAction;
	private Action newLineAction;
	private Action backSpaceAction;
	private Action deleteAction;
	private Action undoAction;
	private Action redoAction;

	/** List of subtitles before conversion in this editor. */
	private List<SubtitleItem> sourceSubtitles;
	/** List of subtitles after conversion in this editor. */
	private List<SubtitleItem> targetSubtitles;

	/** Last file used for operations. */
	private File lastFile = null;
	/** Last file used to save output. */
	private File saveFile = null;

	private UndoManager undoManager;
	private int undoCaretPosition = 0;

	/**
	 * Constructor for new frame.
	 */
	public SubtitleJoinerFrame() {
		super(TITLE);

		initFrame();
		// The text pane must exist before the command panel, the scroll pane and enableGui use it.
		createPreviewPanel();
		add(createCommandPanel(), BorderLayout.NORTH);
		add(new JScrollPane(textPane));
		add(createConfigurationPanel(), BorderLayout.SOUTH);

		// Both lists are empty at this point, so Convert, Save and Copy start disabled and the
		// title has no file name.
		enableGui(true);

		SubtitleTransferHandler transferHandler = new SubtitleTransferHandler(createDropFileListener());
		setTransferHandler(transferHandler);
		textPane.setTransferHandler(transferHandler);
		textPane.addFocusListener(createFocusListener());
		textPane.addCaretListener(createCaretListener());

		armUndoRedo();

		LOG.info("GUI of SubtitleJoiner successfully initialized.");
	}

	private CaretListener createCaretListener() {
		return new CaretListener() {
			/** {@inheritDoc} */
			@Override
			public void caretUpdate(CaretEvent e) {
				// This runs on every caret move and updates the matched item's offset as a side
				// effect. Split is enabled only while the caret is on an item's first text line.
				getSplitSubtitleAction().setEnabled((getCurrentItem(true) != null));
			}
		};
	}

	private FocusListener createFocusListener() {
		return new FocusAdapter() {
			/** {@inheritDoc} */
			@Override
			public void focusGained(FocusEvent e) {
				// The pane is not editable, and Swing's default caret only shows itself on focus
				// for editable text. Without this the caret would stay hidden.
				textPane.getCaret().setVisible(true);
			}
		};
	}

	private void armUndoRedo() {
		final KeyStroke undoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK);
		final KeyStroke redoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK);
		final KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK);

		final KeyStroke splitSubtitleKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, 0);
		final KeyStroke joinSubtitleKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, 0);

		final KeyStroke newLineActionKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		final KeyStroke backSpaceActionKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
		final KeyStroke deleteActionKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

		undoManager = new UndoManager();

		final Document document = textPane.getDocument();
		// Every document change is recorded, including the full text set when a file is opened or
		// converted.
		document.addUndoableEditListener(new UndoableEditListener() {
			/** {@inheritDoc} */
			@Override
			public void undoableEditHappened(final UndoableEditEvent e) {
				undoManager.addEdit(e.getEdit());
			}
		});

		// These bindings fire while the window has focus, not just the pane. Plain S and D act as
		// split and join, and the pane does not type them because it is not editable.
		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(undoKeyStroke, "undoKeyStroke");
		textPane.getActionMap().put("undoKeyStroke", getUndoAction());

		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(redoKeyStroke, "redoKeyStroke");
		textPane.getActionMap().put("redoKeyStroke", getRedoAction());

		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(saveKeyStroke, "saveKeyStroke");
		textPane.getActionMap().put("saveKeyStroke", getQuickSaveFileAction());

		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(splitSubtitleKeyStroke, "splitKeyStroke");
		textPane.getActionMap().put("splitKeyStroke", getSplitSubtitleAction());

		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(joinSubtitleKeyStroke, "joinKeyStroke");
		textPane.getActionMap().put("joinKeyStroke", getJoinSubtitleAction());

		textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(newLineActionKeyStroke, "enterKeyStroke");
		textPane.getActionMap().put("enterKeyStroke", getNewLineAction());

		// Delete and Backspace go into the pane's own map, where they take the place of the text
		// area's built-in bindings of these keys.
		textPane.getInputMap().put(deleteActionKeyStroke, "deleteKeyStroke");
		textPane.getActionMap().put("deleteKeyStroke", getDeleteAction());

		textPane.getInputMap().put(backSpaceActionKeyStroke, "backSpaceKeyStroke");
		textPane.getActionMap().put("backSpaceKeyStroke", getBackSpaceAction());

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(createItem(getSplitSubtitleAction(), splitSubtitleKeyStroke));
		popupMenu.add(createItem(getJoinSubtitleAction(), joinSubtitleKeyStroke));
		popupMenu.addSeparator();
		popupMenu.add(createItem(getUndoAction(), undoKeyStroke));
		popupMenu.add(createItem(getRedoAction(), redoKeyStroke));
		popupMenu.addSeparator();
		popupMenu.add(createItem(getQuickSaveFileAction(), saveKeyStroke));

		textPane.setComponentPopupMenu(popupMenu);
	}

	private JMenuItem createItem(Action action, KeyStroke keyStroke) {
		JMenuItem menuItem = new JMenuItem(action);
		if (keyStroke != null) {
			menuItem.setAccelerator(keyStroke);
		}
		return menuItem;
	}

	/**
	 * Method initializes the frame of the application.
	 */
	private void initFrame() {
		setBounds(0, 0, 1024, 768);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ImageIcon imageIcon = new ImageIcon(SubtitleJoinerFrame.class.getResource("res/film.png"));
		setIconImage(imageIcon.getImage());
	}

	/**
	 * Method initializes the panel of editor.
	 */
	private void createPreviewPanel() {
		textPane = new JTextArea();
		textPane.setEditable(false);
		textPane.setFont(SubtitleUtils.createMonoFont());
		textPane.setLineWrap(true);
		textPane.setWrapStyleWord(true);
	}

	/**
	 * Method initializes the panel of buttons in the top of the window.
	 *
	 * @return panel with buttons to main operations.
	 */
	private JPanel createCommandPanel() {
		JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		commandPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		commandPanel.add(new JButton(getOpenFileAction()));
		commandPanel.add(new JButton(getReloadAction()));
		commandPanel.add(new JButton(getSaveFileAction()));

		return commandPanel;
	}

	private JPanel createConfigurationPanel() {
		getConfigPanels().add(new ParamPanel("Lines", "10", JoinType.LINES, false));
		getConfigPanels().add(new ParamPanel("Average characters", "400", JoinType.CHARACTERS, false));
		getConfigPanels().add(new ParamPanel("Grouping time (s)", "120", JoinType.TIME, true));

		// The group makes the three joining modes mutually exclusive, and getSelectedConfigPanel
		// returns the one that is chosen.
		final ButtonGroup configButtonGroup = new ButtonGroup();

		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		for (ParamPanel configPanel : getConfigPanels()) {
			rightPanel.add(configPanel);
			configPanel.registerToGroup(configButtonGroup);
		}

		rightPanel.add(Box.createHorizontalStrut(50));
		rightPanel.add(new JButton(getConvertSubtitlesAction()));
		rightPanel.add(new JButton(getCopyAsParagraphsAction()));

		return rightPanel;
	}

	/**
	 * Method creates file drop listener for handling dropped files on the frame or the textPane.
	 *
	 * @return listener.
	 */
	private DropFileListener createDropFileListener() {
		return (map) -> {
			// Only a drop with exactly one entry is handled. Any other number shows a warning.
			if (map.size() == 1) {
				DropType key = map.keySet().iterator().next();
				File f = map.get(key);

				// Only SRT drops open a file, and other types are ignored. A dropped file keeps
				// nothing from the previous file's save target.
				switch (key) {
					case SRT:
						if (f.exists()) {
							LOG.info("Dropped audio file: " + f.getAbsolutePath());
							openSrtFile(f, true);
						}
						break;
					default:
						break;
				}
			} else {
				String message = String.format("This format is not supported by %s!", TITLE);
				JOptionPane.showMessageDialog(this, message, "Warning", JOptionPane.ERROR_MESSAGE);
			}
		};
	}

	/**
	 * Action for open button.
	 *
	 * @return action for opening of new file.
	 */
	public Action getOpenFileAction() {
		if (openFileAction == null) {
			openFileAction = new AbstractAction("Open...") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					// With no file used yet, the chooser opens in the working directory.
					File dir = new File(".");
					if (lastFile != null) {
						dir = lastFile.getParentFile();
					}

					JFileChooser chooser = new JFileChooser(dir);
					chooser.setFileFilter(new SrtFileFilter());

					if (chooser.showOpenDialog(SubtitleJoinerFrame.this) == JFileChooser.APPROVE_OPTION) {
						File toOpen = chooser.getSelectedFile();
						if ((toOpen != null) && toOpen.exists()) {
							openSrtFile(toOpen, true);
						}
					}
				}
			};
		}
		return openFileAction;
	}

	/**
	 * Method to open srt file.
	 *
	 * @param toOpen is file to open
	 * @param resetSaveFile set it to true if save file should be resetted.
	 */
	public void openSrtFile(final File toOpen, final boolean resetSaveFile) {
		enableGui(false, "opening...");

		OpenFileWorker worker = new OpenFileWorker(toOpen, new WorkerListener<List<SubtitleItem>>() {
			/** {@inheritDoc} */
			@Override
			public void notify(List<SubtitleItem> subtitles) {
				subtitlesChanged(toOpen, subtitles);
				// Reload passes false, so Ctrl+S keeps writing to the previously chosen save file.
				if (resetSaveFile) {
					setSaveFile(null);
				}

				enableGui(true);
				textPane.requestFocusInWindow();
			}

			/** {@inheritDoc} */
			@Override
			public void error(String message, Exception e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
				JOptionPane.showMessageDialog(SubtitleJoinerFrame.this, message, e.getMessage(),
						JOptionPane.ERROR_MESSAGE);

				enableGui(true);
				textPane.requestFocusInWindow();
			}
		});
		worker.execute();
	}

	/**
	 * Action for save button.
	 *
	 * @return action for saving into a file chosen in a dialog.
	 */
	public Action getSaveFileAction() {
		if (saveFileAction == null) {
			saveFileAction = new AbstractAction("Save as...") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					saveFile(null);
				}
			};
		}
		return saveFileAction;
	}

	/**
	 * Action for quick save into the last save file.
	 *
	 * @return action for quick saving.
	 */
	public Action getQuickSaveFileAction() {
		if (quickSaveFileAction == null) {
			quickSaveFileAction = new AbstractAction("Save now") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					saveFile(getSaveFile());
				}
			};
		}
		return quickSaveFileAction;
	}

	/**
	 * Executes save action using files from dialog or provided directly in the call.
	 *
	 * @param toSave generally this parameter is set for repeated saves using the previous file.
	 */
	private void saveFile(File toSave) {
		// Saving does nothing while there are no target items.
		if (!getTargetSubtitles().isEmpty()) {
			// A null file means a dialog is shown. Quick save falls back to this dialog until some
			// file has been saved.
			if (toSave == null) {
				File dir = new File(".");
				if (lastFile != null) {
					dir = lastFile.getParentFile();
				}

				JFileChooser chooser = createSaveFileChooser(dir);

				if (chooser.showSaveDialog(SubtitleJoinerFrame.this) == JFileChooser.APPROVE_OPTION) {
					toSave = chooser.getSelectedFile();
				}
			}

			// If the dialog is cancelled, toSave stays null and nothing is written.
			if (toSave != null) {
				enableGui(false, "saving...");
				// The quick save target is recorded before the worker finishes, so it is set even
				// if writing fails.
				setSaveFile(toSave);
				SaveFileWorker worker = new SaveFileWorker(getTargetSubtitles(), toSave, createSaveListener());
				worker.execute();
			}
		}
	}

	/**
	 * Worker listener creator.
	 *
	 * @return listener for save file worker.
	 */
	private WorkerListener<File> createSaveListener() {
		return new WorkerListener<File>() {
			/** {@inheritDoc} */
			@Override
			public void notify(File item) {
				// After a successful save, later Open and Save dialogs start in that file's folder
				// and Reload uses it.
				lastFile = item;
				enableGui(true);
				textPane.requestFocusInWindow();
			}

			/** {@inheritDoc} */
			@Override
			public void error(String message, Exception e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
				JOptionPane.showMessageDialog(SubtitleJoinerFrame.this, message, e.getMessage(),
						JOptionPane.ERROR_MESSAGE);

				enableGui(true);
				textPane.requestFocusInWindow();
			}
		};
	}

	/**
	 * Creates specific chooser for saving.
	 *
	 * @param dir is the default save file dir
	 * @return customized chooser
	 */
	private JFileChooser createSaveFileChooser(File dir) {
		JFileChooser chooser = new JFileChooser(dir) {
			/** {@inheritDoc} */
			@Override
			public void approveSelection() {
				// SRT is the default when the chosen filter supplies no extension.
				IExtensionProvider filter = new SrtFileFilter();

				if (getFileFilter() instanceof IExtensionProvider) {
					filter = (IExtensionProvider) getFileFilter();
				}

				// The selected filter's extension is appended to the name, so the overwrite check
				// below sees the real target file.
				File f = new File(SubtitleUtils.fillExtension(getSelectedFile().getAbsolutePath(),
						filter.getExtension()));

				setSelectedFile(f);

				if (f.exists() && getDialogType() == SAVE_DIALOG) {
					int result = JOptionPane.showConfirmDialog(this,
							String.format("The file %s exists, overwrite?", f.getAbsolutePath()), "Existing file",
							JOptionPane.OK_CANCEL_OPTION);
					if (result == JOptionPane.OK_OPTION) {
						super.approveSelection();
					} else {
						// Declining the overwrite closes the dialog without a selection, so
						// nothing is saved.
						cancelSelection();
					}
				} else {
					super.approveSelection();
				}
			}
		};

		// Only the SRT and text filters are offered, so the saved file gets one of their
		// extensions.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new SrtFileFilter());
		chooser.addChoosableFileFilter(new TextFileFilter());

		return chooser;
	}

	/**
	 * Action to convert subtitles from source to target.
	 *
	 * @return action for conversion.
	 */
	public Action getConvertSubtitlesAction() {
		if (convertSubtitlesAction == null) {
			convertSubtitlesAction = new AbstractAction("Convert") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!getSourceSubtitles().isEmpty()) {
						enableGui(false);

						ParamPanel panel = getSelectedConfigPanel();
						// A null value from the selected panel, or no selected panel, stops the
						// conversion and shows a message.
						if ((panel != null) && (panel.getValue() != null)) {
							List<SubtitleItem> converted = SubtitleUtils.convertSubtitle(getSourceSubtitles(), panel);

							getTargetSubtitles().clear();
							getTargetSubtitles().addAll(converted);
							// subtitlesChanged also replaces the source list with the converted
							// items, so the next Convert works on this result and not on the file
							// as loaded.
							subtitlesChanged(lastFile, converted);
						} else {
							JOptionPane.showMessageDialog(SubtitleJoinerFrame.this, "Length has to be larger than 0!");
						}

						enableGui(true);
					}
				}
			};
		}
		return convertSubtitlesAction;
	}

	/**
	 * Action to copy as paragraphs.
	 *
	 * @return action copying the target subtitles as paragraphs to the clipboard.
	 */
	public Action getCopyAsParagraphsAction() {
		if (copyAsParagraphsAction == null) {
			copyAsParagraphsAction = new AbstractAction("Copy as paragraphs") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!getTargetSubtitles().isEmpty()) {
						int size = getTargetSubtitles().size();
						LOG.info(String.format("Copied %d paragraphs as text to the clipboard.", size));

						StringSelection stringSelection = new StringSelection(
								SubtitleUtils.subtitlesToParagraphs(getTargetSubtitles()));
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						clipboard.setContents(stringSelection, null);

						JOptionPane.showMessageDialog(SubtitleJoinerFrame.this,
								String.format("%d paragraph%s copied to the clipboard.", size,
										(size > 1) ? "s were" : " was"));
					}
				}
			};
		}
		return copyAsParagraphsAction;
	}

	/**
	 * Gets the list of source subtitles.
	 *
	 * @return list of source.
	 */
	public List<SubtitleItem> getSourceSubtitles() {
		if (sourceSubtitles == null) {
			sourceSubtitles = new ArrayList<>();
		}
		return sourceSubtitles;
	}

	/**
	 * Gets the list of target subtitles.
	 *
	 * @return list of target items.
	 */
	public List<SubtitleItem> getTargetSubtitles() {
		if (targetSubtitles == null) {
			targetSubtitles = new ArrayList<>();
		}
		return targetSubtitles;
	}

	/**
	 * @return the lastFile
	 */
	public File getLastFile() {
		return lastFile;
	}

	/**
	 * @param lastFile the lastFile to set
	 */
	public void setLastFile(File lastFile) {
		this.lastFile = lastFile;
	}

	/**
	 * Gets last saved file.
	 *
	 * @return last saved file.
	 */
	public File getSaveFile() {
		return saveFile;
	}

	/**
	 * Sets last saved file.
	 *
	 * @param saveFile is last saved file by user.
	 */
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	/**
	 * Enables the GUI with specific title message.
	 *
	 * @param enable is GUI enabled.
	 * @param titleMessage has message to append to frame title.
	 */
	public void enableGui(boolean enable, String titleMessage) {
		// For example, this gives "SubtitleJoiner 1.7 - /dir/a.srt opening..." while loading, or
		// the same text ending in a space when idle.
		setTitle(String.format(LIVE_TITLE, TITLE, VERSION, ((lastFile != null) ? " - " + lastFile.getAbsolutePath()
				: ""), titleMessage));

		// Convert needs loaded source items, and Save and Copy need target items. An empty list
		// keeps these disabled even when the GUI is enabled.
		getConvertSubtitlesAction().setEnabled((enable && !getSourceSubtitles().isEmpty()));
		getOpenFileAction().setEnabled(enable);
		// Reload is offered only while the last file still exists on disk.
		getReloadAction().setEnabled((enable && (lastFile != null) && lastFile.exists()));
		getSaveFileAction().setEnabled(enable && !getTargetSubtitles().isEmpty());
		getCopyAsParagraphsAction().setEnabled(enable && !getTargetSubtitles().isEmpty());

		textPane.setEnabled(enable);
	}

	/**
	 * Enables the GUI.
	 *
	 * @param enable is GUI enabled.
	 */
	public void enableGui(boolean enable) {
		enableGui(enable, "");
	}

	/**
	 * Changes internal structures with change of opened subtitles.
	 *
	 * @param toOpen is new opened file.
	 * @param subtitles are listed subtitles to set.
	 */
	private void subtitlesChanged(File toOpen, List<SubtitleItem> subtitles) {
		setLastFile(toOpen);

		// preview part of text
		getSourceSubtitles().clear();
		// Source and target get the same item objects. Changing an item through one list, as join
		// and split do, also changes it in the other.
		getSourceSubtitles().addAll(subtitles);

		// the same subtitles into process list
		getTargetSubtitles().clear();
		getTargetSubtitles().addAll(subtitles);

		textPane.setText(SubtitleUtils.subtitlesToString(getSourceSubtitles()));
		textPane.setCaretPosition(0);
	}

	/**
	 * Gets all configuration panels for processing.
	 *
	 * @return panels with configuration elements.
	 */
	public List<ParamPanel> getConfigPanels() {
		if (configPanels == null) {
			configPanels = new ArrayList<>();
		}
		return configPanels;
	}

	/**
	 * Gets the selected configuration panel.
	 *
	 * @return active configuration panel or null if none selected.
	 */
	public ParamPanel getSelectedConfigPanel() {
		for (ParamPanel panel : getConfigPanels()) {
			if (panel.isSelected()) {
				return panel;
			}
		}

		return null;
	}

	/**
	 * Action to reload the file.
	 *
	 * @return reloading action.
	 */
	public Action getReloadAction() {
		if (reloadAction == null) {
			reloadAction = new AbstractAction("Reload") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					if ((getLastFile() != null) && getLastFile().exists()) {
						openSrtFile(getLastFile(), false);
					}
				}
			};
		}
		return reloadAction;
	}

	/**
	 * Gets the action for joining the current subtitle item with next one.
	 *
	 * @return action for joining.
	 */
	public Action getJoinSubtitleAction() {
		if (joinSubtitleAction == null) {
			joinSubtitleAction = new AbstractAction("Join with next subtitle") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					SubtitleItem currentItem = getCurrentItem(false);
					if (currentItem != null) {
						int caretPosition = textPane.getCaretPosition();
						int currentIndex = getTargetSubtitles().indexOf(currentItem);
						// The last item has no successor, so the user sees a message instead.
						if ((currentIndex > -1) && (currentIndex < getTargetSubtitles().size() - 1)) {
							SubtitleItem nextItem = getTargetSubtitles().get(currentIndex + 1);
							// The joined item keeps its own start, takes the next item's end, and
							// appends its text after a single space.
							currentItem.setEndTime(nextItem.getEndTime());
							currentItem.setText(currentItem.getText() + ' ' + nextItem.getText());

							getTargetSubtitles().remove(nextItem);
							recreateSubtitles(caretPosition);
						} else {
							JOptionPane.showMessageDialog(SubtitleJoinerFrame.this, "There is no next subtitle!");
						}
					}
				}
			};
		}
		return joinSubtitleAction;
	}

	/**
	 * Gets the action for splitting current subtitle item.
	 *
	 * @return action for splitting.
	 */
	public Action getSplitSubtitleAction() {
		if (splitSubtitleAction == null) {
			splitSubtitleAction = new AbstractAction("Split subtitle here") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					SubtitleItem currentItem = getCurrentItem(true);
					if (currentItem != null) {
						int caretPosition = textPane.getCaretPosition();
						int currentIndex = getTargetSubtitles().indexOf(currentItem);
						// An offset of 0 means the caret is at the start of the text, so there is
						// nothing to split off.
						if (currentItem.getOffset() > 0) {
							SubtitleItem newItem = new SubtitleItem();
							newItem.setOffset(0);

							// The split time is weighted by how far into the text the caret is.
							// Example: start 1000, end 5000, text length 40, offset 10 gives 4000
							// * 10 / 40 = 1000, so the new time is 2000.
							long totalTime = currentItem.getEndTime() - currentItem.getStartTime();
							// This guard avoids dividing by an empty text length. It also skips
							// items whose end is not after their start.
							if ((totalTime > 0) && (currentItem.getText().length() > 0)) {
								// The product is taken in double so the offset ratio is not
								// truncated to zero by integer division.
								double weightTime = totalTime;
								weightTime *= currentItem.getOffset();
								weightTime /= currentItem.getText().length();

								long newTime = currentItem.getStartTime() + (long) weightTime;
								newItem.setEndTime(currentItem.getEndTime());
								newItem.setStartTime(newTime);
								newItem.setJoinType(currentItem.getJoinType());

								newItem.setText(currentItem.getText().substring(currentItem.getOffset()).trim());
								currentItem.setText(currentItem.getText().substring(0, currentItem.getOffset()).trim());
								currentItem.setOffset(0);
								currentItem.setEndTime(newTime);

								// The new item goes right after the current one. recreateSubtitles
								// then renumbers every item.
								getTargetSubtitles().add(currentIndex + 1, newItem);

								recreateSubtitles(caretPosition);
							}
						}
					}
				}
			};
		}
		return splitSubtitleAction;
	}

	/**
	 * Gets the action for deleting the character on current position.
	 *
	 * @return action to delete the current one.
	 */
	public Action getDeleteAction() {
		if (deleteAction == null) {
			deleteAction = new AbstractAction("Delete") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					SubtitleItem currentItem = getCurrentItem(true);
					if ((currentItem != null) && (currentItem.getOffset() > 0)) {
						int caretPosition = textPane.getCaretPosition();
						currentItem.deleteAtOffset();
						recreateSubtitles(caretPosition);
					}
				}
			};
		}
		return deleteAction;
	}

	/**
	 * Gets the action for backspace the character on current position.
	 *
	 * @return action to delete the previous one.
	 */
	public Action getBackSpaceAction() {
		if (backSpaceAction == null) {
			backSpaceAction = new AbstractAction("Backspace") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					SubtitleItem currentItem = getCurrentItem(true);
					if ((currentItem != null) && (currentItem.getOffset() > 0)) {
						int caretPosition = textPane.getCaretPosition();
						currentItem.backSpaceAtOffset();
						// The caret moves back one because a character before it was removed.
						recreateSubtitles(caretPosition - 1);
					}
				}
			};
		}
		return backSpaceAction;
	}

	/**
	 * Gets the action for splitting line with ENTER key.
	 *
	 * @return action to split the line at the caret.
	 */
	public Action getNewLineAction() {
		if (newLineAction == null) {
			newLineAction = new AbstractAction("Split line") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					SubtitleItem currentItem = getCurrentItem(true);
					if ((currentItem != null) && (currentItem.getOffset() > 0)) {
						int caretPosition = textPane.getCaretPosition();
						// The newline goes into the pane first, and then the whole text is
						// reparsed into items. If parsing throws SrtException, the newline stays
						// in the pane and the target list is unchanged.
						textPane.insert("\n", caretPosition);
						try {
							List<SubtitleItem> subtitles = SubtitleUtils.textToSubtitles(
									textPane.getText().split("\n"), true);

							getTargetSubtitles().clear();
							getTargetSubtitles().addAll(subtitles);
							recreateSubtitles(caretPosition);
						} catch (SrtException e1) {
						}
					}
				}
			};
		}
		return newLineAction;
	}

	/**
	 * Recreates target subtitles with new list preserving the caret position.
	 *
	 * @param caretPosition is the position to preserve after register editing.
	 */
	private void recreateSubtitles(int caretPosition) {
		// Items are numbered from 1 in list order, so order numbers stay consecutive after a join
		// or split.
		int number = 1;
		for (SubtitleItem item : getTargetSubtitles()) {
			item.setOrder(number++);
		}

		// Rewriting the text records new undoable edits. The caret is then put back at the
		// position the caller chose.
		textPane.setText(SubtitleUtils.subtitlesToString(getTargetSubtitles()));
		textPane.setCaretPosition(caretPosition);
	}

	/**
	 * Gets current selected item by position in text pane.
	 *
	 * @param mustSetOffset is set to true if you want to get item with value of offset. If set to true and text is a
	 *        header of the subtitle item than null is returned.
	 *
	 * @return current subtitle item or null if nothing found.
	 */
	private SubtitleItem getCurrentItem(boolean mustSetOffset) {
		int caretPosition = textPane.getCaretPosition();
		// With the caret at 0 there is no text before it, so no item can be found.
		if (caretPosition > 0) {
			try {
				// Callers that need an offset get null on a number or time line. This keeps split
				// and edits from acting on an item's header.
				if (mustSetOffset) {
					int currentLine = textPane.getLineOfOffset(caretPosition);
					String currentLineContent = textPane.getText().substring(textPane.getLineStartOffset(currentLine),
							textPane.getLineEndOffset(currentLine)).trim();

					if (SubtitleUtils.TIME_LINE.matcher(currentLineContent).matches()
							|| SubtitleUtils.NUMBER_LINE.matcher(currentLineContent).matches()) {
						return null;
					}
				}

				String textToCursor = textPane.getText(0, caretPosition);
				String[] nearTextArray = textToCursor.split("\n");

				// walk back to the nearest time line whose following text belongs to a known item
				for (int i = nearTextArray.length - 2; i > -1; i--) {
					// A line counts as a time line when splitting it on " --> " gives more than
					// one part. Only the line right after it is compared with the item text, so
					// the caret must sit on the first text line of an item for a match.
					if (nearTextArray[i].split(SubtitleUtils.TIME_ARROW).length > 1) {
						for (SubtitleItem item : getTargetSubtitles()) {
							// Side effect: the matched item's offset is set to the length of the
							// text between the line start and the caret. Split, delete, backspace
							// and newline then act at that offset. The item is found through its
							// time line, and its text must start with that partial line.
							if (item.hasTime(nearTextArray[i]) && item.getText().startsWith(nearTextArray[i + 1])) {

								item.setOffset(nearTextArray[i + 1].length());
								return item;
							}
						}
					}
				}
			} catch (BadLocationException e) {
			}
		}
		return null;
	}

	/**
	 * @return the undoAction
	 */
	public Action getUndoAction() {
		if (undoAction == null) {
			undoAction = new AbstractAction("Undo") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						int caretPosition = textPane.getCaretPosition();
						undoManager.undo();
						// setText replaces the document as a removal followed by an insertion, and
						// each is its own undoable edit. One undo can therefore leave the pane
						// empty, so a second undo brings back the earlier text.
						if (textPane.getText().trim().length() == 0) {
							undoManager.undo();
						}

						// The target list is rebuilt from the restored text, so the items match
						// what is shown after undo or redo.
						restoreTargetSubtitles();
						textPane.setCaretPosition(caretPosition);
					} catch (CannotUndoException | IOException e1) {
						// do not undo
					}
				}
			};
		}
		return undoAction;
	}

	/**
	 * @return the redoAction
	 */
	public Action getRedoAction() {
		if (redoAction == null) {
			redoAction = new AbstractAction("Redo") {
				/** {@inheritDoc} */
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						int caretPosition = textPane.getCaretPosition();
						undoManager.redo();
						// This mirrors undo. A redo that only reapplies the removal part of a
						// setText leaves the pane empty, so the insertion is redone too.
						if (textPane.getText().trim().length() == 0) {
							undoManager.redo();
						}

						restoreTargetSubtitles();
						textPane.setCaretPosition(caretPosition);
					} catch (CannotRedoException | IOException e1) {
						// do not redo
					}
				}
			};
		}
		return redoAction;
	}

	/**
	 * This parses the whole pane text back into items and replaces the target list. Any parse
	 * failure propagates to the caller, which then skips the restore.
	 */
	private void restoreTargetSubtitles() throws IOException {
		List<SubtitleItem> subtitles = SubtitleUtils.textToSubtitles(textPane.getText().split("\n"), true);

		getTargetSubtitles().clear();
		getTargetSubtitles().addAll(subtitles);
	}

	/**
	 * @param undoCaretPosition the undoCaretPosition to set
	 */
	public void setUndoCaretPosition(int undoCaretPosition) {
		this.undoCaretPosition = undoCaretPosition;
	}

	/**
	 * @return the undoCaretPosition
	 */
	public int getUndoCaretPosition() {
		return undoCaretPosition;
	}

}
