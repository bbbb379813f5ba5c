/*
 * Models one song on the audio timeline. Its TimeRange maps timeline time to a song position, and
 * it owns a MusicTrack, built on first use, that it plays, pauses, keeps in step and frees. Mute
 * and volume are plain fields that are pushed to the track when either changes or a track is
 * built. play() sets playing; after that each onApply starts, seeks or pauses the track to match
 * the timeline, and pause() or releaseTrack() clears it. copyTo and copyFrom move the edit values
 * but never the track, and copyFrom drops the track when the song changes.
 */
package com.pribelio.function.editor.core;

import com.pribelio.function.music.MusicTrack;
import com.pribelio.function.music.SongInfo;
import com.pribelio.ui.widget.gesture.GestureTarget;
import com.pribelio.utils.EffectTypeIds;

/**
 * A music effect: one song placed on the audio timeline. range.start..end is where it plays on the
 * timeline, range.sourceStart..sourceEnd the trimmed part of the song. Java, because callers use
 * both the property and the getter/setter forms.
 */
public class EffectGroup extends EditState {

    // 128 plays the song at its own level; MusicTrack can't go louder, so more is the same.
    public static final int DEFAULT_VOLUME = 128;
    // Further apart than this, a playing track is moved to the timeline's position.
    private static final long SYNC_TOLERANCE = 300L;

    private SongInfo songInfo;
    private boolean muted;
    private int volume = DEFAULT_VOLUME;
    private boolean applied;
    private boolean editable = true;
    /**
     * Not copied by copyTo, so each copy builds its own track on first use.
     */
    private MusicTrack musicTrack;
    // Set by play() and cleared by pause(): while set, onApply keeps the track at the timeline time.
    private boolean playing;

    public EffectGroup() {
        setMediaType(EffectTypeIds.EffectType.musicType());
    }

    /**
     * The theme's own music: the whole song from time 0, not editable. anchorTime is the song's
     * length, which the theme uses to loop it.
     */
    public static EffectGroup fromSong(SongInfo song) {
        // Starts at 0 and unmuted; create then sizes the range to the whole song.
        EffectGroup group = create(song, 0L, false);
        group.editable = false;
        return group;
    }

    // A song placed at startTime, as long as the song.
    public static EffectGroup create(SongInfo song, long startTime, boolean muted) {
        EffectGroup group = new EffectGroup();
        // The start is set before setSongInfo, which computes end from it; in the other order end
        // would be placed as if start were 0.
        group.getRange().start = startTime;
        group.muted = muted;
        group.setSongInfo(song);
        return group;
    }

    public SongInfo getSongInfo() {
        return songInfo;
    }

    /**
     * A new song starts untrimmed at the same timeline start, so the range takes the new song's
     * length and the old song's player is released.
     */
    public void setSongInfo(SongInfo song) {
        songInfo = song;
        // Frees the old player and clears playing before the range changes; getMusicTrack builds
        // the next one.
        releaseTrack();
        // A null song gives length 0, so end equals start. For example, start 5000 and a 42000
        // song give sourceEnd 42000 and end 47000.
        long length = song != null ? song.getDuration() : 0L;
        TimeRange range = getRange();
        range.sourceStart = 0L;
        range.sourceEnd = length;
        range.end = range.start + length;
        range.playOffset = 0L;
        setAnchorTime(length);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        // Negative values clamp to 0. Values above DEFAULT_VOLUME are kept, and applyVolume caps
        // the gain at 1.
        this.volume = Math.max(0, volume);
        applyVolume();
    }

    // Where a paused preview resumes, from the trim start.
    public void setPlayOffset(long offset) {
        getRange().playOffset = Math.max(0L, offset);
    }

    // The identity, which the editor finds effects by.
    public int getEffectId() {
        return getIdentity();
    }

    // Whether the group sits on the editor's audio timeline; the editor sets it on add and remove.
    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    // Theme music is not editable.
    public boolean isEditable() {
        return editable;
    }

    public CharSequence getTitle() {
        return songInfo != null && songInfo.getTitle() != null ? songInfo.getTitle() : "";
    }

    // The whole song's length; EditState.duration is the length on the timeline.
    public long getSongDuration() {
        return songInfo != null ? songInfo.getDuration() : 0L;
    }

    public TimeRange getTimeRange() {
        return getRange();
    }

    // Built on first use; null without a song.
    public MusicTrack getMusicTrack() {
        // Built only when a song exists, then given this group's mute and volume before it plays.
        if (musicTrack == null && songInfo != null) {
            musicTrack = new MusicTrack(songInfo);
            applyVolume();
        }
        return musicTrack;
    }

    // The undo history keys the action on the group itself.
    public EditState getActionKey() {
        return this;
    }

    // The song position that plays at timeline time.
    public long sourcePositionAt(long time) {
        TimeRange range = getRange();
        // For example, start 5000, sourceStart 2000 and time 8000 give 5000. Times outside the
        // range give positions outside the trim, so callers check containsTime.
        return range.sourceStart + (time - range.start);
    }

    /**
     * Plays from position (in the song). Until pause(), later apply calls keep the track in step
     * with the timeline.
     */
    public void play(long position, GestureTarget target, boolean follow) {
        MusicTrack track = getMusicTrack();
        if (track == null) {
            return;
        }
        // With follow false the track plays on its own, and onApply only moves the resume point.
        playing = follow;
        setPlayOffset(position - getRange().sourceStart);
        track.play(position);
    }

    // Remembers where it stopped, so the next play resumes there.
    public void pause(GestureTarget target) {
        playing = false;
        // Without a track there is no position to read, so the offset stays as it is.
        if (musicTrack != null) {
            musicTrack.pause();
            setPlayOffset(musicTrack.currentPosition() - getRange().sourceStart);
        }
    }

    @Override
    public void copyTo(GestureTarget target) {
        // getMusicTrack applies the volume only when it builds a track, so this call also covers a
        // track that already exists.
        getMusicTrack();
        applyVolume();
    }

    /**
     * While playing, the track follows the timeline: it runs inside the range at the matching song
     * position and stops outside it. Otherwise the time only moves the resume point.
     */
    @Override
    public void onApply(long time, GestureTarget target, boolean propertyChanged) {
        long position = sourcePositionAt(time);
        if (!playing) {
            // For example, start 5000, sourceStart 2000 and time 6000 give position 3000 and
            // offset 1000.
            if (containsTime(time)) {
                setPlayOffset(position - getRange().sourceStart);
            }
            return;
        }
        MusicTrack track = getMusicTrack();
        if (track == null) {
            return;
        }
        // Inside the range and before the trim end, a stopped track is started, and a running one
        // seeks only when it drifts past SYNC_TOLERANCE. A track at 3400 for position 3000 is 400
        // off, so it seeks.
        if (containsTime(time) && position < getRange().sourceEnd) {
            if (!track.isPlaying()) {
                track.play(position);
            } else if (Math.abs(track.currentPosition() - position) > SYNC_TOLERANCE) {
                track.seekTo(position);
            }
        } else if (track.isPlaying()) {
            track.pause();
        }
    }

    @Override
    public EditState copyTo(EditState target) {
        super.copyTo(target);
        if (target instanceof EffectGroup) {
            EffectGroup group = (EffectGroup) target;
            // The SongInfo is shared by reference; the track and playing are not copied.
            group.songInfo = songInfo;
            group.muted = muted;
            group.volume = volume;
            group.applied = applied;
            group.editable = editable;
        }
        return target;
    }

    @Override
    public EffectGroup copy() {
        return (EffectGroup) copyTo(new EffectGroup());
    }

    // Undo restores the song too; a different song needs a new player.
    @Override
    public void copyFrom(EditState source) {
        super.copyFrom(source);
        if (source instanceof EffectGroup) {
            EffectGroup group = (EffectGroup) source;
            // Compared by reference, so a separate but equal SongInfo still frees the track.
            if (group.songInfo != songInfo) {
                releaseTrack();
            }
            songInfo = group.songInfo;
            muted = group.muted;
            volume = group.volume;
            applied = group.applied;
            editable = group.editable;
            applyVolume();
        }
    }

    // Also stops and frees the player, since nothing listens to it any more.
    @Override
    public void clearListeners() {
        super.clearListeners();
        releaseTrack();
    }

    private void releaseTrack() {
        playing = false;
        if (musicTrack != null) {
            // The listener is cleared before release, so the freed player holds none.
            musicTrack.setListener(null);
            musicTrack.release();
            musicTrack = null;
        }
    }

    private void applyVolume() {
        if (musicTrack != null) {
            // Muted gives 0; otherwise it is volume / 128, capped at 1. 64 gives 0.5, and both 128
            // and 200 give 1.
            musicTrack.setVolume(muted ? 0f : Math.min(1f, volume / (float) DEFAULT_VOLUME));
        }
    }
}
