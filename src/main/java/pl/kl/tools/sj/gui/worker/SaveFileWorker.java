package pl.kl.tools.sj.gui.worker;

import java.io.File;
import java.util.List;

import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;
import pl.kl.tools.sj.util.TextFileFilter;

/**
 * Writes subtitles into a file in the background: a text file gets paragraphs, any other file the
 * SRT form. The file is the input item and the result.
 */
public class SaveFileWorker extends GuiWorker<File, File> {

	private final List<SubtitleItem> subtitles;

	public SaveFileWorker(List<SubtitleItem> subtitles, File file, WorkerListener<File> listener) {
		super(file, listener);
		this.subtitles = subtitles;
	}

	@Override
	protected File doInBackground() throws Exception {
		File file = getInputItem();
		if (new TextFileFilter().getExtension().equalsIgnoreCase(SubtitleUtils.extension(file.getName(), ""))) {
			SubtitleUtils.writeTextFile(file, SubtitleUtils.subtitlesToParagraphs(subtitles));
		} else {
			SubtitleUtils.writeSubtitles(file, subtitles);
		}
		return file;
	}

	@Override
	protected String buildErrorMessage(Exception e) {
		return String.format("Cannot write data to file %s!\n\n%s", getInputItem(), e.getMessage());
	}
}
