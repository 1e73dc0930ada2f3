/*
 * Delivers a bitmap for a URL to callbacks, trying in turn an in-memory map of weak references, a
 * file in a cache directory named after the URL's hash code, and finally a download. Downloads are
 * shared per URL: the first request starts a BitmapDownloadTask and later requests join its
 * consumer list until the listener fills the map and notifies them all. One process-wide instance
 * holds the map, the pending tasks and the directory. A cleaning task sets a lock flag in
 * onPreExecute and clears it in onPostExecute, and while it is set requests neither read nor write
 * cache files.
 */
package es.jalremex.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BitmapDownloadManager {
	// The hold will not be created until getInstance() is first called
	private static class SingletonHolder {
		public static final BitmapDownloadManager INSTANCE = new BitmapDownloadManager();
	}

	private File cacheDir = null;
	private boolean cacheDirLocked = false;
	/**
	 * An entry stays here after its bitmap is collected, holding a cleared reference, until
	 * discardUnusedCacheKeys drops it.
	 */
	private HashMap<URL,WeakReference<Bitmap>> cache = new HashMap<URL,WeakReference<Bitmap>>();
	/**
	 * Holds at most one pending download per URL, whose userInfo is the list of consumers waiting
	 * on it.
	 */
	private HashMap<URL,BitmapDownloadTask> tasks = new HashMap<URL,BitmapDownloadTask>();
	
	BitmapDownloadListener bitmapDownloadListener;

	public static BitmapDownloadManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private BitmapDownloadManager() {
		bitmapDownloadListener = new BitmapDownloadListener();
	}

	/**
	 * Removing through the iterator lets entries be dropped while the map is walked.
	 */
	public void discardUnusedCacheKeys() {
		Iterator<Map.Entry<URL,WeakReference<Bitmap>>> i = cache.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<URL,WeakReference<Bitmap>> pair = i.next();
			if (pair.getValue().get() == null) i.remove();
		}
	}

	public void clearCacheDirFilesModifiedBefore(long deleteBeforeTime, OnBitmapCacheDirCleanListener onBitmapCacheDirCleanListener) {
		if (cacheDir!= null) {
			// The limit is clamped to between 0 and now minus 300000 ms. For example, passing now
			// gives now - 300000, so a file touched two minutes ago is kept.
			if (deleteBeforeTime<0) deleteBeforeTime = 0;
			// Minimo 5 minutos de antiguedad para borrar
			long now = System.currentTimeMillis();
			long minimumDeleteBefore = now - (1000*60*5);
			if (deleteBeforeTime > minimumDeleteBefore) deleteBeforeTime = minimumDeleteBefore;
			// While a clean is already running, the listener gets 0 at once. With no cache
			// directory, nothing runs and the listener is not called.
			if (cacheDirLocked) {
				if (onBitmapCacheDirCleanListener != null) onBitmapCacheDirCleanListener.onBitmapCacheDirCleanFinished(0);
			} else {
				ClearCacheFilesAsyncTask clearCacheFilesAsyncTask;
				clearCacheFilesAsyncTask = new ClearCacheFilesAsyncTask(deleteBeforeTime, onBitmapCacheDirCleanListener);
				clearCacheFilesAsyncTask.execute();
			}
		}
	}
	
	public void setCacheDir(File cacheDir) {
		if (cacheDir == null) {
			this.cacheDir = null;
		} else {
			// If the path is not a directory and cannot be created, the disk cache is turned off
			// by storing null.
			if (!cacheDir.isDirectory()) {
				if (!cacheDir.mkdirs()) {
					this.cacheDir = null;				
				} else {
					this.cacheDir = cacheDir;
				}
			} else {
				this.cacheDir = cacheDir;
			}
		}
	}
	
	/**
	 * Returns false only for a null URL or consumer. On a memory or disk hit the consumer is
	 * called before this returns; otherwise it is called later with the downloaded bitmap, which
	 * may be null.
	 */
	public boolean requestBitmap(URL url, boolean useCache, BitmapConsumer bitmapConsumer) {
		boolean result = true;
		if ((bitmapConsumer == null) || (url==null)) {
			result = false;
		} else {
			File file = null;
			if (useCache) {
				Bitmap ref = null;
				WeakReference<Bitmap> weakRef;
				weakRef = cache.get(url);
				if (weakRef != null) {
					ref = weakRef.get();
					if (ref != null) {
						bitmapConsumer.onBitmapAvailable(url, ref);
						return result;
					}
				}
				if ((cacheDir != null) && (!cacheDirLocked)){
					// The name is the decimal hash code, for example "-1024", so it depends only
					// on url.hashCode().
					file = new File(cacheDir, Integer.toString(url.hashCode()));
					if (file.exists()) {
						// Existe, pero hay que revisar que sea a su vez un bitmap válido
						ref = BitmapFactory.decodeFile(file.getAbsolutePath());
						// A file that does not decode is deleted, and the URL is downloaded again
						// below.
						if (ref != null) {
							file.setLastModified(System.currentTimeMillis()); // para marcar que es usado recientemente
							cache.put(url, new WeakReference<Bitmap>(ref));
							bitmapConsumer.onBitmapAvailable(url, ref);
							return result;
						} else file.delete();
					} 					
				}
			}
			// When useCache is false or the directory is locked, file stays null, so the download
			// is neither saved to disk nor kept in memory. A task that already exists keeps the
			// file it was given.
			BitmapDownloadTask att = tasks.get(url);
			if (att != null) {
				@SuppressWarnings("unchecked")
				List<BitmapConsumer> lbc = (List<BitmapConsumer>) att.userInfo;
				lbc.add(bitmapConsumer);
			} else {
				List<BitmapConsumer> lbc = new ArrayList<BitmapConsumer>();
				lbc.add(bitmapConsumer);
				BitmapDownloadTask newAtt = new BitmapDownloadTask(url, file, bitmapDownloadListener);
				newAtt.userInfo=lbc;
				tasks.put(url,newAtt);
				newAtt.execute();
			}
		}
		return result;
	}
	
	
	private class ClearCacheFilesAsyncTask extends AsyncTask<Void, Void, Void> {
		long deleteBeforeTime;
		OnBitmapCacheDirCleanListener onBitmapCacheDirCleanListener;
		boolean anotherTaskIsRunning = false;
		int deleteCount = 0;

		public ClearCacheFilesAsyncTask(long deleteBeforeTime, OnBitmapCacheDirCleanListener onBitmapCacheDirCleanListener) {
			this.deleteBeforeTime = deleteBeforeTime;
			this.onBitmapCacheDirCleanListener = onBitmapCacheDirCleanListener;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A second task finding the lock set skips deleting files and reports zero.
			if (!cacheDirLocked) {
				cacheDirLocked = true;
			} else anotherTaskIsRunning = true;
		}
		
		@Override
		protected Void doInBackground(Void... _void) {
			if ((!anotherTaskIsRunning) && (cacheDir != null)) {
				File[] files = cacheDir.listFiles();
				if (files != null) {
					File file;
					for (int i = 0; i < files.length; i++) {
						file = files[i];
						// Disk hits refresh lastModified, so files used recently stay newer than
						// the limit.
						if (file.lastModified() < deleteBeforeTime) {
							if(file.delete()) deleteCount++;
						}
					}
				}
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void _void) {
			super.onPostExecute(_void);
			if (onBitmapCacheDirCleanListener != null) onBitmapCacheDirCleanListener.onBitmapCacheDirCleanFinished(deleteCount);
			cacheDirLocked = false;
		}
	}
	
	public interface BitmapConsumer {
		public void onBitmapAvailable(URL url, Bitmap bitmap);
	}
	
	public interface OnBitmapCacheDirCleanListener {
		public void onBitmapCacheDirCleanFinished(int deleteCount);
	}
	
	private class BitmapDownloadListener implements BitmapDownloadTask.OnBitmapDownloadListener {
		@Override
		public void onBitmapDownload(BitmapDownloadTask bitmapDownloadTask, Bitmap bitmap) {
			// Una vez obtenido se puede almacenar en cache la referencia débil
			if (bitmapDownloadTask.getFile() != null) {
				// Memory caching follows the same choice as disk caching: only tasks given a file
				// are kept.
				cache.put(bitmapDownloadTask.getUrl(),new WeakReference<Bitmap>(bitmap));
			}
			@SuppressWarnings("unchecked")
			List<BitmapConsumer> lbc = (List<BitmapConsumer>) bitmapDownloadTask.userInfo;
			// Removed before notifying, so a request for this URL, even from a consumer, starts a new task.
			tasks.remove(bitmapDownloadTask.getUrl());
			// Every waiting consumer gets the same bitmap, null when the download or decode
			// failed.
			for(BitmapConsumer bitmapConsumer : lbc) {
				bitmapConsumer.onBitmapAvailable(bitmapDownloadTask.getUrl(), bitmap);
			}
		}
	}	
}
