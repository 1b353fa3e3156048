/*
 * Accepts drag-and-drop transfers that offer a file list and passes the dropped files to a
 * DropFileListener. canImport lets any file list through, and importData checks it again. On a
 * successful read, importData keeps only names ending in .srt in any letter case and gives the
 * listener a map, which is empty when no SRT file was dropped.
 */
package pl.kl.tools.sj.gui.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.TransferHandler;

import pl.kl.tools.sj.util.SrtFileFilter;

/**
 * Handles files dropped on a component: SRT files are handed to the listener.
 */
public class SubtitleTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private final DropFileListener listener;

	public SubtitleTransferHandler(DropFileListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// Other files are left out, so an unsupported drop gives an empty map.
			Map<DropType, File> dropped = new EnumMap<>(DropType.class);
			for (File file : files) {
				// Several SRT files share one key, so the last one in the list wins.
				if (file.getName().toLowerCase().endsWith(new SrtFileFilter().getExtension())) {
					dropped.put(DropType.SRT, file);
				}
			}
			listener.filesDropped(dropped);
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}
}
