package com.game.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.media.MediaPlayer;

/**
 * The sound manager: plays one music track at a time from the resources ("main.mid"), with music
 * on or off and a volume of 0 to 5.
 */
public class Engine {
	private static Engine instance;
	/** Music on. */
	public boolean musicOn;
	/** The volume level, 0 to 5. */
	public int volumeLevel;
	/** The remembered track and whether it loops; null after stopAll. */
	String track;
	boolean loop;
	boolean paused;
	MediaPlayer player;

	private Engine() {
		this.musicOn = true;
		this.volumeLevel = 3;
	}

	public static Engine getInstance() {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	/** Remembers the track and plays it from the start when music is on. */
	public void play(String file, boolean loop) {
		this.track = file;
		this.loop = loop;
		this.reset();
	}

	/** Restarts the remembered track from the start when music is on; nothing after stopAll. */
	public void reset() {
		this.release();
		this.paused = false;
		if (this.track == null || !this.musicOn) {
			return;
		}
		try {
			this.player = new MediaPlayer();
			this.player.setDataSource(cacheFile(this.track).getPath());
			this.player.setLooping(this.loop);
			this.player.prepare();
			this.applyVolume();
			this.player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.release();
		}
	}

	/** Music switched on: the current track starts again. */
	public void start() {
		this.reset();
	}

	/** Stops and forgets the current track. */
	public void stopAll() {
		this.release();
		this.track = null;
	}

	/** Stops the output and keeps the track and its position. */
	public void pause() {
		this.paused = true;
		if (this.player != null) {
			try {
				if (this.player.isPlaying()) {
					this.player.pause();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Back from a pause; the sound comes back with the next reset, on the first tap. */
	public void resume() {
		this.paused = false;
	}

	/** Releases everything on exit. */
	public void shutdown() {
		this.stopAll();
	}

	/**
	 * Per frame: a player that no longer plays (a track that ended, or one paused before a resume)
	 * is released; a looping track loops in the player itself, and reset plays the track again.
	 */
	public void update() {
		if (this.paused || this.player == null) {
			return;
		}
		try {
			if (!this.player.isPlaying()) {
				this.release();
			}
		} catch (Exception ex) {
			this.release();
		}
	}

	/** Sets the volume level, 0 to 5. */
	public void setVolume(int level) {
		this.volumeLevel = level;
		this.applyVolume();
	}

	/** One volume step up, to 5 at most. */
	public void volumeUp() {
		if (this.volumeLevel < 5) {
			this.setVolume(this.volumeLevel + 1);
		}
	}

	/** One volume step down, to 0 at least. */
	public void volumeDown() {
		if (this.volumeLevel > 0) {
			this.setVolume(this.volumeLevel - 1);
		}
	}

	private void applyVolume() {
		if (this.player != null) {
			float volume = this.volumeLevel / 5f;
			this.player.setVolume(volume, volume);
		}
	}

	private void release() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception ignored) {
			}
			this.player.release();
			this.player = null;
		}
	}

	/** MediaPlayer needs a file: the resource "/name" is copied to the cache folder once. */
	private static File cacheFile(String name) throws Exception {
		File file = new File(Game.context.getCacheDir(), name);
		if (!file.exists()) {
			InputStream in = DrawUtil.openStream("/" + name);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		}
		return file;
	}
}
