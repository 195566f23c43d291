package unnamed;

/**
 * What an upload needs: the user, the token, the phone file's URL, the bucket
 * keyword, the file's name on the server and the parameters.
 */
public class UploadInfo {
	public String url, host; //the server the upload goes to
	public String username, token, fileUrl, bucket, fileName, parameters;

	public UploadInfo(String url, String host) {
		this.url = url;
		this.host = host;
	}
}
