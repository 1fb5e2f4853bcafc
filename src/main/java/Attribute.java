/*
 * Holds one named value, either a signed byte (type 0) or a string (type 1), built by name in code
 * or parsed from a length-prefixed byte stream; valueToString renders it as text.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

final class Attribute {

	
	public String name;
	
	public byte valueType;
	
	public byte numericValue;
	
	public String textValue;

	
	public Attribute(PersistentStore mgr, String name) {
		this.textValue = "";
		this.name = name;
	}

	
	public final void setNumericValue(byte x) {
		valueType = 0;
		numericValue = x;
	}

	
	/**
	 * Parses one length byte and that many name bytes, then a type byte; a zero length or end of
	 * stream throws IOException before hero is touched.
	 */
	public Attribute(PersistentStore mgr, Vector hero, ByteArrayInputStream s) throws IOException {
		this.textValue = "";
		int v1 = s.read();
		if (v1 > 0) {
			byte[] arr = new byte[v1];
			s.read(arr);
			this.name = new String(arr);
			valueType = (byte) s.read();
			if (valueType == 0) {
				numericValue = (byte) s.read();
			} else if (valueType == 1) {
				v1 = s.read();
				arr = new byte[v1];
				s.read(arr);
				textValue = new String(arr);
			}
			hero.addElement(this);
		} else {
			throw new IOException();
		}
	}

	
	static String valueToString(Attribute a) {
		if (a.valueType == 0) {
			return new StringBuffer().append("").append(a.numericValue).toString();
		} else if (a.valueType == 1) {
			return a.textValue;
		} else {
			return "";
		}
	}
}
