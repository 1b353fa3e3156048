package pl.kl.tools.sj.util;

/**
 * Method of joining subtitle items into bigger blocks:<br>
 * TIME - by total duration in seconds<br>
 * CHARACTERS - by total number of characters<br>
 * LINES - by number of items
 */
public enum JoinType {
	TIME(" "), CHARACTERS(" "), LINES(" ");

	/** Text put between the texts of joined items. */
	private final String separator;

	private JoinType(String separator) {
		this.separator = separator;
	}

	/**
	 * Separator of joined texts
	 * 
	 * @return text put between two joined items
	 */
	public String separator() {
		return separator;
	}
}
