package unnamed;

/**
 * A multiplayer link (Bluetooth or infrared); its results come through the ConnectionListener
 * passed to setListener.
 */
public interface Screen
{
  public void startSearch();
  public boolean connect(int index);
  public void host();
  public void close();
  public void setListener(ConnectionListener listener);
  public boolean hasMessage();
  public int readInt();
  public String readString();
  public boolean sendInt(int value);
  
  public boolean sendString(String text);
}
