package pl.kl.tools.sj.util;

/**
 * Provides the extension of files (with the dot, e.g. ".srt")
 */
public interface IExtensionProvider {

	String getExtension();
}
