package unnamed;

/**
 * Contract for one menu or game screen; input comes through the ConnectionListener passed to
 * handleInput.
 */
public interface Screen
{
  public void init();
  public boolean hasFlag(int flag);
  public void tick();
  public void render();
  public void handleInput(ConnectionListener canvas);
  public boolean isFinished();
  public int getState();
  public String getName();
  public boolean isSet(int bg);
  
  public boolean hasKey(String key);
}
