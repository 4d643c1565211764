/*
 * Holds the mutable state of one sensor, which is read and written through plain accessors: its
 * reading, its timing and sync fields and its display flags. Only increaseBackoff has logic of its
 * own.
 */
package nmas.chess;

class SensorData {
    private float value;
    private String label, details;
    private int sensorId, sampleCount, attempts = 0;
    /**
     * retryDelay starts at 30000 ms and nextSyncTime at 0, so any positive timestamp in a replayed
     * pending request counts as newer.
     */
    private long lastSeenTime, previousTimestamp, lastTimestamp, retryDelay = 30000, nextSyncTime = 0, pausedAt = 0;
    /**
     * synced and failed have no initializer and start false, like any boolean field.
     */
    private boolean active = false, enabled = true, flagged = false, visible = false, selected = false, synced, failed;
    private short status;
    private long elapsedTime = 0;

    public void setValue(float val) {
        value = val;
    }

    public void setLabel(String sensorLabel) {
        label = sensorLabel;
    }

    public void setSensorId(int id) {
        sensorId = id;
    }

    public void setStatus(short sensorStatus) {
        status = sensorStatus;
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    public void setSelected(boolean state) {
        selected = state;
    }

    public void setFlagged(boolean state) {
        flagged = state;
    }

    /**
     * Setting attempts back to 0 does not restore the delay on its own; retryDelay must be reset
     * separately.
     */
    public void setAttempts(int sensorAttempts) {
        attempts = sensorAttempts;
    }

    public void setVisible(boolean state) { visible = state; }

    /**
     * attempts rises on every call, but retryDelay doubles only while the new count is below 5.
     * From 30000 the first four calls give 60000, 120000, 240000 and 480000 ms, and later calls
     * leave it at 480000.
     */
    public void increaseBackoff() {
        // Double the retry delay for the first attempts
        if (++attempts < 5) {
            retryDelay *= 2;
        }
    }

    public void setElapsedTime(long sensorElapsedTime) {
        elapsedTime = sensorElapsedTime;
    }

    public void setSynced(boolean state) { synced = state; }

    public void setFailed(boolean state) { failed = state; }

    public void setPreviousTimestamp(long timestamp) { previousTimestamp = timestamp; }

    public void setLastTimestamp(long timestamp) { lastTimestamp = timestamp; }

    public long getPausedAt() { return pausedAt; }

    public long getLastSeenTime() { return lastSeenTime; }

    public long getRetryDelay() { return retryDelay; }

    public long getNextSyncTime() { return nextSyncTime; }

    public int getSampleCount() { return sampleCount; }

    public float getValue() { return value; }

    public int getSensorId() { return sensorId; }

    public short getStatus() { return status; }

    public int getAttempts() { return attempts; }

    public long getElapsedTime() { return elapsedTime; }

    public long getPreviousTimestamp() { return previousTimestamp; }

    public long getLastTimestamp() { return lastTimestamp; }

    public boolean getActive() { return active; }

    public boolean getEnabled() { return enabled; }

    public boolean getSelected() { return selected; }

    public boolean getFlagged() { return flagged; }

    public boolean getVisible() { return visible; }

    public boolean getSynced() { return synced; }

    public boolean getFailed() { return failed; }

    public void setActive(boolean state) { active = state; }

    public void setPausedAt(long timestamp) { pausedAt = timestamp; }

    public void setLastSeenTime(long timestamp) { lastSeenTime = timestamp; }

    /**
     * increaseBackoff continues doubling from whatever value is set here.
     */
    public void setRetryDelay(long delay) { retryDelay = delay; }

    /**
     * Written by SensorCommandFactory.createSendRequest when a replayed request carries a later
     * timestamp.
     */
    public void setNextSyncTime(long syncTime) { nextSyncTime = syncTime; }

    public void setDetails(String sensorDetails) { details = sensorDetails; }

    public void setSampleCount(int count) { sampleCount = count; }
}
