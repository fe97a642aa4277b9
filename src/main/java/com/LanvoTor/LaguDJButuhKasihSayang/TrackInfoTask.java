package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (stream stats, asset tags, remote file tags), so a
 * screen can keep whichever one runs in one field and cancel it. A cancelled lookup never calls
 * its callback, because results are delivered in onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
