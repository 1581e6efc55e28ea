/*
 * Abstract base that stores only position; the other constructor arguments are ignored.
 */
package unnamed;

public abstract class ValueHolder {

	public int position;

	public ValueHolder(int capacity, int limit, int position, int mark) {
		this.position = position;
	}
}
