/*
 * Parses the file passed to the constructor into subtitle items in doInBackground, using the same
 * reader as the command line, and builds a message naming that file when reading fails.
 */
package pl.kl.tools.sj.gui.worker;

import java.io.File;
import java.util.List;

import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;

public class OpenFileWorker extends GuiWorker<File, List<SubtitleItem>> {

	public OpenFileWorker(File file, WorkerListener<List<SubtitleItem>> listener) {
		super(file, listener);
	}

	@Override
	protected List<SubtitleItem> doInBackground() throws Exception {
		return SubtitleUtils.readSubtitles(getInputItem());
	}

	@Override
	protected String buildErrorMessage(Exception e) {
		// The blank line puts the exception text in its own paragraph.
		return String.format("Cannot read data from file %s!\n\n%s", getInputItem(), e.getMessage());
	}
}
