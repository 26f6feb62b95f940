/*
 * Drives one download. start resolves a direct link, either from the DB or through YouTubeService,
 * then runs an AsyncTask that streams the link into a cached .mp4 file and resumes from the saved
 * offset. The task updates the shared Download record as it goes, redraws the attached row view,
 * and on success moves the file to the video directory. pause cancels the task and saves the
 * status. The DB receives the record after a failed link lookup, a pause, a cancel and a completed
 * run.
 */
package com.garsavo.tubebox.dm;

import android.os.AsyncTask;
import android.util.Log;

import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VideoConnection {
	private Download mData;
	private DownloadItemView mView;
	
	/**
	 * Task from the latest transfer; pause cancels it, and it is null until the first transfer
	 * begins.
	 */
	DownloadAsynchoronus mDownloader;

	public VideoConnection(Download download) {
		mData = download;
	}
	public VideoConnection(Download download, DownloadItemView view) {
		mData = download;
		mView = view;
	}
	public Download getData() {
		return mData;
	}

	public void setData(Download data) {
		this.mData = data;
	}

	public DownloadItemView getView() {
		return mView;
	}

	public void setView(DownloadItemView view) {
		this.mView = view;
	}
	
	/**
	 * A link stored in the DB is used directly; otherwise it is looked up and stored. A failed
	 * lookup marks the record as an error, which load and resumeAll later restart.
	 */
	public void start() {
		String directLink = DB.getInstance().getVideoLink(mData.getVideoID());
		if (directLink == null) {
			YouTubeService service = new YouTubeService();
			service.findLink(mData.getVideoID(), new LinkCallback() {

				@Override
				public void onSuccess(String link) {
					mData.setDirectLink(link);
					DB.getInstance().updateVideoLink(mData.getVideoID(), link);
					startDownload();
				}

				@Override
				public void onFailure(MBError exception) {
					mData.setStatus(Download.STATUS_ERROR);
					DB.getInstance().updateDownloadStatus(mData);
				}
				
			});
		}
		else {
			mData.setDirectLink(directLink);
			startDownload();
		}
	}
	
	private void startDownload() {
		mDownloader = new DownloadAsynchoronus();
		mDownloader.execute(mData.getVideoID());
	}

	/**
	 * cancel(true) interrupts the running task; finished and error states are kept, every other
	 * state becomes paused, and the record is saved at once.
	 */
	public void pause() {
		try {
			if (mDownloader != null)
				mDownloader.cancel(true);
			if (!mData.isFinished() && !mData.isError()) {
				mData.setStatus(Download.STATUS_PAUSED);
			}
			DB.getInstance().updateDownloadStatus(mData);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public Boolean isPause(){
		return mData.isPaused();
	}


	/**
	 * doInBackground runs the transfer and sets the status; onProgressUpdate, onCancelled and
	 * onPostExecute run on the UI thread to redraw the row and save the record.
	 */
	public class DownloadAsynchoronus extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(final String... f_url)
		{
			try {
				Log.d("", "DOWNLOAD STARTED");
				// Partial data lives in the cache directory, named by the video ID, until the
				// transfer finishes.
				File f = new File(Utils.getCachedDir(), mData.getVideoID() + ".mp4");
				URL url = new URL(mData.getDirectLink());
				URLConnection connection = url.openConnection();
				// resume from the already downloaded part
				if (mData.getOffset() > 0) {
					connection.setRequestProperty("Range", "bytes=" + mData.getOffset() + "-");
				}
				connection.setDoInput(true);
				// No request body: on Android, output would turn the GET into a POST.
				connection.setDoOutput(false);
				connection.connect();

				// Size is taken only while none is known; on a ranged resume the saved size is
				// kept, since that response's content length counts only the remaining bytes.
				if (mData.getSize() <= 0) {
					if (connection.getContentLength() > 0) {
						mData.setSize(connection.getContentLength());
					}
				}

				mData.setStatus(Download.STATUS_DOWNLOADING);
				InputStream input = null;
				OutputStream output = null;
				try {
					// A server that ignores the range answers 200 with the whole video, which then
					// replaces the partial file instead of following it.
					if (mData.getOffset() > 0 && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
						mData.setOffset(0);
					}
					input = new BufferedInputStream(connection.getInputStream());
					// Appends when resuming, e.g. offset 500,000 continues after those bytes; a
					// zero offset rewrites the file from the start.
					output = new FileOutputStream(f, mData.getOffset() > 0);

					byte data[] = new byte[3072];
					int count;
					long total = 0;
					// Whole seconds since start. Speed is this run's bytes divided by elapsed
					// seconds, e.g. 600,000 bytes after 3 s gives 200,000 per second; within the
					// first second it keeps its old value.
					long start = new Date().getTime() / 1000;
					boolean bStop = false;
					while ((count = input.read(data)) > 0) {
						total += count;
						output.write(data, 0, count);
						long now = new Date().getTime() / 1000;
						
						// Offset advances after each write, so the saved offset counts the bytes
						// written so far.
						mData.setOffset(mData.getOffset() + count);
						if (now > start) {
							mData.setSpeed((int) (total / (now - start)));
						}

						publishProgress("");

						// Checked after each block, so the bytes just written are counted before
						// stopping.
						if (isCancelled()) {
							bStop = true;
							break;
						}
					}
					try {
						input.close();
						output.flush();
						output.close();
					}
					catch (Exception ex) {

					}
					// A loop ended by end of stream counts as finished; a cancelled one leaves the
					// status to onCancelled.
					if (!bStop) {
						mData.setStatus(Download.STATUS_FINISHED);
						mData.setFinishedAt(new Date());
					}
				}
				catch (Exception ioe) {
					ioe.printStackTrace();
					// A read or write failure marks an error; the offset keeps the bytes written,
					// so a restart resumes from there.
					mData.setStatus(Download.STATUS_ERROR);
					try {
						if (input != null) input.close();
						if (output != null) output.close();
					}
					catch (Exception ex) {
					}
				}
			}
			catch (Exception e) {
				// Connecting failed, e.g. no network or an expired link: an error, restarted later.
				e.printStackTrace();
				mData.setStatus(Download.STATUS_ERROR);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Null when no row is attached, e.g. after clearCompleted detaches it.
			if (mView != null) {
				mView.updateView();
			}

		}

		@Override
		protected void onCancelled(){

			super.onCancelled();

			// Saves the offset, and the status that pause set, which the background thread may have
			// turned to downloading while it was still connecting.
			if (!mData.isFinished() && !mData.isError()) {
				mData.setStatus(Download.STATUS_PAUSED);
			}
			DB.getInstance().updateDownloadStatus(mData);
			if (mView != null) {
				mView.updateView();
			}
		}
		@Override
		protected void onPostExecute(String unused)
		{
			// Saves the final finished or error status and the offset.
			DB.getInstance().updateDownloadStatus(mData);
			if (mData.isFinished()) {
				try {
					File src = new File(Utils.getCachedDir(), mData.getVideoID() + ".mp4");
					File dest = new File(Utils.getVideoDir(), mData.getVideoID() + ".mp4");
					if (src.exists()) {
						// Any existing file at the destination is replaced, and the cached file is
						// renamed into the video directory.
						if (dest.exists()) {
							dest.delete();
						}
						dest.createNewFile();
						
						src.renameTo(dest);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (mView != null) {
				mView.updateView();
			}
		}
	}
}
