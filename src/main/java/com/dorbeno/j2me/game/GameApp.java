/*
 * Saves and restores game state in MIDP record stores and handles the app's lifecycle. Each save
 * deletes a named store, reopens it so it is created empty, and adds one record built with a
 * DataOutputStream; each load reads record 1 back through a DataInputStream. The constructor
 * restores the language, loads localization and math tables, shows the menu with a logo and starts
 * the thread. onInit then builds the hiscore table with defaults, the playlist and menus, restores
 * menu state, creates the game scene and loads saved hiscores over the defaults. onIdle remembers
 * the playing track, and onStop resumes it.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.Localization;
import unnamed.ScreenManager;
import unnamed.GameScreen;
import unnamed.SoundManager;

public class GameApp extends Application {
	// application specific fields
	public static GameLogic gameScene;
	/**
	 * Created in the constructor before the thread starts; onUpdate calls its update on every
	 * tick.
	 */
	public static MenuScreen frontEndMenu;
	/**
	 * Created in onInit with the default names and scores, then overwritten by loadHiscores if a
	 * "hiscore" store can be read.
	 */
	public static ScoreTable hiscores;
	
	/**
	 * Index into musicTracks of the track that was playing when the app went idle; -1 means there
	 * is nothing to resume.
	 */
	public static int savedMusicTrack;
	public static int allTimeBest;
	public static int sessionBest;
	
	public static boolean musicOn;
	public static boolean sfxOn;
	
	private static String[] saveSlotNames;
	static private String[] musicTracks;
	/**
	 * Indexed the same way as musicTracks: entry i tells whether track i repeats.
	 */
	public static final boolean[] musicLoops = { 
		true, // menu
		false, // win
		false, // lose
		true, // bite
		false, // catch
		true, // sail
		true, // fish
		true // shop
	};
	private static final String[] hiscoreNames = { "ANNA", "BERT", "CORA", "DEAN", "EDNA" };
	/**
	 * Three rows of five scores, the same length as hiscoreNames; the whole set is passed to
	 * ScoreTable.reset together with the names.
	 */
	private static final int[][] hiscoreScores = { {560, 480, 400, 320, 240}, {224, 192, 160, 128, 96}, {5005, 2004, 1504, 1003, 753} };
	
	public static int baseX = 100;
	public static int baseY = 625;

	static {
	    gameScene = null;
		frontEndMenu = null;
		hiscores = null;
		savedMusicTrack = -1;
		
		musicOn = true;
		sfxOn = true;
		
		// game data for save/load
		saveSlotNames = new String[] { "career", "quick" };
		
		// game sound tracks
		musicTracks = new String[] {
			"/menu.mid", // menu
			"/win.mid", // win 
			"/lose.mid", // lose 
			"/bite_edit.mid", // bite
			"/catch.mid", //  catch
			"/sailing.mid", // sail
			"/fishing2.mid", // fish
			"/shop.mid" // shop
	    };
	}
	
	/**
	 * The true flag creates the store if it is absent. Any RecordStoreException becomes null, and
	 * every caller skips its read or write on null.
	 */
	static private synchronized RecordStore openRecord(final String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {			
			return null;
		}
	}
	
	/**
	 * A store that does not exist is ignored, so the save paths can always delete before
	 * reopening. Together with create-on-open, the fresh store then holds only the record added
	 * next.
	 */
	static private synchronized void deleteRecord(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}
	
	public static boolean hasCareerSave() {
		try {
			// Opening with createIfNecessary false throws for a missing store, so this returns
			// false without creating one, unlike openRecord.
			final RecordStore record = RecordStore.openRecordStore(saveSlotNames[0], false);
			if (record != null) {
				record.closeRecordStore();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static void clearCareer() {
		deleteRecord(saveSlotNames[0]);
	}

	/**
	 * Reads only slot 0, the career slot. Read failures are swallowed, leaving the career as it
	 * was.
	 */
	public static void loadCareer() {
		try {
			final RecordStore record = openRecord(saveSlotNames[0]);
			if (record != null) {
				ByteArrayInputStream input = null;
				DataInputStream stream = null;
				try {
					// Record 1 is the single record that saveAll adds to the freshly recreated
					// store.
					byte[] recordData = record.getRecord(1);
					input = new ByteArrayInputStream(recordData);
					stream = new DataInputStream(input);
					CompetitionScreen.readState(stream);
				} catch (Exception e) {
					record.closeRecordStore();
				} finally {
					try {
						input.close();
						stream.close();
					} catch (Exception ignorable) {
					}
				}
				record.closeRecordStore();
			}
		} catch (Exception e) {				
		}
	}
	
	/**
	 * The "locale" store is read before loadLocalization runs, so the stored language index is set
	 * first. Any failure while reading it is swallowed, and startup continues.
	 */
	public GameApp() {
		try {
			final RecordStore record = openRecord("locale");
			if (record != null) {
				ByteArrayInputStream input = null;
				DataInputStream stream = null;
				try {
					byte[] recordData = record.getRecord(1);
					input = new ByteArrayInputStream(recordData);
					stream = new DataInputStream(input);
					Localization.readLanguageIndex(stream);
				} catch (Exception e) {
					record.closeRecordStore();
				} finally {
					try {
						input.close();
						stream.close();
					} catch (Exception ignorable) {
					}
				}
				record.closeRecordStore();
			}
		} catch (Exception e) {			
		}
		Localization.loadLocalization("/ml.bin");
		FixedMath.loadTables();
		GameScreen.updateScale();

		frontEndMenu = new MenuScreen();
		frontEndMenu.setBackgroundColor( 0xffffff );
		GameScreen.setCurrentScreen(frontEndMenu);
		frontEndMenu.setMessage("/plr1logo.png");

		splashStartTime = System.currentTimeMillis();
		startThread();
	}
	
	/**
	 * Writes four groups in turn: language, the active career or quick slot, hiscores and menu
	 * state. Each group has its own try block, so a failure in one does not stop the later ones.
	 */
	static public void saveAll() {
		deleteRecord("locale");
		try {
			final RecordStore record = openRecord("locale");
			if ( record != null ) {
				ByteArrayOutputStream baos = null;
				DataOutputStream stream = null;
				try {
					baos = new ByteArrayOutputStream();
					stream = new DataOutputStream( baos );
					Localization.writeLanguageIndex(stream);
					record.addRecord(baos.toByteArray(), 0, baos.size());
				}
				finally { try { baos.close(); stream.close(); } catch (Exception e) {} record.closeRecordStore(); }
			}
		} catch (Exception e) {}
		
		// The career is written only while a round is active. Otherwise the slot keeps whatever it
		// held before.
		if ( CompetitionScreen.isRoundActive() ) {
			// MenuScreen.selectedMode picks the slot: 0 is "career" and 1 is "quick". Any other
			// value (-1 on the main menu) throws and skips this save only.
			try {
				deleteRecord( saveSlotNames[MenuScreen.selectedMode] );
				final RecordStore record = openRecord( saveSlotNames[MenuScreen.selectedMode] );
				if ( record != null ) {
					ByteArrayOutputStream baos = null;
					DataOutputStream stream = null;
					try {
						baos = new ByteArrayOutputStream();
						stream = new DataOutputStream(baos);
						CompetitionScreen.writeState(stream);
						record.addRecord(baos.toByteArray(), 0, baos.size());
					}
					finally { try { baos.close(); stream.close(); } catch (Exception ex2) {} record.closeRecordStore(); }
				}
			} catch (Exception ex) {}
		}
		
		// When the table is unchanged, the old "hiscore" store is neither deleted nor rewritten.
		if ( ScoreTable.dirty ) {
			deleteRecord("hiscore");
			try {
				final RecordStore record = openRecord("hiscore");
				if ( record != null ) {
					ByteArrayOutputStream baos = null;
					DataOutputStream stream = null;
					try {
						baos = new ByteArrayOutputStream();
						stream = new DataOutputStream(baos);
						hiscores.writeTo(stream);
						record.addRecord(baos.toByteArray(), 0, baos.size());			
					}
					finally { try { baos.close(); stream.close(); } catch (Exception ex2) {} record.closeRecordStore(); }
				}
			} catch (Exception ex) {}
		}
		
		// Menu state is always rewritten, like the locale store.
		deleteRecord("frontEnd");
		try {
			final RecordStore record = openRecord("frontEnd");
			if ( record != null ) {
				ByteArrayOutputStream baos = null;
				DataOutputStream stream = null;
				try {
					baos = new ByteArrayOutputStream();
					stream = new DataOutputStream(baos);
					MenuScreen.save(stream);
					record.addRecord(baos.toByteArray(), 0, baos.size());
				}
				finally { try { baos.close(); stream.close(); } catch (Exception ex2) {} record.closeRecordStore(); }
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Needs hiscores to exist, so it runs only after onInit has built the table. The outer catch
	 * prints the trace and restores the built-in default scores.
	 */
	private static void loadHiscores() {
		try {
			final RecordStore record = openRecord("hiscore");
			if (record != null) {
				ByteArrayInputStream input = null;
				DataInputStream stream = null;
				try {
					byte[] recordData = record.getRecord(1);
					input = new ByteArrayInputStream(recordData);
					stream = new DataInputStream(input);
					hiscores.readFrom(stream);
				} catch (Exception e) {
					record.closeRecordStore();
				} finally {
					try {
						input.close();
						stream.close();
					} catch (Exception ignorable) {
					}
				}
				record.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
			hiscores.reset(hiscoreNames, hiscoreScores);
		}
	}
	
	/**
	 * Each step sits in its own try block, so a failure prints a trace, calls setColorMode with a
	 * per-step value (2 for the table or playlist, 1 for the menus, 3 for the game scene), and the
	 * later steps still run.
	 */
	@Override
	public final void onInit() {
		try {
			hiscores = new ScoreTable();
			hiscores.reset(hiscoreNames, hiscoreScores);
		} catch (Exception e) { e.printStackTrace(); setColorMode(2); }
		
		try {
			SoundManager.setPlaylist(musicTracks);
		} catch (Exception e) { e.printStackTrace(); setColorMode(2); }
		
		try { frontEndMenu.loadMenus(); } catch (Exception e) { e.printStackTrace(); setColorMode(1); }
		
		try {
			// Saved menu state is applied only after loadMenus has built the menus.
			final RecordStore record = openRecord("frontEnd");
			if ( record != null ) {
				ByteArrayInputStream input = null;
				DataInputStream stream = null;
				try {
					byte[] recordData = record.getRecord(1);
					input = new ByteArrayInputStream(recordData);
					stream = new DataInputStream(input);
					MenuScreen.load(stream);
				} catch (Exception e) {
					record.closeRecordStore();
				} finally {
					try {
						input.close();
						stream.close();
					} catch (Exception ignorable) {
					}
				}
				record.closeRecordStore();
			}
		} catch (Exception e) {
		}

		logMemoryStatus();
		frontEndMenu.showTitle();
		
		try { gameScene = new GameLogic(); } catch (Exception e) { e.printStackTrace(); setColorMode(3); }
		
		// Runs last, so stored scores replace the defaults set at the start of onInit.
		loadHiscores();
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		try {
			// State is persisted only while the app is running. Unlike saveAll, career slots are
			// not written here.
			if ( running ) {
				SoundManager.stop();

				deleteRecord("locale");
				try {
					final RecordStore record = openRecord("locale");
					if ( record != null ) {
						ByteArrayOutputStream baos = null;
						DataOutputStream stream = null;
						try {
							baos = new ByteArrayOutputStream();
							stream = new DataOutputStream( baos );
							Localization.writeLanguageIndex(stream);
							record.addRecord(baos.toByteArray(), 0, baos.size());
						}
						finally { try { baos.close(); stream.close(); } catch (Exception e) {} record.closeRecordStore(); }
					}
				} catch (Exception e) {}
				
				deleteRecord("frontEnd");
				try {
					final RecordStore record = openRecord("frontEnd");
					if ( record != null ) {
						ByteArrayOutputStream baos = null;
						DataOutputStream stream = null;
						try {
							baos = new ByteArrayOutputStream();
							stream = new DataOutputStream(baos);
							MenuScreen.save(stream);
							record.addRecord(baos.toByteArray(), 0, baos.size());
						}
						finally { try { baos.close(); stream.close(); } catch (Exception ex2) {} record.closeRecordStore(); }
					}
				} catch (Exception ex) {}
				
				if ( ScoreTable.dirty ) {
					deleteRecord("hiscore");
					try {
						final RecordStore record = openRecord("hiscore");
						if ( record != null ) {
							ByteArrayOutputStream baos = null;
							DataOutputStream stream = null;
							try {
								baos = new ByteArrayOutputStream();
								stream = new DataOutputStream(baos);
								hiscores.writeTo(stream);
								record.addRecord(baos.toByteArray(), 0, baos.size());			
							}
							finally { try { baos.close(); stream.close(); } catch (Exception ex2) {} record.closeRecordStore(); }
						}
					} catch (Exception ex) {}
				}
			}
			// Runs whether or not state was saved; the outer catch keeps an exception from
			// escaping destroyApp.
			super.destroyApp(unconditional);
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public final void onUpdate() {
		frontEndMenu.update();
	}
	
	@Override
	public final void startApp() {
		// On a resume after onInit has run, the stored hiscores are read again.
		if ( running ) loadHiscores();
		// If the app was paused, onPaused clears the flag and asks for the menu.
		if ( paused ) onPaused();
	}

	@Override
	public final void pauseApp() {
		onIdle();
	}
	
	/**
	 * The guard keeps a second idle call from overwriting savedMusicTrack after the sound has
	 * already been stopped.
	 */
	@Override
	public final void onIdle() {
		if (!paused) {
			savedMusicTrack = SoundManager.currentIndex;
			SoundManager.stop();
		}
		paused = true;
	}
	
	@Override
	public final void onPaused() {
		if (paused) {
			paused = false;
			GameScreen.requestMenu();
		}
	}
	
	@Override
	public final void onStop() {
		SoundManager.setPlaylist(musicTracks);
		// Tracks 1, 2 and 4 (win, lose, catch) play once; for example, savedMusicTrack 5 (sail)
		// gives loop true. This matches the false entries in musicLoops.
		boolean loop = savedMusicTrack != 1 && savedMusicTrack != 2 && savedMusicTrack != 4;
		// When the game scene is on screen, its music is stopped instead of the saved track being
		// resumed.
		if (ScreenManager.activeScreen == gameScene) {
			GameLogic.stopMusic();
		} else if (savedMusicTrack != -1) {
			SoundManager.setEnabled(false);
			SoundManager.setEnabled(true);

			// the win and lose tracks are only resumed when sound effects are on
			if (savedMusicTrack != 1 && savedMusicTrack != 2 || sfxOn) {
				SoundManager.play(savedMusicTrack, loop);
			}
		}
		// While keepFlushPending is set, the saved index is kept, so a later onStop can resume the
		// same track.
		if (!GameScreen.keepFlushPending)
			savedMusicTrack = -1;
	}
}
