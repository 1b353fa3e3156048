package pl.kl.tools.sj.gui.configuration;

import pl.kl.tools.sj.util.JoinType;

/**
 * Parameters of conversion: the value and the join type it belongs to
 *
 * @param <T> type of the value
 */
public interface ParamItem<T> {

	/**
	 * @return the value of the parameter
	 */
	T getValue();

	/**
	 * @return the join type of the parameter
	 */
	JoinType getJoinType();
}
