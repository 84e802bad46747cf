// A stand-in for the IAB Open Measurement SDK's MediaEvents (the SDK is not available here): the playback events of a video ad session; the stand-in keeps the player state and volume and measures nothing.
package omid.adsession.media;

import omid.adsession.AdSession;

public final class MediaEvents {
    private final AdSession adSession;
    private PlayerState playerState = PlayerState.NORMAL;
    private float volume;
    private float duration;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        this.duration = duration;
        volume = mediaPlayerVolume;
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void bufferStart() {
    }

    public void bufferFinish() {
    }

    public void skipped() {
    }

    public void volumeChange(float mediaPlayerVolume) {
        volume = mediaPlayerVolume;
    }

    public void playerStateChange(PlayerState state) {
        playerState = state;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public float getVolume() {
        return volume;
    }

    public float getDuration() {
        return duration;
    }
}
