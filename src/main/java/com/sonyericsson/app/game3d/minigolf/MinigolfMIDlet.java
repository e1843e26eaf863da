/*
 * Runs the game's lifecycle on one worker thread that the first startApp call launches. That
 * thread builds the canvas, HUD, storage and menu controller, takes the language from storage or
 * the device locale, restores or seeds the settings, and then loops until destroyed. Each pass of
 * the loop calls the controller's update in STATE_MENU or the canvas tick in STATE_GAME. Pausing
 * is cooperative: pauseApp only raises pausePending, and the worker blocks in waitForResume until
 * setPaused(false) notifies it. Settings, profile, high scores and saved games go through
 * GameStorage under fixed record ids.
 */
package com.sonyericsson.app.game3d.minigolf;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameStorage;
import unnamed.GolfCanvas;
import unnamed.Hud;
import unnamed.ImageUtil;
import unnamed.MenuScreen;
import unnamed.PeerInfo;
import unnamed.Player2;
import unnamed.RotatedImage;
import unnamed.Screen;

/**
 * Minigolf MIDlet
 */
public class MinigolfMIDlet extends MIDlet implements Runnable {

  /**
   * Set by the first startApp, so that later calls resume the game instead of launching a second
   * thread.
   */
  private boolean started = false;

	/** Display instance variables */
  public static Display display;

  public boolean multiplayer;
  public boolean irdaEnabled;
  public static boolean textStyles;

  /** Canvas */
  private GolfCanvas canvas;

  /** Controller */
  public MenuScreen controller;
  /**
   * Set through setPaused and checked by the game loop on each pass; while it is true the loop
   * blocks in waitForResume.
   */
  public boolean pausePending;
  
  private GameStorage store;

  /**
   * Ends the game loop in run once destroyApp sets it.
   */
  private boolean destroyed;
  /**
   * Lets run show the splash exactly once, either early when a language is already known or after
   * the welcome language menu.
   */
  private boolean splashShown;
  public static final int STATE_MENU = 0;
  public static final int STATE_GAME = 1;
  public static final int STATE_WELCOME = 2;
  /**
   * Holds one of the STATE_ constants; run's loops dispatch on it, and setLocale moves it from
   * STATE_WELCOME to STATE_MENU to end the welcome loop.
   */
  private int state;

	/**
	 * The platform calls this both at launch and on resume from a pause; the started flag tells
	 * the two cases apart.
	 */
	public void startApp() throws MIDletStateChangeException
	{
    if (!started)
    {
  		// display is static and is assigned before the thread starts, because run uses it to show
  		// the canvas.
  		display = Display.getDisplay(this);
  		Thread t = new Thread(this);
      started = true;
      t.start();
    }
    else
    {
      setPaused(false);
    }
	}

  public void pauseApp()
  {
    setPaused(true);
  }

	public void destroyApp(boolean unconditional)
  {
    destroyed = true;
		// The canvas is created on the game thread, so destroyApp can run before run() has
		// assigned it.
		if (canvas != null && canvas.gameActive)
    {
      saveGame();
    }
    // Wakes a game thread blocked in waitForResume, so that it can end.
    setPaused(false);
	}
	
  /**
   * All setup runs here on the game thread, so startApp returns at once. The controller is built
   * from the canvas, its buffer and the HUD, so those are created first.
   */
  public void run()
  {
		// Initializing canvas.
		canvas = new GolfCanvas(this);

    canvas.canvasBuffer.setColor(12360297);
    canvas.canvasBuffer.fillRect(0, 0, canvas.canvasBuffer.width, canvas.canvasBuffer.height);
    canvas.flushGraphics();
    
		display.setCurrent(canvas);

    store = new GameStorage();

    // Initialise HUD.
    Hud hud = new Hud(canvas.canvasBuffer);
    hud.setMode(0);
    canvas.hud = hud;

    // Initialise controller.
    controller = new MenuScreen(this, canvas.canvasBuffer, canvas, hud);

    splashShown = false;
    // Read before any record is written below, because the first-run branch and the later
    // setSoundLevel/setVibration/setOrientation calls all create records.
    boolean firstRun = GameStorage.noRecordStores();
    // On a first run, a supported device locale is applied at once behind the splash. Otherwise
    // the language menu is shown and state becomes STATE_WELCOME, so the loop below waits for a
    // choice.
    if (firstRun)
    {
      if (isLocaleSupported())
      {
        showSplash();
        canvas.vibrate(250);
    		controller.load();
        String pl = System.getProperty("microedition.locale");
        setLocale(pl);
      }
      else
      {
        controller.load();
        controller.showLanguageMenu();
        state = STATE_WELCOME;
      }
    }
    else
    {
      // Stored language
      String pl = store.getString(1);
      // Record 1 holds the language; null means none was stored, so the language menu is shown as
      // in the unsupported first-run case.
      if (pl == null)
      {
        try
        {
    		 	 controller.load();
          controller.showLanguageMenu();
          state = STATE_WELCOME;
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        showSplash();
    		controller.load();
        controller.setLanguage(pl);
      }
    }

    // Polls the menu every 200 ms until setLocale moves state out of STATE_WELCOME.
    while (state == STATE_WELCOME)
    {
      controller.update();
      try
      {
        Thread.sleep(200);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Only the paths that showed the language menu reach this point without a splash; they show it
    // now and hold it for one second.
    if (!splashShown)
    {
      showSplash();

      try
      {
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // A first run writes default sound, vibration, orientation and profile records; later runs
    // read records 2, 3 and 10 back and apply them.
    if (firstRun)
    {
      setSoundLevel(2);
      setVibration(1);
      setOrientation(0);
  
      Player2 player = new Player2("PLY");
      player.setColorIndex(0);
      player.kind = 1;
      saveProfile(player);
    }
    else
    {
      setSoundLevel(store.getInt(2));
      setVibration(store.getInt(3));
      int orientation = store.getInt(10);
      setOrientation(orientation);
      controller.setOrientation(orientation);
    }

    // MULTIPLAYER and IRDA stay off unless set to Y, in any case; TEXTSTYLES stays on unless set
    // to N.
    String mp = getAppProperty("MULTIPLAYER");
    multiplayer = false;
    if (mp != null && mp.equalsIgnoreCase("Y"))
    {
      multiplayer = true;
    }

    String ir = getAppProperty("IRDA");
    irdaEnabled = ir != null && ir.equalsIgnoreCase("Y");

    String ts = getAppProperty("TEXTSTYLES");
    textStyles = true;
    if (ts != null && ts.equalsIgnoreCase("N"))
    {
      textStyles = false;
    }
    
		// Showing the menu.
		controller.showMainMenu(0);
    state = STATE_MENU;

    // Each pass first honours a pending pause and then advances the menu or the game by one step;
    // the 5 ms sleep yields the CPU between passes.
    while (!destroyed)
    {
      if (pausePending)
      {
        waitForResume();
      }

      switch (state)
      {
        case STATE_MENU:
          controller.update();
          break;
        case STATE_GAME:
          canvas.tick();
          break;
      }
      
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e) { }
    }
  }

  /**
   * Clears the buffer and draws the splash centred; for example, a 100-wide image on a 240-wide
   * buffer lands at x = 120 - 50 = 70.
   */
  private void showSplash()
  {
    splashShown = true;
    
    RotatedImage splash;

    splash = new RotatedImage(ImageUtil.loadImage("/splash.png"));

    canvas.canvasBuffer.setColor(12360297);
    canvas.canvasBuffer.fillRect(0, 0, canvas.canvasBuffer.width, canvas.canvasBuffer.height);
    canvas.canvasBuffer.drawImage(splash, (canvas.canvasBuffer.width / 2) - (splash.width / 2), (canvas.canvasBuffer.height / 2) - (splash.height / 2));

    canvas.flushGraphics();
  }

  /**
   * Only resuming notifies; pausing just raises the flag, and the game thread parks itself the
   * next time its loop checks it.
   */
  public final synchronized void setPaused(boolean pause)
  {
    if (pause)
    {
      pausePending = true;
    }
    else
    {
      pausePending = false;
      this.notifyAll();
    }
  }

  /**
   * Must hold the monitor to wait; setPaused(false) wakes it through notifyAll. A resume that
   * arrives before the wait begins has cleared pausePending, so the thread does not wait.
   */
  public final synchronized void waitForResume()
  {
    // The canvas is stopped for the whole wait, then restarted with its input reset.
    canvas.stop();

    try
    {
      while (pausePending)
      {
        this.wait();
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    canvas.start();
    canvas.resetInput();
  }

  /**
   * Any stored save is dropped before a new game begins; STATE_GAME makes the loop start calling
   * canvas.tick.
   */
  public final void startGame(Vector localPlayers, Vector remotePlayers, Screen link)
  {
    clearSavedGame();
        
    canvas.startGame(localPlayers, remotePlayers, link);
    state = STATE_GAME;
  }

  /**
   * Resumes the game held in the canvas and then drops the stored save, since play has moved past
   * it.
   */
  public final void continueGame()
  {
    canvas.start();
    canvas.onResume();
    state = STATE_GAME;
    
    store.clearSavedGame();
  }

  public final void clearSavedGame()
  {
    store.clearSavedGame();
  }

  public final void resetToMenu()
  {
    state = STATE_MENU;
    controller.showMainMenu(0);
  }

  private boolean isLocaleSupported()
  {
    String pl = System.getProperty("microedition.locale");
    return controller.isLanguageAvailable(pl);
  }

  /**
   * Persists the locale in record 1 and applies it; leaving STATE_WELCOME here is what ends the
   * welcome loop in run.
   */
  public final void setLocale(String locale)
  {
    store.putString(1, locale);
    controller.setLanguage(locale);
    if (state == STATE_WELCOME)
    {
      state = STATE_MENU;
    }
  }

  public final void saveProfile(Player2 player)
  {
    // Record ids: 1 language, 2 sound level, 3 vibration, 10 orientation, 11–13 profile name,
    // colour and kind. Readers elsewhere rely on these ids.
    store.putInt(12, player.colorIndex);
    store.putInt(13, player.kind);
    store.putString(11, player.name);
  }

  /**
   * Reads records 11 to 13, the same ids that saveProfile writes.
   */
  public final Player2 loadProfile()
  {
    Player2 player;

    player = new Player2(store.getString(11));
    player.setColorIndex(store.getInt(12));
    player.kind = store.getInt(13);
    
    return player;
  }

  public final void setSoundLevel(int level)
  {
    store.putInt(2, level);
    canvas.setVolume(level);
  }
  
  public final void setVibration(int mode)
  {
    store.putInt(3, mode);
    // Only mode 1 turns vibration on; any other value turns it off.
    canvas.vibrateEnabled = mode == 1;
  }

  public final void setOrientation(int orientation)
  {
    store.putInt(10, orientation);
    controller.setOrientation(orientation);
    canvas.setOrientation(orientation);
  }

  public final int addHighScore(Player2 profile)
  {
    return store.addHighScore(profile.name, profile.totalScore, profile.colorIndex);
  }
  
  public final void clearHighScores()
  {
    GameStorage.deleteHighScores();
  }

  public final PeerInfo[] getHighScores()
  {
    return store.loadHighScores();
  }

  public final boolean isHighScore(int score)
  {
    return store.isHighScore(score);
  }

  /**
   * A game running in memory counts as progress even when nothing has been saved yet.
   */
  public final boolean hasProgress()
  {
    return (store.hasSavedGame() || canvas.gameActive);
  }

  public final void loadGame(GolfCanvas canvas)
  {
    store.loadGame(canvas);
  }

  public final void saveGame()
  {
    store.saveGame(canvas);
  }
  
  /**
   * notifyDestroyed does not call destroyApp, so quit calls it first to save an active game and to
   * wake a paused thread.
   */
  public final void quit()
  {
    destroyApp(false);
    notifyDestroyed();
  }

}
