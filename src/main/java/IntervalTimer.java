public final class IntervalTimer
{
	public long startTime;
	public int interval;
	public boolean running = false;
	public boolean paused = false;
	
	public IntervalTimer()
	{
	}
	public IntervalTimer( final int interval )
	{
		this.start( interval );
	}
	
	/**
	 * Starts the timer with an interval of "interval" ms. Updates startTime
	 */
	public final void start( final int interval )
	{
		/* Make sure the interval is positive and making any sense */
		if( interval > 0 )
		{
			this.interval = interval;
			this.startTime = System.currentTimeMillis();
			this.running = true;
			this.paused = false;
		}
	}
	
	/**
	 * Restarts with the same interval. Updates startTime
	 */
	public final void restart()
	{
		start( this.interval );
	}
	
	/**
	 * Returns the number of whole ticks passed, and leaves fractional
	 * intervals suspended. Returns -1 if the timer is not counting.
	 * @see peekTicks()
	 */
	public final int takeTicks()
	{
		if( !this.running || this.paused )
			return -1;
		
		final int ticks;
		// Only whole intervals move startTime forward, so the leftover fraction carries into the
		// next call. Example: interval 100 and 350 ms elapsed give 3 ticks and 50 ms kept.
		if( ( ticks = this.peekTicks() ) > 0 )
			this.advance( ticks );
		return ticks;
	}
	
	/**
	 * Returns the number of intervals that have passed. The less-than-
	 * whole-interval fraction of time is ignored. This does not advance
	 * the startTime. Ticks must be taken by calling takeTicks
	 * @return number of whole intervals passed, or -1 if not counting
	 */
	public final int peekTicks()
	{
		if( !this.running || this.paused )
			return -1;
		return ( int ) ( ( System.currentTimeMillis() - this.startTime ) /
		    this.interval );
	}
	
	/**
	 * Advances the start time by ticks * interval
	 */
	private void advance( int ticks )
	{
		// interval * ticks is int arithmetic and can overflow after about 2^31 ms of unclaimed
		// time.
		this.startTime += ( this.interval * ticks );
	}
	
	/**
	 * Sets the paused flag; the timer stops counting until it is started
	 * again
	 */
	public final void pause()
	{
		if( !this.paused )
		{
			this.paused = true;
		}
	}
}
