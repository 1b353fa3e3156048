/*
 * Lets a Swing file chooser show folders and .srt files, lowercasing names so upper-case
 * extensions match; the extension also decides which dropped files count as SRT.
 */
package pl.kl.tools.sj.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and SRT files (*.srt)
 */
public class SrtFileFilter extends FileFilter implements IExtensionProvider {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(getExtension());
	}

	@Override
	public String getDescription() {
		return "SRT subtitles (*.srt)";
	}

	@Override
	public String getExtension() {
		return ".srt";
	}
}
