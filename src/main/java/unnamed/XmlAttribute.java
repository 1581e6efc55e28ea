/*
 * Holds one XML attribute and renders it as text; a null prefix is stored as "".
 */
package unnamed;

public final class XmlAttribute {
	
	public String prefix;
	public String name;
	public String value;
	
	public XmlAttribute(String prefix, String name, String value) {
		this.prefix = (prefix == null) ? "" : prefix;
		this.name = name;
		this.value = value;
	}
	
	/**
	 * With prefix "a", name "b" and value "c" the result is {a}b="c"; the value is not escaped.
	 */
	public final String toString() {
		String ret = "";
		
		if (!prefix.equals("")) {
			ret += "{" + prefix + "}" + name + "=\"" + value + "\"";
		} else {
			ret += name + "=\"" + value + "\"";
		}
		
		return ret;
	}
}
