/*
 * Tracks one DownloadManager download: on each content change it re-queries that download and
 * posts the percentage to the given Handler as an empty message whose what field is the percent.
 * Querying stops for good once the download reports STATUS_SUCCESSFUL.
 */
package org.cocos2dx.lua;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public class DownloadObserver extends ContentObserver {

    private int progress;
    private boolean downloading = true;
    private DownloadManager mDownloadManager;
    private Context mContext;
    private Handler mHandler;
    private DownloadManager.Query query;
    private Cursor cursor;

    public DownloadObserver(Handler handler, Context context, long downloadId) {
        super(handler);
        mHandler = handler;
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // A query filtered to the single download id given to the constructor.
        query = new DownloadManager.Query().setFilterById(downloadId);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (downloading) {
            cursor = mDownloadManager.query(query);
            // No row once the download is removed or cancelled: nothing to report.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            // The percent is bytes so far divided by total bytes, times 100, computed in float and
            // then rounded. For example, 512 of 2048 bytes gives 0.25 * 100 = 25.
            progress = Math.round((float) cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) / cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 100);
            // The percentage travels as the message's what field after a 100 ms delay, so
            // receivers must read what rather than obj.
            mHandler.sendEmptyMessageDelayed(progress, 100);
            // Only success clears the flag, so any other status keeps the observer querying on
            // later changes.
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                downloading = false;
            }
            cursor.close();
        }
    }

}
