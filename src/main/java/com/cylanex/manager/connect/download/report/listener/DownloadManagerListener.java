package com.cylanex.manager.connect.download.report.listener;

import com.cylanex.manager.connect.download.database.elements.Task;

/**
 * Progress of a DownloadManagerPro task. connectionLost gets the HTTP status of a refused
 * request, or DownloadManagerPro.ERROR_CONNECTION when no answer could be read.
 */
public interface DownloadManagerListener {
    void OnDownloadStarted(long taskId);

    void OnDownloadPaused(long taskId);

    void onDownloadProcess(long taskId, double percent, long downloadedLength);

    void OnDownloadFinished(long taskId);

    void OnDownloadRebuildStart(long taskId);

    void OnDownloadRebuildFinished(long taskId);

    void OnDownloadCompleted(Task task);

    void connectionLost(long taskId, int errorCode);
}
