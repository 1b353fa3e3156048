package pl.kl.tools.sj.gui.drop;

import java.io.File;
import java.util.Map;

/**
 * Receives the dropped files of supported types.
 */
@FunctionalInterface
public interface DropFileListener {

	/**
	 * @param files dropped files by their type, empty if none is supported
	 */
	void filesDropped(Map<DropType, File> files);
}
