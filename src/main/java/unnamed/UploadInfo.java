package unnamed;

/**
 * What an upload needs: a username, b token, c the phone file's URL,
 * d bucket keyword, e file name on the server, f parameters.
 */
public class UploadInfo {
	public String url, host; //the server the upload goes to
	public String a, b, c, d, e, f;

	public UploadInfo(String url, String host) {
		this.url = url;
		this.host = host;
	}
}
