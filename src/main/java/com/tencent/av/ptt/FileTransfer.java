/*
 * Uploads a local file as a multipart/form-data POST and downloads a URL into a local file, using
 * HttpURLConnection on a new thread for each call. Results go to a listener callback with an error
 * code, a path, a result string and the elapsed milliseconds. Upload hashes the file with
 * SHA1Utils and writes form fields from getParamString, then the file bytes, then reads a JSON
 * reply for a source URL. Download copies a 200 response body into the save path. One lazily
 * created instance is shared through getInstance.
 */
package com.tencent.av.ptt;

import android.text.TextUtils;

import com.tencent.av.utils.QLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransfer
{
    public static final String TAG = "FileTransfer";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FileTransfer s_instance = null;
    
    public static FileTransfer getInstance()
    {        
        // Locking on the class object means the instance is created only once, even when the first
        // calls come from several threads at the same time.
        synchronized (FileTransfer.class) {
            if (s_instance == null) {
                s_instance = new FileTransfer();
            }        
            return s_instance;
        }        
    }
    
    private FileTransfer()
    {          
    }
    
    /**
     * Returns null, after logging, for a null or empty path or a path that does not exist.
     * Otherwise it returns a File without checking that it is a regular, readable file.
     */
    private File checkFile(String filePath)
    {
		if (filePath == null || filePath.equals("")) {
			QLog.i(TAG, "checkFile| filePath == null.");
			return null;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			QLog.i(TAG, "checkFile| filePath is not exist. path=" + filePath);
			return null;
		}
		
		return file;
    }
    
	/**
	 * Returns at once, and the monitor is called on the worker thread, not on the caller's thread.
	 * The reported duration is measured from this call, so it includes thread start-up.
	 */
	public void uploadFile(final String srcPath, final String uploadUrl, final String sign, final int maxSize,
			final PttListener.UploadFileListener monitor) {
		long starttime = System.currentTimeMillis();
		Thread uploadTask = new Thread(new Runnable() {
			@Override
			public void run() {
				FileInputStream fis = null;
				HttpURLConnection conn = null;
				OutputStream out = null;
				BufferedReader reader = null;
				int errCode = 0;
				String fileID = null;
				String uploadResult = "";

				File srcFile = checkFile(srcPath);
				if (srcFile == null) {
					// A missing file yields 8193 and skips the network, so fileID stays null.
					errCode = 8193;
				} else {
					// The hash is computed before the stream is opened, so the file is read twice.
					String sha1 = SHA1Utils.getFileSHA1(srcPath);
					String boundary;
					try {
						fis = new FileInputStream(srcFile);
						// available() on a freshly opened FileInputStream serves as the size. For
						// example, with maxSize 1048576, both a 0-byte file and a 2 MB file yield
						// 8193.
						int size = fis.available();
						if (size <= 0 || size > maxSize) {
							QLog.i(TAG, "uploadFileImpl| file size is invalid. path=" + srcPath + ", size=" + size);
							errCode = 8193;
						} else {
							URL url = new URL(uploadUrl);

							// The boundary is fixed, so the uploaded bytes must not contain a line
							// equal to "--" followed by the boundary.
							boundary = "----------------------------aa502a40917c";
							conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(30000);
							conn.setDoOutput(true);
							conn.setDoInput(true);
							conn.setUseCaches(false); // Post 请求不能使用缓存
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Connection", "Keep-Alive");
							//标识请求的身份验证凭据。
							conn.setRequestProperty("Authorization", sign);
							//请求的表示类型。
							conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

							// Every header must be set before getOutputStream, because opening the
							// output stream begins the request.
							out = new DataOutputStream(conn.getOutputStream());
							Map<String, String> paramMap = new HashMap<String, String>(3);
							paramMap.put("op", "upload");
							paramMap.put("sha", sha1);
							paramMap.put("biz_attr", "");

							// HashMap order is unspecified, so op, sha and biz_attr may appear in
							// any order. The file part always comes last.
							String paramString = getParamString(paramMap, boundary);
							paramString += "--" + boundary + "\r\n";
							// The filename field carries the full local path, not just the file
							// name.
							paramString += "Content-Disposition: form-data; name=\"filecontent\"; filename=\""
									+ srcPath + "\"\r\n";

							out.write((paramString + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
							byte[] bufferOut = new byte[1024];
							int bytes = 0;
							while ((bytes = fis.read(bufferOut)) != -1) {
								out.write(bufferOut, 0, bytes);
							}
							// This closing delimiter, ending in "--", marks the end of the
							// multipart body.
							out.write(("\r\n--" + boundary + "--\r\n").getBytes());
							out.flush();

							// Blocks until the status line arrives, subject to the 30-second read
							// timeout.
							int responseCode = conn.getResponseCode();
							QLog.i(TAG, "uploadFileImpl|rcode=" + responseCode);

							if (responseCode == HttpURLConnection.HTTP_OK) {
								reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								String line;
								while ((line = reader.readLine()) != null) {
									// Lines are joined without separators, which is harmless for
									// JSON.
									uploadResult += line;
								}
								QLog.i(TAG, "uploadFileImpl|upload result=" + uploadResult);

								JSONObject jsonResult = new JSONObject(uploadResult);
								// A reply such as {"code":0,"data":{"source_url":"u"}} sets fileID
								// to "u". A nonzero code yields 8195, and a missing key throws
								// JSONException, which also yields 8195.
								int code = jsonResult.getInt("code");
								if (code == 0) {
									fileID = jsonResult.getJSONObject("data").getString("source_url");
								} else {
									String message = jsonResult.getString("message");
									QLog.i(TAG, "uploadFileImpl|upload failed. code =" + code + ", message="
											+ message);
									errCode = 8195;
								}
							} else {
								QLog.i(TAG, "uploadFileImpl|upload file failed. http response code =" + responseCode);
								errCode = 8195;
							}
						}
					} catch (UnknownHostException e) {
						QLog.i(TAG, "uploadFileImpl|upload file failed. neteork is invalid.");
						errCode = 8195;
						e.printStackTrace();
					} catch (IOException e) {
						QLog.i(TAG, "uploadFileImpl|upload file failed. io exception. path=" + srcPath);
						errCode = 8193;
						e.printStackTrace();
					} catch (JSONException e) {
						QLog.i(TAG, "uploadFileImpl|upload file failed. response josn is invalid. result="
								+ uploadResult);
						errCode = 8195;
						e.printStackTrace();
					}
				}

				// Cleanup runs on every path, including the early 8193 exit where nothing was
				// opened.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}

				if (monitor != null) {
					long endtime = System.currentTimeMillis();
					// Called only after cleanup. The last argument is always 0, and the duration
					// is cast to int.
					monitor.onCompleted(errCode, srcPath, fileID, (int) (endtime - starttime), 0);
				}
			}
		});
		uploadTask.start();
	}

	/**
	 * Emits one part per entry, as "--boundary", a Content-Disposition line, a blank line and then
	 * the value. For example, {op=upload} gives "--B\r\nContent-Disposition: form-data;
	 * name=\"op\"\r\n\r\nupload\r\n". A null map gives "", and a null value is written as "null".
	 */
	private String getParamString(Map<String, String> paramMap, String boundary) {
		String strBuf = "";
		if (paramMap != null) {
			Iterator<Entry<String, String>> iter = paramMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				strBuf += "--" + boundary + "\r\n";
				strBuf += "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n";
				strBuf += entry.getValue() + "\r\n";
			}
		}
		return strBuf;
	}
    public interface GetSignListener {
		void onGetSignCompleted(int errCode, String urlPrefix, String msg);
	}
    
    /**
     * Follows the same threading and callback pattern as uploadFile. No connect or read timeout is
     * set, so the defaults apply.
     */
    public void downloadFile(final String downloadUrl, final String savePath, final String sign,
			final PttListener.DownloadFileListener monitor) {
		long starttime = System.currentTimeMillis();
		Thread downloadTask = new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fos = null;
				InputStream is = null;
				HttpURLConnection connection = null;
				int errCode = 0;

				// The URL is checked first, so if both the URL and the save path are empty the
				// result is 12292.
				if (TextUtils.isEmpty(downloadUrl)) {
					QLog.i(TAG, "downloadFileImpl| file url is empty.");
					errCode = 12292;
				} else if (TextUtils.isEmpty(savePath)) {
					QLog.i(TAG, "downloadFileImpl| save path is empty.");
					errCode = 12289;
				} else {
					try {
						connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
						connection.setRequestMethod("GET");
						//标识请求的身份验证凭据。
						connection.setRequestProperty("Authorization", sign);
						//主要用于设置Keep-Alive模式
						connection.setRequestProperty("Connection", "Keep-Alive");
						connection.setRequestProperty("Accept", "*/*");
						// The connection is opened here. UnknownHostException thrown at this point
						// yields 12291.
						int responseCode = connection.getResponseCode();
						// 判断请求是否成功  
                        if (responseCode != HttpURLConnection.HTTP_OK) {  
                        	// A 404 yields 12292, and any other non-200 status yields 12291. In
                        	// both cases no local file is touched.
                        	if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        		errCode = 12292;
                        		QLog.i(TAG, "downloadFileImpl| remote file is not exist. url=" + downloadUrl);
                        	} else {
                        		errCode = 12291;
                        		QLog.i(TAG, "downloadFileImpl| network invalid. url=" + downloadUrl);
                        	}
                        } else {
                        	// The file is created or truncated only after a 200 response, since
                        	// FileOutputStream overwrites existing contents. A copy that fails
                        	// midway leaves a partial file behind.
                        	File file = new File(savePath);
    						if (!file.exists()) {
    							file.createNewFile();
    						}
    						
    						fos = new FileOutputStream(file);
                        	
                        	// If the body stream cannot be opened, the result is 12292 and the
                        	// copy is skipped, which leaves an empty file at savePath.
                        	try {
                        		is = connection.getInputStream();
                        	} catch (IOException e) {
                        		QLog.i(TAG, "downloadFileImpl|download file failed. neteork is invalid.");
                        		errCode = 12292;
                        		e.printStackTrace();
                        	}
                        	
                        	if (is != null) {
                        		byte[] buffer = new byte[1024];
							    int length;
							    while ((length = is.read(buffer)) != -1) {
							        fos.write(buffer, 0, length);
							    }
                        	}
                        }
					} catch (MalformedURLException e) {
						errCode = 12292;
						QLog.i(TAG, "downloadFileImpl| remote file is not exist. url=" + downloadUrl);
						e.printStackTrace();
					} catch (UnknownHostException e) {
						QLog.i(TAG, "downloadFileImpl| download file failed. neteork is invalid.");
						errCode = 12291;
						e.printStackTrace();
					} catch (IOException e) {
						// Covers file creation, write failures and read failures during the copy,
						// and maps them all to 12289.
						QLog.i(TAG, "downloadFileImpl| write file faile. path=" + savePath);
						errCode = 12289;
						e.printStackTrace();
					}
				}
			
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (connection != null) {
		            connection.disconnect();
		        }

				if (monitor != null) {
					long endtime = System.currentTimeMillis();
					// In this callback the URL takes the place of the upload's fileID.
					monitor.onCompleted(errCode, savePath, downloadUrl, (int)(endtime - starttime), 0);
				}
			}
		});
		downloadTask.start();
	}
    
	/**
	 * Only logs appid, bucket and region. The sign is neither logged nor used.
	 */
	public void applyMessageKey(String appid, String bucket, String region,
			String sign) {
		QLog.i(TAG, String.format("applyMessageKey| appid=%s, bucket=%s, region=%s", appid, bucket, region));
	}
}
