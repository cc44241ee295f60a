/*
 * Holds a lazily decoded image with its cache list, and hosts the static HTTP code the browser
 * uses to fetch pages. fetchConnection drives the proxied path: openConnection builds the proxied
 * URL and opens it, a framed header block plus any post body is written, and the reply headers
 * decide whether the page is read, retried or handed off as a download. fetchWithRedirects drives
 * the direct path: it copies the loader's method and headers, attaches the page's cookies, follows
 * 301 and 302 itself and stores Set-Cookie values on the page. Each returns an open connection for
 * the caller to read, or null when no usable reply came, and checks for cancellation between steps
 * to stop early.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageHolder {
	int cacheId;
	public byte imageFlag;
	public Image image;
	public byte[] imageData;
	public ItemList2 cache;
	/**
	 * Set when decoding. It is false on low-memory devices and true on high-end ones; otherwise it
	 * is true only when the image covers at least a quarter of the screen.
	 */
	public boolean scaled;
	public boolean ready;
	
	/**
	 * Only this constructor creates the cache list and starts ready as true.
	 */
	public ImageHolder(int cacheId) {
		this.scaled = false;
		this.ready = true;
		this.cacheId = cacheId;
		this.cache = new ItemList2();
	}
	
	/**
	 * Decodes imageData on the first call and keeps the result, so later calls return the same
	 * Image without decoding again. With neither image nor data it returns null.
	 */
	public final Image getImage() {
		if (this.image == null && this.imageData != null) {
			try {
				this.image = Image.createImage(this.imageData, 0, this.imageData.length);
				
				if (Utils.isLowMemory()) {
					this.scaled = false;
				} else {
					if (!Utils.isHighEnd()) {
						// images covering at least a quarter of the screen are flagged
						int screenArea = GameScreen.getScreenHeight() * GameScreen.getScreenWidth();
						int imageArea = this.image.getWidth() * this.image.getHeight();
						// On a 240x320 screen the area is 76800, whose quarter is 19200. A 120x160
						// image (19200) is flagged, and a 100x160 one (16000) is not.
						this.scaled = imageArea >= screenArea / 4;
					} else {
						this.scaled = true;
					}
				}
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the image stays null, so the next call tries again. On
				// low-memory devices the bytes are dropped too, so later calls keep returning
				// null; gc is then asked to reclaim space.
				this.image = null;
				
				if (Utils.isLowMemory()) {
					this.imageData = null;
				}
				
				System.gc();
			} catch (Exception e) {
			}
		}
		
		return this.image;
	}

	/**
	 * Leaves every field at its default, so cache is null and ready is false.
	 */
	public ImageHolder() {
	}

	/**
	 * Synchronized on the class, so only one thread at a time builds and opens a proxied
	 * connection. Returns null when the loader is cancelled or when opening throws; in the second
	 * case the partial connection is closed first.
	 */
	private static synchronized HttpConnection openConnection(PageLoader2 loader) {
		HttpConnection connection = null;
		String url = loader.url;
		if (loader.isCancelled()) {
			return null;
		} else {
			String prefix = "http://";
			int schemeEnd = url.indexOf("://");
			if (schemeEnd == -1) {
				url = prefix + url;
			}
			
			url = url.trim();
			
			try {
				if (loader.isCancelled()) {
					return null;
				}
				
				// The page URL goes into ResourceLoader.buildUrl along with the loader's cache
				// mode, tab, site, referer and verbose flag. The connection opens to the URL that
				// call returns.
				String proxiedUrl = ResourceLoader.buildUrl(loader.cacheMode, loader.tabId, loader.siteId, url, loader.referer, loader.verbose, false);
				connection = Utils.openConnection(proxiedUrl);
			} catch (Throwable e) {
				Utils.closeConnection(connection);
				connection = null;
			}
			
			return connection;
		}
	}
	
	/**
	 * Sets fixed and device-describing request headers and returns the same connection, or null
	 * for a null one. It throws IOException if the connection rejects a property.
	 */
	public static HttpConnection applyRequestHeaders(HttpConnection connection) throws IOException {
		if (connection == null) {
			return null;
		} else {
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("User-Agent", "ZoomiBrowser/1.0");
			String platform = System.getProperty("microedition.platform");
			// The platform header falls back to device.model when microedition.platform is missing
			// or just j2me, and to j2me when both are blank.
			if (platform == null || "j2me".equals(platform)) {
				platform = System.getProperty("device.model");
			}
			
			if (platform == null || platform.trim().length() == 0) {
				platform = "j2me";
			}
			
			connection.setRequestProperty("x-Platform-UA", platform);
			String phoneUa = Utils.getPhoneUa();
			if (phoneUa != null && phoneUa.length() > 0) {
				connection.setRequestProperty("x-Phone-UA", phoneUa);
			}
			
			StringBuffer resBuf = new StringBuffer();
			resBuf.append(GameScreen.getInstance().getWidth());
			resBuf.append("x");
			resBuf.append(GameScreen.getInstance().getHeight());
			connection.setRequestProperty("x-Phone-Resolution", resBuf.toString());
			String cid = BrowserPage2.getLanguage();
			if (cid != null) {
				connection.setRequestProperty("x-Cid", cid);
			}
			
			String uid = Utils.getUid();
			if (uid != null && uid.length() > 0) {
				connection.setRequestProperty("x-Uid", uid);
			}
			
			String mn = Utils.getMnCtrl();
			if (mn != null && mn.length() > 0) {
				connection.setRequestProperty("x-zmctrl-mn", mn);
			}
			
			connection.setRequestProperty("x-App-Version", Utils.getAppVersion());
			connection.setRequestProperty("x-Channel-ID", Utils.getChannelId());
			connection.setRequestProperty("x-Device", Utils.getDeviceName());
			// The stored cookie is sent only while fresh: cacheTime must be positive and less than
			// cacheAge milliseconds old.
			if (PageLoader2.cacheTime > 0L && System.currentTimeMillis() - PageLoader2.cacheTime < PageLoader2.cacheAge) {
				connection.setRequestProperty("Cookie", Utils.normalizeValue(PageLoader2.setCookie));
			}
			
			return connection;
		}
	}
	
	/**
	 * Sends the request through the proxy and reads the verdict. An outer loop makes up to three
	 * rounds, each with up to three tries to open and write. A round ends in a non-200 code, a 302
	 * hand-off, or a 200 whose x-Doc-Length sets how much to read. On success the open connection
	 * is returned and loader.readLimit holds that length.
	 */
	public static HttpConnection fetchConnection(PageLoader2 loader) {
		HttpConnection connection = null;
		int attempts = 0;
		BrowserPage2 browserPage = loader.page;
		try {
			int docLength;
			do {
				// Each round closes whatever connection the previous round left before starting
				// over.
				Utils.closeConnection(connection);
				connection = null;
				int tries = 0;
				int responseCode = -1;
				// up to three tries to open the connection and send the request
				while (connection == null && tries < 3) {
					try {
						++tries;
						if (loader.isCancelled()) {
							return connection;
						}

						connection = openConnection(loader);
						if (loader.isCancelled() || connection == null) {
							return connection;
						}

						byte[] postData = loader.postData;
						String referer = loader.referer;
						boolean noCache = loader.isQuiet();
						byte srcId = loader.savedState;
						byte homeElementType = loader.savedFlags;

						HttpConnection con = connection;

						// A write failure closes the streams and breaks out of this block, so the
						// code still goes on to ask for the response code.
						writeRequest: {
							if (connection != null) {
								// The header block is plain key:value lines ended by CRLF, such as
								// httptype:GET, search:<engine>, referrer: (empty when there is
								// none) and srcid:0.
								StringBuffer misc = new StringBuffer();
								if (postData != null) {
									misc.append("httptype:POST\r\n");
								} else {
									misc.append("httptype:GET\r\n");
								}

								String searchKey;
								if ((searchKey = Utils.getSearchEngine()) == null) {
									searchKey = "baidu";
								}

								misc.append("search:").append(searchKey).append("\r\n");
								if (referer == null) {
									referer = "";
								}

								misc.append("referrer:").append(referer).append("\r\n");
								misc.append("srcid:").append(srcId).append("\r\n");
								// A savedFlags value of 99 leaves the home_element_type line out.
								if (homeElementType != 99) {
									misc.append("home_element_type:").append(homeElementType).append("\r\n");
								}

								misc.append("ui_ver:").append(PageLoader2.uiVersion).append("\r\n");
								misc.append("channel_ver:").append(PageLoader2.channelVersion).append("\r\n");
								misc.append("search_ver:").append(PageLoader2.searchVersion).append("\r\n");
								misc.append("Accept-Encoding:").append("gzip").append("\r\n");
								if (noCache) {
									misc.append("Cache-Control:no-cache").append("\r\n");
								}

								misc.append("Accept:").append("text/vnd.wap.wml").append("\r\n");
								misc.append("x-os:").append("j2me").append("\r\n");
								misc.append("x-proto:").append("1").append("\r\n");
								misc.append("x-pv:").append("2.3").append("\r\n");
								ByteArrayOutputStream bos = null;
								DataOutputStream dos = null;
								boolean useEncryption = false;
								// With settings loaded, everything written passes through a
								// TransformOutputStream set up with the settings key and IV. If
								// that setup throws, the plain buffer below is used instead.
								if (SettingsScreen.loaded) {
									try {
										useEncryption = true;
										bos = new ByteArrayOutputStream();
										TransformOutputStream ets = new TransformOutputStream(bos);
										ets.setParameters(SettingsScreen.keyBytes, SettingsScreen.iv);
										dos = new DataOutputStream(ets);
									} catch (Exception e) {
										useEncryption = false;
									}
								}

								if (!useEncryption) {
									bos = new ByteArrayOutputStream();
									dos = new DataOutputStream(bos);
								}

								// The proxy request is always a POST; the page's own method
								// travels as the httptype line.
								con.setRequestMethod("POST");

								DataOutputStream dataOut = null;
								try {
									dataOut = con.openDataOutputStream();
									byte[] headerBytes;
									// header block: '#', '*', its length, then the text
									if ((headerBytes = misc.toString().getBytes("UTF-8")) != null) {
										dos.writeByte(35);
										dos.writeByte(42);
										// With a 40-byte header text the block is 2 marker bytes,
										// a 4-byte big-endian length of 40, then the 40 bytes.
										// That makes 46 bytes before any post data.
										dos.writeInt(headerBytes.length);
										dos.write(headerBytes);
									}

									if (postData != null) {
										dos.write(postData);
									}

									// dos is closed before bos is read, so whatever the wrapping
									// streams hold back until close reaches bos first.
									dos.close();
									dos = null;

									byte[] content = bos.toByteArray();
									dataOut.write(content);
									dataOut.close();
								} catch (Throwable e) {
									Utils.closeQuietly(dos);
									Utils.closeQuietly(bos);
									Utils.closeQuietly(dataOut);
									break writeRequest;
								}

								Utils.closeQuietly((OutputStream) null);
								Utils.closeQuietly(bos);
							}
						}

						if (loader.isCancelled()) {
							return connection;
						}

						responseCode = connection.getResponseCode();
						if (loader.isCancelled()) {
							return connection;
						}
					} catch (IOException e) {
						// A failed try closes the connection and loops again. The third failure
						// rethrows to the outer handler.
						Utils.closeConnection(connection);
						connection = null;
						if (tries == 3) {
							throw e;
						}
					}
				}

				loader.responseCode = responseCode;
				// Each non-200 reply costs a round. After the third, the connection is closed and
				// null is returned, with responseCode already stored on the loader.
				if (responseCode != 200) {
					++attempts;
					if (attempts >= 3) {
						Utils.closeConnection(connection);
						connection = null;
						return null;
					}

					docLength = -1;
				} else {
					// getHeaderFieldInt gives 0 when the status header is absent or unparsable. 0
					// or any 4xx/5xx value marks the page as local, and anything else clears that
					// flag.
					int status = connection.getHeaderFieldInt("status", 0);
					if (status == 0) {
						loader.localPage = true;
					} else if (status >= 400 && status < 600) {
						loader.localPage = true;
					} else {
						loader.localPage = false;
					}

					String doctype = connection.getHeaderField("x-doc-type");
					// A status of 302 is handled as a file download. The cid, pid and tid headers
					// go to the loader, and x-Jump, x-MimeType and x-Loaded-Size drive the
					// hand-off. The connection is then closed and null is returned, so no page is
					// read.
					if (status == 302) {
						String cid = connection.getHeaderField("x-cid");
						String tid = connection.getHeaderField("x-tid");
						String pid = connection.getHeaderField("x-pid");
						loader.applyResponseInfo(null, null, cid, pid, tid);
						String jump = connection.getHeaderField("x-Jump");
						String mime = connection.getHeaderField("x-MimeType");
						mime = Utils.normalizeValue(mime);
						String lenStr = connection.getHeaderField("x-Loaded-Size");
						long fileSize = 0L;

						// A missing or bad size leaves fileSize at 0, which falls through to the
						// direct download branch.
						try {
							fileSize = Long.parseLong(lenStr);
						} catch (Exception e) {
						}

						// JAD and JAR types are queued and a DownloadManager thread is started.
						// Sizes over 20971520 bytes (20 MiB) first push a confirm form whose
						// listener carries the URL, type and size. Any other type starts a
						// download into the directory chosen for its MIME type.
						if ("text/vnd.sun.j2me.app-descriptor".equals(mime) || "application/java-archive".equals(mime)) {
							DownloadManager.queueUrlDownload(jump);
							(new Thread(DownloadManager.getInstance())).start();
						} else if (fileSize > 20971520L) {
							BaseForm confirmForm = new BaseForm(null, Utils.strings[185], (byte) 0);
							Command2 okCmd = new Command2("确认", 4, 1);
							Command2 cancelCmd = new Command2("取消", 2, 1);
							confirmForm.initLayout();
							confirmForm.autoClose = false;
							confirmForm.addCommand(okCmd);
							confirmForm.addCommand(cancelCmd);
							TextBlock header = new TextBlock(null, "提示", 0, Utils.strings[214]);
							String sizeStr = Utils.formatSize(fileSize, fileSize);
							ImageField bodyField = new ImageField("下载文件较大(" + sizeStr + ")，将会产生较大流量，继续下载？", null, Utils.strings[190]);
							confirmForm.getContent().addItem(header);
							confirmForm.getContent().addItem(bodyField);
							confirmForm.setListener(new OpenUrlListener(okCmd, jump, mime, fileSize));
							FormNavigator.push(confirmForm);
						} else {
							DownloadManager.setListener(FormNavigator.getCurrent().getDisplayable());
							DownloadManager.startDownload(jump, Utils.getDirForMime(mime), fileSize);
						}

						Utils.closeConnection(connection);
						return null;
					}

					// A 200 without x-Doc-Length gives -1, and the loop tries again for up to
					// three rounds. A BOOKMARKUP or BOOKMARKDOWN doc type, matched in any case,
					// ends the loop at once whatever the length.
					docLength = connection.getHeaderFieldInt("x-Doc-Length", -1);
					++attempts;
					if (doctype != null && (doctype.toUpperCase().equals("BOOKMARKUP") || doctype.toUpperCase().equals("BOOKMARKDOWN"))) {
						break;
					}
				}
			} while (docLength < 0 && attempts < 3);

			// readLimit can be -1 when every round lacked a length or the doc type ended the loop
			// early.
			loader.readLimit = docLength;
			return connection;
		} catch (Throwable e) {
			// Any throw closes the connection and returns null. The alert is skipped when the
			// loader was cancelled or the page is a sub-window.
			Utils.closeConnection(connection);
			connection = null;
			boolean navigateInternal = false;
			if (browserPage != null) {
				navigateInternal = browserPage.subWindow;
			}

			if (loader.isCancelled() || navigateInternal) {
				return connection;
			} else {
				Utils.showAlert("连接失败", "无法连接，请检查您的网络设置。", 19, true);
 				return connection;
			}
		}
	}
	
	/**
	 * Each hop reopens the connection, reapplies the method and headers, sends the cookies the
	 * page holds for that path, and records any Set-Cookie against the host. Returns the final
	 * connection with loader.responseCode set. It returns null on an empty URL, an open failure, a
	 * cancel, an exception or a filtered content type.
	 */
	public static HttpConnection fetchWithRedirects(PageLoader2 loader) {
		if (loader == null) {
			return null;
		} else {
			String url = loader.getUrl();
			String method = loader.getMethod();
			Hashtable headers = loader.getHeaders();
			byte[] postData = loader.getPostData();
			HttpConnection connection = null;
			String referer = loader.getBaseUrl();
			BrowserPage2 browserPage = loader.page;
			// When isNoCompression is true, no Referer is sent, redirects skip loader.redirect,
			// errors show no alert, and only replies that are image/, application/ or without a
			// content type are kept.
			boolean proxyAware = loader.isNoCompression();
			
			try {
				while (true) {
					// Releases the previous hop's connection before the next one is opened.
					Utils.closeConnection(connection);
					if (url == null || "".equals(url.trim())) {
						return null;
					}
					
					Thread.yield();
					connection = Utils.openConnection(url, false);
					if (connection == null) {
						return null;
					}
					
					connection.setRequestMethod(method);
					if (connection != null && headers != null) {
						Enumeration keys = headers.keys();
						
						while (keys.hasMoreElements()) {
							String key = (String) keys.nextElement();
							String value = (String) headers.get(key);
							connection.setRequestProperty(key, value);
						}
					}
					
					String cookie = browserPage.getCookieFor(connection, connection.getFile());
					if (cookie.length() > 0) {
						connection.setRequestProperty("Cookie", cookie);
					}
					
					if (!proxyAware && referer != null && !"".equals(referer.trim())) {
						connection.setRequestProperty("Referer", referer);
					}
					
					// Only a POST with data writes a body, with a form-encoded type and explicit
					// length. After a redirect, postData is null and the method is GET, so later
					// hops send no body.
					if ("POST".equals(method) && postData != null) {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
						OutputStream out = connection.openOutputStream();
						try {
							out.write(postData);
						} finally {
							Utils.closeQuietly(out);
						}
					}
					
					int statusCode = connection.getResponseCode();
					String host = connection.getHost();
					String setCookie = connection.getHeaderField("Set-Cookie");
					if (setCookie != null) {
						Vector cookies = Cookie.splitHeader(setCookie);
						if (host != null) {
							for (int i = 0; i < cookies.size(); ++i) {
								browserPage.addCookie((String) cookies.elementAt(i), host);
							}
						}
					}
					
					if (statusCode != 302 && statusCode != 301) {
						String contentType = connection.getHeaderField("content-type");
						if (proxyAware && contentType != null && !contentType.startsWith("image/") && !contentType.startsWith("application/")) {
							Utils.closeConnection(connection);
							connection = null;
							return null;
						}
						
						loader.responseCode = statusCode;
						return connection;
					}
					
					// follow the redirect, sending the previous URL as referer
					referer = url;
					String location = connection.getHeaderField("Location");
					url = Utils.resolveUrl(location, null);
					// Each redirect becomes a GET without a body.
					method = "GET";
					if (!proxyAware) {
						url = loader.redirect(url);
					}
					
					postData = null;
					if (loader.isCancelled()) {
						break;
					}
					
					if (connection == null) {
						break;
					}
					
					Thread.yield();
				}
				
				Utils.closeConnection(connection);
				connection = null;
				return null;
			} catch (Exception ex) {
				Utils.closeConnection(connection);
				if (!proxyAware && loader != null && !loader.isCancelled() && !browserPage.subWindow) {
					 Utils.showAlert("连接失败", "无法连接，请检查您的网络设置。", 19, true);
				}
				
				return null;
			}
		}
	}
}
