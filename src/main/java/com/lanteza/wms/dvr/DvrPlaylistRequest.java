/*
 * Describes one playlist request: the time scale its bounds use, which defaults to DVR time, and
 * start and end values that default to 0. A request counts as live whenever it has no positive
 * end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
    private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
    private long playlistStart = 0;
    private long playlistEnd = 0;

    public DvrPlaylistRequest() {

    }

    public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale) {
        this.timeScale = timeScale;
    }

    public void setPlaylistStart(long playlistStart) {
        this.playlistStart = playlistStart;
    }

    public long getPlaylistStart() {
        return playlistStart;
    }

    public void setPlaylistEnd(long playlistEnd) {
        this.playlistEnd = playlistEnd;
    }

    public long getPlaylistEnd() {
        return playlistEnd;
    }

    public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
        this.timeScale = timeScale;
    }

    public IDvrConstants.DvrTimeScale getTimeScale() {
        return timeScale;
    }

    /**
     * Only the end decides this, e.g. the default end of 0 or any negative end is live, and an end
     * of 5000 is not; the start plays no part.
     */
    public final boolean isLiveRequest() {
        return !hasSpecifiedEnd();
    }

    public boolean hasSpecifiedEnd() {
        return playlistEnd > 0;
    }

    @Override
    public String toString() {
        // When no end is set, a fixed placeholder is shown in place of the end value.
        return String.format(Base64.valueOf("", 31*41), isLiveRequest() ? Base64.valueOf("", 93+52) : Base64.valueOf("", 72+102), timeScale, playlistStart, hasSpecifiedEnd() ? ""+playlistEnd : FileChunk.getChars(18+65, ""));
    }
}
