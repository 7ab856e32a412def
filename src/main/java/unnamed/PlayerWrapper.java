/*
 * Exposes a media Player to scripts: callMethod matches the hash code of the method name and
 * forwards the call to the wrapped Player, boxing numeric results. Any exception from the player,
 * a bad cast or a missing argument is printed and yields null, as does an unknown name.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Player;

final public class PlayerWrapper extends BaseInterpreter
{
	private Player player = null;

	public PlayerWrapper(Player p)
	{
	  player = p;
	}
	final public Object callMethod(String name, Object[] args, ScriptContext context)
	{
		try
		{
		  switch (name.hashCode())
		  {
			case 1471744702: // deallocate()
			{
			  player.deallocate();
			  return null;
			}
			case 85887754: // getDuration()
			{
			  long time = player.getDuration();// microseconds: a Long where an Integer would overflow
			  // For example, 3,000,000 survives the int cast and comes back as an Integer, while
			  // 5,000,000,000 does not and comes back as a Long.
			  return time == (int)time ? (Object)new Integer((int)time) : new Long(time);
			}
			case 2130843163: // getMediaTime()
			{
			  long time = player.getMediaTime();// microseconds: a Long where an Integer would overflow
			  return time == (int)time ? (Object)new Integer((int)time) : new Long(time);
			}
			case -1029400035: // getContentType()
			{
			  return player.getContentType();
			}
			case 1988403495: // getControl(String type)
			{
		
			  String control = (String)args[0];
			  Control c = null;

			  // A wrapper comes back only for the three exact names below; a null name, another
			  // name or a control the player lacks gives null.
			  if ((control != null) && (null != (c = player.getControl(control))))
			  {
				if (control.compareTo("VideoControl") == 0)
				{
				  return new VideoControlWrapper(c);
				}
				if (control.compareTo("VolumeControl") == 0)
				{
				  return new VolumeControlWrapper(c);
				}
				if (control.compareTo("RecordControl") == 0)
				{
				  return new RecordControlWrapper(c);
				}
			  }
			  return null;
			}
			case 1965583067: // getState()
			{
			  return new Integer(player.getState());
			}
			case 1080652534: // realize()
			{
			  player.realize();
			  return null;
			}
			case 109757538: // start()
			{
			  player.start();
			  return null;
			}
			case -1508289911: // setLoopCount(int count)
			{
			  player.setLoopCount(((Integer)args[0]).intValue());
			  return null;
			}
			case -1288666633: // prefetch()
			{
			  player.prefetch();
			  return null;
			}
			case 94756344: // close()
			{
			  player.close();
			  return null;
			}
			case 3540994: // stop()
			{
			  player.stop();
			  return null;
			}
			case -615131505: // setMediaTime(int msec)
			{
			  // The int argument is widened to the long that setMediaTime takes.
			  player.setMediaTime(((Integer)args[0]).intValue());
			  return null;
			}
		  }
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
		return null;
	}
}
