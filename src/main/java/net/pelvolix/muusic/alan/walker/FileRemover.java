package net.pelvolix.muusic.alan.walker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its Callback on the main thread whether all of
 * them were deleted.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean>
{
  public interface Callback
  {
    void onResult(boolean ok);
  }

  private final Callback callback;

  public FileRemover(Callback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean ok = true;
    for (String path : paths) {
      ok &= new File(path).delete();
    }
    return ok;
  }

  @Override
  protected void onPostExecute(Boolean ok)
  {
    callback.onResult(ok);
  }
}
