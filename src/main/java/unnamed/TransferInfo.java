package unnamed;

/**
 * What a download needs: the user, the token, the bucket keyword, the file's name,
 * URL and size in bytes, and the phone folder to save to.
 */
public class TransferInfo {
	public String username, token, bucket, fileName, fileUrl, size, saveDir;
}
