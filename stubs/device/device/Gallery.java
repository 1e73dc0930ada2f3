// Stand-in for the phone's media store: the gallery hands out content://media/... Uris for the
// pictures the phone stand-in picks; a query gives the file path in the DATA column and the Uri
// opens as the file, as the system media provider does.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {

	private final List<File> files = new ArrayList<>();

	/** The Uri under which the gallery hands out this file (base: the collection the app asked for). */
	Uri add(Uri base, File file) {
		files.add(file);
		return ContentUris.withAppendedId(base != null ? base : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
	}

	private File file(Uri uri) throws FileNotFoundException {
		int index = (int) ContentUris.parseId(uri) - 1;
		if (index < 0 || index >= files.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return files.get(index);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = file(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns.DATA};
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (MediaStore.MediaColumns.DATA.equals(columns[i])) {
				row[i] = file.getAbsolutePath();
			} else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = file.getName();
			} else if (MediaStore.MediaColumns.SIZE.equals(columns[i])) {
				row[i] = file.length();
			}
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file always opens read-only, unlike the system media
		// provider, which also opens items for writing.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is inserted and null comes back, where the system media provider would create a
		// new item and return its Uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
