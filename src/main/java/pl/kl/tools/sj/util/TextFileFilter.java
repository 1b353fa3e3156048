/*
 * Lets a Swing file chooser show folders and .txt files in any letter case; its extension also
 * decides that a save writes paragraphs instead of SRT.
 */
package pl.kl.tools.sj.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and TXT files (*.txt)
 */
public class TextFileFilter extends FileFilter implements IExtensionProvider {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(getExtension());
	}

	@Override
	public String getDescription() {
		return "Text files (*.txt)";
	}

	@Override
	public String getExtension() {
		return ".txt";
	}
}
