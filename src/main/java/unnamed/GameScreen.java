/*
 * Runs a game's frame loop on an MIDP game canvas and is the script's entry point into the device.
 * start2 attaches the canvas to the display, reads device and network system properties, and
 * schedules a RepaintTask on a Timer with a 33 ms period. Each paint calls renderFrame, which
 * hands a wrapped Graphics to the loaded XML script's onPaint and then clears the one-frame
 * released-key and pointer flags. Key and pointer callbacks write into shared state tables that
 * the script reads through callMethod, which picks an action by the hash of the method name. State
 * changes go through requestState, which keeps paired stacks of earlier states and their data and
 * calls the onExitState and onEnterState hooks around each change.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that drives the frame timer, key and pointer input, the state stack and the script bridge.
 */
public class GameScreen extends GameCanvas
	implements ScriptBridge
{
	/**
	 * Shared instance; the constructor also assigns it, so a screen built directly with new
	 * becomes the one that getInstance returns.
	 */
	private static GameScreen mInstance;

	/**
	 * Log target for the whole class; exitApp flushes and closes it together with fStream only
	 * when it has been pointed somewhere other than System.out.
	 */
	public static PrintStream logStream = System.out;
	private static OutputStream fStream = null;
	
	// Contains labels for Day and Month
	public static final String[] DAY_NAMES = 
	{
		"",
		"SUN",
		"MON",
		"TUE",
		"WED",
		"THUR",
		"FRI",
		"SAT",
	};
		
	/**
	 * Zero-based, so JAN is index 0, whereas DAY_NAMES starts with an empty entry so that SUN sits
	 * at index 1.
	 */
	public static final String[] MONTH_NAMES = 
	{
		"JAN",
		"FEB",
		"MAR",
		"APR",
		"MAY",
		"JUN",
		"JUL",
		"AUG",
		"SEP",
		"OCT",
		"NOV",
		"DEC",
	};
	
	// Some System Properties
	public String platform;
	private String configuration = "";
	private String imei;
	private String imsi;
	public String subscriberNumber = "";
	private String flipState = "";
	private String networkName = "No Network";
	public  String mobileCountryCode = "";
	public  String mobileNetworkCode = "";
	public  String cmccCode = "";
	public  String cmncCode = "";
	private String networkStatus = "";
	private String networkFlag = "";
	private String photosDir = "";
	private String videosDir = "";
	public String graphicsDir = "";
	private String tonesDir = "";
	private String musicDir = "";
	private String recordingsDir = "";
	private String privateDir = "";
	/**
	 * Four string slots written by setSlot, each starting empty.
	 */
	public String[] slots = { "", "", "", "" };
	/**
	 * Result of the last full check in checkNetwork, returned again for calls made within 2000 ms
	 * of lastNetworkCheck.
	 */
	private boolean networkAvailable = true;
	private long lastNetworkCheck;
	
	// We need to keep track of the display device. We do this really easily                        
	// by capturing it during the start   method                                                   
	private Display mDisplay;
	public  Timer        timer;
	private RepaintTask  frameTask;
	public  MIDlet       midlet;
	
	// We also need a reference to the graphics so we can pass it to the frame renderer
	private Graphics g;
	
	private Random mRandom;

	public Container game;

	/**
	 * Indexed by key code 0 to 255: 0 up, 1 pressed, 2 repeating, -1 released and not yet seen by
	 * a finished frame.
	 */
	private int keyStates[];
	/**
	 * Time of the last press of each key, truncated to int, or 0 after two presses within 1000 ms
	 * (see markKeyPressed).
	 */
	private int keyPressTimes[];
	/**
	 * 0 idle, 1 pressed, 2 released; renderFrame returns 2 to 0, so a release is visible for one
	 * frame.
	 */
	private int pointerState = 0;
	private int pointerPosition[] = new int[ 2 ];
	/**
	 * Movement between the last two pointer positions, updated only while dragging.
	 */
	private int pointerDelta[] = new int[ 2 ];

	public int state;
	
	/**
	 * Set when a state change is applied and cleared at the end of every renderFrame; while it is
	 * set, requestState ignores every request except -10, so at most one change happens per frame.
	 */
	private boolean stateChanged;
	/**
	 * Keeps onExitState from running a second time while a change is already under way.
	 */
	private boolean transitioning;
	private Object stateData;
	/**
	 * Pushed and popped together with dataStack, so the data saved for a state comes back with
	 * that same state.
	 */
	private Stack stateStack = new Stack();
	private Stack dataStack = new Stack();
	
	private long startTime;
	/**
	 * Number of completed renders since fpsTimer, used only by the debug overlay in paint.
	 */
	private int frames = 0;
	private long fpsTimer = System.currentTimeMillis();
	
	private boolean debug;
	
	public boolean isRendering;
	
	private boolean fullscreen;
	private boolean failFlag;
	/**
	 * Screen width over 240, set in start2; a 480-pixel-wide screen gives 2.0 and a 176-pixel one
	 * about 0.73.
	 */
	public static float scale = 1.0F;
	
	/**
	 * Time at which the last renderFrame finished its script call.
	 */
	private static long lastFrame;
	
	/**
	 * Raw codes of the two soft keys, -6 and -7, which the key handlers store under 24 and 25.
	 */
	private int leftSoftKeyCode;
	private int rightSoftKeyCode;

	/**
	 * renderFrame calls into the script only when the interpreter, scope and runner are all set
	 * and scriptRunning is true.
	 */
	private Interpreter scriptContext;
	private ScriptContext scriptScope;
	private XmlNode scriptRunner;
	private boolean scriptRunning;
	
	/**
	 * GetInstance
	 * 
	 * This method returns an instance of the GameScreen singleton                                
	 */
	public static synchronized GameScreen getInstance()
	{
		// Creates the screen on first use; the method is synchronized, so two threads calling it
		// at once share one instance.
		if( mInstance == null )
		{
			mInstance = new GameScreen();
		}

		return mInstance;
	}
	
	/**
	 * Stores value at slots[slot] in every branch; the compare against the old entry only picks
	 * which branch writes it. A null value for slots 0 to 2 throws from compareTo, and a slot
	 * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public void setSlot(int slot, String value, boolean force)
	{
		if( slot == 0 && slots[ 0 ].compareTo( value ) != 0 )
		{
			slots[ 0 ] = value;
		}
		else if( slot == 1  && slots[ 1 ].compareTo( value ) != 0 )
		{
			slots[ 1 ] = value;
		}
		else if( slot == 2  && slots[ 2 ].compareTo( value ) != 0 )
		{
			slots[ 2 ] = value;
		}
		else
		{
			slots[ slot ] = value;
		}
	}
	
	public final boolean isRoaming()
	{
		// Roaming means the two country codes differ and a network is present; for example codes
		// "234" and "310" with an available network give true, while equal codes give false
		// without checking the network.
		if( this.mobileCountryCode == null || this.cmccCode == null || ( this.mobileCountryCode.compareTo( this.cmccCode ) == 0 ) )
		{
			return false;
		}
		else
		{
			if( this.checkNetwork() )
			{
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean checkNetwork()
	{
		// Throttles property reads: a second call within 2000 ms of the last full check returns
		// the cached answer.
		if( System.currentTimeMillis() - this.lastNetworkCheck < 2000 )
		{
			return this.networkAvailable;
		}
		else
		{
			this.lastNetworkCheck = System.currentTimeMillis();
			// Only the status and the second network code are read again here; the other codes
			// keep the values set by readSystemProperties.
			this.networkStatus = System.getProperty( "com.sonyericsson.net.status" );
			
			if( this.networkStatus == null )
			{
				this.networkStatus = "no network";
			}
			
			this.cmncCode = System.getProperty( "com.sonyericsson.net.cmnc" );
			
			if( this.cmncCode == null )
			{
				this.cmncCode = "0";
			}
			
			// No network when the status is empty or reads "no network" or "unavailable" in any
			// case, when either network code is "0" (the fallback for a missing property), or when
			// the platform check matches and networkFlag is "0". platform is read here without a
			// null check, so readSystemProperties must have run first.
			if( ( this.networkStatus != null && ( this.networkStatus.length() == 0 || this.networkStatus.toLowerCase().compareTo( "no network" ) == 0 || this.networkStatus.toLowerCase().compareTo( "unavailable" ) == 0 ) ) || ( this.cmncCode.compareTo( "0" ) == 0 ) || ( this.mobileNetworkCode.compareTo( "0" ) == 0 ) || ( ( this.platform.toLowerCase().indexOf( "lgbl20" ) > -1 ) && ( this.networkFlag.compareTo( "0" ) == 0 ) ) )
			{
				this.networkAvailable = ( false );
				return false;
			}
			else
			{
				this.networkAvailable = ( true );
				return true;
			}
		}
	}
	
	public final void reloadProperties()
	{
		this.readSystemProperties();
	}
	
	/**
	 * Reads each property and prints it to logStream; a property the device does not define leaves
	 * the field null and prints "null".
	 */
	private void readSystemProperties()
	{
		// Some properties
		configuration = System.getProperty("microedition.configuration");
		logStream.println( configuration );
		platform = System.getProperty("microedition.platform");
		logStream.println( platform );
					
		// Setup storage installation paths
		photosDir = System.getProperty("fileconn.dir.photos");
		logStream.println( photosDir );
		videosDir = System.getProperty("fileconn.dir.videos");
		logStream.println( videosDir );
		graphicsDir = System.getProperty("fileconn.dir.graphics");
		logStream.println( graphicsDir );
		tonesDir = System.getProperty("fileconn.dir.tones");
		logStream.println( tonesDir );
		musicDir = System.getProperty("fileconn.dir.music");
		logStream.println( musicDir );
		recordingsDir = System.getProperty("fileconn.dir.recordings");
		logStream.println( recordingsDir );
		privateDir = System.getProperty("fileconn.dir.private");
		logStream.println( privateDir );

		imei = System.getProperty("com.sonyericsson.imei");
		logStream.println( imei );
		subscriberNumber = System.getProperty("com.sonyericsson.sim.subscribernumber");

		if( subscriberNumber == null )
		{
			// A fixed digit string is used when the device does not report a subscriber number, so
			// later users of the field never see null.
			subscriberNumber = "012345678";
		}
		
		logStream.println( subscriberNumber );
		imsi = System.getProperty("com.sonyericsson.imsi");
		logStream.println( imsi );
		flipState = System.getProperty("com.sonyericsson.flipopen");
		logStream.println( flipState );
						
		// Get network information
		{
			// Each missing network code falls back to "0", which checkNetwork reads as no network.
			mobileCountryCode = System.getProperty("com.sonyericsson.net.mcc");
			
			if( mobileCountryCode == null )
			{
				mobileCountryCode = "0";
			}
			
			logStream.println( mobileCountryCode );
			mobileNetworkCode = System.getProperty("com.sonyericsson.net.mnc");
			
			if( mobileNetworkCode == null )
			{
				mobileNetworkCode = "0";
			}
			
			logStream.println( mobileNetworkCode );
			cmccCode = System.getProperty("com.sonyericsson.net.cmcc");
			
			if( cmccCode == null )
			{
				cmccCode = "0";
			}
			
			logStream.println( cmccCode );
			cmncCode = System.getProperty("com.sonyericsson.net.cmnc");
			
			if( cmncCode == null )
			{
				cmncCode = "0";
			}
			
			logStream.println( cmncCode );
			networkStatus = System.getProperty("com.sonyericsson.net.status");
			logStream.println( networkStatus );
			logStream.println( "NETNAME:" + networkName );
		}
	}
	
	public static void printMemory()
	{
		// Asks for a garbage collection before reading free memory, so the printed value leaves
		// out garbage that could already be freed.
		System.gc();
		logStream.println( Runtime.getRuntime().freeMemory() );
		logStream.println( Runtime.getRuntime().totalMemory() );
	}
	
	/**
	 * Cancels both the timer and its task; an interval of zero or less leaves frames stopped until
	 * this is called again with a positive value.
	 */
	public final void restartTimer( int interval )
	{												
		if( timer != null )
		{
			timer.cancel();
		}
		
		if( frameTask != null )
		{
			frameTask.cancel();
		}
		
		if( interval > 0 )
		{
			// A cancelled Timer cannot be scheduled again, so a new Timer and task are built each
			// time.
			this.timer          = new Timer();
			this.frameTask = new RepaintTask( this, GameScreen.getInstance() );
			
			this.timer.schedule( frameTask, 0, interval );
		}
	}

	public void setFullScreenMode( boolean fullscreen )
	{
		// Kept in a field so the script can read the current mode back through callMethod.
		this.fullscreen = fullscreen;

		super.setFullScreenMode( fullscreen );
	}  
  
	/**
	 * GameScreen
	 * 
	 * Constructor. The GameScreen is used as a singleton                        
	 */
  
	public GameScreen() 
	{
		// Passing false keeps key events coming to keyPressed and the other key callbacks instead
		// of suppressing them for game keys.
		super( false );
		mRandom = new Random(System.currentTimeMillis());
		leftSoftKeyCode = -6;
		rightSoftKeyCode = -7;
		fullscreen = true;
		failFlag = false;
		scriptContext = null;
		scriptScope = null;
		scriptRunner = null;
		scriptRunning = false;
		imsi = "";
		imei = imsi;

		debug      = false;

		this.mInstance  = this;
		GameScreen.logStream = System.out;
		// Key state and key press time tables, indexed by key code                                  
		this.keyStates     = new int[ 256 ];
		this.keyPressTimes = new int[ 256 ];
		
		lastFrame = System.currentTimeMillis();
	}
	
	public int exitApp()
	{
		// When logStream has been redirected, fStream is flushed and closed as well, so it must
		// also have been set.
		if( GameScreen.logStream != System.out )
		{
			try
			{
				GameScreen.logStream.flush();
				GameScreen.fStream.flush();
				GameScreen.fStream.close();
				GameScreen.logStream.close();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		// midlet is set by start2, so exitApp must not run before it.
		this.midlet.notifyDestroyed();
		return 1;
	}
  
	public void onInit()
	{
	}
  
	/**
	 * Sets up in this order: display and full-screen mode, then scale from the resulting width,
	 * then properties, then the frame timer; state -1 means there is no current state, so the
	 * first requestState skips onExitState.
	 */
	public int start2( Display display, MIDlet midlet )
	{										
		this.mDisplay = display;
		this.midlet = midlet;  
		this.setFullScreenMode( fullscreen );
		
		// Setup the timer. We need a timer to set the frame rate                                   
		this.timer = new Timer();

		// Add this screen to the display.                           
		this.mDisplay.setCurrent( this );
		
		// Launch initial state
		this.state        = -1;
		this.transitioning = false;
		this.stateChanged  = false;

		scale = (float)this.getWidth() / (float)240;

		// System info
		readSystemProperties();
				
		// Start the timer for the main loop                                                       
		this.frameTask = new RepaintTask( this, this );
		// A 33 ms period aims for about 30 frames a second.
		this.timer.schedule( frameTask, 0, 33 );
		
		return 0;
	}
	   
	/**
	 * Any Throwable from renderFrame is logged and swallowed here, and that frame is not counted
	 * in frames.
	 */
	public void paint( Graphics g )	                             
	{
		isRendering = true;
		this.startTime = System.currentTimeMillis();
		this.g = g;

		try
		{
			this.renderFrame( this.g );
			this.frames++;
		}
		catch( Throwable e )
		{
			e.printStackTrace();
			GameScreen.logStream.println( e.getMessage() );
		}

		if( this.debug )
		{
			this.g.setColor( 255, 255, 255 );
			this.g.fillRect( 10, 20, 200, 40 );

			this.g.setColor( 255, 0, 0 );
			// Shows how long the last script paint took in milliseconds, since lastFrame is set
			// right after onPaint returns.
			this.g.drawString( String.valueOf( GameScreen.lastFrame - this.startTime ), 10, 20, 20 );

			// The whole-second division needs at least 1000 ms since fpsTimer; for example 90
			// frames over 3000 ms shows 30.0.
			if( ( GameScreen.lastFrame - this.fpsTimer ) / 1000 > 0 )
			{
				this.g.drawString( String.valueOf( this.frames / ( ( GameScreen.lastFrame - this.fpsTimer ) / 1000.0F ) ), 10, 40, 20 );
			}
		}	

		isRendering = false;
	} 
	
	/**
	 * Turns device-specific negative key codes into codes 20 to 27 and returns every other code
	 * unchanged; -6 and -7 become 24 and 25, the same slots that keyPressed uses for the soft
	 * keys.
	 */
	public static int mapKeyCode( int keyCode )
	{
		// Check for special cases on some phones                                                       
		switch( keyCode )
		{
			case -8:
			case -16:
			{
				GameScreen.logStream.println( "GOT CLEAR!" );
				return 23;
			}
			
			case -10:
			{
				return 21;
			}
			
			case -11:
			{
				// The platform property is read without a null check, so code -11 throws on a
				// device that does not report it.
				String p = System.getProperty( "microedition.platform" );
				GameScreen.logStream.println( p );
				
				if( p.indexOf( "Sony" ) != -1 )
				{
					return 27;
				}
				else
				{
					return 22;
				}
			}
			
			case -12:
			{
				return 20;
			}

			case -21:
			case -6:
			{
				return 24;
			}
			case -22:
			case -7:
			case 27:
			{
				return 25;
			}
			case -26:
			{
				return 26;
			}
		}

		return keyCode;
	}

	// Key events are stored in keyStates, indexed by key code. The soft keys are mapped onto      
	// 24 and 25. A released key keeps the state -1 until the current frame has been rendered.    
	protected void keyPressed( int keyCode )
	{
		// The soft keys are caught before the keyCode > 0 check, because their negative codes
		// could not index keyStates.
		if( keyCode == this.leftSoftKeyCode )
		{
			this.markKeyPressed( 24 );
		}
		else if( keyCode == this.rightSoftKeyCode )
		{
			this.markKeyPressed( 25 );
		}
		else
		{
			// Other negative codes are not recorded but still go to GameCanvas.
			if( keyCode > 0 )
			{
				this.markKeyPressed( keyCode );
			}
			
			super.keyPressed( keyCode );
		}
	}
	
	protected void keyReleased( int keyCode )
	{
		if( keyCode == this.leftSoftKeyCode )
		{
			( this ).keyStates[ 24 ] = -1;
		}
		else if( keyCode == this.rightSoftKeyCode )
		{
			( this ).keyStates[ 25 ] = -1;
		}
		else
		{
			if( keyCode > 0 )
			{
				( this ).keyStates[ keyCode ] = -1;
			}
			
			super.keyReleased( keyCode );
		}
	}
	  
	/**
	 * The delta is measured from the last position seen by a press, release or earlier drag.
	 */
	protected void pointerDragged( int x, int y )
	{
		( this ).pointerDelta[ 0 ] = x - ( this ).pointerPosition[ 0 ];
		( this ).pointerDelta[ 1 ] = y - ( this ).pointerPosition[ 1 ];
		( this ).pointerPosition[ 0 ] = x;
		( this ).pointerPosition[ 1 ] = y;
		super.pointerDragged( x, y );
    }
  
	protected void pointerPressed(int x, int y)
	{
		// A press moves 0 to 1 only; a press arriving while a release still waits to be seen
		// leaves the state at 2.
		if (this.pointerState == 0)
		{
			this.pointerState = 1;
		}
		this.pointerPosition[ 0 ] = x;
		this.pointerPosition[ 1 ] = y;
		super.pointerPressed( x, y );
	}
	
	protected void pointerReleased(int x, int y)
	{
		// A release is recorded only after a press; renderFrame then clears the 2 back to 0 at the
		// end of the next frame.
		if (this.pointerState == 1)
		{
			this.pointerState = 2;
		}
		this.pointerPosition[ 0 ] = x;
		this.pointerPosition[ 1 ] = y;
		super.pointerReleased( x, y );
	}
	  
	/**
	 * Marks the key held and tracks double presses: the first press stores the current time, and a
	 * second press within 1000 ms of it stores 0 instead, for example presses at 5000 and 5400 ms
	 * leave 0.
	 */
	private void markKeyPressed( int keyCode )
	{
		this.keyStates[ keyCode ] = 1;

		if( (int)System.currentTimeMillis() - this.keyPressTimes[ keyCode ] < 1000 )
		{
			this.keyPressTimes[ keyCode ] = 0;
		}
		else
		{
			this.keyPressTimes[ keyCode ] = (int)System.currentTimeMillis();
		}
	}

	// The key code 999 checks whether any key below 128 is in the requested state   
	private boolean isKeyDown( int keyCode )
	{
		// Code 999 means any key: it scans codes 0 to 127 only and is true if one of them is held
		// or repeating.
		if( keyCode == 999 )
		{
			for( int i = 0; i < 128; i++ )
			{
				if( this.isKeyDown( i ) == true )
				{
					return true;
				}
			}

			return false;
		}

		// Standard check is just to get the status of the key: 1 held, 2 repeating                 
		if( ( this ).keyStates[ keyCode ] >= 1 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// A key released since the last rendered frame has the state -1       
	private boolean isKeyReleased( int keyCode )
	{
		if (keyCode == 999)
		{
			for (int i = 0; i < 128;i++)
			{
				if (this.isKeyReleased(i) == true)
				{
					return true;
				}
			}

			return false;
		}

		// -1 lasts only until the end of the next renderFrame, so the script sees each release in
		// one frame.
		if( this.keyStates[ keyCode ]  == -1 )
		{
			return true;
		}

		return false;
	}
	
	public final int getState()
	{
		return this.state;
	}
	
	public final void setState(int state)
	{
		this.requestState(state, null, true);
	}
	
	public final void switchTo(int state, Object stateData)
	{
		this.requestState(state, stateData, true);
	}

	/**
	 * -10 exits, -5 pops the last saved state and its data, and any other value becomes the new
	 * state, with the current one pushed first when storeState is true. For example, with state 3
	 * active, requestState(5, d, true) pushes 3, and a -5 request in a later frame brings back 3
	 * with its data; -5 on empty stacks throws EmptyStackException.
	 */
	public final void requestState(int state, Object stateData, boolean storeState)
	{   
		GameScreen.logStream.println("State Change Request...");
		
		// The exit hook runs only when a state exists, no change is under way, and either the app
		// is exiting or no change has happened yet this frame.
		if ((this.state != -1) && (transitioning == false) && (state == -10 || this.stateChanged == false))
		{
			this.transitioning = true;
			this.onExitState(this.state);
		}

		if (state == -10)
		{
			this.exitApp();
		}
		else
		{
			 if (this.stateChanged == false)
			 {
				if (state == -5)
				{
					this.state = ((Integer)this.stateStack.pop()).intValue();
					this.stateData = this.dataStack.pop();
				}
				else
				{
					if( storeState == true )
					{
						this.stateStack.push( new Integer( this.state ) );
						this.dataStack.push( this.stateData );
					}
					this.state = state;                           
					this.stateData = stateData;                           
				}

				// Blocks further changes until renderFrame clears the flag, and is set before
				// onEnterState so a request made from that hook is ignored.
				this.stateChanged = true;                             
				this.onEnterState( this.state );
				this.transitioning = false;                           
				GameScreen.logStream.println("State Changed - " + this.state );
			}
		}
	}

	/**
	 * Passes the frame's Graphics, wrapped by ObjectFactory, to the script's onPaint; script and
	 * runtime errors are printed and the frame goes on, while Errors are printed and thrown on to
	 * paint.
	 */
	public void renderFrame( Graphics graphics )
	{
		if(scriptContext != null && scriptScope != null && scriptRunner != null && scriptRunning)
		{	
			try
			{
				Object[] args = new Object[1];
				args[0] = ObjectFactory.getInstance().create( new Object[] { "Graphics", graphics } );
				
				scriptRunner.callMethod("onPaint", args, scriptScope);
			}
			catch(ScriptError e)
			{
				e.printStackTrace();
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
			}
			catch( Error e )
			{
				e.printStackTrace();
				throw e;
			}
		}

		// The end-of-frame steps below run even when the script call failed, so released keys and
		// pointer releases never stay set beyond one frame.
		GameScreen.lastFrame = System.currentTimeMillis();
		this.stateChanged = false;	   
		int i = 0;

		for( i = 0; i < 256; i++ )
		{
			if( ( this ).keyStates[ i ] == -1 )
			{
				( this ).keyStates[ i ] = 0;
			}
		}

		if( ( this ).pointerState == 2 )
		{
			( this ).pointerState = 0;
		}
	}

	/**
	 * Hooks for subclasses, called by requestState; the returned values are ignored.
	 */
	public int onEnterState(int newState)
	{
		return 0;
	}
	
	public int onExitState(int oldState)
	{
		return 0;
	}
	
	public final boolean isFailed()
	{
		return this.failFlag;
	}
	
	/**
	 * With encode true the URL goes through TextUtil.encode first; if the platform cannot handle
	 * the request, the failure is only printed.
	 */
	public void openUrl( String url, boolean encode )
	{
		try
		{
			if( encode )
			{
				midlet.platformRequest( TextUtil.encode( url ) );
			}
			else
			{
				midlet.platformRequest( url );
			}
		}
		catch( ConnectionNotFoundException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new interpreter and scope and exposes this screen and the object factory to scripts
	 * under fixed variable names.
	 */
	public void initScripting()
	{
		try
		{
			this.scriptContext = new Interpreter();
			this.scriptScope = new ScriptContext( this.scriptContext );
			this.scriptContext.setVariable("jwareApp", this);
			this.scriptContext.setVariable("jwareFactory", ObjectFactory.getInstance());
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires initScripting first, otherwise it does nothing. Parses the XML resource into a
	 * Record, wraps it as the new runner, and calls scriptinit when execute is true.
	 */
	public final void loadScript( String file, boolean execute )
	{
		if(scriptContext != null && scriptScope != null)
		{
			// Stops onPaint calls while the runner is being replaced; the finally block turns them
			// back on whether the load worked or threw.
			this.scriptRunning = false;
			
			try
			{				
				Resource resource = new Resource(file);
                XmlParser parser = new XmlParser(resource);

                Record document = new Record();

                document.load(parser);
				
				this.scriptRunner = new XmlNode("", document);
				
				if(execute && this.scriptRunner != null)
				{
					this.scriptRunner.callMethod("scriptinit", null, this.scriptScope);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Failures are thrown on unchecked; the throw of the return value is never reached
				// at run time and only satisfies the compiler.
				throw GameScreen.<RuntimeException>rethrow( e );
			}
			finally
			{
				this.scriptRunning = true;
			}
		}
	}

	// Throws the given exception without it having to be declared
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		// The cast to T is erased, so the original exception, checked or not, is thrown unchanged.
		throw (T) thrown;
	}

	/**
	 * Calls scriptdeinit on the current runner but leaves the runner and scriptRunning as they
	 * are, so onPaint calls go on afterwards.
	 */
	public final void unloadScript()
	{
		if(scriptContext != null && scriptScope != null && scriptRunner != null)
		{			
			try
			{
				this.scriptRunner.callMethod("scriptdeinit", null, this.scriptScope);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the interpreter and scope and drops the runner, which stops onPaint calls until
	 * loadScript runs again.
	 */
	public final void resetScripting()
	{
		if(scriptContext != null && scriptScope != null)
		{			
			this.initScripting();
			this.scriptRunning = false;
			this.scriptRunner = null;
		}
	}
	
	/**
     * Get the root object associated with the bridge.
     * @return EntryIterator
     */
    public final EntryIterator getRootObject()
    {
        return null;
    }
    
    /**
     * Find an object by the given id relative to the parent node.
     * @param id String
     * @return EntryIterator
     */
    public final EntryIterator findObject( String id )
    {
        return null;
    }
    
    /**
     * Retrieves a script value (property, attribute) on a given object.
     * @param id String
     * @param property String
     * @param scope ScriptContext
     * @return Object
     */
    public final Object getScriptValue( String id, String property, ScriptContext scope )
    {
        return null;
    }
    
    /**
     * Retrieves a value on a given object.
     * @param object Object
     * @param property String
     * @param scope ScriptContext
     * @return Object
     */
    public final Object getObjectValue( Object object, String property, ScriptContext scope )
    {
        return null;
    }
    
    /**
     * Calls the specified method on an object with the given parameters.
     * @param property String
     * @param params Object[]
     * @param scope ScriptContext
     * @return Object
     */
    public Object callMethod( String property, Object[] params, ScriptContext scope )
    {
    	// Picks the action by the hash of the method name; arguments are cast as each case
    	// expects, so a wrong type or too few arguments throws to the caller. Case order does not
    	// matter in a switch, so the case placed after default still matches.
    	switch(property.hashCode())
		{
			case -1702081892:
			{
				// The one-argument form encodes the URL; the two-argument form takes the encode
				// flag as a Boolean.
				if(params.length == 1)
				{
					this.openUrl((String)params[0], true);
				}
				else
				{
					this.openUrl((String)params[0], ((Boolean)params[1]).booleanValue());
				}
				break;
			}
			case 2033955764:
			{
				this.debug = ((Boolean)params[0]).booleanValue();
				break;
			}
			case 608261879:
			{
				return new Boolean( this.isKeyDown( ((Integer)params[ 0 ]).intValue() ) );
			}
			case -566963664:
			{
				return new Boolean( this.isKeyReleased( ((Integer)params[ 0 ]).intValue() ) );
			}
			case 1965583067:
			{
				return new Integer(this.state);
			}
			case -1665560895:
			{
				// Expects the target state, its data and the storeState flag, in that order.
				this.requestState(((Integer)params[ 0 ]).intValue(), params[ 1 ], ((Boolean)params[ 2 ]).booleanValue());
				break;
			}
			case 1119503098:
			{
				return new Integer(mapKeyCode(((Integer)params[0]).intValue()));
			}
			case -885501472:
			{
				return this.midlet.getAppProperty((String)params[ 0 ]);
			}
			case 1482351130:
			{
				return System.getProperty((String)params[ 0 ]);
			}
			case -601691769:
			{
				this.game = (Container)params[ 0 ];
				break;
			}
			case 929521762:
			{
				return new Integer( this.mRandom.nextInt() );
			}
			case 1370877373:
			{
				this.readSystemProperties();
				break;
			}
			case 1075589025:
			{
				this.setSlot(((Integer)params[0]).intValue(), (String)params[1], false);
				break;
			}
			case 1266724745:
			{
				this.restartTimer(((Integer)params[0]).intValue());
				break;
			}
			case 1229751059:
			{
				return this.game;
			}
			case -1438324756:
			{
				return this.debug ? Boolean.TRUE : Boolean.FALSE;
			}
			case 340211688:
			{
				return this.fullscreen ? Boolean.TRUE : Boolean.FALSE;
			}
			case -71954711:
			{
				return Boolean.FALSE;
			}
			default:
			{
				// Names with no case of their own go here; only flushGraphics called with no
				// arguments does anything, and everything else returns null.
				if("flushGraphics".hashCode() == property.hashCode() && (params == null || params.length == 0))
				{
					this.flushGraphics();
				}
				break;
			}
			case -1661939189:
			{
				// Gives the script the screen object itself.
				return this;
			}
		}
		
		return null;
    }
    
    /**
     * Sets a script value on the given target.
     * @param targetid String
     * @param eventType String
     * @param eventArgument Object
     * @param scope ScriptContext
     */
    public final void setScriptValue( String targetid, String eventType, Object eventArgument, ScriptContext scope )
    {
    }
    
    /**
     * Sets a value on a given object.
     * @param object Object
     * @param eventType String
     * @param eventArgument Object
     * @param scope ScriptContext
     */
    public final void setObjectValue( Object object, String eventType, Object eventArgument, ScriptContext scope )
    {
    }
    
    /**
     * Get the current interpreter handle.
     * @return Interpreter
     */
    public final Interpreter getScriptContext()
    {
        return scriptContext;    
    }

    /**
     * Get the current static scope.
     * @return ScriptContext
     */
    public final ScriptContext getScriptScope()
    {
        return scriptScope;    
    }

	/**
     * Get the current running script as an xml node.
     * @return XmlNode
     */
    public final XmlNode getScriptRunner()
    {
        return this.scriptRunner;    
    }
    
    /**
     * Stores 2 for a repeating key, which isKeyDown also counts as held, and logs every repeat.
     */
    protected void keyRepeated( int keyCode )
	{
		GameScreen.logStream.println( "Key Repeating - " + keyCode );

		if( keyCode == this.leftSoftKeyCode )
		{
			( this ).keyStates[ 24 ] = 2;
		}
		else if( keyCode == this.rightSoftKeyCode )
		{
			( this ).keyStates[ 25 ] = 2;
		}
		else
		{
			if( keyCode > 0 )
			{
				( this ).keyStates[ keyCode ] = 2;
			}
			
			super.keyRepeated( keyCode );
		}
	}
}
