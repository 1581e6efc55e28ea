package unnamed;

public abstract class ValueHolder {

	public int value;

	public ValueHolder(int title, int helpText, int value, int img) {
		this.value = value;
	}
}
