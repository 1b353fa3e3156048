package pl.kl.tools.sj.util;

/**
 * Represents a single subtitle block in SRT file:<br>
 * 1. Order number<br>
 * 2. Start and end time<br>
 * 3. Subtitle text
 */
public class SubtitleItem {

	private int order = 0;
	private long startTime = 0;
	private long endTime = 0;
	private String text;
	private JoinType joinType = JoinType.TIME;
	/**
	 * Position in text where the editing operations are applied
	 */
	private int offset = 0;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getText() {
		// Null text is stored as "" so later edits and length checks never see null.
		if (text == null) {
			text = "";
		}
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addText(String text) {
		// The first line is stored as given, and later lines are appended after a newline.
		if (this.text == null) {
			this.text = text;
		} else {
			this.text += "\n" + text;
		}
	}

	/**
	 * Remove spaces and new lines from start and end of text
	 */
	public void trim() {
		if (text != null) {
			text = text.trim();
		}
	}

	public void newLineAtOffset() {
		// A newline is inserted only strictly inside the text. Offset 0 or the end does nothing.
		if ((getOffset() > 0) && (getOffset() < getText().length())) {
			String text = getText();
			setText(text.substring(0, getOffset()) + "\n" + text.substring(getOffset()));
		}
	}

	public void backSpaceAtOffset() {
		// Removes the character before the offset. This applies only for offsets from 2 to
		// length-1.
		if ((getOffset() > 1) && (getOffset() < getText().length())) {
			String text = getText();
			setText(text.substring(0, getOffset() - 1) + text.substring(getOffset()));
		}
	}

	public void deleteAtOffset() {
		// Removes the character at the offset. This applies only for offsets from 1 to length-2.
		if ((getOffset() > 0) && (getOffset() < getText().length() - 1)) {
			String text = getText();
			setText(text.substring(0, getOffset()) + text.substring(getOffset() + 1));
		}
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Debug representation of the item
	 */
	@Override
	public String toString() {
		return String.format("\t%d\t%d\t-\t%d\t%s (%d, %b, %d)", getOrder(), getStartTime(), getEndTime(), getText(), getLengthInSec(), isEOS(),
				getOffset());
	}

	/**
	 * Checks if current item ends with sentence (used for joining lines in TIME and CHARACTERS modes)
	 * 
	 * @return boolean
	 */
	public boolean isEOS() {
		// Only a trailing "." counts as a sentence end. "?" or "!" do not.
		return getText().endsWith(".");
	}

	public long getLengthInSec() {
		// Integer division truncates, e.g. 2999 ms gives 1 second.
		return (getEndTime() - getStartTime()) / 1000;
	}

	/**
	 * Adds another subtitle item to current item (expanding endTime and adding text)
	 * 
	 * @param item
	 *            SubtitleItem to merge
	 */
	public void add(SubtitleItem item) {
		// The start time is kept and the end time comes from the added item. The separator comes
		// from this item's join type.
		setEndTime(item.getEndTime());
		setText(getText() + getJoinType().separator() + item.getText());
	}

	/**
	 * Checks if subtitle item contains time mark
	 * 
	 * @param time
	 *            part or whole of time string in format 00:00:00,000 --> 00:00:00,000 (with spaces around --&gt;)
	 * @return boolean if text contains time
	 */
	public boolean hasTime(String time) {
		return SubtitleUtils.subtitleTimeToString(this).contains(time);
	}

}
