package unnamed;

/**
 * What a download needs: a username, b token, c bucket keyword, d file name,
 * e file URL, f size in bytes, g the phone folder to save to.
 */
public class TransferInfo {
	public String a, b, c, d, e, f, g;
}
