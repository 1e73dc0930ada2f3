package es.jalremex.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Descarga un {@link http://developer.android.com/reference/android/graphics/Bitmap.html Bitmap}
 * de una {@link http://developer.android.com/reference/java/net/URL.html URL} en una tarea
 * asíncrona y opcionalmente lo puede almacenar en un {@link http://developer.android.com/reference/java/io/File.html File}.
 */
public class BitmapDownloadTask extends AsyncTask<Void, Void, Bitmap> {
	private URL url;
	private File file;
	
	private OnBitmapDownloadListener onBitmapDownloadListener;
	/**
	 * Not used by this class; the manager stores its consumer list here.
	 */
	public Object userInfo;
	
	/**
	 * Obtiene una nueva instancia de esta tarea
	 * 
	 * @param url Desde donde se va a descargar el {@link http://developer.android.com/reference/android/graphics/Bitmap.html Bitmap}.
	 * @param file Si se especifica se almacena en un {@link http://developer.android.com/reference/java/io/File.html File},
	 * útil para almacenar el
	 * {@link http://developer.android.com/reference/android/graphics/Bitmap.html Bitmap} en caché.
	 */
	public BitmapDownloadTask(URL url, File file) {
		super();
		// The url is required; file may be null to skip writing to disk.
		if (url == null) throw new IllegalArgumentException("url is null");
		this.url = url;
		this.file = file;
	}
	
	/**
	 * Obtiene una nueva instancia de esta tarea.
	 * 
	 * @param url Desde donde se va a descargar el {@link http://developer.android.com/reference/android/graphics/Bitmap.html Bitmap}.
	 * @param file Si se especifica se almacena en un {@link http://developer.android.com/reference/java/io/File.html File},
	 * útil para almacenar el
	 * {@link http://developer.android.com/reference/android/graphics/Bitmap.html Bitmap} en caché.
	 * @param onBitmapDownloadListener Recibe el Bitmap una vez descargado.
	 */
	public BitmapDownloadTask(URL url, File file, OnBitmapDownloadListener onBitmapDownloadListener) {
		this(url, file);
		this.onBitmapDownloadListener = onBitmapDownloadListener;
	}
	
	public File getFile() {
		return (file);
	}
	
	public URL getUrl() {
		return (url);
	}
	
	@Override
	protected Bitmap doInBackground(Void... _void) {
		// Stays null if the stream fails to open or read or the data does not decode; IO errors
		// are swallowed.
		Bitmap bitmap = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = url.openStream();
			if (file!=null) {
				try {
					// The whole response is copied to the file before decoding, so the decoded
					// bitmap matches what is cached.
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int readed = 0;
					while((readed = in.read(buffer)) != -1) {
						out.write(buffer, 0, readed);
					}
					out.flush();
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				} catch (FileNotFoundException e) {
					// If the file can't be opened, decode straight from the network stream.
					bitmap = BitmapFactory.decodeStream(in);
				}
			} else bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// A download cut short leaves no partial file in the cache.
			if (file != null) file.delete();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
		}
		return (bitmap);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// A cancelled task never notifies its listener.
		if ((!super.isCancelled()) && (onBitmapDownloadListener != null)) onBitmapDownloadListener.onBitmapDownload(this, bitmap);
	}
	
	/** Listener para recibir cuando se ha descargado la imagen. **/
	public interface OnBitmapDownloadListener {
		public void onBitmapDownload(BitmapDownloadTask bitmapDownloadTask, Bitmap bitmap);
	}
}
