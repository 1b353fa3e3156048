package pl.kl.tools.sj.gui.drop;

/**
 * Types of files that can be dropped on the application.
 */
public enum DropType {
	SRT
}
