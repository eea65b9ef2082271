package com.selratia.falah_masridi;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks: a screen keeps the running one in a field and
 * cancels it when the progress dialog is cancelled or the screen goes. A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
