package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Handles upload / download / get information about files from the storage server.
 */
public final class StorageClient {
	public String url; //the server to connect to
	public String host; //the server being connected to (needed to send in request headers when uploading)
	public Gauge progressGauge; //progress of the current transfer
	public StringItem statusItem; //Used to display the current status over the progress gauge.
	public boolean cancelled; //used to remember a user has cancelled the operation
	public String tempUrl; //URL of the temporary directory chosen in the preferences


	/**
	 * Constructor
	 * @param url URL to connect to
	 * @param host host to send to the server when uploading
	 */
	public StorageClient(String url, String host) {
		this.url = url;
		this.host = host;
		cancelled = false; 
	}
    
	/**
	 * Downloads a file from the server.
	 * 
	 * @param loc URL of the file to be downloaded
	 * @param size expected size of the file in bytes, as a number
	 * @param name Filename to save the file as
	 * @throws Exception if an error occurs. Cancelling (see cancelled)
	 * results in HTTPCANCEL. I/O and number format errors are displayed 
	 * through the StringItem and the Gauge label.
	 */
	public final void downloadFile(String loc, String size, String name) throws Exception {
		HttpConnection hc = null;
		InputStream in = null;
		int bytesRead = 0;
		FileConnection fc = null;
		OutputStream out = null;
		
		try {
			//open the connection
			hc = (HttpConnection) Connector.open(loc);
			hc.setRequestProperty("Connection", "close");
	
			in = hc.openInputStream();
			int rc = hc.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
	        	throw new IOException("HTTP response code: " + rc + "\n" +
	        			hc.getResponseMessage() + "\n" + loc);
	    	}

			//back to the file
			fc = (FileConnection) Connector.open("file:///" + name);

			if (!fc.exists()) {
				fc.create();
			} else {
				fc.truncate(0); //a shorter download must not keep the old file's tail
			}
			
			out = fc.openOutputStream();
			Integer.valueOf(size); //check that the size is a number

			long startTime = System.currentTimeMillis();
			byte data[] = new byte[0x4000]; //16KB
			int bytesReceived = 0;

			//loop through the file, downloading each chunk
		   while ((bytesRead = in.read(data)) > -1) {
		       if (cancelled) {
		    	   	//delete the partially downloaded file
		    	   	fc.delete();
		    	   	fc.close();
		    	   	fc = null;
		    	   	throw new Exception("HTTPCANCEL");
		      }

		       out.write(data, 0, bytesRead);
		       bytesReceived += bytesRead;

		       //work out the speed
		       double time = (System.currentTimeMillis() - startTime) / 1000.0;
		       double kbPerSecond = bytesReceived / time;
		       String kbPrint = Double.toString(kbPerSecond/1000);

		       if (kbPrint.indexOf("E") != -1) {
		    	   kbPrint = "0.00";
		       }

		       if (kbPrint.indexOf(".") != -1) {
		    	   if((kbPrint.length() -1) < kbPrint.indexOf(".") +1) {
		    		   kbPrint += "00";
		    	   }
		    	   
		    	   else if ((kbPrint.length() -1) < kbPrint.indexOf(".") +2) {
		    		   kbPrint += "0";
		    	   }
		    	   
		    	   else {
		    		   kbPrint = kbPrint.substring(0, kbPrint.indexOf(".") +3);
		    	   }
		       }

		       //display speed + progress
		       statusItem.setText("Downloading...\n(" + bytesReceived + " bytes/" + size + " bytes) @ " + kbPrint + "KB/s");

		       //set the value of the gauge
		       progressGauge.setValue(bytesReceived);
		   }

		   //flush the remaining data
		   out.flush();

		   //empty references - close connections, allow garbage collection
		   out.close();
		   out = null;
		   fc.close();
		   fc = null;
		   in.close();
		   in = null;
		   hc.close();
		   hc = null;

		   //now safely report to user
		   progressGauge.setLabel("Download Finished.");
		} catch (NumberFormatException e) {
			System.err.println(e.toString());
    		e.printStackTrace();
    		progressGauge.setLabel("Download Error");
    		statusItem.setText(e.getMessage());
    		if (fc != null) fc.delete();
		} catch (IOException e) {
		    System.err.println(e.toString());
    		e.printStackTrace();
    		progressGauge.setLabel("Download Error");
    		statusItem.setText(e.getMessage());
    		if (fc != null) fc.delete();
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
			
			if (fc != null) fc.close();
			if (in != null) in.close();
			if (hc != null) hc.close();
		}
	}

	/**
	 * Build an XML request to get a list of mobile carriers supported by the server
	 * @return XML request as a String
     */
	public static String buildGetCarriersRequest() {		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>get_carriers</method>"
			+ "</entry>";
		return xml;
	}

	/**
	 * Builds an XML request to register a new account with the server.
	 * @param username Email address - used as username
	 * @param pass Password - used to get the session token
	 * @param email Email address - same as username
	 * @param mobile Mobile phone number - used if the user forgets their password
	 * @param carrier A carrier id from parseCarriers() in StorageClient
	 * @param firstname First name of the user
	 * @param lastname Last name of the user
	 * @return XML register request as a String
     */
	public static String buildRegisterRequest(String username, String pass, String email, String mobile, String carrier, String firstname, String lastname) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>register</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<password>" + escape(pass) + "</password>"
			+ "<email>" + escape(email) + "</email>"
			+ "<mobile>" + escape(mobile) + "</mobile>"
			+ "<carrier>" +  carrier + "</carrier>"
			+ "<firstname>" + escape(firstname) + "</firstname>"
			+ "<lastname>" + escape(lastname) + "</lastname>"
			+ "</entry>";
		return xml;
	}

	/**
	 * Builds an XML request to log in to the server.
	 * @param username Email address - used as username
	 * @param pass Password - used to get the session token
	 * @return XML login request as a String
     */
	public static String buildLoginRequest(String username, String pass) throws Exception {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>login</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<password>" + escape(pass) + "</password>"
			+ "</entry>";

		return xml;
	}
	
	/**
	 * Builds a request to delete a file from a bucket.
	 * @param username the user's username
	 * @param sessionKey the user's session key
	 * @param bucket the bucket containing the file
	 * @param filename the file name
	 * @return XML delete request as a String
     */
	public static String buildDeleteFileRequest(String username, String sessionKey, String bucket, String filename) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>delete_file</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<bucket>" + bucket + "</bucket>"
			+ "<filename>" + escape(filename) + "</filename>"
			+ "</entry>";

		return xml;
	}

	/**
	 * Builds a request to delete a bucket.
	 * @param username User's username
	 * @param sessionKey the user's session key
	 * @param currentTitle the user's current bucket
	 * @return XML delete bucket request as a String
     */
	public static String buildDeleteBucketRequest(String username, String sessionKey, String currentTitle) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>delete_bucket</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<bucket>" + currentTitle + "</bucket>"
			+ "</entry>";

		return xml;
	}

	/**
	 * Builds a request to retrieve all contents within a bucket.
	 * @param username the user's email address
	 * @param sessionKey the user's session key
	 * @param currentTitle the user's current bucket
	 * @param offset the offset - for paging
	 * @param limit max files returned
	 * @return XML get_bucket request as a String
     */
	public static String buildGetBucketRequest(String username, String sessionKey, String currentTitle, String offset, String limit) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>get_bucket</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<bucket>" + currentTitle + "</bucket>"
			+ "<offset>" + offset + "</offset>"
			+ "<limit>" + limit + "</limit>"
			+ "</entry>";

		return xml;
	}

	/**
	 * Builds a request to get all shared files
	 * @param username the user's email address
	 * @param sessionKey the user's session key
	 * @param offset the offset - e.g 0
	 * @param limit max files returned
	 * @return XML get_share_files_beta request as a String
	 */
	public static String buildGetShareFilesRequest(String username, String sessionKey, String offset, String limit) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>get_share_files_beta</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<offset>" + offset + "</offset>"
			+ "<limit>" + limit + "</limit>"
			+ "</entry>";

		return xml;
	}

	/**
	 * Builds a request to send a password reset email to the user.
	 * @param email the user's email address
	 * @return XML mailpasskey request as a String
     */
	public static String buildMailPasskeyRequest(String email) {
		
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>mailpasskey</method>"
			+ "<email>" + escape(email) + "</email>"
			+ "</entry>";

		return xml;
	}

	/**
	 * Builds a request to share a file with a friend.
	 * @param username the user's username
	 * @param sessionKey the user's session key
	 * @param bucket the bucket containing the file
	 * @param filename the name of the file being shared
	 * @param friend the friend to share the file with
	 * @return XML share_file request as a String
     */
	public static String buildShareFileRequest(String username, String sessionKey, String bucket, String filename, String friend) {
		
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>share_file</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<bucket>" + bucket + "</bucket>"
			+ "<filename>" + escape(filename) + "</filename>"
			+ "<friend>" + escape(friend) + "</friend>"
			+ "</entry>";

		return xml;
	}
	
	/**
	 * Sends XML data to the server and returns the response. Files are uploaded
	 * through uploadFile instead, so the whole file does not need to be read into memory.
	 * @param data The XML to be posted to the server
	 * @return Response, or the HTTP response code and message if it was not OK
	 */
	public final String postXml(byte[] data) throws Exception {
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		String result = "";
		
		try {
			c = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/atom+xml; charset=UTF-8");
			c.setRequestProperty("Host", this.host);
			c.setRequestProperty("Content-Length", Integer.toString(data.length));
			c.setRequestProperty("Connection", "close");
		
			os = c.openOutputStream();
			os.write(data);
			int rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				String responseMessage = c.getResponseMessage();
				result = "HTTP response code: " + rc + "\n" + responseMessage;
				return result;
			}

			is = c.openInputStream();
			baos = new ByteArrayOutputStream();
			byte buf[] = new byte[32];
			int bytesRead;
			while((bytesRead = is.read(buf, 0, 32)) > -1) {
				if (cancelled) throw new Exception("HTTPCANCEL");
				baos.write(buf, 0, bytesRead);
			}
			result = new String(baos.toByteArray(), "UTF-8");
		} finally {
			if (is != null) is.close();
			if (c != null) c.close();
			if (os != null) os.close();
			if (baos != null) baos.close();
		}

		return result;
	}
	
	/**
	 * Uploads a file to the server, using XML over HTTP POST. The file is converted
	 * to Base64 while it is sent, so this operation is expected to be slow for uploading
	 * large files. A Gauge is used to give the user some feedback on the current operation.
	
	 * @param username the username, which is included in the server side method call
	 * @param sessionKey the session token
	 * @param bucket the bucket the file goes in
	 * @param fileName the name of the file on the server
	 * @param url the URL of the local file to upload
	 * @param metadata the parameters sent after the contents
	
	 * @throws Exception if an error occurs. Cancelling (see cancelled) results in HTTPCANCEL.
	 returns the result
	 */
	public final String uploadFile(String username, String sessionKey, String bucket, String fileName, String url, String metadata) throws Exception {
		String startXML = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>put_file</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<bucket>" + bucket + "</bucket>"
			+ "<filename>" + escape(fileName) + "</filename>"
			+ "<contents>";
	
		String encXML = "</contents><parameters>" + escape(metadata) + "</parameters>"
				+ "</entry>";
		int startLength = startXML.getBytes("UTF-8").length;
		int endLength = encXML.getBytes("UTF-8").length;
		int fixedLength = startLength + endLength;
		InputStream is = null;
		HttpConnection c = null;
		DataOutputStream out = null;
		FileConnection fc = null;
		DataInputStream isFile = null;
		int bytesEncoded = 0;
	
		
		try {		
			fc = (FileConnection) Connector.open(url);
	
			//need to calculate the length of the stream to be uploaded
			int length = (int) fc.fileSize();
			int lengthEnc = ((length+2)/3)*4;
			int size = fixedLength + lengthEnc; //Content-Length = envelope + length of encoded data
			isFile = fc.openDataInputStream();
			String sizeString = String.valueOf(size);

			byte b[] = new byte[0x7800];  //30KB - must be a multiple of 3 so the Base64 chunks join up.
		
			//set up gauge
			progressGauge.setMaxValue(Math.max(length, 1)); //an empty file still needs a gauge
			progressGauge.setLabel("Uploading & Encoding...");
			progressGauge.setValue(0);
			
			c = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/atom+xml; charset=UTF-8");
			c.setRequestProperty("Host", this.host);
			c.setRequestProperty("Content-Length", sizeString);
			c.setRequestProperty("Connection", "close");
			out = c.openDataOutputStream();


		   int fullIntervals = ((int) fc.fileSize()) / (0x7800); // number of full intervals, actual times through loop 1 more
		   int lastInterval = ((int)fc.fileSize() % (0x7800));
		   byte[] encoded = new byte[0];
		   long startTime = System.currentTimeMillis();
		   out.write(startXML.getBytes("UTF-8"));


		   for (int j = 0; j < fullIntervals + 1; j++) {
			   if (cancelled) {
				   throw new Exception("HTTPCANCEL");
			   }
			   if (j == fullIntervals) {

				   b = new byte[lastInterval];
				   isFile.readFully(b, 0, lastInterval);
				   encoded = Base64Encoder.encode(b).getBytes();
				   out.write(encoded);

				   bytesEncoded += lastInterval;
				   statusItem.setText("Encoding & Uploading\n(" + bytesEncoded + "bytes/" + length + "bytes)");

			   }

			   else {

				 isFile.readFully(b, 0, 0x7800);
				 encoded = Base64Encoder.encode(b).getBytes();
				 out.write(encoded);
				 out.flush();
				 b = new byte[0x7800];
				 bytesEncoded += 0x7800;
				 statusItem.setText("Encoding & Uploading\n(" + bytesEncoded + "bytes/" + length + "bytes)");
			   }

				progressGauge.setValue(bytesEncoded);

				double time = (System.currentTimeMillis() - startTime) / 1000.0; //in seconds	
				double kbPerSecond = bytesEncoded / time; 
				String kbPrint = Double.toString(kbPerSecond/1000);

				if (kbPrint.indexOf("E") != -1) {
					kbPrint = "0.00";
				}

				else if (kbPrint.indexOf(".") != -1) {
					if((kbPrint.length() -1) < kbPrint.indexOf(".") +1) {
						kbPrint += "00";
					}
					else if ((kbPrint.length() -1) < kbPrint.indexOf(".") +2) {
						 kbPrint += "0";
					}
					else {
						kbPrint = kbPrint.substring(0, kbPrint.indexOf(".") +3);
					}
				}

				statusItem.setText("Encoding & Uploading\n(" + bytesEncoded + " bytes/" + length + " bytes) @ " + kbPrint + "KB/s");
				progressGauge.setValue(bytesEncoded);

			}

			out.write(encXML.getBytes("UTF-8")); //send end parameters

			progressGauge.setLabel("Awaiting Response...");

			//accept response
			int rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				String responseMessage = c.getResponseMessage();
				throw new IOException("HTTP response code: " + rc + "\n" + responseMessage);
			}

			progressGauge.setMaxValue(Gauge.INDEFINITE);
			progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);

			is = c.openInputStream();
			
			int n;
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			
			while ((n = is.read()) != -1) {
				result.write(n);
			}

			//successfully complete
			progressGauge.setLabel("Upload Finished.");
			progressGauge.setMaxValue(100);
			progressGauge.setValue(100);
			return new String(result.toByteArray(), "UTF-8");
		} finally {
			if (is != null) is.close();
			if (out != null) out.close();
			if (c != null) c.close();
			if (isFile != null) isFile.close();
			if (fc != null) fc.close();
		}
	}

	/**
	 * Parses a String containing JSON
	 * and places carrier id,carrier name pairs into a 2d array
	 * @param json the input from the server
	 * @return carriers in form (id, name)
	 */
	public static String[][] parseCarriers(String json) {	
		String jsonObject = json;
		String temp = json;
		int match = 0;
		int listLength = 0;

		while (match != -1) {
			match = temp.indexOf("id\":");
			if (match != -1) {
				temp = temp.substring(temp.indexOf("id\":")+4, temp.length());
				listLength++;
			}
		}

		String[][] idNamePairs = new String[listLength][2];

		for (int i = 0; i < listLength; i++) {

				jsonObject = jsonObject.substring((jsonObject.indexOf("id")+5), jsonObject.length());
				idNamePairs[i][0] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); 
				jsonObject = jsonObject.substring((jsonObject.indexOf("name\"")+7), jsonObject.length()); 
				idNamePairs[i][1] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //carrier name
		}

		return idNamePairs;
	}

	/**
	 * Parses an JSON encoded as a String containing bucket keyword,name pairs into a 2D
	 * array containing rows of bucket keyword, bucket name
	 * @param json the input string containing json
	 * @return bucket keyword, name pairs as String[][]
	 */
	public static String[][] parseBucketKeywords(String json) {
		String jsonObject = json;
		String temp = json;
		int match = 0;
		int listLength = 0;

		while (match != -1) {
			match = temp.indexOf("bucket\":");
			if (match != -1) {
				temp = temp.substring(temp.indexOf("bucket\":")+8, temp.length());
				listLength++;
			}
		}

		String[][] keywordNamePairs = new String[listLength][2];

		for (int i = 0; i < listLength; i++) {
				jsonObject = jsonObject.substring((jsonObject.indexOf("keyword")+10), jsonObject.length());
				keywordNamePairs[i][0] = jsonObject.substring(0, jsonObject.indexOf("\",\""));
				jsonObject = jsonObject.substring((jsonObject.indexOf("bucket\"")), jsonObject.length());
				keywordNamePairs[i][1] = jsonObject.substring((jsonObject.indexOf("bucket\"")+9), jsonObject.indexOf("\",\""));
		}

		return keywordNamePairs;

	}


	/**
	 * Parses an JSON encoded as a String containing a list of file paths, keywords,
	 * file names and file sizes into a 2D array containing each file in rows 
	 * @param json the input string containing json
	 * @return fileURL, Keyword, File Name, File Size in form (0,1,2,3) respectively
	 */
	public static String[][] parseFileList(String json) {
		String jsonObject = json;
		String temp = json;
		String total = json.substring((temp.indexOf("\"total\":")+8), temp.length() - 1);
		int listLength = Integer.parseInt(total);

		String[][] fileURLKeywordNameSize = new String[listLength][4];
		String prev = null;
		int checkForSlash = 0;

		for (int i = 0; i < listLength; i++) {

				jsonObject = jsonObject.substring((jsonObject.indexOf("\"url\":")+7), jsonObject.length());
				fileURLKeywordNameSize[i][0] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //url
				prev = fileURLKeywordNameSize[i][0];

				//deal with escape slashes
				while (checkForSlash != -1) {
					checkForSlash = prev.indexOf("\\/");

						if (checkForSlash != -1) {
							prev = prev.substring(0, prev.indexOf("\\/")) + "/" + prev.substring(checkForSlash+2, prev.length());
						}
				}

				checkForSlash = 0;
				fileURLKeywordNameSize[i][0] =  prev; //url
				jsonObject = jsonObject.substring((jsonObject.indexOf("keyword")+10), jsonObject.length());
				fileURLKeywordNameSize[i][1] =  jsonObject.substring(0, (jsonObject.indexOf(",")-1)); //keywords
				jsonObject = jsonObject.substring((jsonObject.indexOf("name")+7), jsonObject.length());
				fileURLKeywordNameSize[i][2] =  jsonObject.substring(0, (jsonObject.indexOf(",")-1)); //file name
				jsonObject = jsonObject.substring((jsonObject.indexOf("size")), jsonObject.length());
				fileURLKeywordNameSize[i][3] = jsonObject.substring((jsonObject.indexOf("size")+7), (jsonObject.indexOf(",")-1)); //size in bytes
		}

		return fileURLKeywordNameSize;
	}

	/**
	 * Parses some JSON stored as a String. Returns the file / bucket information in rows with
	 * the columns as follows.
	 *
	 * Files: file URL, keyword, file name, file size
	 * Buckets: keyword in column 1, bucket hash in column 4
	 */
	public static String[][] parseFileEntries(String json) {
		String jsonObject = json;
		String temp = json;
		String total = json.substring((temp.indexOf("\"total\":")+8), temp.lastIndexOf('}'));
		int listLength = Integer.parseInt(total);
		String fileURLKeywordNameSizeHash[][] = new String[listLength][5];
		String prev = null;
		int checkForSlash = 0;

		jsonObject = temp.substring((temp.indexOf("\"files\":[")), temp.length());
		try {
			for (int i = 0; i < listLength; i++) {
					//first read up to just before '}' and check the obj_type field
					String truncated = jsonObject.substring(0, jsonObject.indexOf('}'));
					truncated = truncated.substring(truncated.indexOf("\"obj_type\":\"") + 12, truncated.length());
					truncated = truncated.substring(0, truncated.indexOf("\""));

					if (truncated.equals("bucket")) {
						jsonObject = jsonObject.substring((jsonObject.indexOf("keyword")+10), jsonObject.length());
						fileURLKeywordNameSizeHash[i][1] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //keywords
						jsonObject = jsonObject.substring((jsonObject.indexOf("bucket")+9), jsonObject.length());
						fileURLKeywordNameSizeHash[i][4] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //bucket hash (also lets us know it's a bucket)

						//now move to next file/bucket if exists
						jsonObject = jsonObject.substring((jsonObject.indexOf("}")+1), jsonObject.length());

					}
					else {
						//a file entry
						jsonObject = jsonObject.substring((jsonObject.indexOf("\"url\":")+7), jsonObject.length());
						fileURLKeywordNameSizeHash[i][0] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //url
						prev = fileURLKeywordNameSizeHash[i][0];

						//deal with escape slashes
						while (checkForSlash != -1) {
							checkForSlash = prev.indexOf("\\/");

							if (checkForSlash != -1) {
								prev = prev.substring(0, prev.indexOf("\\/")) + "/" + prev.substring(checkForSlash+2, prev.length());
							}
						}

						checkForSlash = 0;
						fileURLKeywordNameSizeHash[i][0] = prev; //url
						jsonObject = jsonObject.substring((jsonObject.indexOf("keyword")+10), jsonObject.length());
						fileURLKeywordNameSizeHash[i][1] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //keywords
						jsonObject = jsonObject.substring((jsonObject.indexOf("name")+7), jsonObject.length());
						fileURLKeywordNameSizeHash[i][2] = jsonObject.substring(0, jsonObject.indexOf("\",\"")); //file name
						jsonObject = jsonObject.substring((jsonObject.indexOf("size")), jsonObject.length());
						fileURLKeywordNameSizeHash[i][3] = jsonObject.substring((jsonObject.indexOf("size")+7), jsonObject.indexOf("\",\"type")); //size in bytes
						//do loop from here again - iff there is another file/bucket
						jsonObject = jsonObject.substring((jsonObject.indexOf("}")+1), jsonObject.length());
					}
			}

			
		} catch (IndexOutOfBoundsException e) {
			//ignored - the server sometimes leaves white space instead of terminating the array well.
		}

		return fileURLKeywordNameSizeHash;
	}

	/**
	 * Build an XML request to get a list of buckets / folders
	 * @return XML request as a String
     */
	public static String buildGetBucketsRequest(String username, String sessionKey, String offset, String limit) {		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>get_buckets</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<offset>" + offset + "</offset>"
			+ "<limit>" + limit + "</limit>"
			+ "</entry>";
		return xml;
	}

	public static String buildPutBucketRequest(String username, String sessionKey, String parent, String bucket) {
		String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<method>put_bucket</method>"
			+ "<username>" + escape(username) + "</username>"
			+ "<token>" + sessionKey + "</token>"
			+ "<parent>" + parent	+ "</parent>"
			+ "<bucket>" + escape(bucket) + "</bucket>"
			+ "</entry>";
		return xml;
	}

	/**
	 * Escapes the characters that have a meaning in XML, so that text the user
	 * types goes into a request as text.
	 * @param text the text, or null
	 * @return the escaped text, or null
	 */
	public static String escape(String text) {
		if (text == null) return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') escaped.append("&amp;");
			else if (c == '<') escaped.append("&lt;");
			else if (c == '>') escaped.append("&gt;");
			else escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Keeps the URL of the temporary directory.
	 * @param dir the directory, like root1/temp/
	 */
	public final void buildTempUrl(String dir) {
		tempUrl = "file:///" + dir;
	}

	public final void prepareTempFile(String loginKey) {
		String fileName = "file:///" + loginKey + "/temp.xml";
	}
}
