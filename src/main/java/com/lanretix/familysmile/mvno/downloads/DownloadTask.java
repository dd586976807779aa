/*
 * Runs one download on its own thread and saves either a data URL's bytes or an HTTP response body
 * to the item's destination, which is a content URI on Android Q and later and a plain file before
 * that. Progress, file name, MIME type and an integer state are written straight into the shared
 * DownloadItem. The service is told the resolved name, asked whether the task is blocked, given
 * progress from time to time and told when the task has finished. The volatile cancel flag is
 * checked between steps and after each chunk.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import util.DeviceUtils;

final class DownloadTask extends Thread {
	private final DownloadItem info;
	private final Context context;
	private final DownloadsServiceV11 service;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the checks in run().
	 */
	private volatile boolean cancelled = false;

	/**
	 * On Q and later the item's stored name is kept. Before Q the name is guessed from the URL,
	 * Content-Disposition and MIME type, and if that file already exists a numbered name is tried:
	 * for report.pdf it checks report-1.pdf, then report-2.pdf and so on, and returns the first
	 * free one.
	 */
	private String resolveFileName(final String contentDisposition) {
		if (DeviceUtils.isAtLeastQ()) {
			return info.fileName;
		} else {
			final String file_name = URLUtil.guessFileName(info.url, contentDisposition, info.mimeType);
			if (new File(info.destination, file_name).exists()) {
				final int period = file_name.lastIndexOf('.');
				final String base_name;
				final String extension;
				if (-1 == period) {
					base_name = file_name;
					extension = "";
				} else {
					base_name = file_name.substring(0, period);
					// The extension keeps its leading period so it can be appended unchanged after
					// the number.
					extension = file_name.substring(period);
				}
				// If every number up to Integer.MAX_VALUE is taken, it logs a warning and returns
				// the guessed name, which already exists.
				for (int indx = 1; Integer.MAX_VALUE != indx; ++indx) {
					final File file = new File(info.destination, base_name + "-" + indx + extension);
					if (!file.exists()) {
						return file.getName();
					}
				}
				Log.w("NS_FamilySmile", "Unable to rename for download: " + info.destination + ";" + file_name);
				return file_name;
			} else {
				return file_name;
			}
		}
	}

	private DownloadTask() {
		this(null, null, null);
	}

	DownloadTask(final Context context, final DownloadsServiceV11 service, final DownloadItem info) {
		super();
		this.context = context;
		this.service = service;
		this.info = info;
	}

	/**
	 * ネットワークの接続状態を返す
	 * 
	 * @param context
	 * @return 接続中
	 */
	private boolean isNetworkConnected(final Context context){
		// Returns true if any network that the ConnectivityManager lists is CONNECTED. A missing
		// service or a null list gives false. run() uses this after I/O failures to choose between
		// state 259 and state 546.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm != null ) {
			NetworkInfo[] ni = cm.getAllNetworkInfo();
			if ( ni != null ) {
				for ( NetworkInfo n : ni ) {
					if ( NetworkInfo.State.CONNECTED == n.getState() ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Marks the task cancelled and tells the service it has finished at once, without waiting for
	 * run(). run() sees the flag at its next check.
	 */
	public final void cancel() {
		cancelled = true;
		info.state = 1024;
		service.finishTask(this);
	}

	final DownloadItem getInfo() {
		return info;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	@Override
	public final void run() {
		try {
			// The do-while(false) lets every failure break straight to the outer finally, so
			// finishTask always runs on exit.
			do { // while false
				// Only a fresh item at state 0 is moved to 256. Other states, such as 259, are
				// kept so that the resume branch below can see them.
				if (0 == info.state) {
					info.state = 256;
				}
				if (isCancelled()) {
					info.state = 1024;
					break; // do-while
				}

				// A data URL's bytes come with the item, so no network check is made. The bytes
				// are written in one call and the task ends here whatever the outcome.
				if (info.isDataUrl()) {
					if (null != info.dataUrl) {
						FileOutputStream fos = null;
						BufferedOutputStream bos_ds = null;
						try {
							if (DeviceUtils.isAtLeastQ()) {
								bos_ds = new BufferedOutputStream(context.getContentResolver().openOutputStream(Uri.parse(info.contentUri)));
								bos_ds.write(info.dataUrl.getData());
								// The content-URI path does not read a length back, so progress is
								// taken from totalSize.
								info.downloadedBytes = info.totalSize;
							} else {
								final File data_file = info.getFile();
								fos = new FileOutputStream(data_file);
								bos_ds = new BufferedOutputStream(fos);
								bos_ds.write(info.dataUrl.getData());
								// write out the buffer so the file length covers all the data
								bos_ds.flush();
								info.downloadedBytes = data_file.length();
							}
							info.state = 512;
						} catch (SecurityException e) {
							Log.w("NS_FamilySmile", e + "Failed to save data URL : " + info.getFile(), e);
							info.state = 547;
						} catch (IOException e) {
							Log.w("NS_FamilySmile", e + "Failed to save data URL : " + info.getFile(), e);
							info.state = 547;
						} finally {
							if (null != bos_ds) {
								try {
									bos_ds.close();
								} catch (IOException e) {
								}
							}
						}
						break; // do-while
					} else {
						info.state = 547;
						break; // do-while
					}
				} else {
					// With no connected network the task stops with state 257 before any
					// connection is opened.
					if (!isNetworkConnected(context)) {
						info.state = 257;
						break; // do-while
					}
				}

				// Resume: continue after the bytes already saved
				long total_bytes = 0L;
				// Only state 259 causes a resume. The length already saved becomes total_bytes: on
				// Q and later it is read through the content URI's file descriptor, and before Q
				// from the file. An empty file is deleted and total_bytes stays 0, so a full
				// request follows.
				if (259 == info.state) {
					if (DeviceUtils.isAtLeastQ()) {
						if (null != info.contentUri) {
							ParcelFileDescriptor fd = null;
							try {
								fd = context.getContentResolver().openFileDescriptor(Uri.parse(info.contentUri), "r");
								total_bytes = fd.getStatSize();
							} catch (Exception e) {
								// If the saved content can't be opened, the task ends with 544 and
								// doesn't restart.
								info.state = 544;
								break; // do-while
							} finally {
								if (null != fd) {
									try {
										fd.close();
									} catch (Exception e) {
									}
								}
							}
						}
					} else {
						final File temp_file = info.getFile();
						if (temp_file.exists() && temp_file.isFile()) {
							total_bytes = temp_file.length();
							if (0 == total_bytes) {
								temp_file.delete();
							}
						}
					}
				}

				URL url;
				try {
					url = new URL(info.url);
				} catch (MalformedURLException e) {
					info.state = 544;
					break; // do-while
				}

				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					conn = (HttpURLConnection)url.openConnection();
					final String cookie = info.cookies;
					if (null != cookie) {
						conn.addRequestProperty("Cookie", cookie);
					}
					// A positive offset requests only the rest of the body. For example, 10000
					// saved bytes give "Range: bytes=10000-".
					if (0 < total_bytes) {
						conn.addRequestProperty("Range", "bytes=" + total_bytes + "-");
					}

					conn.addRequestProperty("User-Agent", info.userAgent);

					conn.connect();
					final int status_code = conn.getResponseCode();
					// 258 is set once a status code has arrived. It is then replaced by 1024, 545
					// or the state the transfer ends with.
					info.state = 258;
					if (isCancelled()) {
						info.state = 1024;
					} else if (HttpURLConnection.HTTP_OK != status_code && HttpURLConnection.HTTP_PARTIAL != status_code) {
						info.state = 545;
					} else {
						if (HttpURLConnection.HTTP_OK == status_code) {
							final String field = conn.getHeaderField("Content-Length");
							if (null != field) {
								try {
									// Only a full 200 reply sets totalSize. An unparsable
									// Content-Length gives -1, and on 206 the earlier total is
									// kept.
									info.totalSize = Long.parseLong(field);
								} catch (NumberFormatException e) {
									info.totalSize = -1L;
								}
							}
							// Generic types (application/octet-stream, text/plain) are swapped for
							// the type that matches the file name's extension, so photo.jpg gives
							// the jpg type. Other types are cut at the first semicolon, so
							// "text/html; charset=utf-8" becomes text/html.
							if (null == info.mimeType) {
								final String cont_type = conn.getHeaderField("Content-Type");
								if (null != cont_type) {
									if ("application/octet-stream".equalsIgnoreCase(cont_type) || "text/plain".equalsIgnoreCase(cont_type)) {
										final int delim_pos = info.fileName.lastIndexOf('.');
										if (-1 < delim_pos && delim_pos != info.fileName.length() - 1) {
											final String suffix = info.fileName.substring(1 + delim_pos);
											info.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
										}
									} else {
										final int delim_pos = cont_type.indexOf(';');
										info.mimeType = -1 != delim_pos ? cont_type.substring(0, delim_pos) : cont_type;
									}
								}
								info.fileName = resolveFileName(conn.getHeaderField("Content-Disposition"));
								service.saveTaskName(this);
								// The name is saved before the block check. A blocked task ends
								// with 528 before any of the body is read.
								if (service.isBlocked(this)) {
									info.state = 528;
									break; // do-while
								}
							} else {
								// When the MIME type is already known, the name is resolved again
								// without Content-Disposition and is saved only if it changed.
								final String prev_filename = info.fileName;
								info.fileName = resolveFileName(null);
								// With content URIs the name never changes, so the save is
								// still forced there.
								if (!info.fileName.equals(prev_filename) || DeviceUtils.isAtLeastQ()) {
									service.saveTaskName(this);
								}
								if (service.isBlocked(this)) {
									info.state = 528;
									break; // do-while
								}
							}
						}

						try {
							is = conn.getInputStream();
						} catch (IOException e) {
							// If the body can't be opened, state 259 is set when no network is
							// connected, so a later run resumes from there; otherwise 546 is set.
							if (false == isNetworkConnected(context)) {
								info.state = 259;
							} else {
								info.state = 546;
							}
							break; // do-while
						} catch (Exception e) {
							info.state = 546;
							break; // do-while
						}

						FileOutputStream fos = null;
						BufferedOutputStream bos = null;
						try {
							if (DeviceUtils.isAtLeastQ()) {
								// A 206 reply appends to the destination ("wa", or append mode for
								// a file). A 200 reply truncates it, so the full body replaces any
								// partial content.
								bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(Uri.parse(info.contentUri), (HttpURLConnection.HTTP_PARTIAL == status_code) ? "wa" : "wt"));
							} else {
								fos = new FileOutputStream(info.getFile(), HttpURLConnection.HTTP_PARTIAL == status_code);
								bos = new BufferedOutputStream(fos);
							}
							final BufferedInputStream bis = new BufferedInputStream(is);
							final byte[] buffer = new byte[4096];
							long last_written_bytes = 0L;
							int size;
							long last_elapsed_time = System.currentTimeMillis();
							// Counting starts at the resume offset, so downloadedBytes is the
							// total saved, not just the bytes of this response.
							info.downloadedBytes = total_bytes;
							while (true) {
								try {
									size = bis.read(buffer);
								} catch (IOException e) {
									if (isNetworkConnected(context)) {
										info.state = 546;
									} else {
										info.state = 259;
									}

									Log.w("NS_FamilySmile", "[Download] Could not read input.",e);

									break;
								}
								// A negative read count marks the end of the body and sets 512.
								if (0 > size) {
									info.state = 512;
									break;
								}
								try {
									bos.write(buffer, 0, size);
								} catch (IOException e) {
									info.state = 547;
									break;
								}
								info.downloadedBytes += size;
								if (isCancelled()) {
									info.state = 1024;
									break;
								} else if (4096L <= (info.downloadedBytes - last_written_bytes) && 1500L <= (System.currentTimeMillis() - last_elapsed_time)) {
									if (!isCancelled()) {
										service.saveTaskProgress(this);
									}
									last_written_bytes = info.downloadedBytes;
									last_elapsed_time = System.currentTimeMillis();
								}
							}
							try {
								bis.close();
							} catch (IOException e) {
							}
							try {
								bos.close();
							} catch (IOException e) {
							}
						} catch (SecurityException e) {
							info.state = 547;
						} catch (FileNotFoundException e) {
							info.state = 547;
						} finally {
							if (null != bos) {
								try {
									bos.close();
								} catch (IOException e) {
								}
							}
							if (null != is) {
								try {
									is.close();
								} catch (Exception e) {
								}
							}
						}
					}
				} catch (IOException e){
					// Failures outside the read loop use the same rule: 259 when offline, 546
					// otherwise.
					if (false == isNetworkConnected(context)) {
						info.state = 259;
					} else {
						info.state = 546;
					}
				} catch (Exception e) {
					info.state = 546;
				} finally {
					if (null != is) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
					if (null != conn) {
						conn.disconnect();
					}
					// On Q and later a cancelled download also deletes the file that getFile()
					// returns, if it exists.
					if (1024 == info.state && DeviceUtils.isAtLeastQ()) {
						final File temp_file = info.getFile();
						if (temp_file.exists() && temp_file.isFile()) {
							temp_file.delete();
						}
					}
				}
			} while (false);
		} finally {
			service.finishTask(this);
		}
	}
}
