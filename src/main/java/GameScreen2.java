import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen2 extends Canvas implements Runnable
{
	public static WMidlet midlet;
	public static Image backBuffer = null;
	public static Graphics backGraphics;
	public static int screenWidth;
	public static int screenHeight;
	
	public static int screenState = 0;
	public static RecordStore recordStore = null;
	public static boolean drawEnabled = true;
	public static int highlightRed;
	public static int highlightGreen;
	public static int bgRed;
	public static int bgGreen;
	public static int bgBlue;
	public static String recordName;
	
	public static boolean paused = false;
	public static boolean needsClear = true;
	public static boolean clearEachFrame = true;
	public static Displayable current;
	public static boolean hidden = false;
	public static boolean awaitingShow = false;
	private static final int NUM_KEYS = 5;
	public static int[] keyCodes = new int[ NUM_KEYS ];
	public static boolean[] keyHeld = new boolean[ NUM_KEYS ];
	public static boolean[] digitHeld = new boolean[ 10 ];
	
	public GameScreen2( WMidlet midlet, int width, int height,
	    String recordName )
	{
		this.setFullScreenMode( true );
		
		GameScreen2.midlet = midlet;
		GameScreen2.recordName = recordName;
		GameScreen2.screenWidth = this.getWidth();
		GameScreen2.screenHeight = this.getHeight();
		// White is the starting background until a subclass calls setBackground.
		GameScreen2.setBackground( 0xFF, 0xFF, 0xFF );
		
		/* Store */
		try
		{
			/* Open up */
			GameScreen2.recordStore = RecordStore.openRecordStore(
			    GameScreen2.recordName, true );
			
			/* If there are any records, load from them */
			if( GameScreen2.recordStore.getNumRecords() > 0 )
				this.loadState();
			else
				this.initState();
		}
		/* If the store can't be opened or loaded, start with a fresh
		 * state, and report the failure if that fails too */
		catch( Exception ex )
		{
			// initState is retried here even when loadState threw partway, so it must tolerate
			// partly loaded state.
			try
			{
				this.initState();
			}
			catch( Exception ex2 )
			{
				this.onStoreFailure();
			}
		}
		
		/* Map the game keys */
		this.mapKeys();
	}
	
	/**
	 * Loads the saved state from the store
	 */
	public void loadState() throws Exception
	{
	}
	
	/**
	 * Initializes the state when the store has no records
	 */
	public void initState() throws Exception
	{
	}
	
	/**
	 * Called when the state could neither be loaded nor initialized
	 */
	public void onStoreFailure()
	{
	}
	
	/**
	 * Called each frame to update the game.
	 */
	public void update()
	{
	}
	
	/**
	 * Implemented by the child class to draw the screen
	 */
	public abstract void render( Graphics g );
	
	/**
	 * Called when a key is pressed
	 */
	public void onKeyDown( int keyCode )
	{
	}
	
	public void onKeyUp( int keyCode )
	{
	}
	
	public void onHide()
	{
	}
	public void onShow()
	{
	}
	
	public void onIdle()
	{
	}
	
	public static final void setBackground( int r, int g, int b )
	{
		GameScreen2.bgRed = ( r & 255 );
		GameScreen2.bgGreen = ( g & 255 );
		GameScreen2.bgBlue = ( b & 255 );
		
		/* Make bright highlight colour */
		GameScreen2.highlightRed = ( ( ( GameScreen2.bgRed + 196 ) & 255 ) );
		GameScreen2.highlightGreen = ( ( ( GameScreen2.bgGreen + 128 ) &
		    255 ) );
	}
	
	public final void paint( Graphics graphics )
	{
		/* Draw the screen */
		if( GameScreen2.needsClear )
		{
			graphics.setColor( GameScreen2.bgRed, GameScreen2.bgGreen,
			    GameScreen2.bgBlue );
			graphics.setClip( 0, 0, GameScreen2.screenWidth,
			    GameScreen2.screenHeight );
			graphics.fillRect( 0, 0, GameScreen2.screenWidth,
			    GameScreen2.screenHeight );
			GameScreen2.needsClear = false;
		}
		if( GameScreen2.drawEnabled )
		{
			// With no back buffer, rendering goes straight to the screen; otherwise backGraphics
			// must be set with the buffer, or this branch fails.
			if( GameScreen2.backBuffer == null )
			{
				/* Draw */
				graphics.setClip( 0, 0, GameScreen2.screenWidth,
				    GameScreen2.screenHeight );
				if( GameScreen2.clearEachFrame )
				{
					graphics.setColor( GameScreen2.bgRed, GameScreen2.
					    bgGreen, GameScreen2.bgBlue );
					graphics.fillRect( 0, 0, GameScreen2.screenWidth,
					    GameScreen2.screenHeight );
				}
				this.render( graphics );
			}
			else
			{
				/* Draw in the buffer */
				GameScreen2.backGraphics.setClip( 0, 0, GameScreen2.
				    screenWidth, GameScreen2.screenHeight );
				if( GameScreen2.clearEachFrame )
				{
					GameScreen2.backGraphics.setColor( GameScreen2.bgRed,
					    GameScreen2.bgGreen, GameScreen2.bgBlue );
					GameScreen2.backGraphics.fillRect( 0, 0, GameScreen2.
					    screenWidth, GameScreen2.screenHeight );
				}
				this.render( GameScreen2.backGraphics );
				graphics.drawImage( GameScreen2.backBuffer, 0, 0, 0 );
			}
		}
	}
	
	public final void run()
	{
		/* Stop cycling while paused */
		if( GameScreen2.paused )
			return;
		
		/* Update the game */
		this.update();
		
		/* Request a repaint */
		this.repaint();
		
		/* Check if we're being displayed again */
		if( GameScreen2.awaitingShow )
		{
			// Only once this screen is current and shown again is onShow called and the hidden
			// state cleared.
			GameScreen2.current = midlet.display.getCurrent();
			if( GameScreen2.current == this && GameScreen2.current.isShown() )
			{
				this.onShow();
				GameScreen2.hidden = false;
				GameScreen2.awaitingShow = false;
			}
		}
		
		/* Make sure this is shown */
		if( !GameScreen2.hidden && !this.isShown() )
		{
			/* Call onHide(), and wait to be shown again */
			this.onHide();
			GameScreen2.hidden = true;
			GameScreen2.awaitingShow = true;
		}
		
		/* Reschedule */
		midlet.display.callSerially( this );
	}
	
	public final void clearKeys()
	{
		/* Clear the digital keys */
		for( int i = 10; i != 0; )
			GameScreen2.digitHeld[ --i ] = false;
		
		/* Clear all of the keys */
		for( int i = NUM_KEYS; i != 0; )
			GameScreen2.keyHeld[ --i ] = false;
	}
	
	public final void mapKeys()
	{
		/* Check all of the keys and find the correct mapping */
		for( int i = 0; i != NUM_KEYS; i++ )
		{
			/* This key hasn't been mapped yet */
			boolean mapped = false;
			
			/* Translate i to a game action */
			final int gameAction;
			if( i == 0 )
				gameAction = Canvas.UP;
			else if( i == 1 )
				gameAction = Canvas.DOWN;
			else if( i == 2 )
				gameAction = Canvas.LEFT;
			else if( i == 3 )
				gameAction = Canvas.RIGHT;
			else
				gameAction = Canvas.FIRE;
			GameScreen2.keyCodes[ i ] = this.getKeyCode( gameAction );
			
			/* If this maps to a digit key, look for another key code with
			 * the same game action */
			if( GameScreen2.keyCodes[ i ] > '0' - 1 && GameScreen2.keyCodes[
			    i ] < '9' + 1 )
			{
				/* Try the negative key codes first */
				for( int key = -1; key != -0x100; key-- )
				{
					try
					{
						/* Does this match? */
						if( this.getGameAction( key ) == gameAction )
						{
							GameScreen2.keyCodes[ i ] = key;
							mapped = true;
							break;
						}
					}
					catch( Exception ex ) { }
				}
				
				/* If we aren't mapped, try the codes below '0' */
				int mapping;
				if( !mapped ) for( mapping = 1; mapping != '0';
				    mapping++ )
				{
					try
					{
						/* If it matches, save it */
						if( this.getGameAction( mapping ) == gameAction )
						{
							GameScreen2.keyCodes[ i ] = mapping;
							mapped = true;
							break;
						}
					}
					catch( Exception ex ) { }
				}
				
				/* Then try the codes above '9' */
				if( !mapped ) for( mapping = '9' + 1; mapping != 256;
				    mapping++ )
				{
					try
					{
						/* Does this match? */
						if( this.getGameAction( mapping ) == gameAction )
						{
							GameScreen2.keyCodes[ i ] = mapping;
							break;
						}
					}
					catch( Exception ex ) { }
				}
			}
		}
	}
	
	public final void keyPressed( int pressKey )
	{
		/* Find the matching key code */
		for( int i = 0; i != NUM_KEYS; i++ )
			if( GameScreen2.keyCodes[ i ] == pressKey )
			{
				GameScreen2.keyHeld[ i ] = true;
				break;
			}
		
		/* Hold the digital key as well if necessary */
		if( pressKey >= KEY_NUM0 && pressKey <= KEY_NUM9 )
			GameScreen2.digitHeld[ pressKey - KEY_NUM0 ] = true;
		
		/* Call the event handler */
		this.onKeyDown( pressKey );
	}
	
	public final void keyReleased( int releaseKey )
	{
		/* Find the matching key code */
		for( int i = 0; i != NUM_KEYS; i++ )
			if( GameScreen2.keyCodes[ i ] == releaseKey )
			{
				GameScreen2.keyHeld[ i ] = false;
				break;
			}
		
		/* Release */
		if( releaseKey >= KEY_NUM0 && releaseKey <= KEY_NUM9 )
			GameScreen2.digitHeld[ releaseKey - KEY_NUM0 ] = false;
		
		/* Call event handler */
		this.onKeyUp( releaseKey );
	}
}
