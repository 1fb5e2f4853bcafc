/*
 * Stand-in for the MMAPI (JSR-135) class javax.microedition.media.protocol.ContentDescriptor,
 * which no registry serves: it names a stream's content type.
 */
package javax.microedition.media.protocol;

public class ContentDescriptor {
	private final String type;

	public ContentDescriptor(String type) {
		this.type = type;
	}

	public String getContentType() {
		return type;
	}
}
