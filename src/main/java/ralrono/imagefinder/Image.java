/*
 * Holds one search result as plain strings: title, width and height, the full-size image URL and
 * the thumbnail URL in tbUrl. Setters fill it and getters read it back, with no checking or
 * conversion.
 */
package ralrono.imagefinder;

// One result of an image search
public class Image {

	private String title;
	private String width;
	private String height;
	private String url;
	private String tbUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTbUrl() {
		return tbUrl;
	}

	public void setTbUrl(String tbUrl) {
		this.tbUrl = tbUrl;
	}

}
