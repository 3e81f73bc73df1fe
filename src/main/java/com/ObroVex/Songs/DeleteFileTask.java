/*
 * Runs one File.delete on a background thread and passes its boolean result to the listener.
 */
package com.ObroVex.Songs;

import android.os.AsyncTask;

import java.io.File;

/*
	Deletes a file off the main thread and tells its listener, on the main thread, whether the file
	was deleted.
 */

public class DeleteFileTask extends AsyncTask<String,Void,Boolean>
{
	public interface Listener
	{
		void onDeleteFinished( boolean deleted );
	}

	private final Listener listener;

	public DeleteFileTask( Listener listener )
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		// Only the first path is used; false means nothing was there or it could not be removed.
		return new File( paths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean deleted )
	{
		listener.onDeleteFinished( deleted );
	}
}
