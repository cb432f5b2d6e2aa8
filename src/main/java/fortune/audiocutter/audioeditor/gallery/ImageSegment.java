/*
 * Holds one segment's file path and integer id; only the path has a getter.
 */
package fortune.audiocutter.audioeditor.gallery;

public class ImageSegment {

	private String path;
	private int id;

	public ImageSegment(String path, int id) {
		this.path = path;
		this.id = id;
	}

	public String getPath() {
		return path;
	}
}
