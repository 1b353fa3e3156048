package pl.kl.tools.sj.gui.configuration;

import pl.kl.tools.sj.util.JoinType;

/**
 * Fixed conversion parameters, e.g. given on the command line.
 */
public class LongParamItem implements ParamItem<Long> {

	private final long value;
	private final JoinType joinType;

	public LongParamItem(long value, JoinType joinType) {
		this.value = value;
		this.joinType = joinType;
	}

	@Override
	public Long getValue() {
		return value;
	}

	@Override
	public JoinType getJoinType() {
		return joinType;
	}

	/**
	 * For example "TIME = 120".
	 */
	@Override
	public String toString() {
		return String.format("%s = %d", joinType, value);
	}
}
