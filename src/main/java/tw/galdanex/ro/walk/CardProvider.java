/*
 * Every request goes through file(), which accepts only a path of the form /cards/<name>, where
 * the name matches card_ followed by digits or underscores and .png, and which resolves to an
 * existing file directly inside the cache's dailycards folder. Any other path becomes
 * FileNotFoundException. openFile allows only mode "r", query reports one row of name and size,
 * and all write operations throw.
 */
package tw.galdanex.ro.walk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Serves cached card PNGs from the "dailycards" cache folder, read-only.
public final class CardProvider extends ContentProvider{
	@Override public boolean onCreate(){return true;}
	private File file(Uri uri)throws FileNotFoundException{
		String name=uri.getLastPathSegment();
		// e.g. "/cards/card_2_15.png" passes, while "/cards/x/card_1.png" fails because the full
		// path differs from the rebuilt one.
		if(!("/cards/"+(name==null?"":name)).equals(uri.getPath())||name==null||!name.matches("card_[0-9_]+\\.png"))throw new FileNotFoundException();
		File directory=new File(getContext().getCacheDir(),"dailycards");
		File candidate=new File(directory,name);
		// Canonical paths catch a name that resolves outside the folder; an I/O error is reported
		// as a missing file.
		try{if(!candidate.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())||!candidate.isFile())throw new FileNotFoundException();}
		catch(IOException error){throw new FileNotFoundException();}
		return candidate;
	}
	@Override public String getType(Uri uri){return "image/png";}
	@Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{
		if(!"r".equals(mode))throw new FileNotFoundException();
		return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override public Cursor query(Uri uri,String[] columns,String selection,String[] arguments,String sort){
		try{
			File file=file(uri);
			// With no projection, name and size are returned; requested columns that are not
			// recognized get null.
			if(columns==null)columns=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
			MatrixCursor result=new MatrixCursor(columns);
			Object[] row=new Object[columns.length];
			for(int i=0;i<columns.length;i++)row[i]=OpenableColumns.DISPLAY_NAME.equals(columns[i])?file.getName():OpenableColumns.SIZE.equals(columns[i])?file.length():null;
			result.addRow(row);return result;
		}catch(FileNotFoundException error){return null;}
	}
	@Override public int delete(Uri uri,String where,String[] arguments){throw new UnsupportedOperationException();}
	@Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
	@Override public int update(Uri uri,ContentValues values,String where,String[] arguments){throw new UnsupportedOperationException();}
}
